/*
 * Shows the episode's playback status and then refreshes its menu items. The audio service's
 * playing or paused state takes priority. When the player is in neither state, or no audio service
 * is bound, the cache service's status for the current file is shown. If neither service is bound,
 * nothing is shown.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

final class CacheServiceStatusRunnable implements Runnable {
	final Podcast16299_Episode$AudioCacheServiceReceiver receiver;

	CacheServiceStatusRunnable(
	final Podcast16299_Episode$AudioCacheServiceReceiver receiver
	) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		// Check service for updated playback status.
		if (receiver.episode.audioService != null) {
			if (receiver.episode.audioService.isPlaying()) {
				receiver.episode.showStatus(CacheStatus.PLAYING);

			} else if (receiver.episode.audioService.isPaused()) {
				receiver.episode.showStatus(CacheStatus.PAUSED);

			} else if (receiver.episode.cacheService != null) {
				CacheStatus status =
					receiver.episode.cacheService.getStatus(
					receiver.episode.getCurrentFile());
				receiver.episode.showStatus(status);
			}

		} else if (receiver.episode.cacheService != null) {
			CacheStatus status = receiver.episode.cacheService.getStatus(
				receiver.episode.getCurrentFile());
			receiver.episode.showStatus(status);
		}

		// Runs on every path, so the menu updates even when no status could be shown.
		receiver.episode.updateMenuItems();
	}
}
