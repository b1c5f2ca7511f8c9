package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Player broadcasts are applied only while the service is playing this screen's playlist. All
 * others are ignored.
 */
public class Podcast16290$AudioServiceReceiver extends BroadcastReceiver
{

    final Podcast16290 podcast;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if(podcast.isPlayingThisPlaylist())
        {
            BaseAdapter baseadapter1;
            if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(s))
            {
                intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
                intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
                baseadapter1 = (BaseAdapter)podcast.getListAdapter();
                if(baseadapter1 != null)
                    baseadapter1.notifyDataSetChanged();
            } else
            if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(s))
            {
                // POSITION_CHANGED is ignored until a progress bar is attached. The position is in
                // milliseconds and drives both the bar and the time text.
                if(podcast.progressBar != null)
                {
                    int i = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
                    podcast.progressBar.setProgress(i);
                    String s2 = TimeFormatter.formatTime(i);
                    if(podcast.currentTimeView == null)
                        podcast.currentTimeView = (TextView)podcast.findViewById(R.id.time_current);
                    if(podcast.currentTimeView != null)
                        podcast.currentTimeView.setText(s2);
                }
            } else
            if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
            } else
            if(!"com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(s) && "com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(s))
            {
                String s1 = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
                if(s1 != null)
                    podcast.setStatusText(s1);
            }
        }
    }

    public Podcast16290$AudioServiceReceiver(Podcast16290 podcast16290)
    {
        podcast = podcast16290;
    }
}
