package com.evterio.khaibaharmp3.khaibaharvideos;

/**
 * Kind of a playlist entry, read from the tokens of the Podcast162NN_track_types arrays:
 * "asset" (a file bundled under assets/&lt;playlist folder&gt;/), "local" (a file on the device),
 * "remote" (an http file: downloadable, cached or streamed), "stream" (http, stream only),
 * "live" (a live stream) and "feed" (an RSS feed, expanded into one remote track per item).
 */
public enum TrackType
{
    ASSET("asset"),
    LOCAL("local"),
    REMOTE("remote"),
    STREAM("stream"),
    LIVE("live"),
    FEED("feed");

    private final String token;

    TrackType(String token)
    {
        this.token = token;
    }

    public String getToken()
    {
        return token;
    }

    /** A live stream is never downloaded nor made a ringtone. */
    public boolean isLiveStream()
    {
        return this == LIVE;
    }

    /** The type for a track_types token; an unknown or missing token counts as remote. */
    public static TrackType fromToken(String token)
    {
        if (token != null)
        {
            for (TrackType type : values())
            {
                if (type.token.equalsIgnoreCase(token.trim()))
                {
                    return type;
                }
            }
        }
        return REMOTE;
    }
}
