/*
 * Saved state for a sliding panel that writes one int, the open state, after the base state; the
 * parcel constructor reads it back in the same order.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState
{
    int panelOpenState;

    private SlidingPanel$SavedState(Parcel in)
    {
        super(in);
        this.panelOpenState = in.readInt();
    }

    /**
     * The byte parameter is ignored and only sets this package-visible constructor apart from the
     * private one.
     */
    SlidingPanel$SavedState(Parcel in, byte unused)
    {
        this(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        out.writeInt(this.panelOpenState);
    }

    public static final Parcelable.Creator CREATOR = new SavedStateCreator();
}
