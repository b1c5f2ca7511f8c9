/*
 * Passes the audio service's broadcasts to the activity's views, but only while the bound service
 * plays this activity's playlist. State changes redraw the rows. Position changes move the seek
 * bar and write the formatted time. Errors replace the track title text through setStatusText.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast16298$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast16298 podcast;

    public Podcast16298$AudioServiceReceiver(Podcast16298 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Only react while the service plays this activity's playlist.
        boolean owningService = podcast.isPlayingThisPlaylist();
        // Until the service is bound, audioService is null, so every broadcast is dropped.
        if (owningService) {
            if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
                int playerType =
                        intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
                BaseAdapter adapter =
                        (BaseAdapter)podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action)) {
                // Move the seek bar if it's not null.
                if (podcast.seekBar != null) {
                    // A missing extra reads as 0. The same value drives both the seek bar and the
                    // formatted time.
                    int position = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
                    podcast.seekBar.setProgress(position);
                    final String positionString = TimeFormatter.formatTime(position);
                    // The looked-up view is stored back on the activity, so later updates skip
                    // findViewById.
                    if (podcast.timeCurrentView == null) {
                        podcast.timeCurrentView =
                                (TextView)podcast.findViewById(R.id.time_current);
                    }

                    if (podcast.timeCurrentView != null) {
                        podcast.timeCurrentView.setText(positionString);
                    }
                }
            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now playing text is not displayed here.
            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change.
            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action)) {
                String messageText =
                        intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
                // Only a missing message is ignored; an empty string still blanks the title.
                if (messageText != null) {
                    podcast.setStatusText(messageText);
                }
            }
        }
    }
}
