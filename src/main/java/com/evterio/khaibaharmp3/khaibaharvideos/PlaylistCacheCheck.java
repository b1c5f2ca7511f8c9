package com.evterio.khaibaharmp3.khaibaharvideos;

import android.os.AsyncTask;

/**
 * The check that the list screens' cache tasks run once their cache file is loaded, as
 * CacheRefreshTask does for Podcast16299.
 */
final class PlaylistCacheCheck {
	/** Tells whether the downloaded file of an item is still on disk, by the screen's own check. */
	interface CachedFile {
		boolean exists(String uri);
	}

	private PlaylistCacheCheck() {
	}

	/**
	 * Clears downloaded flags whose file is gone, hands queued items to the downloader, resets
	 * PLAYING and STREAMING marks the service is no longer on and marks the service's current
	 * item. Without the service only the downloaded flags are checked. Stops once the task is
	 * cancelled, and returns whether a row may look different.
	 */
	static boolean run(AsyncTask<?, ?, ?> task, Playlist list, AudioCacheService cache,
			AudioService service, CachedFile file) {
		if (list == null || cache == null) {
			return false;
		}
		boolean refreshList = false;
		boolean background = StorageChecker.allowsBackground();
		boolean playlistPlaying = service != null && list.isSamePlaylist(service.getPlaylist());
		AudioItem current = playlistPlaying ? service.getCurrentItem() : AudioItem.empty();
		for (int i = 0; i < list.size() && !task.isCancelled(); i++) {
			AudioItem item = list.getItem(i);
			if (item == null) {
				continue;
			}
			String uri = item.getUri();
			boolean itemCurrent = playlistPlaying && item.isSameItem(current);
			if (cache.contains(uri)) {
				if (cache.getItem(uri).isDownloaded() && !file.exists(uri)) {
					cache.setCached(uri, false);
					refreshList = true;
				}
				CacheStatus status = cache.getStatus(uri);
				boolean playingMark = status == CacheStatus.PLAYING || status == CacheStatus.STREAMING;
				if (service != null && background && status == CacheStatus.QUEUED) {
					if (item.isDownloadable() && !item.isLocal()) {
						cache.downloadAudio(uri, false, false);
					}
				} else if (service != null && !itemCurrent && playingMark) {
					cache.setStatus(uri, CacheStatus.STOPPED);
					refreshList = true;
				}
			}
			if (itemCurrent && service.isPlaying()) {
				cache.setStatus(uri, service.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
				refreshList = true;
			} else if (itemCurrent && service.isPaused()) {
				cache.setStatus(uri, CacheStatus.PAUSED);
				refreshList = true;
			}
		}
		return refreshList;
	}
}
