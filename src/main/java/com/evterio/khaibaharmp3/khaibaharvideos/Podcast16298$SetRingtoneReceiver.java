/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, which the activity registers
 * for in onStart. Neither action does anything here, so the user gets no feedback from this
 * screen.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receiver for handling broadcasts from the ringtone service. */
public class Podcast16298$SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast16298 podcast;

    public Podcast16298$SetRingtoneReceiver(Podcast16298 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Do nothing.

        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR".equals(action)) {
            // Do nothing on error either.
        }
    }
}
