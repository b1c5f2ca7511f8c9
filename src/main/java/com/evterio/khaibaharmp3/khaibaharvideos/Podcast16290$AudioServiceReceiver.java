/*
 * Mirrors the audio player's broadcasts onto the podcast list screen, but only while the service
 * holds a playlist equal to the screen's own, as isPlayingThisPlaylist checks. A state change
 * redraws the rows. A position change moves the seek bar and the elapsed-time text. An error
 * message replaces the status text. The other registered actions change nothing.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast16290$AudioServiceReceiver extends BroadcastReceiver
{

    /**
     * Screen whose views and service fields each branch reads; set once by the constructor.
     */
    final Podcast16290 podcast;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Broadcasts about a different playlist are dropped, so this list never shows that list's
        // progress or errors.
        if(podcast.isPlayingThisPlaylist())
        {
            BaseAdapter adapter;
            if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
                intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
                adapter = (BaseAdapter)podcast.getListAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action))
            {
                // progressBar is set to null in onStop, so position updates are dropped while it
                // is unset.
                if(podcast.progressBar != null)
                {
                    int position = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
                    podcast.progressBar.setProgress(position);
                    String timeText = TimeFormatter.formatTime(position);
                    // The time view is looked up once and cached on the screen. If the layout has
                    // no time_current view, it stays null and only the bar moves.
                    if(podcast.currentTimeView == null)
                        podcast.currentTimeView = (TextView)podcast.findViewById(R.id.time_current);
                    if(podcast.currentTimeView != null)
                        podcast.currentTimeView.setText(timeText);
                }
            } else
            if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            } else
            if(!"com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action) && "com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
                // setStatusText also stores the text, so onSaveInstanceState keeps it across
                // recreation.
                if(errorMessage != null)
                    podcast.setStatusText(errorMessage);
            }
        }
    }

    public Podcast16290$AudioServiceReceiver(Podcast16290 podcast16290)
    {
        podcast = podcast16290;
    }
}
