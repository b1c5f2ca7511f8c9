/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts on behalf of the list
 * screen, which registers it in onStart and unregisters it in onStop; both outcomes leave the
 * screen as it is.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16291$SetRingtoneReceiver extends BroadcastReceiver
{
  final Podcast16291 activity;

  public Podcast16291$SetRingtoneReceiver(Podcast16291 activity)
  {
    super();
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();

    if (
      "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET".equals(action)) {}
    else if ("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR".equals(action)) {}
  }
}
