/*
 * Updates the episode screen from audio service broadcasts. State changes drive the play/pause
 * buttons, the blinking current time and the status line. Position updates move the seek bar and
 * are stored as the track's saved progress. A track change switches the shown track, and an error
 * shows the error status. State and position updates act only when they concern the track the
 * screen shows; a state change for anything else resets the controls instead. Every branch reads
 * and writes the episode's package-visible fields directly.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives audio broadcasts for a podcast player. */
public class Podcast16290_Episode$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The screen that every branch reads and updates; it is set once, in the constructor.
     */
    final Podcast16290_Episode episode;
	
	public Podcast16290_Episode$AudioServiceReceiver(Podcast16290_Episode episode) {
        this.episode = episode;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
        // Get the action.
        String action = intent.getAction();
        
    	// See if the player state changed.
        if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action))
        {
        	// Get the state.
        	String stateString = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
        	int playerType = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
        	AudioItem item = intent.getParcelableExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.CURRENT_ITEM");
        	
        	// The broadcast counts as this screen's track only if all of these hold: the player
        	// type is 2, the playlist's current index equals the shown index, and the broadcast
        	// item is the playlist's current item. For example, a player on index 3 while the
        	// screen shows index 5 falls to the else branch, which resets the controls.
        	if (playerType == 2 && this.episode.playlist != null &&
        			item != null && this.episode.playlist.getCurrentIndex() == this.episode.trackIndex && item.isSameItem(this.episode.playlist.getCurrentItem())) {
        		PlayerState state = PlayerState.valueOf(stateString);
        		
	        	// The pause button replaces the play button only in the Playing state; every other
	        	// state shows play.
	        	this.episode.updateButtons(state == PlayerState.Playing);
	        	
	        	if (state == PlayerState.Playing) {
	        		// Make sure that the seek bar is updated.
	        		this.episode.updateSeekBar();
	        		
	        		this.episode.stopAnimation();
	        		// A stored cache status other than NONE, such as DOWNLOADED, is shown instead
	        		// of the PLAYING default.
	        		this.episode.showStatus(this.episode.stateOrDefault(this.episode.getCurrentUri(), CacheStatus.PLAYING));
	        	} else if (state == PlayerState.Paused) {
	        		// Only Paused starts the blinking current-time animation; the other handled
	        		// states stop it.
	        		this.episode.startAnimation();
	        		this.episode.showStatus(CacheStatus.PAUSED);
	        	} else if (state == PlayerState.Stopped) {
	        		// Reset the seekBar.
	        		this.episode.resetProgress();
	        		
	        		this.episode.stopAnimation();
	        		this.episode.showStatus(this.episode.stateOrDefault(this.episode.getCurrentUri(), CacheStatus.STOPPED));
	        	} else if (state == PlayerState.Preparing) {
	        		this.episode.stopAnimation();
	        		
	        		if (this.episode.playlist != null) {
	        			AudioItem queuedItem = this.episode.playlist.getItem(this.episode.trackIndex);
	        			
	        			// Remote items that are not in the cache have to be buffered.
	        			if (queuedItem != null && queuedItem.isDownloadable()
	        					&& (this.episode.cacheService == null || !this.episode.cacheService.isCached(queuedItem.getUri()))) {
	        				// The buffering text appears only for a downloadable item that the
	        				// cache lacks, or when no cache service is bound. Local or cached
	        				// items leave the status line as it was.
	        				this.episode.setStatusText(this.episode.getString(R.string.buffering));
	        			}
	        		}
	        	}
	        	
	        	// See if the media player is playing.
	            if (PlayerState.valueOf(stateString) == PlayerState.Playing) {
	        		// Enable / disable the goto current track button.
	    			this.episode.updateGotoItem();
	        	}
        	} else {
        		// A state broadcast for another player type, item or track clears the seek bar,
        		// shows the play button and stops the blinking here.
        		this.episode.resetProgress();
    	        this.episode.updateButtons(false);
	    		
	    		this.episode.stopAnimation();
        	}
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action))
        {
        	String file = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
        	
        	// The file must be non-empty and equal to the shown track's URI; a null file is
        	// rejected.
        	if (this.episode.isCurrentTrack(file)) {
    			int position = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
    			
    			// Display the position.
				if (this.episode.getSeekBar() != null) {
					// The field is used directly because getSeekBar has just looked it up and
					// stored it.
					this.episode.seekBar.setProgress(position);
					this.episode.setCurrentTime(TimeFormatter.formatTime(position));
				}
				
				if (this.episode.cacheService != null) {
					// The stored position is what updateProgress and updateSeekBar show later,
					// when the player is not on this track.
					this.episode.cacheService.setProgress(file, position);
				}
        	}
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        	// The now-playing text is not shown here.
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action)) {
        	// See if there is a new track.
			int index = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", -1);
			
			// A missing extra gives -1. playTrack changes nothing when the playlist returns no
			// item for the index.
			if (index != this.episode.trackIndex) {
				// Show the new track.
				this.episode.playTrack(index);
			}
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action)) {
        	// Update the status text.
        	if (this.episode.audioService != null) {
        		// The error status is shown only while the audio service is bound.
        		this.episode.showStatus(CacheStatus.ERROR);
        	}
        }
	}
}
