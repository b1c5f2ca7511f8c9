/*
 * Runs on the AsyncTask worker thread: points a MediaMetadataRetriever at the first url, reads
 * title and bitrate through readTags, and releases the retriever on every path.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file on a remote host. */
final class RemoteLoadTask extends TrackInfoTask<String>
{
    RemoteLoadTask(Callback callback)
    {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // Any runtime failure, from an unreadable url or a bitrate tag that is not a number,
            // becomes null, which the callback takes as nothing usable.
            return null;
        }
        finally
        {
            release(retriever);
        }
    }
}
