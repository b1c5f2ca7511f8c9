/*
 * Keeps a HashMap from track uri to CacheItem (status, progress, cached flag, file path) behind
 * the PlaylistListener methods. Writers go through obtain, which creates an entry on first use.
 * Readers go through getItem, which falls back to CacheItem.empty() without storing anything. Only
 * setStatus and setProgressStatus notify the listener; progress, cached and path changes are
 * silent. The Parcel form is a count followed by one record per entry, which CREATOR reads back in
 * the same field order.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache itself: a CacheItem per track uri. It travels in intents as a Parcelable (to
 * the saver and back from the loader) and tells its CacheListener of every status change.
 */
public class AudioCacheMap implements PlaylistListener, Parcelable
{
    /** Shared placeholder; AudioCacheService replaces it, so nothing is stored in it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            // Reads exactly as many records as the count that writeToParcel wrote first; a count
            // of zero gives an empty map.
            for (int i = in.readInt(); i > 0; i--)
            {
                CacheItem item = new CacheItem();
                String path = in.readString();
                // Status is stored by enum name, so a saved name that matches no CacheStatus
                // constant throws IllegalArgumentException here, which AudioCacheLoader turns into
                // its ERROR reply.
                item.status = CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.cached = in.readInt() != 0;
                item.filePath = in.readString();
                map.items.put(path, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Holds a single listener: setListener replaces any earlier one, and null stops the
     * notifications.
     */
    private CacheListener listener;

    public AudioCacheMap()
    {
    }

    /** The entry for path, made when missing. */
    private CacheItem obtain(String path)
    {
        CacheItem item = items.get(path);
        if (item == null)
        {
            item = new CacheItem();
            items.put(path, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String path)
    {
        CacheItem item = items.get(path);
        // A miss adds no entry, unlike obtain, so contains(path) stays false after any number of
        // reads.
        return item != null ? item : CacheItem.empty();
    }

    /** The app's folder on external storage: the map has no Context to ask. */
    @Override
    public String getCacheDirPath()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evterio.khaibaharmp3.khaibaharvideos/cache/audio").getPath();
    }

    @Override
    public void setListener(CacheListener cacheListener)
    {
        listener = cacheListener;
    }

    @Override
    public void setProgress(String path, int progress)
    {
        obtain(path).progress = progress;
    }

    @Override
    public boolean contains(String path)
    {
        return items.containsKey(path);
    }

    @Override
    public int getProgress(String path)
    {
        return getItem(path).progress;
    }

    @Override
    public boolean isCached(String path)
    {
        return getItem(path).cached;
    }

    @Override
    public CacheStatus getStatus(String path)
    {
        return getItem(path).status;
    }

    @Override
    public String getFileName(String path)
    {
        return new File(getItem(path).filePath).getName();
    }

    @Override
    public String getFilePath(String url)
    {
        return getItem(url).filePath;
    }

    /** Named after the url's last segment; a number in front keeps it from an existing file. */
    @Override
    public String createFilePath(String url)
    {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getCacheDirPath(), name);
        for (int i = 1; file.exists(); i++)
        {
            file = new File(getCacheDirPath(), i + "_" + name);
        }
        return file.getPath();
    }

    @Override
    public void setProgressStatus(String url, int progress, CacheStatus cacheStatus)
    {
        // Progress is stored before setStatus runs, so a listener that reads getProgress inside
        // onStatusChanged already sees the new value.
        obtain(url).progress = progress;
        setStatus(url, cacheStatus);
    }

    @Override
    public void setStatus(String url, CacheStatus cacheStatus)
    {
        obtain(url).status = cacheStatus;
        if (listener != null)
        {
            listener.onStatusChanged(url, cacheStatus);
        }
    }

    @Override
    public void setCached(String path, boolean value)
    {
        obtain(path).cached = value;
    }

    @Override
    public void setFilePath(String path, String filePath)
    {
        obtain(path).filePath = filePath;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The count goes first because CREATOR reads it to know how many records follow. The
        // fields of each entry must keep the order that CREATOR reads them in.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue().status.name());
            out.writeInt(entry.getValue().progress);
            out.writeInt(entry.getValue().cached ? 1 : 0);
            out.writeString(entry.getValue().filePath);
        }
    }
}
