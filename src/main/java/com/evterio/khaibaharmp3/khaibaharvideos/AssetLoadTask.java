/*
 * Opens a MediaMetadataRetriever on the first asset descriptor given to the task and returns the
 * TrackMetadata that readTags builds from it, or null when the retriever rejects the source.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an audio file packed in the app's assets. */
final class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor>
{
    AssetLoadTask(Callback callback)
    {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The start offset and length are needed because an asset's descriptor can point into
            // the packed APK rather than a file of its own.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            // The retriever and files[0] are released on every path, the null result included, so
            // the caller must not use the descriptor afterwards.
            release(retriever);
            try
            {
                files[0].close();
            }
            catch (Exception e)
            {
                // The descriptor is gone already.
            }
        }
    }
}
