package com.evterio.khaibaharmp3.khaibaharvideos;

import android.view.View;

/**
 * On click, setPlayMode receives the episode's current playMode.
 */
final class EpisodeActionClickListener
implements View.OnClickListener {
	private final Podcast16299_Episode episode;

	EpisodeActionClickListener(final Podcast16299_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onClick(final View v) {
		Podcast16299_Episode.setPlayMode(episode,
			episode.playMode);
	}
}
