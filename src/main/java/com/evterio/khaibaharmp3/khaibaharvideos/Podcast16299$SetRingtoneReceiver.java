/*
 * Receives the ringtone service's set and error broadcasts while the playlist screen is started.
 * onReceive reads the action and compares it with the error action, and nothing on the screen
 * changes.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16299$SetRingtoneReceiver extends BroadcastReceiver
{
   final Podcast16299 activity;

   public Podcast16299$SetRingtoneReceiver(Podcast16299 activity)
   {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      if (!"com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET".equals(action))
      {
         "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR".equals(action);
      }
   }
}
