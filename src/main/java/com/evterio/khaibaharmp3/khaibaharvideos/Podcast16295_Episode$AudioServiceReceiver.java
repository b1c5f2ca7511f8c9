/*
 * Keeps the episode screen's play and pause buttons, seek bar, time text and status line in step
 * with the audio service's broadcasts. STATE_CHANGED is applied only when it comes from player
 * type 2 and describes the track this screen shows; any other state change resets the screen to an
 * idle look. POSITION_CHANGED moves the seek bar and stores the position in the cache service, and
 * TRACK_CHANGED loads the new track. All the work goes through the episode's package-private
 * fields and methods.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16295_Episode$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast16295_Episode episode;
	
	public Podcast16295_Episode$AudioServiceReceiver(Podcast16295_Episode episode)
	{
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action))
		{
			String state = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
			int playerType = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
			AudioItem playedItem = intent.getParcelableExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.CURRENT_ITEM");
			
			// The broadcast counts only if the playlist's current index equals the shown index and
			// the broadcast item matches the playlist's current item. Another player type, a
			// missing item or another track takes the else branch.
			boolean isCurrentTrack = (playerType == 2 && episode.playlist != null && playedItem != null 
				&& episode.playlist.getCurrentIndex() == episode.currentTrackIndex && playedItem.isSameItem(episode.playlist.getCurrentItem()));
			if (isCurrentTrack)
			{
				// STATE must name a PlayerState constant, because valueOf throws for anything
				// else.
				PlayerState audioState = PlayerState.valueOf(state);
				// The pause button shows only while the state is Playing.
				episode.updatePlayPauseButtons(audioState == PlayerState.Playing);
				if (audioState == PlayerState.Playing)
				{
					episode.updateSeekBar();
					episode.stopProgressTimer();
					// resolveCacheState prefers the cache's own status for this URI. It falls back
					// to PLAYING only when the cache reports NONE or is not bound.
					episode.updateStatusText(episode.resolveCacheState(episode.getCurrentUri(), CacheStatus.PLAYING));
				}
				else if (audioState == PlayerState.Paused)
				{
					// Paused starts the blinking of the current time. Each other branch stops the
					// timer, which also makes the time text visible again.
					episode.startProgressTimer();
					episode.updateStatusText(CacheStatus.PAUSED);
				}
				else if (audioState == PlayerState.Stopped)
				{
					episode.resetProgress();
					episode.stopProgressTimer();
					episode.updateStatusText(episode.resolveCacheState(episode.getCurrentUri(), CacheStatus.STOPPED));
				}
				else if (audioState == PlayerState.Preparing)
				{
					episode.stopProgressTimer();
					if (episode.playlist != null)
					{
						AudioItem item = episode.playlist.getItem(episode.currentTrackIndex);
						// Buffering is shown only for a downloadable item that the cache does not
						// hold, or when no cache is bound; other items keep their current status.
						if (item != null && item.isDownloadable() && (episode.cacheService == null || !episode.cacheService.isCached(item.getUri())))
							episode.setStatusText(episode.getString(R.string.buffering));
					}
				}
				if (PlayerState.valueOf(state) == PlayerState.Playing)
					episode.updateGotoTrackItem();
			}
			else
			{
				// Another track or player owns playback, so this screen shows zero progress, the
				// play button and no blinking.
				episode.resetProgress();
				episode.updatePlayPauseButtons(false);
				episode.stopProgressTimer();
			}
		}
		else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action))
		{
			String positionUrl = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
			// isCurrentTrack rejects a null or empty URL as well as URLs of other tracks.
			if (episode.isCurrentTrack(positionUrl))
			{
				int position = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null)
				{
					// The position goes to the bar unchanged, so it must be in the same unit as
					// the bar's max set by updateSeekBar or loadTrack.
					episode.seekBar.setProgress(position);
					episode.setCurrentTimeText(TimeFormatter.formatTime(position));
				}
				if (episode.cacheService != null)
				{
					episode.cacheService.setProgress(positionUrl, position);
				}
			}
		}
		else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			// nothing to update on this screen
		}
		else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action))
		{
			int trackIndex = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", -1);
			// The reload is skipped when the index is already shown. A missing extra gives -1, and
			// loadTrack does nothing when the playlist returns no item for an index.
			if (trackIndex != episode.currentTrackIndex)
				episode.loadTrack(trackIndex);
		}
		else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action))
		{
			// The error shows only while a player is bound.
			if (episode.playerService != null)
				episode.updateStatusText(CacheStatus.ERROR);
		}
	}
}
