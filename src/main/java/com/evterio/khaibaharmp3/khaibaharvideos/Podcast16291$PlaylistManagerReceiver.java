/*
 * Reacts to the playlist manager service's broadcasts. A loaded or expanded playlist becomes the
 * activity's playlist, with repeat off and the screen's playback order; it is passed to the player
 * service and the list is rebound. When no saved playlist could be loaded, the activity expands
 * one from its resource arrays. The refresh spinner is hidden once an expansion finishes or
 * reports ERROR_EXPANDING.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16291$PlaylistManagerReceiver extends BroadcastReceiver
{
  final Podcast16291 activity;

  public Podcast16291$PlaylistManagerReceiver(Podcast16291 activity)
  {
    super();
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (
      "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    {
      // Computed before the activity's playlist is replaced: the player counts as using this
      // screen when it holds no playlist or one matching the list about to be replaced. Only then
      // is the new list handed over below, so a player busy with another screen's list keeps it.
      boolean usingPlaylist = (this.activity.playerService != null) && ((this.activity.playerService.getPlaylist() == null) || (this.activity.playerService.getPlaylist().isSamePlaylist(this.activity.playlist)));

      RepeatMode repeatMode = RepeatMode.OFF;
      ShuffleMode shuffleMode = this.activity.getPlaybackOrder();
      // The manager keeps its result in a static slot; null leaves the screen with its current
      // list and skips all updates.
      Playlist loadedPlaylist = Podcast16291_PlaylistManager.getCurrentPlaylist();

      if (loadedPlaylist != null) {
        this.activity.playlist = loadedPlaylist;
        this.activity.playlist.setRepeatMode(repeatMode);
        this.activity.playlist.setShuffleMode(shuffleMode);
        // syncServicePlaylist copies the player's current track and state into the new list, so
        // the current position carries over the reload.
        Podcast16291.syncServicePlaylist(this.activity, this.activity.playlist);
        Podcast16291.refreshListAdapter(this.activity, this.activity.getListView());
        // Only the load branch saves here; the EXPAND request already asks the service to save
        // after expanding.
        this.activity.savePlaylist();
        if (usingPlaylist) {
          this.activity.playerService.setPlaylist(this.activity.playlist);
          this.activity.playerService.refresh();
        }
        // The menu depends on the playlist and the player (the go-to-current-track item), so it is
        // rebuilt.
        this.activity.invalidateOptionsMenu();
      }
    }
    else if (
      "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
      // With no saved playlist, the activity builds one and sends EXPAND; PLAYLIST_EXPANDED or
      // ERROR follows.
      this.activity.expandPlaylist();
    }
    else if (
      "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    {
      boolean usingPlaylist = (this.activity.playerService != null) && ((this.activity.playerService.getPlaylist() == null) || (this.activity.playerService.getPlaylist().isSamePlaylist(this.activity.playlist)));

      RepeatMode repeatMode = RepeatMode.OFF;
      ShuffleMode shuffleMode = this.activity.getPlaybackOrder();
      Playlist expandedPlaylist = Podcast16291_PlaylistManager.getCurrentPlaylist();

      if (expandedPlaylist != null) {
        this.activity.playlist = expandedPlaylist;
        this.activity.playlist.setRepeatMode(repeatMode);
        this.activity.playlist.setShuffleMode(shuffleMode);
        Podcast16291.syncServicePlaylist(this.activity, this.activity.playlist);
        Podcast16291.refreshListAdapter(this.activity, this.activity.getListView());
        if (usingPlaylist) {
          this.activity.playerService.setPlaylist(this.activity.playlist);
          this.activity.playerService.refresh();
        }
        this.activity.invalidateOptionsMenu();
      }
      // Runs even when no playlist came back, so the spinner started by expandPlaylist stops once
      // this broadcast arrives.
      this.activity.hideRefreshProgress();
    }
    else if (
      "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
    {
    }
    else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291.PlaylistManager.broadcast.ERROR".equals(action))
    {
      String statusString = intent.getStringExtra(
        "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS");
      if (statusString != null) {
        // valueOf throws IllegalArgumentException for a name the enum does not have.
        // ERROR_EXPANDING ends the spinner started by expandPlaylist; other statuses change
        // nothing here.
        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
        switch (status) {
        case ERROR_EXPANDING:
          this.activity.hideRefreshProgress();
          break;
        default:
          break;
        }
      }
    }
  }
}
