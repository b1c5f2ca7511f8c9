/*
 * Shows downloader progress, cancellation and errors for the url the episode screen currently
 * shows, and ignores broadcasts about other urls. Progress writes a downloading status text and
 * sizes the shared download bar. Cancel and error hide that bar. Each handled case then refreshes
 * the download menu items. Other actions, including DOWNLOADED, which onStart also registers for
 * this receiver, have no effect here.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast16291_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	/**
	 * The activity this receiver updates; it is set once in the constructor.
	 */
	final Podcast16291_Episode episode;

	public Podcast16291_Episode$FileDownloaderReceiver(Podcast16291_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			// An empty uri is rejected because getCurrentUrl returns "" when no track is shown.
			if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUrl())) {
				long progress = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PROGRESS_BYTES", 0L);
				long total = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TOTAL_BYTES", 0L);
				// TOTAL_BYTES defaults to 0, meaning the size is unknown. In that case only the
				// received count is shown, and the bar keeps its previous state.
				if(total > 0L) {
					episode.setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
					// Both byte counts go through the same conversion, so max and progress share
					// one scale; progress equal to total gives equal units.
					int progressUnits = TimeFormatter.toProgressUnits(progress);
					int totalUnits = TimeFormatter.toProgressUnits(total);
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}

					if(episode.downloadProgress != null) {
						episode.downloadProgress.setMax(totalUnits);
						episode.downloadProgress.setProgress(progressUnits);
						// Hidden once the download is complete
						episode.downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
					}
				} else {
					episode.setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
				}

				episode.updateMenuItems();
			}
		} else if("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String cancelledUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if(cancelledUri != null && cancelledUri.length() > 0 && cancelledUri.equals(episode.getCurrentUrl())) {
				episode.showStatus(CacheStatus.CANCELLED);
				if(episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}

				if(episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}

				episode.updateMenuItems();
			}
		} else if("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR".equals(action)) {
			String errorUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if(errorUri != null && errorUri.length() > 0 && errorUri.equals(episode.getCurrentUrl())) {
				String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
				// A non-empty service message is shown through the error_message format; otherwise
				// the generic ERROR label is used.
				if(errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText(context.getString(R.string.error_message, new Object[]{errorMessage}));
				} else {
					episode.showStatus(CacheStatus.ERROR);
				}

				// The bar is looked up lazily and cached in the episode field that the cache
				// receiver also hides.
				if(episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}

				if(episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}

				episode.updateMenuItems();
			}
		}

	}
}
