/*
 * Keeps the episode's playback controls in step with audio service broadcasts. STATE_CHANGED is
 * applied only when the broadcast comes from player type 2 and concerns the track shown; any other
 * state broadcast resets the screen to idle. POSITION_CHANGED moves the seek bar and stores the
 * position through the cache service. TRACK_CHANGED loads the broadcast track into the episode.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16299_Episode$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast16299_Episode episode;

	public Podcast16299_Episode$AudioServiceReceiver(Podcast16299_Episode episode)
	{
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action))
		{
			String playerState = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
			int playerType = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
			
			AudioItem currentItem = intent.getParcelableExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.CURRENT_ITEM");
			// Only react to the item shown here, played by this player type
			if (playerType == 2 && episode.playlist != null && currentItem != null && episode.playlist.getCurrentIndex() == episode.currentTrack
					&& currentItem.isSameItem(episode.playlist.getCurrentItem()))
			{
				// PlayerState.valueOf throws if the STATE extra is missing or names no constant.
				episode.updatePlayerState(PlayerState.valueOf(playerState));
				if (PlayerState.valueOf(playerState) == PlayerState.Playing)
				{
					// Entering Playing re-checks the goto item, which is shown while another track
					// of this playlist is the current one.
					episode.updateGotoMenu();
				}
			}
			else
			{
				// A broadcast about another item or player leaves this screen idle: the bar is at
				// 0, Play is shown and the blinking stops.
				episode.resetSeekBar();
				episode.updatePlaybackButtons(false);
				episode.stopPositionTicker();
			}
		}
		else
		if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action))
		{
			String currentFile = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
			if (episode.isCurrentFile(currentFile))
			{
				int position = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null)
				{
					// The same position drives both the bar and the current-time text.
					episode.seekBar.setProgress(position);
					episode.setCurrentTimeText(TimeFormatter.formatTime(position));
				}
				// Storing each position through the cache service is what lets
				// restoreSavedPosition show the last point when the track is reopened.
				if (episode.cacheService != null)
				{
					episode.cacheService.setProgress(currentFile, position);	// Save last point					
				}
			}
		}
		else
		if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			// Nothing to do
		}
		else
		if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action))
		{
			// Avoid double-loading of an item if this track and broadcast track are the same
			int broadcastTrack = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", -1);
			if (broadcastTrack != episode.currentTrack)
				episode.loadTrack(broadcastTrack);
		}
		else
		if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action))
		{
			// The error is only shown while the player service is bound.
			if (episode.audioService != null)
				episode.showStatus(CacheStatus.ERROR);
		}								
	}		
}
