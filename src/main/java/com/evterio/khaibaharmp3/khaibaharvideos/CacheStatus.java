package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.Context;

/**
 * Status of a cached track: the download lifecycle (NONE, QUEUED, DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR; READY once found on disk) and the playback marks the screens store
 * (PLAYING, PAUSED, STREAMING, STOPPED). Its name() travels in the STATUS extra.
 */
public enum CacheStatus
{
    NONE(R.string.cache_status_none),
    READY(R.string.cache_status_ready),
    QUEUED(R.string.cache_status_queued),
    DOWNLOADING(R.string.cache_status_downloading),
    DOWNLOADED(R.string.cache_status_downloaded),
    CANCELLED(R.string.cache_status_cancelled),
    ERROR(R.string.cache_status_error),
    PLAYING(R.string.cache_status_playing),
    PAUSED(R.string.cache_status_paused),
    STREAMING(R.string.cache_status_streaming),
    STOPPED(R.string.cache_status_stopped);

    private final int labelId;

    CacheStatus(int labelId)
    {
        this.labelId = labelId;
    }

    /** The text the status line and the playlist rows show for this status. */
    public String getLabel(Context context)
    {
        return context.getString(labelId);
    }
}
