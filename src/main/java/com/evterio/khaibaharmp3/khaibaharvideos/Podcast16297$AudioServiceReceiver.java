/*
 * Mirrors the player service's broadcasts on the podcast list screen, but only while the player
 * holds this screen's playlist. A state change redraws the list. A position change moves the seek
 * bar and the current-time text. An error message replaces the track title.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/** Broadcast receiver that listens for AudioService intents */
public class Podcast16297$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast16297 activity;
    public Podcast16297$AudioServiceReceiver(Podcast16297 activity) { this.activity = activity; }
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts that arrive while the player holds another playlist, or while nothing is bound,
      // are dropped, so this screen never shows another list's progress.
      if (this.activity.isPlayingFromList()) {
        if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action)) {
          intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
          intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
          
          BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action)) {
          // seekBar is cleared in onStop; while it is null, the time text is not updated either.
          if (this.activity.seekBar != null) {
            int position = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
            this.activity.seekBar.setProgress(position);
            this.activity.setTimeCurrent(Podcast16297.formatTime(position));
          }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            // setTrackTitle also stores the text in statusText, which onSaveInstanceState keeps
            // when the activity is recreated.
            this.activity.setTrackTitle(errorMessage);
          }
        }
      }

    }
  }
