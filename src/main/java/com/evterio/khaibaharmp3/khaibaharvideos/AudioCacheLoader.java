package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads the AudioCacheMap from the app-private file FILENAME and answers with an
 * AudioCacheLoader broadcast: LOADED with the map as AUDIO_CACHE, CANCELLED (the read was
 * interrupted) or ERROR, each with FILENAME. A file that does not exist yet loads as an empty
 * cache.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
        String result = "LOADED";
        AudioCacheMap cache = new AudioCacheMap();
        Parcel parcel = Parcel.obtain();
        try
        {
            if (filename == null)
            {
                throw new IOException("No file name");
            }
            FileInputStream in = openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try
            {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                {
                    bytes.write(buffer, 0, n);
                }
            }
            finally
            {
                in.close();
            }
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            parcel.setDataPosition(0);
            cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
        }
        catch (FileNotFoundException e)
        {
            // First run: nothing saved yet, so the cache starts empty.
        }
        catch (InterruptedIOException e)
        {
            result = "CANCELLED";
        }
        catch (IOException | RuntimeException e)
        {
            result = "ERROR";
        }
        finally
        {
            parcel.recycle();
        }
        Intent reply = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", filename);
        if (result.equals("LOADED"))
        {
            reply.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(reply);
    }
}
