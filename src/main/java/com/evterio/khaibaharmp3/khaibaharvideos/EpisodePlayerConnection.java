package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the episode screen to the audio service and reconciles the two playlists.
 */
final class EpisodePlayerConnection implements ServiceConnection {
	/** Episode activity. */
	private final Podcast16299_Episode episode;

	EpisodePlayerConnection(final Podcast16299_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onServiceConnected(final ComponentName name,
	final IBinder service) {
		// The binder must be a CacheBinder, or this cast throws ClassCastException.
		episode.audioService = (AudioService) ((CacheBinder) service).getService();

		if (episode.audioService != null) {
			episode.playerBound = true;
			episode.refreshPlaybackState();

			// With no playlist of its own, the screen adopts the service's only if it is
			// non-empty, has source type 2, and matches this activity by class name or tag.
			if (episode.playlist == null) {
				final Playlist newPlaylist = episode.audioService.getPlaylist();

				if (newPlaylist != null && newPlaylist.size() > 0 &&
				episode.audioService.getSourceType() == 2) {
					final String episodeName = episode.getClass().getName();

					// Check if service is playing this activity (simple match).
					if (episodeName.equals(newPlaylist.getActivityClass()) ||
					episodeName.contains(newPlaylist.getActivityTag())) {
						episode.playlist = newPlaylist;
						episode.loadTrack(episode.playlist.getCurrentIndex());
					}
				}

			} else {
				final Playlist newPlaylist = episode.audioService.getPlaylist();

				// A service with no playlist, or an empty one, takes this playlist and is
				// prepared.
				if (newPlaylist == null || newPlaylist.size() == 0) {
					// Hand this playlist to the service.
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.refresh();

				} else {
					// With the same items, the service's instance is adopted so both share state.
					// Otherwise it is replaced only when it is not preparing, playing or paused.
					if (episode.playlist.isSamePlaylist(newPlaylist)) {
						// Update playlist from audio service.
						episode.playlist = newPlaylist;

					} else {
						// Take over the player unless it is busy.
						if (newPlaylist.getPlayerState() != PlayerState.Preparing &&
						newPlaylist.getPlayerState() != PlayerState.Playing &&
						newPlaylist.getPlayerState() != PlayerState.Paused) {
							episode.audioService.setPlaylist(episode.playlist);
							episode.audioService.refresh();
						}
					}
				}

				episode.invalidateOptionsMenu();

				// Current item paused in the player.
				if (episode.audioService != null &&
				episode.playlist.getCurrentIndex() == episode.currentTrack &&
				episode.audioService.getState() == PlayerState.Paused) {
					final AudioItem audioItem =
						episode.playlist.getCurrentItem();

					// The time blinks when this very item sits paused in the player, since its
					// position will not move.
					if (audioItem != null && audioItem.isSameItem(
					episode.audioService.getCurrentItem())) {
						episode.startPositionTicker();
					}
				}
			}
		}
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		episode.playerBound = false;
		episode.audioService = null;
	}
}
