package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives state change messages from the ringtone service.
 */
public class Podcast16289$SetRingtoneReceiver extends BroadcastReceiver {
    /** Activity to notify of state changes. */
    final Podcast16289 activity;

    /**
     * Constructs a broadcast receiver.
     *
     * @param   activity    the activity to use
     */
    public Podcast16289$SetRingtoneReceiver(Podcast16289 activity) {
        this.activity = activity;
    }

    /**
     * Handles update intents from the service.
     *
     * @param   context     the context for this intent
     * @param   intent      the intent that is being received
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // onStart registers this receiver for RINGTONE_SET and ERROR only, and onStop unregisters
        // it.
        String action = intent.getAction();

        if (!"com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR".equals(action);
        }
    }
}
