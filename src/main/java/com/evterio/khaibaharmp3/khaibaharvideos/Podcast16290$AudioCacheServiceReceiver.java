package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Cache-service broadcasts for this screen, registered between onStart and onStop. The screen uses
 * them to redraw rows, autoplay finished downloads and report errors.
 */
public class Podcast16290$AudioCacheServiceReceiver extends BroadcastReceiver
{

    final Podcast16290 podcast;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(s))
        {
            BaseAdapter baseadapter4 = (BaseAdapter)podcast.getListAdapter();
            if(baseadapter4 != null)
                baseadapter4.notifyDataSetChanged();
        } else
        if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(s) || "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(s))
        {
            String s1 = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if(s1 != null && s1.length() > 0)
            {
                int i;
                if(podcast.playlist != null)
                    i = podcast.playlist.indexOfUri(s1);
                else
                    i = -1;
                // Autoplay needs the AUTOPLAY extra and a URI found in this playlist. That index
                // is sent to AudioService as TRACK_INDEX.
                if(i != -1 && intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false))
                {
                    if(podcast.audioService != null)
                    {
                        podcast.audioService.setPlaylist(podcast.playlist);
                        podcast.audioService.refresh();
                        podcast.audioService.setActive(true);
                    }
                    Intent intent1 = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, podcast, AudioService.class);
                    intent1.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", i);
                    intent1.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                    podcast.startService(intent1);
                    // Binding is needed so the screen gets the service connection. It does nothing
                    // when the service is already bound or binding.
                    podcast.bindAudioService();
                }
            }
        } else
        if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(s))
        {
            String s3 = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            // Only deletions of this playlist's items are reported.
            if(s3 != null && s3.length() > 0 && podcast.playlist != null && podcast.playlist.indexOfUri(s3) != -1)
                Toast.makeText(podcast, R.string.downloaded_file_deleted, 1).show();
        } else
        if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(s))
        {
            String s5 = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
            // Only this screen's own cache file triggers the load task. The task is stored so
            // onStop can cancel it.
            if(s5 != null && s5.equals("Podcast16290_cache.dat"))
            {
                if(podcast.cacheLoadTask != null)
                    podcast.cacheLoadTask.cancel(true);
                podcast.cacheLoadTask = new Podcast16290.CacheLoadTask(podcast);
                if(podcast.cacheLoadTask != null)
                {
                    Void avoid[] = new Void[0];
                    podcast.cacheLoadTask.execute(avoid);
                }
                BaseAdapter baseadapter2 = (BaseAdapter)podcast.getListAdapter();
                if(baseadapter2 != null)
                    baseadapter2.notifyDataSetChanged();
            }
        } else
        if(!"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(s) && "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(s))
        {
            String s6 = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
            if(s6 != null && s6.length() > 0)
                Toast.makeText(podcast, s6, 1).show();
        }
    }

    public Podcast16290$AudioCacheServiceReceiver(Podcast16290 podcast16290)
    {
        podcast = podcast16290;
    }
}
