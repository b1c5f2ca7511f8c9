/*
 * Turns file-downloader broadcasts for the shown episode into status text, the download progress
 * bar and the menu visibility. Each branch compares the FROM_URI extra with
 * episode.getCurrentUri(), so only the track on screen is affected. PROGRESS shows "x of y" with a
 * bar when the total size is positive, and only the downloaded amount otherwise. CANCELLED and
 * ERROR hide the bar and refresh the menu.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast16295_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
	final Podcast16295_Episode episode;
	
	public Podcast16295_Episode$FileDownloaderReceiver(Podcast16295_Episode episode)
	{
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS".equals(action))
		{
			String progressUrl = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (progressUrl != null && progressUrl.length() > 0 && progressUrl.equals(episode.getCurrentUri()))
			{
				long progressBytes = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TOTAL_BYTES", 0);
				// With no positive total the bar is left as it was, and only the downloaded amount
				// is written, using the downloading_x_bytesize format; a missing total extra
				// defaults to 0.
				if (totalBytes > 0)
				{
					episode.setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
					// ProgressBar takes ints, so both long byte counts are converted by
					// toProgressUnits before they reach setMax and setProgress.
					int progress = TimeFormatter.toProgressUnits(progressBytes);
					int total = TimeFormatter.toProgressUnits(totalBytes);
					if (episode.downloadProgress == null)
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					if (episode.downloadProgress != null)
					{
						episode.downloadProgress.setMax(total);
						episode.downloadProgress.setProgress(progress);
						// The bar hides itself once progress reaches total: 100 of 512 units stays
						// VISIBLE, while 512 of 512 becomes GONE.
						episode.downloadProgress.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
					}
				}
				else
					episode.setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					
				// This runs on every progress broadcast, but updateMenuItems invalidates the
				// options menu only when a visibility actually changed.
				episode.updateMenuItems();
			}
		}
		else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String cancelledUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (cancelledUri != null && cancelledUri.length() > 0 && cancelledUri.equals(episode.getCurrentUri()))
			{
				episode.updateStatusText(CacheStatus.CANCELLED);
				// The bar is looked up lazily here, as in the PROGRESS branch, because the field
				// may still be null.
				if (episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				episode.updateMenuItems();
			}
		}
		else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR".equals(action))
		{
			String errorUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (errorUri != null && errorUri.length() > 0 && errorUri.equals(episode.getCurrentUri()))
			{
				String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
				// A non-empty message is shown through error_message; otherwise the generic ERROR
				// label is used.
				if (errorMessage != null && errorMessage.length() > 0)
					episode.setStatusText(context.getString(R.string.error_message, errorMessage));
				else
					episode.updateStatusText(CacheStatus.ERROR);
				if (episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				episode.updateMenuItems();
			}
		}
	}
}
