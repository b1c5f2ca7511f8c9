package com.evterio.khaibaharmp3.khaibaharvideos;

import android.view.View;

/**
 * Each run shows the time view if timeHidden, else hides it, and flips timeHidden. Repeated
 * posts make the view blink.
 */
final class BlinkRunnable implements Runnable {
	/** Episode whose current time view blinks. */
	private final Podcast16299_Episode episode;

	BlinkRunnable(final Podcast16299_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void run() {
		if (episode.timeCurrent != null) {
			if (episode.timeHidden) {
				episode.timeCurrent.setVisibility(View.VISIBLE);
			} else {
				episode.timeCurrent.setVisibility(View.INVISIBLE);
			}

			episode.timeHidden = !episode.timeHidden;
		}
	}
}
