package com.evterio.khaibaharmp3.khaibaharvideos;

/** What happens at the end of a track: go on (OFF), play it again, or wrap round the list. */
public enum RepeatMode
{
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
