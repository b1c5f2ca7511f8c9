package com.evterio.khaibaharmp3.khaibaharvideos;

/** Told by the cache map whenever an item's status changes. */
public interface CacheListener
{
    void onStatusChanged(String path, CacheStatus status);
}
