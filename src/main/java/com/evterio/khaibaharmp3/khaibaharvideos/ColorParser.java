package com.evterio.khaibaharmp3.khaibaharvideos;

import android.graphics.Color;

/** Parses a colour string such as "#bebebe". */
public final class ColorParser
{
    private ColorParser()
    {
    }

    /** Throws IllegalArgumentException when the string is not a colour. */
    public static int parseColor(String color)
    {
        return Color.parseColor(color);
    }
}
