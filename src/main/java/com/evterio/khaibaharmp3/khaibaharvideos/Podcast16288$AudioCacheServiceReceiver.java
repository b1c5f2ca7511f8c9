/*
 * Turns AudioCacheService broadcasts into updates on the owning Podcast16288 screen. STATUS_CHANGE
 * redraws the rows. DOWNLOADED and ALREADY_IN_CACHE start playback of the matching track when the
 * broadcast carries AUTOPLAY. DELETED shows a toast only for a track of this playlist. LOADED for
 * this screen's cache file restarts the cache check and redraws, and ERROR shows the service's
 * message. The receiver reads and writes the activity's package-visible fields directly; the
 * activity registers it in onStart and unregisters it in onStop.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast16288$AudioCacheServiceReceiver extends BroadcastReceiver
{
    final Podcast16288 podcast;

    public Podcast16288$AudioCacheServiceReceiver(Podcast16288 podcast)
    {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            // The list adapter is only set by updateListAdapter, so before the first playlist
            // arrives there is nothing to redraw and the null check skips it.
            BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        } else
        if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            // A missing or empty URI ends the handling, since nothing can be matched against the
            // playlist.
            String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (uri != null && uri.length() > 0)
            {
                // The index stays -1 when no playlist is loaded or the URI is not in it, and -1
                // blocks the autoplay below, so downloads of tracks outside this playlist do not
                // start playback here.
                int index = -1;
                if (podcast.playlist != null)
                {
                    index = podcast.playlist.indexOfUri(uri);
                }
                if (index != -1 && intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false))
                {
                    // The service gets this playlist before the PLAY intent, so the index, taken
                    // from this playlist, points into the list the service holds; without a bound
                    // service the intent still starts the service and bindAudioService connects to
                    // it.
                    if (podcast.audioService != null)
                    {
                        podcast.audioService.setPlaylist(podcast.playlist);
                        podcast.audioService.refresh();
                        podcast.audioService.setActive(true);
                    }
                    Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, podcast, AudioService.class);
                    playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", index);
                    // Player type 2 is the same value that bindAudioService and the play button
                    // send.
                    int playerType = 2;
                    playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", playerType);
                    podcast.startService(playIntent);
                    podcast.bindAudioService();
                }
            }
        } else
        if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action))
        {
            // The toast only appears when the deleted URI belongs to this screen's playlist.
            String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && podcast.playlist != null && podcast.playlist.indexOfUri(uri) != -1)
            {
                Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
        } else
        if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action))
        {
            String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
            // Only the cache file this screen requested when the cache service connected counts;
            // LOADED broadcasts for other file names are ignored.
            if (filename != null && filename.equals("Podcast16288_cache.dat"))
            {
                podcast.startCacheLoadTask();
                BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        } else
        if (!"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action)
                && "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action))
        {
            // Only ERROR gets here; CANCELLED broadcasts take no step, and an empty message shows
            // no toast.
            String message = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0)
            {
                Toast.makeText(podcast, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
