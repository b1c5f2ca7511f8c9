/*
 * Turns playback broadcasts from the audio service into updates on the episode screen it was built
 * with. A state change is applied only when it comes from player type 2, the item matches the
 * playlist's current item and the playlist's current index is the shown track; any other state
 * change resets the progress and buttons. Position changes move the seek bar and store the
 * position in the cache service. A track change switches the shown track, and an error shows the
 * error status while the audio service is bound.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16297_Episode$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast16297_Episode episode;
	
	public Podcast16297_Episode$AudioServiceReceiver(Podcast16297_Episode episode)
	{
		super();
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
			
			int playerType = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
			AudioItem item = (AudioItem) intent.getParcelableExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.CURRENT_ITEM");
			
			//Only handle state changes of the podcast player for the track shown here
			if ((playerType == 2) && (episode.playlist != null) && (item != null) && (episode.playlist.getCurrentIndex() == episode.currentTrack)
					&& (item.isSameItem(episode.playlist.getCurrentItem()))) {
				// The STATE extra must be the exact name of a PlayerState constant, because
				// Enum.valueOf throws for any other string.
				PlayerState stateValue = PlayerState.valueOf(state);
				episode.updateButtons(stateValue == PlayerState.Playing);
				
				// Playing stops the blink ticker so the elapsed time stays visible. Paused starts
				// the ticker so the elapsed time blinks.
				if (stateValue == PlayerState.Playing) {
					episode.updateProgress();
					episode.stopProgressTicker();
					// resolveStatus keeps any status the cache service has for the file, such as
					// DOWNLOADED, and falls back to PLAYING only when the cache reports NONE.
					episode.showStatus(episode.resolveStatus(episode.getCurrentFile(), CacheStatus.PLAYING));
				} else if (stateValue == PlayerState.Paused) {
					episode.startProgressTicker();
					episode.showStatus(CacheStatus.PAUSED);
				} else if (stateValue == PlayerState.Stopped) {
					episode.resetProgress();
					episode.stopProgressTicker();
					episode.showStatus(episode.resolveStatus(episode.getCurrentFile(), CacheStatus.STOPPED));
				} else if(stateValue == PlayerState.Preparing) {
					episode.stopProgressTicker();
					
					if(episode.playlist != null) {
						AudioItem pendingItem = episode.playlist.getItem(episode.currentTrack);
						if (pendingItem != null) {
							// Buffering is shown only for downloadable items that are not cached
							// yet, because a cached copy plays without a wait.
							if (pendingItem.isDownloadable()) {
								//Display 'Buffering' status while we're preparing to play the file..
								if((episode.cacheService == null) || (!episode.cacheService.isCached(pendingItem.getUri())))
									episode.showStatusText(episode.getString(R.string.buffering));
							}
						}
					}
					
				}
				
				// The state is parsed again here, so the goto item is refreshed only while
				// Playing.
				if (PlayerState.valueOf(state) == PlayerState.Playing)
					episode.updateGotoItem();
			} else {
				// The broadcast is about another player or another track, so this screen drops its
				// progress, shows Play and stops blinking.
				episode.resetProgress();
				episode.updateButtons(false);
				episode.stopProgressTicker();
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action)) {
			String file = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
			// The file is checked against the shown track's URI, not against the player's item, so
			// positions from other tracks are ignored.
			if (episode.isPlayingFile(file)) {
				int seekPosition = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
				
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(seekPosition);
					episode.setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
				
				//Update progress in cache map
				if (episode.cacheService != null)
					episode.cacheService.setProgress(file, seekPosition);
				
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			//Now playing text is not shown here
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action)) {
			int track = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", -1);
			// Switching only on a different index means that a repeated broadcast for the shown
			// track does not redraw the whole screen.
			if (track != episode.currentTrack)
				episode.playTrack(track);
			
		} else if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action)) {
			//We're unable to play the file
			if(episode.audioService != null)
				episode.showStatus(CacheStatus.ERROR);
		}
	}
}
