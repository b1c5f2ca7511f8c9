/*
 * Applies the playlist manager's results to the podcast list screen. A loaded or expanded playlist
 * is read from the manager's static current playlist and given repeat OFF and the screen's shuffle
 * mode. It is then synced into the bound player and shown in the list, and the options menu is
 * rebuilt. A load that found nothing starts an expansion instead. An expansion result or expansion
 * error hides the refresh spinner. Only a load result saves the playlist state again.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Broadcast receiver that listens for PlaylistManager intents */
public class Podcast16297$PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast16297 activity;
    public Podcast16297$PlaylistManagerReceiver(Podcast16297 activity) { this.activity = activity; }
    
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean activePlaylist = true;
      String action = intent.getAction();
      if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the playlist is replaced. The player counts as active unless it is
        // unbound or holds some other, non-null playlist; a player with a null playlist still
        // counts as active.
        if (this.activity.audioService == null
        || this.activity.audioService.getPlaylist() != null
        && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
          activePlaylist = false;
        }

        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = this.activity.currentShuffleMode();
        // The manager passes its result through its static current playlist, not through the
        // intent; a null result leaves the screen untouched.
        Playlist playlist = Podcast16297_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          this.activity.playlist = playlist;
          this.activity.playlist.setRepeatMode(repeatMode);
          this.activity.playlist.setShuffleMode(shuffleMode);
          // syncServicePlaylist carries the player's current track and state over into the new
          // list before the list view is rebuilt from it.
          this.activity.syncServicePlaylist(this.activity.playlist);
          this.activity.updateList(this.activity.getListView());
          // Saving sets the manager's current playlist back to this one and asks the manager to
          // write it to the playlist file.
          this.activity.savePlaylistState();
          if (activePlaylist) {
            // audioService is non-null here, because activePlaylist becomes false whenever it was
            // null at the check above.
            this.activity.audioService.setPlaylist(this.activity.playlist);
            this.activity.audioService.refresh();
          }

          // Rebuilds the menu, so the goto-current-track item matches the new playlist.
          this.activity.invalidateOptionsMenu();
        }
      } else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so the tracks are expanded from the resource arrays;
        // PLAYLIST_EXPANDED arrives later and is handled below.
        this.activity.expandPlaylist();
      } else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (this.activity.audioService == null
        || this.activity.audioService.getPlaylist() != null
        && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
          activePlaylist = false;
        }

        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = this.activity.currentShuffleMode();
        Playlist expandedPlaylist = Podcast16297_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          this.activity.playlist = expandedPlaylist;
          this.activity.playlist.setRepeatMode(repeatMode);
          this.activity.playlist.setShuffleMode(shuffleMode);
          this.activity.syncServicePlaylist(this.activity.playlist);
          this.activity.updateList(this.activity.getListView());
          if (activePlaylist) {
            this.activity.audioService.setPlaylist(this.activity.playlist);
            this.activity.audioService.refresh();
          }

          this.activity.invalidateOptionsMenu();
        }

        // Hidden even when the manager has no playlist, so the spinner that expandPlaylist started
        // stops on this broadcast.
        this.activity.hideRefreshProgress();
      } else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16297.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws IllegalArgumentException for a name that PlaylistStatus does not
          // define.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              // Only an expansion error stops the spinner; other error statuses leave the screen
              // as it is.
              this.activity.hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }

    }
  }
