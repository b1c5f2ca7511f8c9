package com.evterio.khaibaharmp3.khaibaharvideos;

/**
 * State of the audio player. The names travel by name() in the STATE extra and in preferences,
 * so they keep their mixed case.
 */
public enum PlayerState
{
    Preparing,
    Playing,
    Paused,
    Stopped
}
