package com.evterio.khaibaharmp3.khaibaharvideos;

/**
 * One entry of the audio cache, keyed by the track's uri in AudioCacheMap: its status, the saved
 * playback position in ms (-1 = none), whether the file has been downloaded, and the file's path.
 */
public class CacheItem
{
    CacheStatus status = CacheStatus.NONE;
    int progress = -1;
    boolean cached;
    String filePath = "";

    /** A neutral item for uris the cache does not know. */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    public boolean isDownloaded()
    {
        return cached;
    }

    public CacheStatus getStatus()
    {
        return status;
    }
}
