package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;

/**
 * Mirrors FileDownloader broadcasts for the shown file as status text and the download progress
 * bar.
 */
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
            final String stringExtra = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(this.episode.getCurrentFile())) {
                final long longExtra = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PROGRESS_BYTES", 0L);
                final long longExtra2 = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TOTAL_BYTES", 0L);
                // With a known total, the text shows bytes of total and the bar shows both values
                // converted by toProgressUnits. The bar stays visible while progress is below the
                // total. With no total, only the byte count is shown and the bar is left as it
                // was.
                if (longExtra2 > 0L) {
                    this.episode.setStatusMessage(TimeFormatter.formatProgress(context, longExtra, longExtra2, context.getString(R.string.downloading_x_of_y_bytesize)));
                    final int progressValue = TimeFormatter.toProgressUnits(longExtra);
                    final int progressValue2 = TimeFormatter.toProgressUnits(longExtra2);
                    if (this.episode.downloadProgressBar == null) {
                        this.episode.downloadProgressBar = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                    }
                    if (this.episode.downloadProgressBar != null) {
                        this.episode.downloadProgressBar.setMax(progressValue2);
                        this.episode.downloadProgressBar.setProgress(progressValue);
                        this.episode.downloadProgressBar.setVisibility((progressValue < progressValue2) ? 0 : 8);
                    }
                }
                else {
                    this.episode.setStatusMessage(TimeFormatter.formatProgress(context, longExtra, context.getString(R.string.downloading_x_bytesize)));
                }
                this.episode.updateMenuItems();
            }
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED".equals(action)) {
            // Both a cancel and an error hide the progress bar and refresh the menus.
            final String stringExtra2 = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (stringExtra2 != null && stringExtra2.length() > 0 && stringExtra2.equals(this.episode.getCurrentFile())) {
                this.episode.updateStatusText(CacheStatus.CANCELLED);
                if (this.episode.downloadProgressBar == null) {
                    this.episode.downloadProgressBar = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                }
                if (this.episode.downloadProgressBar != null) {
                    this.episode.downloadProgressBar.setVisibility(8);
                }
                this.episode.updateMenuItems();
            }
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR".equals(action)) {
            final String stringExtra3 = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (stringExtra3 != null && stringExtra3.length() > 0 && stringExtra3.equals(this.episode.getCurrentFile())) {
                final String stringExtra4 = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
                if (stringExtra4 != null && stringExtra4.length() > 0) {
                    this.episode.setStatusMessage(context.getString(R.string.error_message, new Object[] { stringExtra4 }));
                }
                else {
                    this.episode.updateStatusText(CacheStatus.ERROR);
                }
                if (this.episode.downloadProgressBar == null) {
                    this.episode.downloadProgressBar = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                }
                if (this.episode.downloadProgressBar != null) {
                    this.episode.downloadProgressBar.setVisibility(8);
                }
                this.episode.updateMenuItems();
            }
        }
    }
}
