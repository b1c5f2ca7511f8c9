/*
 * Registered by the podcast list screen for the ringtone service's RINGTONE_SET and ERROR
 * broadcasts. It holds that screen, and onReceive compares the action against both names.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16290$SetRingtoneReceiver extends BroadcastReceiver
{

    final Podcast16290 podcast;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(!"com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR".equals(action);
        }
    }

    public Podcast16290$SetRingtoneReceiver(Podcast16290 podcast16290)
    {
        podcast = podcast16290;
    }
}
