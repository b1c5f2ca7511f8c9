/*
 * Binds the episode to the audio cache service. Once connected, it loads the cache file and
 * refreshes the cache status of the current track. It then restores that track's saved position
 * unless the player already holds the same playlist at the same index, and updates the menu. On
 * disconnect, the service reference and the bound flag are cleared.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Connects with audio cache. */
final class EpisodeCacheConnection
implements ServiceConnection {
	private final Podcast16299_Episode episode;

	EpisodeCacheConnection(final Podcast16299_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onServiceConnected(final ComponentName name,
	final IBinder service) {
		// The bound flag is set even when getService returns null, so the null check below guards
		// all later use.
		episode.cacheService = (AudioCacheService) ((CacheBinder) service).getService();
		episode.cacheBound = true;

		if (episode.cacheService != null) {
			episode.cacheService.loadCache(
				"Podcast16299_cache.dat");

			if (episode.playlist != null) {
				// Initialize audio items.
				final AudioItem item =
					episode.playlist.getItem(episode.currentTrack);

				if (item != null) {
					episode.updateCacheStatus(item.getUri());

					boolean itemInPlayer = false;
					if (episode.audioService != null &&
					episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()) &&
					episode.audioService.getTrackIndex() == episode.currentTrack) {
						itemInPlayer = true;
					}

					// When the player already holds this track, the saved position is not
					// restored.
					if (!itemInPlayer) {
						episode.restoreSavedPosition(item.getUri());
					}
				}

				episode.updateMenuItems();
			}
		}
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		episode.cacheBound = false;
		episode.cacheService = null;
	}
}
