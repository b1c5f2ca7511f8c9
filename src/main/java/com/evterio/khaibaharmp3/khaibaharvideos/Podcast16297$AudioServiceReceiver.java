package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/** Broadcast receiver that listens for AudioService intents */
public class Podcast16297$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose list and seek bar this receiver updates.
     */
    final Podcast16297 activity;
    public Podcast16297$AudioServiceReceiver(Podcast16297 activity) { this.activity = activity; }
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are dropped unless the service is playing this activity's playlist, so another
      // list's playback never repaints this one.
      if (this.activity.isPlayingFromList()) {
        if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action)) {
          intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
          intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
          
          BaseAdapter downloadItemCache3 = (BaseAdapter)this.activity.getListAdapter();
          if (downloadItemCache3 != null) {
            downloadItemCache3.notifyDataSetChanged();
          }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action)) {
          // Skipped while onStop has nulled the seek bar. The same value drives both the bar and
          // the time text.
          if (this.activity.seekBar != null) {
            int trackQueue5 = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
            this.activity.seekBar.setProgress(trackQueue5);
            this.activity.setTimeCurrent(Podcast16297.formatTime(trackQueue5));
          }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action)) {
          String trackQueue = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
          if (trackQueue != null) {
            this.activity.setTrackTitle(trackQueue);
          }
        }
      }

    }
  }
