/*
 * Shows file-downloader progress on the episode screen. Each branch handles only broadcasts whose
 * FROM_URI equals the track on screen. PROGRESS writes a byte-count status text and fills the
 * download bar. CANCELLED and ERROR set the status and hide the bar. Every handled branch ends
 * with updateDownloadMenu, so the download, cancel and delete items follow the new state.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast16296_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
    /**
     * Activity whose status text, download bar and menu this receiver updates; fixed by the
     * constructor.
     */
    final Podcast16296_Episode episode;
    
    public Podcast16296_Episode$FileDownloaderReceiver(Podcast16296_Episode episode)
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
            String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            // A null or empty URI is dropped, and the equals test below ignores downloads of other
            // tracks.
            if (fromUri != null && fromUri.length() > 0)
            {                
                String currentUri = episode.getCurrentUri();
                if (fromUri.equals(currentUri))
                {
                    // Missing byte extras default to 0; a total of 0 means the size is unknown, so
                    // the else branch shows only the bytes received and leaves the bar untouched.
                    long totalBytes = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TOTAL_BYTES", 0);
                    long downloadedBytes = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PROGRESS_BYTES", 0);
                    if (totalBytes > 0)
                    {
                        // The status text is built by TimeFormatter.formatProgress from the
                        // downloaded and total byte counts and the downloading_x_of_y_bytesize
                        // string.
                        episode.setStatusText(TimeFormatter.formatProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        
                        // Both byte counts go through toProgressUnits, so the bar's max and progress
                        // share one int scale.
                        int downloadedInK = TimeFormatter.toProgressUnits(downloadedBytes);
                        int totalInK = TimeFormatter.toProgressUnits(totalBytes);
                        
                        // The same lazily looked-up bar field is shared with the cache receiver; a
                        // layout without the view leaves it null and every bar update is skipped.
                        if (episode.downloadProgress == null)
                        {
                            episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                        }
                        
                        if (episode.downloadProgress != null)
                        {
                            // The max is set before the progress, so the new progress is not
                            // clamped against an older, smaller max.
                            episode.downloadProgress.setMax(totalInK);
                            episode.downloadProgress.setProgress(downloadedInK);
                            // The bar stays visible while the scaled downloaded value is below the
                            // total and hides once they meet; for example, equal byte counts
                            // convert to equal units and the bar is hidden.
                            episode.downloadProgress.setVisibility((downloadedInK < totalInK) ? View.VISIBLE : View.GONE);                     
                        }
                    }
                    else
                    {
                        episode.setStatusText(TimeFormatter.formatProgress(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize)));               
                    }   
                    episode.updateDownloadMenu();
                }    
            }
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
                String currentUri = episode.getCurrentUri();
                if (fromUri.equals(currentUri))
                {   
                    // The cancelled label is shown before the bar is hidden and the cancel menu
                    // item is dropped.
                    episode.updateStatus(CacheStatus.CANCELLED);				                    
                    if (episode.downloadProgress == null)
                    {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }
                    
                    if (episode.downloadProgress != null)
                    {
                        episode.downloadProgress.setVisibility(View.GONE);	
                    }    
                    episode.updateDownloadMenu();
                }
            }
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR".equals(action))
        {
            String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
                String currentUri = episode.getCurrentUri();
                
                if (fromUri.equals(currentUri))
                {
                    // A non-empty message is shown through the error_message string; without one
                    // the generic ERROR status label is used.
                    String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        episode.updateStatus(CacheStatus.ERROR);
                    }
                    
                    if (episode.downloadProgress == null)
                    {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }
                    
                    if (episode.downloadProgress != null)
                    {
                        // The bar is hidden whatever the message, since no more progress
                        // broadcasts are handled after an error.
                        episode.downloadProgress.setVisibility(View.GONE);	
                    }    
                    episode.updateDownloadMenu();
                }
            }
        }
    }
}
