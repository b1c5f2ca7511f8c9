package com.evterio.khaibaharmp3.khaibaharvideos;

/**
 * Finishes AudioCacheService.deleteItem once ExistenceCheckTask is done: a deleted file leaves
 * the entry uncached and is broadcast as DELETED, a file that stays is broadcast as ERROR.
 */
public class DeleteCheckCallback
{
    private final AudioCacheService service;
    private final String url;
    private final String filePath;

    public DeleteCheckCallback(AudioCacheService service, String url, String filePath)
    {
        this.service = service;
        this.url = url;
        this.filePath = filePath;
    }

    void onChecked(boolean deleted)
    {
        // The cache is null once the service has been destroyed.
        if (service.cache == null)
        {
            return;
        }
        if (deleted)
        {
            // Same marks as deleteItem gives a file that is already gone.
            service.cache.setCached(url, false);
            service.cache.setStatus(url, CacheStatus.READY);
            service.broadcastDeleted(url, filePath);
        }
        else
        {
            service.broadcastErrorMessage(url, "Could not delete " + filePath);
        }
    }
}
