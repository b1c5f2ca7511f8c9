/*
 * Handles the saver service's SAVED, CANCELLED and ERROR replies for the owning AudioCacheService.
 * A reply is acted on only when its FILENAME equals service.savingFileName; it then sends the
 * matching AudioCache broadcast and clears the saving state. All three outcomes then start loading
 * service.pendingFileName if one is set, which completes the save-then-load switch that
 * requestCache begins, even when the save did not succeed.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFileName)) {
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFileName = "";
				// Example: with the cache taken from a.dat and a request for b.dat, pending is
				// b.dat; once the reply for a.dat arrives, b.dat starts loading and pending is
				// emptied.
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFileName)) {
				// A cancelled save is reported with the same AudioCache CANCELLED broadcast that a
				// cancelled load uses, told apart only by the file name.
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFileName = "";
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFileName)) {
				// The generic error carries no file name, so listeners cannot tell a failed save
				// from the other errors sent this way.
				service.broadcastError();
				service.saving = false;
				service.savingFileName = "";
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
	}
}
