/*
 * Turns the file downloader's progress, cancel and error broadcasts into updates on the episode
 * screen. Each branch acts only when the broadcast's FROM_URI equals the screen's current file.
 * Progress writes a byte count to the status line and fills the download progress bar shared with
 * AudioCacheServiceReceiver. Cancel and error hide that bar. Every matched event then refreshes
 * the options menu.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast16293_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
    final Podcast16293_Episode episode;
    
    public Podcast16293_Episode$FileDownloaderReceiver(final Podcast16293_Episode episode) {
        super();
        this.episode = episode;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS".equals(action)) {
            final String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            // Null and empty URIs are rejected before the comparison. getCurrentFile returns an
            // empty string when no track is shown, and that must not match.
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                // Both counts default to 0. A missing or zero total selects the unknown-size
                // branch.
                final long progressBytes = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PROGRESS_BYTES", 0L);
                final long totalBytes = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TOTAL_BYTES", 0L);
                // With a known total, the text shows bytes of total and the bar shows both values
                // converted by toProgressUnits. The bar stays visible while progress is below the
                // total. With no total, only the byte count is shown and the bar is left as it
                // was.
                if (totalBytes > 0L) {
                    this.episode.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Progress and total go through the same conversion, so the bar's max and
                    // progress share one scale.
                    final int progress = TimeFormatter.toProgressUnits(progressBytes);
                    final int max = TimeFormatter.toProgressUnits(totalBytes);
                    // The bar is looked up once and kept on the episode, where
                    // AudioCacheServiceReceiver reads and writes the same field.
                    if (this.episode.downloadProgressBar == null) {
                        this.episode.downloadProgressBar = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                    }
                    if (this.episode.downloadProgressBar != null) {
                        // max is set before progress, so the new progress is not clamped to the
                        // previous max.
                        this.episode.downloadProgressBar.setMax(max);
                        this.episode.downloadProgressBar.setProgress(progress);
                        this.episode.downloadProgressBar.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                    }
                }
                else {
                    this.episode.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }
                // Runs after both branches, so the menu follows the download's status as it moves.
                this.episode.updateMenuItems();
            }
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                // The CANCELLED label replaces the byte count left by the last progress event.
                this.episode.updateStatusText(CacheStatus.CANCELLED);
                if (this.episode.downloadProgressBar == null) {
                    this.episode.downloadProgressBar = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                }
                if (this.episode.downloadProgressBar != null) {
                    this.episode.downloadProgressBar.setVisibility(View.GONE);
                }
                this.episode.updateMenuItems();
            }
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR".equals(action)) {
            final String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                // A non-empty message is put into the error_message format. An empty or missing
                // one shows the generic ERROR label.
                final String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    this.episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                }
                else {
                    this.episode.updateStatusText(CacheStatus.ERROR);
                }
                // The bar may never have been looked up if no progress event with a total arrived.
                // It is looked up here before it is hidden.
                if (this.episode.downloadProgressBar == null) {
                    this.episode.downloadProgressBar = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                }
                if (this.episode.downloadProgressBar != null) {
                    this.episode.downloadProgressBar.setVisibility(View.GONE);
                }
                this.episode.updateMenuItems();
            }
        }
    }
}
