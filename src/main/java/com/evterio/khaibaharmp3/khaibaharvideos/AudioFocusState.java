package com.evterio.khaibaharmp3.khaibaharvideos;

/** Whether AudioService holds the audio focus, or may only play ducked (quieter), or not at all. */
public enum AudioFocusState
{
    NoFocusNoDuck,
    NoFocusCanDuck,
    Focused
}
