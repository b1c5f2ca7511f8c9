/*
 * Applies playlist manager broadcasts to the activity. On a loaded or expanded playlist it takes
 * the manager's shared current playlist, sets repeat OFF and the activity's shuffle mode, syncs it
 * with the audio service, rebinds the list and redraws the menu. The loaded path also asks the
 * manager to save the playlist, and the expanded path always ends the refresh progress. A failed
 * load starts an expansion, and an expansion error ends the progress indicator.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives state change messages from the playlist manager.
 */
public class Podcast16289$PlaylistManagerReceiver extends BroadcastReceiver {
    /** Activity to notify of state changes. */
    final Podcast16289 activity;

    /**
     * Constructs a broadcast receiver.
     *
     * @param   activity    the activity to use
     */
    public Podcast16289$PlaylistManagerReceiver(Podcast16289 activity) {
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
        // Stays true when the service holds no playlist or the same one, so the service is handed
        // the new playlist again below.
        boolean updateService = true;
        String action = intent.getAction();
        if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            // && binds tighter than ||, so this is false for a null service, or for a service that
            // holds a playlist other than the activity's.
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                updateService = false;
            }
            // Repeat mode is reset to OFF on every load or expansion, whatever the user had chosen
            // before.
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getPlayMode();
            // The playlist travels through the manager's static current playlist, not through the
            // intent; a null result leaves the activity's playlist unchanged.
            Playlist playlist = Podcast16289_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                // Sync runs before the adapter is rebuilt so the rows are drawn with the player
                // state copied from the service.
                activity.syncPlaylistWithService(activity.playlist);
                activity.setupListAdapter(activity.getListView());
                // Saving happens only on the load path; an expansion is saved by the manager
                // itself because expandPlaylist sends SAVE_AFTER_EXPANDING.
                activity.savePlaylist();
                // updateService false means the service is playing another playlist, which is left
                // untouched.
                if (updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                // The goto-current-track item depends on this playlist and the service, so
                // onPrepareOptionsMenu must run again.
                activity.invalidateOptionsMenu();
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // When the saved playlist is not usable, the playlist is built by expansion, which
            // answers with PLAYLIST_EXPANDED or ERROR.
            activity.expandPlaylist();
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // Same rule as for a loaded playlist: the service is updated unless it is missing or
            // holds a different playlist.
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                updateService = false;
            }
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getPlayMode();
            Playlist playlist = Podcast16289_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                activity.syncPlaylistWithService(activity.playlist);
                activity.setupListAdapter(activity.getListView());
                if (updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.invalidateOptionsMenu();
            }
            // Runs even when no playlist came back, so the spinner never stays up after an
            // expansion ends.
            activity.hideRefreshProgress();
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
            String statusString = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws IllegalArgumentException if the status name matches no
                // PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                switch (status) {
                // Only expansion errors end the progress indicator; other statuses change nothing
                // here.
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                break;
                default:
                break;
                }
            }
        }
    }
}
