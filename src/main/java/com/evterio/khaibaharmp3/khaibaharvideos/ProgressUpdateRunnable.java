package com.evterio.khaibaharmp3.khaibaharvideos;

/** Updates time views in the current episode player. */
final class ProgressUpdateRunnable implements Runnable {
	/** Podcast activity. */
	private final Podcast16299_Episode episode;

	ProgressUpdateRunnable(final Podcast16299_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void run() {
		// Check episode layout.
		if (episode.seekBar == null || episode.audioService == null ||
		!(episode.audioService.isPlaying() ||
		episode.audioService.isPaused())) {
			// Seek bar or audio service not ready, or nothing playing.
			return;
		}

		boolean containsPlayer = false;

		if (episode.playlist != null) {
			containsPlayer = episode.playlist.isSamePlaylist(
				episode.audioService.getPlaylist());
		}

		// The seek bar follows the player only for the track the player holds.
		if (containsPlayer &&
		episode.audioService.getTrackIndex() == episode.currentTrack) {
			final int progress = episode.audioService.getPosition();

			// Zero or negative positions show as 0:00, so the bar never gets a negative value.
			if (progress > 0) {
				episode.seekBar.setProgress(progress);
				episode.setCurrentTimeText(
					TimeFormatter.formatTime(progress));

			} else {
				episode.seekBar.setProgress(0);
				episode.setCurrentTimeText("0:00");
			}
		}

		// The ticker reposts itself every 1000 ms only while playing. Pausing or stopping ends the
		// chain until something posts it again.
		if (episode.audioService.isPlaying()) {
			// Restart ticker from running state.
			episode.seekBar.postDelayed(episode.positionUpdater, 1000);
		}
	}
}
