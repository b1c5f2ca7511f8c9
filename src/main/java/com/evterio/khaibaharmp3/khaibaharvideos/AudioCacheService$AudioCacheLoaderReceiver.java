/*
 * Listens for the loader service's LOADED, CANCELLED and ERROR replies and updates the owning
 * AudioCacheService's load state. A reply is acted on only when its FILENAME extra equals
 * service.loadingFileName, so replies for a file no longer awaited are dropped. Each accepted
 * reply sends the matching AudioCache broadcast and clears loading and loadingFileName, which lets
 * loadCache start that file again; only LOADED replaces the cache.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFileName)) {
				service.cacheFileName = filename;
				// The map arrives parceled in the intent and replaces the service's whole cache,
				// so the CacheChangeListener has to be attached again below.
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUDIO_CACHE");
				// If this file was also waiting as pending, it is cleared so the saver receiver
				// does not start loading it a second time.
				if (filename.equals(service.pendingFileName)) {
					service.pendingFileName = "";
				}
				service.cache.setListener(new CacheChangeListener(service));
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFileName)) {
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFileName)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFileName = "";
			}
		}
	}
}
