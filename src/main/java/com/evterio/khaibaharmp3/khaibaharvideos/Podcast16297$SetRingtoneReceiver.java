/*
 * Receives the ringtone service's result broadcasts and sorts each one by its action: RINGTONE_SET
 * counts as success, ERROR as an error, and any other action as not an error.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Broadcast receiver that listens for ringtone and notification intents */
public class Podcast16297$SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast16297 activity;
    public Podcast16297$SetRingtoneReceiver(Podcast16297 activity) { this.activity = activity; }
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isError;
      if ("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET".equals(action)) {
        isError = false;
      } else {
        // The filter registered in onStart lets only these two actions through to this receiver.
        isError = "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
