package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Results from Podcast16290_PlaylistManager. LOADED and EXPANDED install the new playlist, and
 * NOT_LOADED falls back to expanding from resources.
 */
public class Podcast16290$PlaylistManagerReceiver extends BroadcastReceiver
{

    final Podcast16290 podcast;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean flag;
        String s = intent.getAction();
        if("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
        {
            // This is decided against the old playlist, before the new one replaces it. The
            // service keeps its playlist unless it has none or already has this one.
            if(podcast.audioService == null)
                flag = false;
            else
            if(podcast.audioService.getPlaylist() != null && !podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist))
                flag = false;
            else
                flag = true;
            RepeatMode repeatmode;
            ShuffleMode shufflemode;
            Playlist playlist2;
            // A loaded playlist always starts with repeat off and the screen's shuffle mode.
            repeatmode = RepeatMode.OFF;
            shufflemode = podcast.getPlaybackMode();
            playlist2 = Podcast16290_PlaylistManager.getCurrentPlaylist();
            if(playlist2 != null)
            {
                podcast.playlist = playlist2;
                podcast.playlist.setRepeatMode(repeatmode);
                podcast.playlist.setShuffleMode(shufflemode);
                Podcast16290.bindPlaylistToService(podcast, podcast.playlist);
                podcast.updateListAdapter(podcast.getListView());
                // A loaded playlist is saved again at once.
                podcast.savePlaylist();
                if(flag)
                {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refresh();
                }
                podcast.invalidateOptionsMenu();
            }
        } else
        if("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
        {
            podcast.expandPlaylist();
        } else
        if("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
        {
            if(podcast.audioService == null)
                flag = false;
            else
            if(podcast.audioService.getPlaylist() != null && !podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist))
                flag = false;
            else
                flag = true;
            RepeatMode repeatmode1;
            ShuffleMode shufflemode1;
            Playlist playlist1;
            repeatmode1 = RepeatMode.OFF;
            shufflemode1 = podcast.getPlaybackMode();
            playlist1 = Podcast16290_PlaylistManager.getCurrentPlaylist();
            // The expand request asked the manager to save after expanding, so no save is needed
            // here.
            if(playlist1 != null)
            {
                podcast.playlist = playlist1;
                podcast.playlist.setRepeatMode(repeatmode1);
                podcast.playlist.setShuffleMode(shufflemode1);
                Podcast16290.bindPlaylistToService(podcast, podcast.playlist);
                podcast.updateListAdapter(podcast.getListView());
                if(flag)
                {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refresh();
                }
                podcast.invalidateOptionsMenu();
            }
            // The spinner is hidden even when no playlist arrived.
            podcast.hideProgress();
        } else
        if(!"com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s) && "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.ERROR".equals(s))
        {
            String s1 = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS");
            if(s1 != null)
            {
                // valueOf throws IllegalArgumentException for a status name it does not know. Only
                // ERROR_EXPANDING has an effect, which is hiding the spinner.
                PlaylistStatus playliststatus = PlaylistStatus.valueOf(s1);
                switch(playliststatus)
                {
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
