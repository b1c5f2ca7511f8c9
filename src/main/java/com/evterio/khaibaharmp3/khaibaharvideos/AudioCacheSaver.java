/*
 * Runs on the IntentService worker thread, one intent at a time. It flattens the map with
 * writeToParcel and writes the marshalled bytes over FILENAME. It then broadcasts a result even
 * when the write failed, so a receiver always gets a reply.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME and answers with an
 * AudioCacheSaver broadcast: SAVED, CANCELLED (the write was interrupted) or ERROR, each with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try
        {
            // A missing name or map becomes an IOException, so it ends in the ERROR reply rather
            // than an uncaught failure.
            if (filename == null || cache == null)
            {
                throw new IOException("Nothing to save");
            }
            cache.writeToParcel(parcel, 0);
            // MODE_PRIVATE replaces any earlier file, so the file holds only this snapshot, which
            // AudioCacheLoader reads back with unmarshall.
            FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
                out.write(parcel.marshall());
            }
            finally
            {
                out.close();
            }
        }
        catch (InterruptedIOException e)
        {
            result = "CANCELLED";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        finally
        {
            // The pooled parcel goes back on every path, success or failure.
            parcel.recycle();
        }
        Intent reply = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
