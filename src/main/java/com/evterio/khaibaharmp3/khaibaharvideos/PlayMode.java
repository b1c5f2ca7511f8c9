package com.evterio.khaibaharmp3.khaibaharvideos;

/** How a track that is not cached is played: streamed, or downloaded first. */
public enum PlayMode
{
    STREAM,
    DOWNLOAD
}
