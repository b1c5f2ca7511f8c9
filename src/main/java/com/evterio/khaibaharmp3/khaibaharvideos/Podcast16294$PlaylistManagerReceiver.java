/*
 * Applies the playlist manager's results to the list screen. A loaded or expanded playlist
 * replaces the activity's playlist, gets repeat off and the screen's shuffle mode, is handed to
 * the player service and is rebound to the list. A failed load falls back to expanding from
 * resources. The end of an expansion, or an expansion error, stops the refresh spinner. The load
 * path also saves the new list, while the expand request already asked the manager to save after
 * expanding.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16294$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast16294 activity;

	public Podcast16294$PlaylistManagerReceiver(
			Podcast16294 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// Worked out before the playlist is replaced. It is true when the service is bound and
			// either has no playlist or is playing the one this screen showed until now, so the
			// service then follows the newly loaded copy.
			boolean foundNewTrack = (activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService
							.getPlaylist().isSamePlaylist(activity.playlist)));

			RepeatMode playMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.getShuffleMode();

			Playlist loadedPlaylist = Podcast16294_PlaylistManager
					.getCurrentPlaylist();

			// A null result leaves the old playlist and list in place.
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;

				activity.playlist.setRepeatMode(playMode);
				activity.playlist.setShuffleMode(shuffleMode);

				// Update the audio service's playlist to use the just-
				// loaded playlist
				activity.updateServicePlaylist(activity.playlist);

				activity.setupListAdapter(activity.getListView());
				activity.savePlaylist();

				if (foundNewTrack) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.invalidateOptionsMenu();
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// No usable saved playlist, so the tracks are expanded from resources instead; that
			// result comes back as PLAYLIST_EXPANDED.
			activity.expandPlaylist();
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean foundNewTrack = (activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService
							.getPlaylist().isSamePlaylist(activity.playlist)));

			RepeatMode playMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = activity.getShuffleMode();

			Playlist loadedPlaylist = Podcast16294_PlaylistManager
					.getCurrentPlaylist();

			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;

				activity.playlist.setRepeatMode(playMode);
				activity.playlist.setShuffleMode(shuffleMode);

				// Update the audio service's playlist to use the just-
				// loaded playlist
				activity.updateServicePlaylist(activity.playlist);

				activity.setupListAdapter(activity.getListView());

				if (foundNewTrack) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.invalidateOptionsMenu();
			}

			// Runs even when no playlist came back, so the spinner started by expandPlaylist stops
			// in either case.
			activity.hideProgress();
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			String statusName = intent
					.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS");

			if (statusName != null) {
				PlaylistStatus status;

				// A status name that is not a PlaylistStatus constant is ignored.
				try {
					status = PlaylistStatus.valueOf(statusName);
				} catch (IllegalArgumentException e) {
					return;
				}

				switch (status) {
				// Only a failed expansion stops the spinner; other error statuses leave it as it
				// is.
				case ERROR_EXPANDING:
					activity.hideProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
