/*
 * Applies the playlist manager service's results to the playlist screen. A loaded or expanded
 * playlist is taken from the manager's static current playlist and set to repeat off and the
 * screen's play order. It is then carried over to the audio service's current track and shown in
 * the list, and a loaded one is also saved. When no playlist could be loaded, the screen expands
 * one from its resources instead, and the progress indicator is hidden when expanding finishes or
 * fails.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16299$PlaylistManagerReceiver extends BroadcastReceiver
{
   final Podcast16299 activity;

   public Podcast16299$PlaylistManagerReceiver(Podcast16299 activity)
   {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      boolean syncToPlayer = true;
      String action = intent.getAction();
      if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
         // syncToPlayer is cleared when no service is bound, or when the service holds a playlist
         // that differs from the screen's current one. The check runs before activity.playlist is
         // replaced, so it compares against the old playlist.
         if ((activity.audioService == null) || ((activity.audioService.getPlaylist() != null) && (!activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))))
            syncToPlayer = false;
         RepeatMode repeatMode = RepeatMode.OFF;
         ShuffleMode shuffleMode = activity.getPlayOrder();
         // The playlist itself comes from a static field of the manager, not from the intent; a
         // null there leaves the screen unchanged.
         Playlist loadedPlaylist = Podcast16299_PlaylistManager.getCurrentPlaylist();
         if (loadedPlaylist != null)
         {
            activity.playlist = loadedPlaylist;
            activity.playlist.setRepeatMode(repeatMode);
            activity.playlist.setShuffleMode(shuffleMode);
            activity.syncPlaylist(activity.playlist);
            activity.setupAdapter(activity.getListView());
            // The loaded playlist is saved back under the same file name. The expanded branch
            // below skips this step, because expandPlaylist already asks the manager to save after
            // expanding.
            activity.savePlaylist();
            if (syncToPlayer)
            {
               activity.audioService.setPlaylist(activity.playlist);
               activity.audioService.refresh();
            }
            activity.invalidateOptionsMenu();
         }
      }
      else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
         // No usable saved playlist: expandPlaylist builds a new one from the bundled track arrays
         // and shows the progress indicator.
         activity.expandPlaylist();
      }
      else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
         if ((activity.audioService == null) || ((activity.audioService.getPlaylist() != null) && (!activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))))
            syncToPlayer = false;
         RepeatMode repeatMode = RepeatMode.OFF;
         ShuffleMode shuffleMode = activity.getPlayOrder();
         Playlist expandedPlaylist = Podcast16299_PlaylistManager.getCurrentPlaylist();
         if (expandedPlaylist != null)
         {
            activity.playlist = expandedPlaylist;
            activity.playlist.setRepeatMode(repeatMode);
            activity.playlist.setShuffleMode(shuffleMode);
            activity.syncPlaylist(activity.playlist);
            activity.setupAdapter(activity.getListView());
            if (syncToPlayer)
            {
               activity.audioService.setPlaylist(activity.playlist);
               activity.audioService.refresh();
            }
            activity.invalidateOptionsMenu();
         }
         // Hidden even when no playlist came back, so the indicator that expandPlaylist started
         // does not keep spinning.
         activity.hideProgress();
      }
      else if ((!"com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         && ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.broadcast.ERROR".equals(action)))
      {
         String statusValue = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS");
         if (statusValue != null)
         {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant.
            PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
            switch (status)
            {
               case ERROR_EXPANDING:
                  activity.hideProgress();
                  break;
               default:
                  break;
            }
         }
      }
   }
}
