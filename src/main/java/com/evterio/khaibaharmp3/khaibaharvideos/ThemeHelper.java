package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.Context;

/** Resolves a theme name to the action bar theme value; the app has the one Sherlock theme. */
public class ThemeHelper
{
    public int resolveTheme(Context context, String themeName)
    {
        return R.style.AppTheme;
    }
}
