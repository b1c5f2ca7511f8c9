/*
 * Click handler that pauses the episode's playback, whichever view was clicked.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.view.View;

final class EpisodeClickListener implements View.OnClickListener {
	private final Podcast16299_Episode episode;

	EpisodeClickListener(final Podcast16299_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onClick(final View v) {
		episode.pausePlayback();
	}
}
