/*
 * Walks the podcast's playlist on a background thread and brings each item's cache entry in line
 * with the disk and the audio service. It returns whether any entry changed, and onPostExecute
 * then redraws the list adapter on the UI thread. When an audio service is bound, the walk also
 * starts downloads for queued items and sets the playing, streaming, paused or stopped status from
 * the player. Without a service, only the downloaded flags are checked. The loop stops early once
 * the task is cancelled.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Checks service status, cached items, and refreshes the playlist adapter.
 */
final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
	/** Podcast for working on. */
	final Podcast16299 podcast;

	public CacheRefreshTask(final Podcast16299 podcast) {
		this.podcast = podcast;
	}

	@Override
	protected Boolean doInBackground(final Void... nothing) {
		// Set by any change below; it is the task's only result and decides whether the list is
		// redrawn.
		boolean refreshList = false;

		// Check playlist and service.
		if (podcast.playlist == null || podcast.audioCache == null) {
			if (podcast.playlist != null) {
				final AudioCacheService cache = podcast.audioCache;
			}

		} else {
			final boolean background = StorageChecker.allowsBackground();

			if (podcast.audioService != null) {
				// Check cache service and playlist.
				boolean playlistPlaying = podcast.playlist.isSamePlaylist(
					podcast.audioService.getPlaylist());
				AudioItem current;

				// The current item counts only when the service holds this same playlist;
				// otherwise a placeholder is used so current is never null.
				if (playlistPlaying) current = podcast.audioService.getCurrentItem();
				else current = AudioItem.empty();

				final int size = podcast.playlist.size();

				// Testing isCancelled on each pass lets a cancelled task stop partway through the
				// playlist.
				for (int i = 0; i < size && !this.isCancelled(); i++) {
					final AudioItem item = podcast.playlist.getItem(i);
					if (item == null) continue;

					final String itemFile = item.getUri();
					final boolean itemCurrent = item.isSameItem(current);

					// Update cache item state and list.
					if (podcast.audioCache.contains(itemFile)) {
						final CacheItem cacheItem = podcast.audioCache.getItem(itemFile);

						if (cacheItem.isDownloaded()) {
							// A downloaded flag survives only while the file is still on
							// disk. Otherwise it is cleared.
							if (!podcast.isCached(itemFile)) {
								podcast.audioCache.setCached(itemFile, false);
								refreshList = true;
							}
						}

						final CacheStatus status = cacheItem.getStatus();
						// Queued items start downloading only when StorageChecker allows
						// background work, and only if they are downloadable and not already
						// local.
						if (background && status == CacheStatus.QUEUED) {
							if (item.isDownloadable() && !item.isLocal()) {
								podcast.audioCache.downloadAudio(item.getUri(), false, false);
							}

						} else if (status == CacheStatus.PLAYING ||
						status == CacheStatus.STREAMING) {
							// An item still marked as playing or streaming is reset to STOPPED
							// once the player has moved to another playlist or another track. For
							// example, if item 3 is marked PLAYING but the service now plays item
							// 5, item 3 becomes STOPPED.
							if (!playlistPlaying || !itemCurrent) {
								podcast.audioCache.setStatus(itemFile, CacheStatus.STOPPED);
								refreshList = true;
							}
						}
					}

					// Update status for current item.
					if (playlistPlaying && itemCurrent) {
						if (podcast.audioService.isPlaying()) {
							if (podcast.audioService.isStreaming()) {
								podcast.audioCache.setStatus(itemFile,
									CacheStatus.STREAMING);
								refreshList = true;
							} else {
								podcast.audioCache.setStatus(itemFile,
									CacheStatus.PLAYING);
								refreshList = true;
							}
						} else if (podcast.audioService.isPaused()) {
							podcast.audioCache.setStatus(itemFile, CacheStatus.PAUSED);
							refreshList = true;
						}
					}
				}

			} else {
				// Only check the downloaded flags.
				final int size = podcast.playlist.size();

				for (int i = 0; i < size && !this.isCancelled(); i++) {
					final AudioItem item = podcast.playlist.getItem(i);
					if (item == null) continue;

					final String itemFile = item.getUri();

					if (podcast.audioCache.contains(itemFile)) {
						// Update cache item state and list.
						final CacheItem cacheItem =
							podcast.audioCache.getItem(itemFile);

						if (cacheItem.isDownloaded()) {
							if (!podcast.isCached(itemFile)) {
								podcast.audioCache.setCached(itemFile, false);
								refreshList = true;
							}
						}
					}
				}
			}
		}

		return new Boolean(refreshList);

	}

	@Override
	protected void onCancelled() {
		// When the task is cancelled, AsyncTask calls this instead of onPostExecute, so a
		// cancelled run never redraws the list.
		return;
	}

	@Override
	protected void onPostExecute(final Boolean refreshList) {
		// Update podcast list after all updates.
		if (!this.isCancelled() && refreshList) {
			final BaseAdapter adapter =
				(BaseAdapter) podcast.getListAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}
}
