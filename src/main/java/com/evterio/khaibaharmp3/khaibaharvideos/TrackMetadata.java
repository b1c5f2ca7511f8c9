package com.evterio.khaibaharmp3.khaibaharvideos;

/**
 * Server information about a stream (Shoutcast style) shown in the track info dialog. The
 * instance returned by empty() stands for "no information" and is compared by reference.
 */
public final class TrackMetadata
{
    private static final TrackMetadata EMPTY = new TrackMetadata("", 0, 0, 0, 0, 0, 0);

    private final String songTitle;
    private final int status;
    private final int currentListeners;
    private final int uniqueListeners;
    private final int peakListeners;
    private final int maxListeners;
    private final int bitrate;

    public TrackMetadata(String songTitle, int status, int currentListeners, int uniqueListeners,
            int peakListeners, int maxListeners, int bitrate)
    {
        this.songTitle = songTitle != null ? songTitle : "";
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public static TrackMetadata empty()
    {
        return EMPTY;
    }

    /** Never null. */
    public String getSongTitle()
    {
        return songTitle;
    }

    /** 0 means the stream is offline, anything else online. */
    public int getStatus()
    {
        return status;
    }

    public int getCurrentListeners()
    {
        return currentListeners;
    }

    public int getUniqueListeners()
    {
        return uniqueListeners;
    }

    public int getPeakListeners()
    {
        return peakListeners;
    }

    public int getMaxListeners()
    {
        return maxListeners;
    }

    public int getBitrate()
    {
        return bitrate;
    }
}
