package com.evterio.khaibaharmp3.khaibaharvideos;

/** Passes the cache map's status changes on as AudioCache STATUS_CHANGE broadcasts. */
public class CacheChangeListener implements CacheListener
{
    private final AudioCacheService service;

    public CacheChangeListener(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String path, CacheStatus status)
    {
        service.broadcastStatusChange(path, status);
    }
}
