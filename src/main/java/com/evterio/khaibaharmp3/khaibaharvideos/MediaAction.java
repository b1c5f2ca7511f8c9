package com.evterio.khaibaharmp3.khaibaharvideos;

/** A transport action that MediaControls may allow on the current track. */
public enum MediaAction
{
    SEEK_TO
}
