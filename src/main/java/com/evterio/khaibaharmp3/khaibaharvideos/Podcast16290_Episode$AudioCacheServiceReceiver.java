package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/** Receives cache broadcasts for a podcast player. */
public class Podcast16290_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    
	/**
	 * The activity whose views and services this receiver updates.
	 */
	final Podcast16290_Episode episode;
	
	public Podcast16290_Episode$AudioCacheServiceReceiver(Podcast16290_Episode episode) {
        this.episode = episode;
    }

	/**
	 * Clears the deleted notice from the status text.
	 */
	private static class ResetStatusTask implements Runnable {
		private final Podcast16290_Episode$AudioCacheServiceReceiver receiver;

		ResetStatusTask(Podcast16290_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			receiver.episode.setStatusText("");
		}
	}
    
	@Override
	public void onReceive(Context context, Intent intent) {
        // Get the action.
        String action = intent.getAction();
        
    	// See if the cache was loaded.
        if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action))
        {
        	// Get the cache name.
			String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
			
			// Only the cache file saved under this name in onStop refreshes the menu.
			if (filename != null && filename.equals("Podcast16290_cache.dat")) {
				// Update the menu items.
				this.episode.updateMenuItems();
			}
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        	// Get the name of the file that is being downloaded.
			String fileUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			
			// See if the player is currently using / downloading this file.
			if (fileUri != null && fileUri.length() > 0 && fileUri.equals(this.episode.getCurrentUri())) {
				// Update the menu items.
				this.episode.updateMenuItems();
			}
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action)
        		|| "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        	// Get the name of the file that is being downloaded.
			String fileUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			
			// See if the player is currently using / downloading this file.
			if (fileUri != null && fileUri.length() > 0 && fileUri.equals(this.episode.getCurrentUri())) {
				// Hide the progress view.
				if (this.episode.downloadProgress == null) {
	    			this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
	    		}
				
	    		if (this.episode.downloadProgress != null) {
	    			this.episode.downloadProgress.setVisibility(View.GONE);
	    		}
				
				// Update the menu items.
				this.episode.updateMenuItems();
				
				// See whether to autoplay this file.
				boolean autoplay = intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
				
				// Determine whether to play this item.
				if (autoplay) {
					// Create the intent that will be used to start playback.
					Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);
					
					// Update the item's status.
					this.episode.showStatus(CacheStatus.PLAYING);
					
					if (this.episode.cacheService != null && this.episode.playlist != null) {
						// -1 means the audio service is not bound; then only the status is stored
						// and the saved position is kept.
						int seekTo = -1;
						
						if (this.episode.audioService != null) {
							// Get the seek position.
							seekTo = this.episode.audioService.getPosition();
						}
						
						if (seekTo != -1) {
							this.episode.cacheService.setProgressStatus(fileUri, seekTo, CacheStatus.PLAYING);
						} else {
							this.episode.cacheService.setStatus(fileUri, CacheStatus.PLAYING);
						}
					}
					
					// Start at the specified track.
					playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", this.episode.trackIndex);
					// Must match the player type that the audio receiver accepts.
					playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
					
					// Start the service.
					this.episode.startAndBind(playIntent);
				} else {
					this.episode.showStatus(CacheStatus.DOWNLOADED);
					
					if (this.episode.cacheService != null && this.episode.playlist != null) {
						int seekTo = -1;
						
						if (this.episode.audioService != null) {
							// Get the seek position.
							seekTo = this.episode.audioService.getPosition();
						}
						
						if (seekTo != -1) {
							this.episode.cacheService.setProgressStatus(fileUri, seekTo, CacheStatus.DOWNLOADED);
						} else {
							this.episode.cacheService.setStatus(fileUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action)) {
        	// Get the name of the file that was deleted.
			String fileUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			
			// See if the player is currently using / downloading this file.
			if (fileUri != null && fileUri.length() > 0 && fileUri.equals(this.episode.getCurrentUri())) {
				this.episode.setStatusText(context.getString(R.string.status_deleted));
				
				if (episode.handler != null) {
					// The deleted text is replaced after 4.5 seconds.
					episode.handler.postDelayed(new ResetStatusTask(this), 4500L);
				}
				
				Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action)) {
        	// Get the name of the file that was cancelled.
			String fileUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			
			// See if the player is currently using / downloading this file.
			if (fileUri != null && fileUri.length() > 0 && fileUri.equals(this.episode.getCurrentUri())) {
				this.episode.showStatus(CacheStatus.CANCELLED);
				
				// Update the menu items.
				this.episode.updateMenuItems();
			}
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)) {
        	String fileUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			
			// See if the player is currently using / downloading this file.
			if (fileUri != null && fileUri.length() > 0 && fileUri.equals(this.episode.getCurrentUri())) {
				String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
							
				// Display the error message.
				if (errorMessage != null && errorMessage.length() > 0) {
					// A non-empty message is shown inside error_message; otherwise the generic
					// error label appears.
					this.episode.setStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					this.episode.showStatus(CacheStatus.ERROR);
				}
				
				// Update the menu items.
				this.episode.updateMenuItems();
			}
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        	// First, make sure that this status change applies to the current file.
        	String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
        	        	
        	if (filename != null && filename.length() > 0 && filename.equals(this.episode.getCurrentUri())) {
	        	// Get the new status.
	        	String statusString = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATUS");
				CacheStatus newStatus;
				
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a CacheStatus
					// constant.
					newStatus = CacheStatus.valueOf(statusString);
				} else {
					newStatus = null;
				}
	        	
	        	if (newStatus != null) {
					// Show the new status.
		        	this.episode.showStatus(newStatus);
		        	
		        	// Update the menu items.
			        this.episode.updateMenuItems();
	        	}
        	}
        }
	}
}
