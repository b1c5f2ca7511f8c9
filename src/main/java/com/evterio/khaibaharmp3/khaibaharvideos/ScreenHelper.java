package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.Activity;

/** The last step of a screen's onCreate; it has nothing left to set up. */
public final class ScreenHelper
{
    private ScreenHelper()
    {
    }

    public static void setup(Activity activity)
    {
    }
}
