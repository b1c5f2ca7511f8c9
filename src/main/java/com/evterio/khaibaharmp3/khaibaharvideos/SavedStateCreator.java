/*
 * The Parcelable.Creator the platform calls to rebuild SlidingPanel$SavedState objects from a
 * parcel, either singly or as a typed array, when saved view state is restored.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.os.Parcel;
import android.os.Parcelable;

/** Recreates a SlidingPanel$SavedState from its parcel. */
final class SavedStateCreator implements Parcelable.Creator<SlidingPanel$SavedState>
{
    @Override
    public SlidingPanel$SavedState createFromParcel(Parcel in)
    {
        return new SlidingPanel$SavedState(in, (byte) 0);
    }

    @Override
    public SlidingPanel$SavedState[] newArray(int size)
    {
        return new SlidingPanel$SavedState[size];
    }
}
