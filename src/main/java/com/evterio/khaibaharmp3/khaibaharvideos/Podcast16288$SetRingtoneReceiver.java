/*
 * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts for the podcast screen; the
 * action is compared, but neither result changes the screen or the activity's state.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16288$SetRingtoneReceiver extends BroadcastReceiver
{
    final Podcast16288 podcast;

    public Podcast16288$SetRingtoneReceiver(Podcast16288 podcast)
    {
        super();
        this.podcast = podcast;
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
