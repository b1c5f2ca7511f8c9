/*
 * Shows file download progress for the episode's current item. Every handled action reads FROM_URI
 * and ignores broadcasts for other items. PROGRESS writes a status text and, when the total is
 * known, sizes the download bar. CANCELLED and ERROR hide the bar and set the status. Every
 * handled branch ends by refreshing the download, cancel and delete menu items.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16299_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
	final Podcast16299_Episode episode;

	public Podcast16299_Episode$FileDownloaderReceiver(Podcast16299_Episode episode)
	{
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS".equals(action))
		{
			String fileUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (fileUri != null && fileUri.length() > 0)
			{
				if (fileUri.equals(episode.getCurrentFile()))
				{
					// Both counts default to 0 when the extras are absent, and a zero total
					// selects the unknown-total branch below.
					long bytesCompleted = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TOTAL_BYTES", 0);
					// With a known total, shows the "x of y" text and the bar, both values scaled
					// by TimeFormatter.toProgressUnits into ints. With a total of 0 (unknown), only the
					// byte count text is shown.
					if (bytesTotal > 0)
					{
						String progressText = TimeFormatter.formatProgress(context, bytesCompleted, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize));
						episode.setStatusText(progressText);
						// The bar stays visible only while the scaled progress is below the scaled
						// total. For example, 40 of 100 units keeps it shown and 100 of 100 hides
						// it.
						episode.updateDownloadProgress(TimeFormatter.toProgressUnits(bytesCompleted), TimeFormatter.toProgressUnits(bytesTotal));
					}
					else
					{
						String progressText = TimeFormatter.formatProgress(context, bytesCompleted, context.getString(R.string.downloading_x_bytesize));
						episode.setStatusText(progressText);
					}											
					// The menu refresh follows every progress tick, because the cache status that
					// decides the download and cancel items may have changed.
					episode.updateMenuItems();
				}
			}
		}
		else
		if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String fileUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (fileUri != null && fileUri.length() > 0)
			{
				if (fileUri.equals(episode.getCurrentFile()))
				{
					episode.showStatus(CacheStatus.CANCELLED);
					episode.hideDownloadProgress();
					episode.updateMenuItems();
				}
			}
		}
		else
		if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR".equals(action))
		{
			String fileUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (fileUri != null && fileUri.length() > 0)
			{
				if (fileUri.equals(episode.getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
					// A non-empty service message is shown inside the error_message format;
					// without one the ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0)
						episode.setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						episode.showStatus(CacheStatus.ERROR);
					// The bar is hidden after an error so no stale partial progress remains on
					// screen.
					episode.hideDownloadProgress();
					episode.updateMenuItems();
				}
			}
		}				
	}										
}
