/*
 * Mirrors the file downloader's progress broadcasts into the service's cache entries and
 * re-announces them as AudioCache broadcasts. Every branch first requires a non-empty FROM_URI
 * that the cache already contains, so downloads for URLs the map does not hold are ignored.
 * DOWNLOADING and DOWNLOADED update the entry and are forwarded with the target path; CANCELLED
 * only changes the status; ERROR sets the status and then sends either a message-bearing or a
 * generic error.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String url = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			// service.cache is read without a null check; the service sets it to null only in
			// onDestroy, after this receiver has been unregistered.
			if (url != null && url.length() > 0 && service.cache.contains(url)) {
				String filePath = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TO_PATH");
				service.cache.setStatus(url, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(url, filePath);
			}
		}
		if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String url = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (url != null && url.length() > 0 && service.cache.contains(url)) {
				String filePath = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TO_PATH");
				// Marking the entry cached is what lets a later downloadAudio call without
				// forceRefresh return the existing file instead of downloading again.
				service.cache.setCached(url, true);
				service.cache.setStatus(url, CacheStatus.DOWNLOADED);
				// Autoplay is passed through from the downloader's broadcast, defaulting to false
				// when the extra is absent.
				boolean autoplay = intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
				service.broadcastDownloaded(url, filePath, autoplay);
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String url = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (url != null && url.length() > 0 && service.cache.contains(url)) {
				// Only the status changes; no AudioCache broadcast is sent from here for a
				// cancelled download.
				service.cache.setStatus(url, CacheStatus.CANCELLED);
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR".equals(action)) {
			String url = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (url != null && url.length() > 0 && service.cache.contains(url)) {
				service.cache.setStatus(url, CacheStatus.ERROR);
				String message = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
				// Without a message, the generic error broadcast is sent with an empty FROM_URI extra.
				if (message != null && message.length() > 0) {
					service.broadcastErrorMessage(url, message);
				} else {
					service.broadcastError();
				}
			}
		}
	}
}
