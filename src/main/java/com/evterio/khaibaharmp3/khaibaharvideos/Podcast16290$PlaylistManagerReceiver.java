/*
 * Applies the playlist manager's results to the podcast list screen. A loaded or expanded
 * playlist, read from Podcast16290_PlaylistManager.getCurrentPlaylist, replaces the screen's
 * playlist and gets repeat off and the screen's shuffle mode. It is then reconciled with the
 * service, and the list and options menu are rebuilt; a loaded one is also saved again. When no
 * saved playlist is loaded, the screen expands one from its resources. The end of an expansion, or
 * an ERROR_EXPANDING status, hides the refresh progress.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16290$PlaylistManagerReceiver extends BroadcastReceiver
{

    /**
     * Screen whose playlist, service and progress state the branches change; set once by the
     * constructor.
     */
    final Podcast16290 podcast;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean updateService;
        String action = intent.getAction();
        if("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // The decision is made against the old playlist, before it is replaced. The service is
            // refreshed only when it is bound and holds no playlist or one equal to the screen's.
            // A service playing some other list keeps it.
            if(podcast.audioService == null)
                updateService = false;
            else
            if(podcast.audioService.getPlaylist() != null && !podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist))
                updateService = false;
            else
                updateService = true;
            RepeatMode repeatmode;
            ShuffleMode shufflemode;
            Playlist loadedPlaylist;
            repeatmode = RepeatMode.OFF;
            shufflemode = podcast.getPlaybackMode();
            // The manager returns its result through this static slot, not through the broadcast's
            // extras.
            loadedPlaylist = Podcast16290_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null)
            {
                podcast.playlist = loadedPlaylist;
                podcast.playlist.setRepeatMode(repeatmode);
                podcast.playlist.setShuffleMode(shufflemode);
                // Carries the service's current track and player state into the new playlist when
                // the service plays an equal list, and hands the playlist over. When the service
                // holds a different list, it is left alone.
                Podcast16290.bindPlaylistToService(podcast, podcast.playlist);
                podcast.updateListAdapter(podcast.getListView());
                // Only this branch saves. The expand request already asks the manager to save
                // after expanding.
                podcast.savePlaylist();
                if(updateService)
                {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refresh();
                }
                // goto_current_track depends on the playlist, so onPrepareOptionsMenu must run
                // again.
                podcast.invalidateOptionsMenu();
            }
        } else
        if("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No usable saved playlist: one is built from the resource arrays and sent for
            // expansion, with the refresh spinner running until PLAYLIST_EXPANDED or ERROR.
            podcast.expandPlaylist();
        } else
        if("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            if(podcast.audioService == null)
                updateService = false;
            else
            if(podcast.audioService.getPlaylist() != null && !podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist))
                updateService = false;
            else
                updateService = true;
            RepeatMode repeatmode;
            ShuffleMode shufflemode;
            Playlist expandedPlaylist;
            repeatmode = RepeatMode.OFF;
            shufflemode = podcast.getPlaybackMode();
            expandedPlaylist = Podcast16290_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null)
            {
                podcast.playlist = expandedPlaylist;
                podcast.playlist.setRepeatMode(repeatmode);
                podcast.playlist.setShuffleMode(shufflemode);
                Podcast16290.bindPlaylistToService(podcast, podcast.playlist);
                podcast.updateListAdapter(podcast.getListView());
                if(updateService)
                {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refresh();
                }
                podcast.invalidateOptionsMenu();
            }
            // Runs even when the manager returned no playlist, so the spinner never stays on.
            podcast.hideProgress();
        } else
        if(!"com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusName = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS");
            if(statusName != null)
            {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant.
                PlaylistStatus playliststatus = PlaylistStatus.valueOf(statusName);
                switch(playliststatus)
                {
                // Only an expansion error stops the spinner; other error statuses leave the screen
                // as it is.
                case ERROR_EXPANDING:
                    podcast.hideProgress();
                    break;

                default:
                    break;
                }
            }
        }
    }

    public Podcast16290$PlaylistManagerReceiver(Podcast16290 podcast16290)
    {
        podcast = podcast16290;
    }
}
