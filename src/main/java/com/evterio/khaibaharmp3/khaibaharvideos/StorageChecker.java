package com.evterio.khaibaharmp3.khaibaharvideos;

import android.os.Environment;

/** Checks on the external storage the audio cache lives on. */
public final class StorageChecker
{
    private StorageChecker()
    {
    }

    /** True when external storage is mounted and writable. */
    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when queued downloads may be started in the background: they need the storage. */
    public static boolean allowsBackground()
    {
        return isAvailable();
    }
}
