package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Handles cache broadcasts only for the shown file, matched against getCurrentFile. Updates status
 * text, the download progress bar and menus, and starts playback after a download-and-play
 * request.
 */
public class Podcast16297_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
	final Podcast16297_Episode episode;
	
	public Podcast16297_Episode$AudioCacheServiceReceiver(Podcast16297_Episode episode)
	{
		super();
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action)) {
			//Ignore this unless it's the cache file we're looking for..
			String fromFile = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
			// Only the cache file this podcast saves in onStop counts.
			if ((fromFile != null) && (fromFile.equals("Podcast16297_cache.dat"))) {
				//Update menu items for current track
				episode.updateMenuItems();
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			//Check for download in progress, update UI accordingly
			String fromFile = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if ((fromFile != null) && (fromFile.length() > 0) && (fromFile.equals(episode.getCurrentFile()))) {
				//Update menu items to account for download in progress
				episode.updateMenuItems();
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			//The file is now available for playback
			String fromFile = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the file can now be played from
			// the cache.
			if ((fromFile != null) && (fromFile.length()>0) && (fromFile.equals(episode.getCurrentFile()))) {
				//Hide progress bar
				if (episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				
				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				
				//Update menu items to reflect item is now in cache
				episode.updateMenuItems();
				
				//If autoplay is enabled (this is a download and play request), start playback
				boolean autoplay = intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
				// AUTOPLAY true comes from a download-and-play request. Before the PLAY intent it
				// stores the service's current position with status PLAYING, or only the status
				// when the service is unbound.
				if (autoplay) {
					Intent startIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					
					episode.showStatus(CacheStatus.PLAYING);
					// -1 means the position is unknown, so only the status is stored.
					int progress = -1;
					if (fromFile != null) {
						if (episode.cacheService != null) {
							if (episode.playlist != null) {
								//Store the current position along with the status, if we know it
								if (episode.audioService != null)
									progress = episode.audioService.getPosition();
								else
									progress = -1;
								
								if (progress != -1)
									episode.cacheService.setProgressStatus(fromFile, progress, CacheStatus.PLAYING);
								else
									episode.cacheService.setStatus(fromFile, CacheStatus.PLAYING);
							}
						}
					}
					
					
					//We need to set the track index
					startIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", episode.currentTrack);
					// Player type 2 lets the service's state broadcasts pass the filter in
					// AudioServiceReceiver.
					startIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
					
					episode.startPlaybackIntent(startIntent);
				} else {
					//Since we are not playing immediately after download, go ahead and update the status
					episode.showStatus(CacheStatus.DOWNLOADED);
					
					if ((fromFile != null) && (episode.cacheService != null) && (episode.playlist != null)) {
						int progress = -1;
						if (episode.audioService != null)
							progress = episode.audioService.getPosition();
						else
							progress = -1;
						
						// Same rule without autoplay: the position is kept when known, and the
						// status becomes DOWNLOADED.
						if (progress != -1)
							episode.cacheService.setProgressStatus(fromFile, progress, CacheStatus.DOWNLOADED);
						else
							episode.cacheService.setStatus(fromFile, CacheStatus.DOWNLOADED);
					}
				}
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action)) {
			//A file has been deleted..
			String fromFile = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			
			if ((fromFile != null) && (fromFile.length() > 0) && (fromFile.equals(episode.getCurrentFile()))) {
				episode.showStatusText(context.getString(R.string.status_deleted));
				// Posts StatusClearer through the activity's handler to run 4500 ms later.
				if (episode.handler != null)
					episode.handler.postDelayed(new StatusClearer(this), 4500L);
				
				
				//Also display a toast explaining why the file has been deleted
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action)) {
			//A download has been cancelled..
			String fromFile = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			
			if ((fromFile != null) && (fromFile.length() > 0) && (fromFile.equals(episode.getCurrentFile()))) {
				episode.showStatus(CacheStatus.CANCELLED);
				
				//Update to account for new download menu state
				episode.updateMenuItems();
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)) {
			//An error occurred in the cache..
			String fromFile = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			
			if ((fromFile != null) && (fromFile.length() > 0) && (fromFile.equals(episode.getCurrentFile()))) {
				String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0))
					episode.showStatusText(context.getString(R.string.error_message, errorMessage));
				else
					episode.showStatus(CacheStatus.ERROR);
				
				//Update to account for new download menu state
				episode.updateMenuItems();
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// STATUS_CHANGE names the file in the FILE extra, not FROM_URI.
			String fromFile = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
			
			if ((fromFile != null) && (fromFile.length() > 0) && (fromFile.equals(episode.getCurrentFile()))) {
				String statusString = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATUS");
				if (statusString != null) {
					// The string must be the exact name of a CacheStatus constant; valueOf throws
					// otherwise.
					CacheStatus newStatus = CacheStatus.valueOf(statusString);
					
					episode.showStatus(newStatus);
					
					//Update to account for new download menu state
					episode.updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Clears the "deleted" status text once its 4500 ms are up.
	 */
	private static final class StatusClearer implements Runnable {
		private final Podcast16297_Episode$AudioCacheServiceReceiver receiver;
		
		StatusClearer(Podcast16297_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}
		
		@Override
		public void run() {
			receiver.episode.showStatusText("");
		}
	}
}
