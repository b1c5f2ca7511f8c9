/*
 * Mirrors AudioService broadcasts on the podcast screen, but only while the service plays this
 * screen's playlist, as isPlayingThisPlaylist decides. A state change redraws the rows, a position
 * change moves the seek bar and the elapsed time text, and an error message replaces the status
 * text; now-playing text and track changes take no step.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast16288$AudioServiceReceiver extends BroadcastReceiver
{
    final Podcast16288 podcast;

    public Podcast16288$AudioServiceReceiver(Podcast16288 podcast)
    {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Broadcasts about another playlist are dropped whole, so a service playing a different
        // podcast leaves this screen's rows and seek bar alone.
        if (podcast.isPlayingThisPlaylist())
        {
            if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
                int playerType = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
                BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action))
            {
                // seekBar is set to null in onStop; the check skips the update while no bar is
                // held.
                if (podcast.seekBar != null)
                {
                    int position = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
                    podcast.seekBar.setProgress(position);
                    podcast.setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else
            if (!"com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                if (!"com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action))
                {
                    if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action))
                    {
                        String message = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
                        // A missing message leaves the current status text as it is.
                        if (message != null)
                        {
                            podcast.setStatusText(message);
                        }
                    }
                }
            }
        }
    }
}
