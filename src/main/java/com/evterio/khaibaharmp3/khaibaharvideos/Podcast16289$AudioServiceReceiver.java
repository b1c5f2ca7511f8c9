package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives state change messages from the audio service.
 */
public class Podcast16289$AudioServiceReceiver extends BroadcastReceiver {
    /** Activity to notify of state changes. */
    final Podcast16289 activity;

    /**
     * Constructs a broadcast receiver.
     *
     * @param   activity    the activity to use
     */
    public Podcast16289$AudioServiceReceiver(Podcast16289 activity) {
        this.activity = activity;
    }

    /**
     * Handles update intents from the service.
     *
     * @param   context     the context for this intent
     * @param   intent      the intent that is being received
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Broadcasts are ignored unless the service plays this playlist, so playback of another
        // list never moves this screen's seek bar.
        if (activity.isPlayingThisPlaylist()) {
            // Update the view if audio state has changed.
            if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
                intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is null after onStop. A missing SEEK_POSITION is treated as
                // position 0.
                if (activity.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }

            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
                // An error message replaces the status line and is kept for saved state.
                if (message != null) {
                    activity.setStatusText(message);
                }
            }
        }
    }
}
