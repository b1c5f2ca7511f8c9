package com.evterio.khaibaharmp3.khaibaharvideos;

/** The styleable attributes SlidingPanel reads. */
final class PanelStyleables
{
    static final int[] SlidingPanel = R.styleable.SlidingPanel;

    private PanelStyleables()
    {
    }
}
