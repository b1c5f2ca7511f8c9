package com.evterio.khaibaharmp3.khaibaharvideos;

import android.widget.SeekBar;

/**
 * Lets the user scrub the episode. Progress uses the same units as audioService.getPosition().
 */
final class EpisodeSeekListener
implements SeekBar.OnSeekBarChangeListener {
	/** Episode activity. */
	private final Podcast16299_Episode episode;

	EpisodeSeekListener(final Podcast16299_Episode episode) {
		this.episode = episode;
	}

	/**
	 * Moves the current audio position and updates the current time text view.
	 *
	 * @param seekBar Seek bar with the progress changed.
	 * @param progress New progress value.
	 * @param fromUser Whether the progress was changed from the user.
	 */
	@Override
	public final void onProgressChanged(final SeekBar seekBar,
	final int progress, final boolean fromUser) {
		// Skips programmatic updates, such as the ticker's setProgress, so ticking never seeks the
		// player.
		if (!fromUser || episode.audioService == null) return;

		boolean scrubbingPlayer = false;
		if (episode.playlist != null &&
		episode.playlist.isSamePlaylist(episode.audioService.getPlaylist())) {
			scrubbingPlayer = true;
		}

		// The player moves only when it holds this playlist at this track. The time text and cache
		// position update regardless.
		if (scrubbingPlayer &&
		episode.audioService.getTrackIndex() == episode.currentTrack) {
			// Move player position.
			episode.audioService.seekTo(progress);
		}

		episode.setCurrentTimeText(TimeFormatter.formatTime(progress));

		// Move cache position.
		if (episode.cacheService != null) {
			episode.cacheService.setProgress(episode.getCurrentFile(), progress);
		}
	}

	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar) {
		return;
	}

	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar) {
		return;
	}
}
