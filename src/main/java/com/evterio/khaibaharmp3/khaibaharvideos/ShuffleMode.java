package com.evterio.khaibaharmp3.khaibaharvideos;

/** The order in which the playlist moves to its next track. */
public enum ShuffleMode
{
    SEQUENTIAL,
    SHUFFLE
}
