/*
 * Mirrors the audio service's broadcasts on the playlist screen, but only while the service is
 * playing this screen's playlist; broadcasts about any other playlist are dropped at the first
 * check. A state change redraws the rows. A position change moves the seek bar and the elapsed
 * time text. An error replaces the track title text with the error message.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast16299$AudioServiceReceiver extends BroadcastReceiver
{
   final Podcast16299 activity;

   public Podcast16299$AudioServiceReceiver(Podcast16299 activity)
   {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      // isPlayingThisPlaylist is false when no service is bound or the screen has no playlist.
      if (activity.isPlayingThisPlaylist())
      {
         if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action))
         {
            intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
            intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action))
         {
            if (activity.seekBar != null)
            {
               // The position extra defaults to 0, which puts the bar and the time text back at
               // the start.
               int seekPosition = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
               activity.seekBar.setProgress(seekPosition);
               activity.setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
            }
         }
         else if ((!"com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action))
            && ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action)))
         {
            String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
            if (errorMessage != null)
               activity.showStatusText(errorMessage);
         }
      }
   }
}
