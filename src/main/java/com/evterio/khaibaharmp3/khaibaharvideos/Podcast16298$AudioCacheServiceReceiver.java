/*
 * Handles the audio cache service's broadcasts for the Podcast16298 activity it holds, which
 * registers it in onStart and unregisters it in onStop. Status and cache-load changes redraw the
 * list rows. A finished or already-cached download of a track in this playlist, requested with
 * autoplay, hands the playlist to the bound audio service and starts playback at that track. A
 * deleted playlist file or an error message shows a toast. The receiver reads and replaces the
 * activity's playlist, audioService and cacheLoadTask fields directly.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/** Receiver for handling broadcasts from the AudioCacheService. */
public class Podcast16298$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose fields and methods every branch uses; set once in the constructor.
     */
    final Podcast16298 podcast;

    public Podcast16298$AudioCacheServiceReceiver(Podcast16298 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // Redisplay the list with the new download states.
            BaseAdapter adapter =
                    (BaseAdapter)podcast.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

            // If the downloaded item is in our playlist and was requested with
            // autoplay, play it.
            String path =
                    intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            // Only paths found in this playlist are acted on; -1 from indexOfUri means the file
            // belongs elsewhere.
            if (path != null && path.length() > 0) {
                // A null playlist also yields -1, for example before the playlist manager has
                // delivered one, so such broadcasts are ignored.
                int trackIndex = podcast.playlist != null
                        ? podcast.playlist.indexOfUri(path) : -1;
                if (trackIndex != -1) {
                    boolean autoStart =
                            intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
                    if (autoStart) {

                        // When the service is not bound yet, the PLAY intent below still starts
                        // AudioService by class; only the playlist hand-off is skipped.
                        if (podcast.audioService != null) {
                            // Give the audio service an up-to-date copy of the latest playlist.
                            podcast.audioService.setPlaylist(podcast.playlist);
                            podcast.audioService.refresh();
                            podcast.audioService.setActive(true);
                        }
                        // Player type 2 matches the extra that bindAudioService sends, and the
                        // track index is the playlist position found above.
                        Intent i = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null,
                                podcast, AudioService.class);

                        i.putExtra(
                                "com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX",
                                trackIndex);
                        i.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE",
                                2);
                        podcast.startService(i);
                        // Make sure we're bound.
                        podcast.bindAudioService();
                    }
                }
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action)) {
            // Tell the user when one of our files was deleted.
            String path =
                    intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (path != null && path.length() > 0) {
                // Files outside this playlist are deleted silently, with no toast.
                boolean hasName = podcast.playlist != null
                        && podcast.playlist.indexOfUri(path) != -1;
                if (hasName) {
                    Toast.makeText(podcast, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action)) {
            String path = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
            // Check that it's our cache file.
            if (path != null && path.equals("Podcast16298_cache.dat")) {
                // The previous task is cancelled so that only the newest one redraws the list,
                // since a cancelled AsyncTask skips onPostExecute.
                if (podcast.cacheLoadTask != null) {
                    podcast.cacheLoadTask.cancel(true);
                }
                podcast.cacheLoadTask = new Podcast16298.CacheLoadTask(podcast);
                if (podcast.cacheLoadTask != null) {
                    podcast.cacheLoadTask.execute();
                }
                // Redisplay the list with the loaded cache states.
                BaseAdapter adapter =
                        (BaseAdapter)podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action)) {
            // Nothing to do on cancel.
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)) {
            String messageText =
                    intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
            // A missing or empty message shows nothing.
            if (messageText != null && messageText.length() > 0) {
                Toast.makeText(podcast, messageText, Toast.LENGTH_LONG).show();
            }
        }
    }
}
