/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts, which follow a ringtone
 * request from playTrack; the activity registers it in onStart, and neither action changes the
 * screen.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16294$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast16294 activity;

	public Podcast16294$SetRingtoneReceiver(
			Podcast16294 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
