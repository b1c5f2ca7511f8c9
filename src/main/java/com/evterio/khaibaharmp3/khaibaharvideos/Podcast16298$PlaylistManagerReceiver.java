package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies loaded or expanded playlists to the activity, the list and, when it matches, the audio
 * service.
 */
public class Podcast16298$PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast16298 podcast;

    public Podcast16298$PlaylistManagerReceiver(Podcast16298 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The service follows the new playlist only if it has none or already uses ours.
            boolean listMatchesPlayingService = podcast.audioService != null &&
                    (podcast.audioService.getPlaylist() == null ||
                            podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
            // listMatchesPlayingService was evaluated against the previous playlist, before it is
            // replaced below.
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = podcast.getPlaybackMode();
            Playlist playlist =
                    Podcast16298_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the manager leaves the activity unchanged.
            if (playlist != null) {
                // Set the playlist.
                podcast.playlist = playlist;
                // Apply default settings to the new list.
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);
                // Carry the service's current track over to the new list.
                podcast.syncServicePlaylist(podcast.playlist);
                podcast.bindListAdapter(podcast.getListView());

                // Save the loaded playlist.
                podcast.savePlaylist();

                if (listMatchesPlayingService) {
                    // Push the new playlist down to the service.
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refresh();
                }
                // The menu is rebuilt so goto-current-track and refresh reflect the new list.
                podcast.invalidateOptionsMenu();
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be used, so expand a new one.
            podcast.expandPlaylist();
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // The service follows the new playlist only if it has none or already uses ours.
            boolean listMatchesPlayingService = podcast.audioService != null &&
                    (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = podcast.getPlaybackMode();
            Playlist playlist =
                    Podcast16298_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                // Set the playlist.
                podcast.playlist = playlist;
                // Apply default settings to the new list.
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);
                // Carry the service's current track over to the new list.
                podcast.syncServicePlaylist(podcast.playlist);
                podcast.bindListAdapter(podcast.getListView());

                if (listMatchesPlayingService) {
                    // Push the new playlist down to the service.
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refresh();
                }
                podcast.invalidateOptionsMenu();
            }
            // Get rid of the Refresh indicator.
            podcast.hideProgress();
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once saved.
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status =
                    intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws for a name that is not a PlaylistStatus constant.
                PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                switch (errorStatus) {
                    // Only an expansion error stops the spinner; other errors leave it as it is.
                    case ERROR_EXPANDING: {
                        // We're done trying.
                        podcast.hideProgress();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
