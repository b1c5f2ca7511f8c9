/*
 * Updates the episode screen from audio service broadcasts. A state change is applied only when it
 * comes from player type 2 and the playlist's current index and item match the track the screen
 * shows. Any other state broadcast zeros the seek bar, shows the play button and stops the blink.
 * Position broadcasts for the shown url move the seek bar and are saved to the cache service.
 * Track changes load the new index, and now-playing text broadcasts are registered but left
 * without effect.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16291_Episode$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity this receiver updates; it is set once in the constructor.
	 */
	final Podcast16291_Episode episode;

	public Podcast16291_Episode$AudioServiceReceiver(Podcast16291_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
			int playerType = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
			AudioItem item = (AudioItem) intent.getParcelableExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.CURRENT_ITEM");
			// The playlist's current index must equal the shown track, and the broadcast item must
			// be the playlist's current item, so a broadcast about another track never changes
			// this screen's state.
			if(playerType == 2 && episode.playlist != null && item != null && episode.playlist.getCurrentIndex() == episode.currentTrack && item.isSameItem(episode.playlist.getCurrentItem())) {
				// Enum valueOf throws when STATE is missing or is not a PlayerState name.
				PlayerState newState = PlayerState.valueOf(state);
				episode.updatePlayPauseButtons(newState == PlayerState.Playing);
				if(newState == PlayerState.Playing) {
					episode.syncPlaybackProgress();
					episode.stopProgressTicker();
					// The cache service's status wins when it has one, for example DOWNLOADED;
					// PLAYING is shown only when that status is NONE or the service is unbound.
					episode.showStatus(episode.resolveCacheStatus(episode.getCurrentUrl(), CacheStatus.PLAYING));
				} else if(newState == PlayerState.Paused) {
					episode.startProgressTicker();
					episode.showStatus(CacheStatus.PAUSED);
				} else if(newState == PlayerState.Stopped) {
					episode.resetProgress();
					episode.stopProgressTicker();
					episode.showStatus(episode.resolveCacheStatus(episode.getCurrentUrl(), CacheStatus.STOPPED));
				} else if(newState == PlayerState.Preparing) {
					episode.stopProgressTicker();
					// Buffering is shown only for a remote item that the cache service does not
					// yet hold; an unbound cache service counts as not cached.
					if(episode.playlist != null) {
						item = episode.playlist.getItem(episode.currentTrack);
						if(item != null && item.isDownloadable() && (episode.cacheService == null || !episode.cacheService.isCached(item.getUri()))) {
							episode.setStatusText(episode.getString(R.string.buffering));
						}
					}
				}

				PlayerState reportedState = PlayerState.valueOf(state);
				if(reportedState == PlayerState.Playing) {
					// Rechecks whether the goto-track menu item should show now that something is
					// playing.
					episode.updateGotoTrackItem();
				}
			} else {
				episode.resetProgress();
				episode.updatePlayPauseButtons(false);
				episode.stopProgressTicker();
			}
		} else if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action)) {
			String file = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
			if(episode.isCurrentTrack(file)) {
				// Defaults to 0 when the extra is missing, which puts the bar at its start.
				int pos = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
				if(episode.getSeekBar() != null) {
					episode.seekBar.setProgress(pos);
					episode.setCurrentTimeText(TimeFormatter.formatTime(pos));
				}

				if(episode.cacheService != null) {
					episode.cacheService.setProgress(file, pos);
				}
			}
		} else if(!"com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", -1);
				// A missing extra gives -1; the same index as the shown track is skipped so the
				// screen is not reloaded.
				if(trackIndex != episode.currentTrack) {
					episode.loadTrack(trackIndex);
				}
			} else if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action) && episode.audioService != null) {
				episode.showStatus(CacheStatus.ERROR);
			}
		}

	}
}
