package com.evterio.khaibaharmp3.khaibaharvideos;

/**
 * Why the playlist moves on: MANUAL when the user asks for the next track, AUTOMATIC when the
 * player reached the end of one (only then does RepeatMode.ONE_TRACK keep the same track).
 */
public enum AdvanceMode
{
    MANUAL,
    AUTOMATIC
}
