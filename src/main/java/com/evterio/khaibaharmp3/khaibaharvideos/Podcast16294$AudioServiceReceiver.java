/*
 * Keeps the list screen in step with the player service's broadcasts, but only while that service
 * is playing the screen's own playlist. State changes redraw the list rows, position changes move
 * the seek bar and elapsed time text, and player errors replace the status line.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast16294$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast16294 activity;

	public Podcast16294$AudioServiceReceiver(
			Podcast16294 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Broadcasts that arrive while the service plays some other playlist, or while the service
		// or playlist is null, are dropped.
		if (activity.isPlayingPlaylist()) {
			if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE",
						0);
				BaseAdapter adapter = (BaseAdapter) activity
						.getListAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action)) {
				// The position becomes the seek bar's progress and is formatted for the time text;
				// with no seek bar nothing is updated.
				if (activity.progressSeekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);

					(activity.progressSeekBar)
							.setProgress(seekPosition);

					String time = TimeFormatter.formatTime(seekPosition);

					// The time view is looked up once and then reused through the activity field.
					if (activity.timeCurrentView == null) {
						activity.timeCurrentView = (TextView) activity
								.findViewById(R.id.time_current);
					}

					if (activity.timeCurrentView != null) {
						activity.timeCurrentView.setText(time);
					}
				}
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					activity.setStatusText(errorMessage);
				}
			}
		}
	}
}
