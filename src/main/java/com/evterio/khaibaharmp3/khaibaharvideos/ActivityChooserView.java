package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.Context;
import android.widget.FrameLayout;

/** A chooser view that lays itself out again when its activity data changes. */
class ActivityChooserView extends FrameLayout
{
    ActivityChooserView(Context context)
    {
        super(context);
    }

    void onDataChanged()
    {
        requestLayout();
    }
}
