/*
 * Shows FileDownloader progress for the episode on screen. PROGRESS writes a byte-count status
 * and, when the total size is known, scales both counts with TimeFormatter.toProgressUnits to
 * drive the download progress bar. CANCELLED and ERROR hide the bar and show the outcome. Each
 * branch acts only when FROM_URI equals the shown URL, and each ends by refreshing the download
 * menu items.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Holds the activity and writes to its downloadProgress field, which the cache receiver shares.
 */
public class Podcast16294_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    final Podcast16294_Episode episode;
        
    public Podcast16294_Episode$FileDownloaderReceiver(final Podcast16294_Episode episode) {
        this.episode = episode;
    }
        
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        
        // Update progress text and show/hide the progress bar based on whether there is a currently downloading item for this file
        if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS".equals(action)) {
            // Update status text and ProgressBar
            final String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
                // Both counts default to 0 when the extra is missing; a total of 0 or less is
                // treated as an unknown size.
                final long progress = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PROGRESS_BYTES", 0);
                final long total = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TOTAL_BYTES", 0);
                
                // With a known total, the text uses the "x of y" format; with an unknown total,
                // only the bytes received so far are shown.
                if (total > 0) {
                    episode.setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both counts go through the same conversion, so the bar's ratio follows the
                    // byte ratio, and ProgressBar's int max and progress get int values.
                    int progressKilobytes = TimeFormatter.toProgressUnits(progress);
                    int totalKilobytes = TimeFormatter.toProgressUnits(total); 
                    if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setMax(totalKilobytes);
                        episode.downloadProgress.setProgress(progressKilobytes); 
                        // The bar hides once progress reaches the total: 500 of 500 units gives
                        // GONE, while 499 of 500 keeps it VISIBLE.
                        episode.downloadProgress.setVisibility(progressKilobytes < totalKilobytes ? View.VISIBLE : View.GONE);
                    }
                } else {
                    episode.setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                }
                episode.updateDownloadMenuItems(); // Hide Download menu item if appropriate
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED".equals(action)) {
            // Hide ProgressBar and update status text 
            final String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
                // The CANCELLED label comes from showStatus, and the bar is looked up lazily as in
                // the progress branch.
                episode.showStatus(CacheStatus.CANCELLED);
                if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(View.GONE);
                episode.updateDownloadMenuItems(); // Show Download menu item if appropriate
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR".equals(action)) {
            // Hide ProgressBar and show the error in the status text
            final String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
                final String message = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
                // A non-empty ERROR_MESSAGE fills the error_message format string; otherwise the
                // generic ERROR label is shown.
                if (message != null && message.length() > 0) {
                    episode.setStatusText(context.getString(R.string.error_message, message));
                } else {
                    episode.showStatus(CacheStatus.ERROR);
                }
                if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(View.GONE);
                episode.updateDownloadMenuItems(); // Show Download menu item if appropriate
            }
        }
    }
}
