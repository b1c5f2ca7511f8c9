package com.evterio.khaibaharmp3.khaibaharvideos;

/**
 * The audio cache as the screens see it, keyed by each track's uri. The setters create a missing
 * entry. The progress is the saved playback position in ms, -1 when there is none.
 */
public interface PlaylistListener
{
    CacheItem getItem(String path);

    /** Directory the audio files are downloaded to. */
    String getCacheDirPath();

    void setListener(CacheListener cacheListener);

    void setProgress(String path, int progress);

    boolean contains(String path);

    int getProgress(String path);

    boolean isCached(String path);

    CacheStatus getStatus(String path);

    String getFileName(String path);

    String getFilePath(String url);

    /** A new path inside getCacheDirPath() for the url's file. */
    String createFilePath(String url);

    void setProgressStatus(String url, int progress, CacheStatus cacheStatus);

    void setStatus(String url, CacheStatus cacheStatus);

    void setCached(String path, boolean value);

    void setFilePath(String path, String filePath);
}
