package com.evterio.khaibaharmp3.khaibaharvideos;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches the track info shown in a list screen's track info dialog, off the main thread, and
 * hands the result to its callback on the main thread: a null result means nothing usable was
 * found. A cancelled task reports nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata>
{
    /** Told the result of one fetch. */
    interface Callback
    {
        void onTrackInfo(TrackMetadata metadata);
    }

    private final Callback callback;

    TrackInfoTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata)
    {
        callback.onTrackInfo(metadata);
    }

    /** The song title and bitrate from the tags of the retriever's file. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever)
    {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // The tag gives bits per second; the dialog shows kbit/s.
        return new TrackMetadata(title, 0, 0, 0, 0, 0, bitrate == null ? 0 : Integer.parseInt(bitrate) / 1000);
    }

    /** Frees the retriever's native resources, whether or not its file could be read. */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (Exception e)
        {
            // Nothing is left to release.
        }
    }
}
