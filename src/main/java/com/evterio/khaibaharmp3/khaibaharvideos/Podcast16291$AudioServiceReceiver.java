/*
 * Reflects player service broadcasts on the list screen, but only while the service plays this
 * screen's playlist. A state change redraws the rows, a position change moves the seek bar and the
 * elapsed-time text, and an error message replaces the text in the track title view.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast16291$AudioServiceReceiver extends BroadcastReceiver
{
 final Podcast16291 activity;

 public Podcast16291$AudioServiceReceiver(Podcast16291 activity)
 {
  this.activity = activity;
 }

 @Override
 public void onReceive(Context context, Intent intent)
 {
  String action = intent.getAction();
  // Broadcasts sent while the player is on another screen's list are dropped, so this seek bar and
  // these rows do not show that list's progress.
  if (this.activity.isPlayingPlaylist()) {
   if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action)) {
    intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
    intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
    BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
    if (adapter != null) {
     adapter.notifyDataSetChanged();
    }
   }
   else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action)) {
    if (this.activity.seekBar != null) {
     // A missing SEEK_POSITION reads as 0, the start of the track; the same number drives both the
     // seek bar and TimeFormatter.formatTime.
     int position = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
     this.activity.seekBar.setProgress(position);
     // The time view is looked up once and kept in the activity for later position updates.
     if (this.activity.timeCurrentView == null) {
      this.activity.timeCurrentView = ((TextView)this.activity.findViewById(R.id.time_current));
     }
     if (this.activity.timeCurrentView != null)
      this.activity.timeCurrentView.setText(TimeFormatter.formatTime(position));
    }
   }
   else if (!"com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action)) {
    if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action)) {
     String statusMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
     if (statusMessage != null) {
      // updateStatusText shows the message in the track title view and keeps it in statusText,
      // which onSaveInstanceState saves.
      Podcast16291.updateStatusText(this.activity, statusMessage);
     }
    }
   }
  }
 }
}
