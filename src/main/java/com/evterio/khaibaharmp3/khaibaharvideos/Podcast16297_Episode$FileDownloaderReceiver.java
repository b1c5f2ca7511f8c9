package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows download progress for the shown file from FileDownloader broadcasts. Cancel and error hide
 * the progress bar and refresh the menus.
 */
public class Podcast16297_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
	final Podcast16297_Episode episode;
	
	public Podcast16297_Episode$FileDownloaderReceiver(Podcast16297_Episode episode)
	{
		super();
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS".equals(action)) {
			//Check for download in progress, update UI accordingly
			String fromFile = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if ((fromFile != null) && (fromFile.length() > 0) && (fromFile.equals(episode.getCurrentFile()))) {
				long progress = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TOTAL_BYTES", 0);
				
				//If we know the total number of bytes in this file, display the progress against it,
				//otherwise just display the number of bytes received
				if (total > 0) {
					// A total of 0 or less means the size is unknown. Then only the received byte
					// count is shown and the bar is left as it is.
					String progressText = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
					episode.showStatusText(progressText);
					
					
					if (episode.downloadProgress == null)
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					
					if (episode.downloadProgress != null) {
						// max and progress both go through toProgressUnits, so they share one int
						// scale. The bar hides once progress reaches the total.
						episode.downloadProgress.setMax(TimeFormatter.toProgressUnits(total));
						episode.downloadProgress.setProgress(TimeFormatter.toProgressUnits(progress));
						episode.downloadProgress.setVisibility((TimeFormatter.toProgressUnits(progress) < TimeFormatter.toProgressUnits(total))?View.VISIBLE:View.GONE);
					}
					
				} else {
					String progressText = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
					episode.showStatusText(progressText);
				}
				
				//Update to account for new download in progress
				episode.updateMenuItems();
				
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED".equals(action)) {
			//Handle updating cached file state, if appropriate
			String fromFile = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if ((fromFile != null) && (fromFile.length() > 0) && (fromFile.equals(episode.getCurrentFile()))) {
				// Hides the bar so a cancelled download does not leave a partly filled one.
				episode.showStatus(CacheStatus.CANCELLED);
				
				//Hide progress bar
				if (episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				
				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				
				//Update to account for new download menu state
				episode.updateMenuItems();
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR".equals(action)) {
			//An error occurred downloading the file
			String fromFile = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if ((fromFile != null) && (fromFile.length() > 0) && (fromFile.equals(episode.getCurrentFile()))) {
				String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
				// An empty or missing message falls back to the generic ERROR label.
				if ((errorMessage != null) && (errorMessage.length() > 0))
					episode.showStatusText(context.getString(R.string.error_message, errorMessage));
				else
					episode.showStatus(CacheStatus.ERROR);
				
				//Hide progress bar
				if (episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				
				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				
				//Update to account for new download menu state
				episode.updateMenuItems();
			}
		}
	}
}
