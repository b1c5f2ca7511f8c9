/*
 * Turns download broadcasts into progress on the episode screen, acting only when the FROM_URI
 * extra names the screen's current file. PROGRESS writes a byte count, or a count against the
 * total when the total is known, into the status text and drives the download bar. The bar is
 * hidden once it reaches its maximum. CANCELLED and ERROR set the status, hide the bar and refresh
 * the menu items.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast16289_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    public Podcast16289_Episode$FileDownloaderReceiver(Podcast16289_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                // Both extras default to 0, and a total of 0 or less is treated as an unknown
                // size.
                long progressBytes = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TOTAL_BYTES", 0);
                // With a known total the text shows progress against it and the bar is sized;
                // otherwise only the byte count is shown and the bar is left as it is.
                if(totalBytes > 0) {
                    this.episode.setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both counts pass through the same toProgressUnits conversion, so progress
                    // and maximum stay on one scale and the end check below compares like with
                    // like.
                    int progress = TimeFormatter.toProgressUnits(progressBytes);
                    int max = TimeFormatter.toProgressUnits(totalBytes);
                    // The bar is looked up once and kept on the screen, where the cache receiver
                    // also finds it to hide it.
                    if(this.episode.downloadProgress == null) {
                        this.episode.downloadProgress = ((ProgressBar)this.episode.findViewById(R.id.download_progress));
                    }

                    if(this.episode.downloadProgress != null) {
                        this.episode.downloadProgress.setMax(max);
                        this.episode.downloadProgress.setProgress(progress);
                        // For example, 5 units of 10 keeps the bar visible, while 10 of 10 hides
                        // it.
                        boolean inProgress = progress < max;
                        // The bar hides once progress reaches the maximum.
                        this.episode.downloadProgress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
                    }
                }
                else {
                    this.episode.setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }

                // The menu is refreshed on every progress broadcast; updateMenuItems invalidates
                // it only when a visibility actually changes.
                this.episode.updateMenuItems();
            }
        }
        else if("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                // Unlike the cache receiver's CANCELLED branch, this one also hides the download
                // bar.
                this.episode.setStatus(CacheStatus.CANCELLED);
                if(this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = ((ProgressBar)this.episode.findViewById(R.id.download_progress));
                }

                if(this.episode.downloadProgress != null) {
                    this.episode.downloadProgress.setVisibility(View.GONE);
                }

                this.episode.updateMenuItems();
            }
        }
        else if("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
                // A missing or empty message falls back to the ERROR label; otherwise the message
                // goes into the error_message string.
                if(errorMessage == null || errorMessage.length() <= 0) {
                    this.episode.setStatus(CacheStatus.ERROR);
                }
                else {
                    this.episode.setStatusText(context.getString(R.string.error_message, new Object[]{errorMessage}));
                }

                // The bar is hidden on error so a failed download does not leave a partly filled
                // bar on screen.
                if(this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = ((ProgressBar)this.episode.findViewById(R.id.download_progress));
                }

                if(this.episode.downloadProgress != null) {
                    this.episode.downloadProgress.setVisibility(View.GONE);
                }

                this.episode.updateMenuItems();
            }
        }

        return;
    }

    /**
     * The screen whose download bar, status text and menu items these broadcasts update.
     */
    final Podcast16289_Episode episode;
}
