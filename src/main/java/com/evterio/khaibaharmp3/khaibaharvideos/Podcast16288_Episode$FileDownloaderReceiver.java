/*
 * Shows file-downloader broadcasts for the current track on an episode screen: byte progress in
 * the status line and a download bar, plus the cancelled and error outcomes. Each handled action
 * needs a non-empty FROM_URI equal to the screen's current URL. Each one ends with
 * updateMenuItems, so the download, cancel and delete items follow the new state. The bar is
 * looked up once and kept in the screen's downloadProgress field, which AudioCacheServiceReceiver
 * also uses.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast16288_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    final Podcast16288_Episode episode;

    public Podcast16288_Episode$FileDownloaderReceiver(Podcast16288_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String url = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentUrl()))) {
                long progressBytes = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TOTAL_BYTES", 0L);
                // When the total is unknown (0 or missing), only the byte count is shown and the
                // bar is left as it was.
                if (totalBytes <= 0L) {
                    episode.setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                } else {
                    episode.setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both sizes go through the same toProgressUnits conversion, so the bar's
                    // maximum and its progress stay on one scale.
                    int progress = TimeFormatter.toProgressUnits(progressBytes);
                    int total = TimeFormatter.toProgressUnits(totalBytes);
                    if (episode.downloadProgress == null)
                        episode.downloadProgress = ((ProgressBar) episode.findViewById(R.id.download_progress));
                    if (episode.downloadProgress != null) {
                        // setMax comes before setProgress so the new progress is not clamped to an
                        // older, smaller maximum.
                        episode.downloadProgress.setMax(total);
                        episode.downloadProgress.setProgress(progress);
                        // The bar hides once progress reaches the total.
                        episode.downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                    }
                }
                episode.updateMenuItems();
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String url = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentUrl()))) {
                // A cancelled download shows CANCELLED and hides the bar.
                episode.setStatus(CacheStatus.CANCELLED);
                if (episode.downloadProgress == null)
                    episode.downloadProgress = ((ProgressBar) episode.findViewById(R.id.download_progress));
                if (episode.downloadProgress != null)
                    episode.downloadProgress.setVisibility(View.GONE);
                episode.updateMenuItems();
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR".equals(action)) {
            String url = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentUrl()))) {
                String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
                // A missing or empty message falls back to the generic ERROR label. Otherwise the
                // message is formatted into the error_message string.
                if ((errorMessage == null) || (errorMessage.length() <= 0))
                    episode.setStatus(CacheStatus.ERROR);
                else
                    episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                // Cancel and error both hide the bar, so a stopped download leaves no partial bar
                // on screen.
                if (episode.downloadProgress == null)
                    episode.downloadProgress = ((ProgressBar) episode.findViewById(R.id.download_progress));
                if (episode.downloadProgress != null)
                    episode.downloadProgress.setVisibility(View.GONE);
                episode.updateMenuItems();
            }
        }
    }
}
