/*
 * Applies Podcast16288_PlaylistManager results to the podcast screen. The result playlist is taken
 * from the manager's static slot, getLoadedPlaylist, not from the intent. LOADED and EXPANDED
 * install it with repeat OFF and the screen's play order, sync it into AudioService, rebuild the
 * list and refresh the menu. NOT_LOADED falls back to expanding the bundled track list, and an
 * ERROR with status ERROR_EXPANDING stops the refresh spinner.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16288$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Podcast16288 podcast;

    public Podcast16288$PlaylistManagerReceiver(Podcast16288 podcast)
    {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Worked out before podcast.playlist is replaced: the test asks whether the service
            // holds no list or the old one, and after the swap it would compare against the new
            // list instead.
            boolean usingPlaylist = podcast.audioService != null
                    && (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = podcast.getPlaybackOrder();
            Playlist newPlaylist = Podcast16288_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null)
            {
                podcast.playlist = newPlaylist;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);
                podcast.syncServicePlaylist(podcast.playlist);
                podcast.updateListAdapter(podcast.getListView());
                // Only the load path saves here; the EXPAND request already carries
                // SAVE_AFTER_EXPANDING.
                podcast.savePlaylist();
                // A service that held the old list, or none, gets the new one here even when
                // syncServicePlaylist returned early because the service's list did not match the
                // new one.
                if (usingPlaylist)
                {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refresh();
                }
                // Rebuilds the options menu so the visibility of goto_current_track is checked
                // against the new list.
                podcast.invalidateOptionsMenu();
            }
        } else
        if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // The load request delivered nothing, so the track arrays are expanded instead, which
            // ends in PLAYLIST_EXPANDED or ERROR.
            podcast.expandPlaylist();
        } else
        if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean usingPlaylist = podcast.audioService != null
                    && (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = podcast.getPlaybackOrder();
            Playlist newPlaylist = Podcast16288_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null)
            {
                podcast.playlist = newPlaylist;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);
                podcast.syncServicePlaylist(podcast.playlist);
                podcast.updateListAdapter(podcast.getListView());
                if (usingPlaylist)
                {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refresh();
                }
                podcast.invalidateOptionsMenu();
            }
            // Runs even when the slot is empty, so the spinner started by expandPlaylist stops on
            // every EXPANDED broadcast.
            podcast.hideRefreshProgress();
        } else
        if (!"com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // A null status is ignored; among the statuses only ERROR_EXPANDING takes a step.
            String statusText = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS");
            if (statusText != null)
            {
                // valueOf throws IllegalArgumentException for a status name that is not an
                // PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                switch (status)
                {
                case ERROR_EXPANDING:
                    podcast.hideRefreshProgress();
                    break;

                default:
                    break;
                }
            }
        }
    }
}
