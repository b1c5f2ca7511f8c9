package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/** Receives download broadcasts for a podcast player. */
public class Podcast16290_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	/**
	 * The activity whose views this receiver updates.
	 */
	final Podcast16290_Episode episode;
	
	public Podcast16290_Episode$FileDownloaderReceiver(Podcast16290_Episode episode) {
        this.episode = episode;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
        // Get the action.
        String action = intent.getAction();
        
        if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS".equals(action)) {
        	// Get the name of the file that is being downloaded.
			String fileUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			
			// See if the player is currently using / downloading this file.
			if (fileUri != null && fileUri.length() > 0 && fileUri.equals(this.episode.getCurrentUri())) {
				long progress = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TOTAL_BYTES", 0);
				String statusText;
				
				// Without a known total size, only the byte count is shown and the progress bar is
				// left as it is.
				if (total > 0) {
					// Format the status text.
					statusText = TimeFormatter.formatProgress(context, progress, total, 
						context.getString(R.string.downloading_x_of_y_bytesize));
					
					this.episode.setStatusText(statusText);
					
					// Update the progress bar.
					if (this.episode.downloadProgress == null) {
		    			this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
		    		}
	    		
		    		if (this.episode.downloadProgress != null) {
		    			// Get the progress and max in kb.
		    			int progressValue = TimeFormatter.toProgressUnits(progress);
		    			int maxValue = TimeFormatter.toProgressUnits(total);
		    			
		    			// Adjust the progress bar.
		    			this.episode.downloadProgress.setMax(maxValue);
		    			this.episode.downloadProgress.setProgress(progressValue);
		    			
		    			// Allow the progress bar to be hidden when the download completes.
		    			this.episode.downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
		    		}
				} else {
					statusText = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
					this.episode.setStatusText(statusText);
				}
				
				// Update the menu items.
				this.episode.updateMenuItems();
			}
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED".equals(action)) {
        	// Get the name of the file that is being downloaded.
			String fileUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			
			// See if the player is currently using / downloading this file.
			if (fileUri != null && fileUri.length() > 0 && fileUri.equals(this.episode.getCurrentUri())) {
				// A cancelled download of the shown file shows CANCELLED and hides the bar.
				this.episode.showStatus(CacheStatus.CANCELLED);
				
				// Hide the progress view.
				if (this.episode.downloadProgress == null) {
	    			this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
	    		}
				
	    		if (this.episode.downloadProgress != null) {
	    			this.episode.downloadProgress.setVisibility(View.GONE);
	    		}
				
	    		// Update the menu items.
	    		this.episode.updateMenuItems();
			}
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR".equals(action)) {
        	// Get the name of the file that is being downloaded.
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
				
				// Hide the progress view.
				if (this.episode.downloadProgress == null) {
	    			this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
	    		}
				
	    		if (this.episode.downloadProgress != null) {
	    			this.episode.downloadProgress.setVisibility(View.GONE);
	    		}
				
				// Update the menu items.
				this.episode.updateMenuItems();
			}
        }
	}
}
