/*
 * Turns audio cache broadcasts into changes on the owning list activity. A status change redraws
 * the rows. A finished or already-cached download plays the track when it carries the autoplay
 * extra and its URI is in the activity's playlist. Deleting a listed track shows a toast, and
 * loading this screen's cache file starts the cache check and redraws. An error broadcast shows
 * its message. The activity registers the receiver in onStart and unregisters it in onStop, and it
 * reads the activity's playlist, services and adapter fields directly.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Receives state change messages from the audio cache service.
 */
public class Podcast16289$AudioCacheServiceReceiver extends BroadcastReceiver {
    /** Activity to notify of state changes. */
    final Podcast16289 activity;

    /**
     * Constructs a broadcast receiver.
     *
     * @param   activity    the activity to use
     */
    public Podcast16289$AudioCacheServiceReceiver(Podcast16289 activity) {
        this.activity = activity;
    }

    /**
     * Handles update intents from the service.
     *
     * @param   context     the context for this intent
     * @param   intent      the intent that is being received
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Update the view if download status has changed.
        if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // The adapter is null until setupListAdapter has run, which can be before the playlist
            // arrives, so the redraw is skipped then.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        // Play the track when a download started with autoplay finishes.
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            // A missing or empty source URI cannot be matched to a row, so nothing is played.
            if (fromUri != null && fromUri.length() > 0) {
                int selectedIndex;

                // The playlist may still be loading or expanding, and -1 then means the download
                // is not for this screen.
                if (activity.playlist != null) {
                    selectedIndex = activity.playlist.indexOfUri(fromUri);
                } else {
                    selectedIndex = -1;
                }

                // AUTOPLAY defaults to false, so a plain download (sent with AUTOPLAY false from
                // the context menu) only updates the rows through STATUS_CHANGE.
                if (selectedIndex != -1
                        && intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false)) {
                    if (activity.audioService != null) {
                        // The service gets this playlist before the PLAY intent, so TRACK_INDEX,
                        // taken from this playlist, picks the downloaded track.
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                        activity.audioService.setActive(true);
                    }
                    // The intent is started even while the service is unbound; bindAudioService
                    // afterwards connects the activity unless a bind is already done or requested.
                    Intent audioIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY",
                            null, activity, AudioService.class);
                    audioIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", selectedIndex);
                    audioIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                    activity.startService(audioIntent);
                    activity.bindAudioService();
                }
            }

        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            // Deletions of tracks that belong to other playlists are ignored.
            if (fromUri != null && fromUri.length() > 0 && activity.playlist != null
                    && activity.playlist.indexOfUri(fromUri) != -1) {
                Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action)) {
            // The cache service can load several cache files, and only the file this screen asked
            // for in AudioCacheConnection triggers a check; startCacheLoadTask cancels any check
            // still running first.
            String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
            // Check the playlist against the cache once the cache file is loaded.
            if (filename != null && filename.equals("Podcast16289_cache.dat")) {
                activity.startCacheLoadTask();

                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
            // An empty message would show a blank toast, so it is skipped.
            if (message != null && message.length() > 0) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
