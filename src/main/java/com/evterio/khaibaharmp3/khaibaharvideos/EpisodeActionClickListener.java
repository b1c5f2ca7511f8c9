package com.evterio.khaibaharmp3.khaibaharvideos;

import android.view.View;

/**
 * On click, the episode plays its track in its current playMode.
 */
final class EpisodeActionClickListener
implements View.OnClickListener {
	private final Podcast16299_Episode episode;

	EpisodeActionClickListener(final Podcast16299_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onClick(final View v) {
		episode.startPlayback(episode.playMode);
	}
}
