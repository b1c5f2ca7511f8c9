package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Saves a playlist with its save time to a JSON file in the app's private files and loads it
 * back: {"timestamp": ms since epoch, "playlist": {...}}. One store serves one load or one save.
 * A missing file makes load throw FileNotFoundException. Another thread may set state to
 * CANCELLED; a load or save that sees it stops.
 */
public class PlaylistStore
{
    public volatile TaskState state = TaskState.PENDING;

    private static final AtomicReferenceFieldUpdater<PlaylistStore, TaskState> STATE =
            AtomicReferenceFieldUpdater.newUpdater(PlaylistStore.class, TaskState.class, "state");

    /** Save time in ms since epoch: set by save, read back by load. */
    public long timestamp;

    private Playlist playlist;
    private JSONObject playlistJson;

    /** For a load. */
    public PlaylistStore()
    {
    }

    /** For a save. */
    public PlaylistStore(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void load(Context context, String fileName) throws IOException
    {
        if (!startRunning())
        {
            return;
        }
        FileInputStream in = context.openFileInput(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                if (isCancelled())
                {
                    return;
                }
                bytes.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
        }
        try
        {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            timestamp = json.getLong("timestamp");
            playlistJson = json.getJSONObject("playlist");
        }
        catch (JSONException e)
        {
            state = TaskState.FAILED;
            throw new IOException("unreadable playlist file " + fileName, e);
        }
        if (!isCancelled())
        {
            state = TaskState.FINISHED;
        }
    }

    /** The loaded playlist, or null when none was loaded or it cannot be read. */
    public Playlist getPlaylist(Context context)
    {
        if (playlist == null && playlistJson != null)
        {
            try
            {
                playlist = Playlist.fromJson(playlistJson);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                state = TaskState.FAILED;
            }
        }
        return playlist;
    }

    public void save(Context context, String fileName) throws IOException
    {
        if (!startRunning())
        {
            return;
        }
        byte[] bytes;
        try
        {
            JSONObject json = new JSONObject();
            timestamp = System.currentTimeMillis();
            json.put("timestamp", timestamp);
            json.put("playlist", playlist.toJson());
            bytes = json.toString().getBytes("UTF-8");
        }
        catch (JSONException e)
        {
            state = TaskState.FAILED;
            throw new IOException("playlist cannot be written", e);
        }
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try
        {
            out.write(bytes);
        }
        catch (IOException e)
        {
            state = TaskState.FAILED;
            throw e;
        }
        finally
        {
            out.close();
        }
        if (!isCancelled())
        {
            state = TaskState.FINISHED;
        }
    }

    public boolean isCancelled()
    {
        return state == TaskState.CANCELLED;
    }

    /** Sets the state to RUNNING unless it is CANCELLED; returns false when cancelled. */
    private boolean startRunning()
    {
        TaskState current;
        do
        {
            current = state;
            if (current == TaskState.CANCELLED)
            {
                return false;
            }
        }
        while (!STATE.compareAndSet(this, current, TaskState.RUNNING));
        return true;
    }

    public boolean hasFailed()
    {
        return state == TaskState.FAILED;
    }

    public boolean isPending()
    {
        return state == TaskState.PENDING;
    }

    public boolean isRunning()
    {
        return state == TaskState.RUNNING;
    }
}
