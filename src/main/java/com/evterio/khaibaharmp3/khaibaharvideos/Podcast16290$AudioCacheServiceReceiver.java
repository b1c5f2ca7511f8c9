/*
 * Applies the audio cache service's broadcasts to the podcast list screen it is built with. A
 * status change redraws the rows. A DOWNLOADED or ALREADY_IN_CACHE broadcast for a URI in the
 * screen's playlist can start playback through AudioService when it carries AUTOPLAY. A DELETED
 * broadcast for a playlist URI shows a toast, and a non-empty ERROR message is shown as a toast.
 * LOADED for this screen's cache file restarts the cache load task. Every change lands in the
 * shared Podcast16290 fields, and the screen registers this receiver in onStart and unregisters it
 * in onStop.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast16290$AudioCacheServiceReceiver extends BroadcastReceiver
{

    /**
     * Screen whose playlist, services, adapter and cache task the branches read and replace; set
     * once by the constructor.
     */
    final Podcast16290 podcast;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            // Rows show each item's cache state, so a redraw picks up the new status. The adapter
            // is null until updateListAdapter first runs, and then nothing is redrawn.
            BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        } else
        if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if(uri != null && uri.length() > 0)
            {
                int index;
                // Only URIs in the screen's own playlist count. With no playlist the index stays
                // -1, so nothing plays.
                if(podcast.playlist != null)
                    index = podcast.playlist.indexOfUri(uri);
                else
                    index = -1;
                if(index != -1 && intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false))
                {
                    // The service gets this playlist and is made active before PLAY, so
                    // TRACK_INDEX resolves against the same list. If the service is not bound yet,
                    // the PLAY intent still starts it and bindAudioService connects afterwards.
                    if(podcast.audioService != null)
                    {
                        podcast.audioService.setPlaylist(podcast.playlist);
                        podcast.audioService.refresh();
                        podcast.audioService.setActive(true);
                    }
                    Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, podcast, AudioService.class);
                    playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", index);
                    // Player type 2 is also what bindAudioService and the play button send.
                    playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                    podcast.startService(playIntent);
                    podcast.bindAudioService();
                }
            }
        } else
        if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action))
        {
            String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && podcast.playlist != null && podcast.playlist.indexOfUri(uri) != -1)
                Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        } else
        if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action))
        {
            String fileName = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
            // LOADED broadcasts naming any other file are ignored.
            if(fileName != null && fileName.equals("Podcast16290_cache.dat"))
            {
                // The old task is cancelled before the new one is stored in the field that onStop
                // cancels, so the field always refers to the latest check.
                if(podcast.cacheLoadTask != null)
                    podcast.cacheLoadTask.cancel(true);
                podcast.cacheLoadTask = new Podcast16290.CacheLoadTask(podcast);
                if(podcast.cacheLoadTask != null)
                {
                    podcast.cacheLoadTask.execute();
                }
                BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        } else
        if(!"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action) && "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action))
        {
            String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
            if(errorMessage != null && errorMessage.length() > 0)
                Toast.makeText(podcast, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    public Podcast16290$AudioCacheServiceReceiver(Podcast16290 podcast16290)
    {
        podcast = podcast16290;
    }
}
