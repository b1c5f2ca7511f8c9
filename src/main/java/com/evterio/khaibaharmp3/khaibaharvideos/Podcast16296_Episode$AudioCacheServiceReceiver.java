/*
 * Mirrors AudioCacheService broadcasts on the episode screen that owns this receiver. Each action
 * branch first checks that the URI extra names the track on screen, using the episode's
 * getCurrentUri, and ignores any other broadcast. It then updates the status text, the download
 * bar and the options menu through the episode's own methods. On DOWNLOADED or ALREADY_IN_CACHE it
 * also writes the new status, with the player position when known, back into the cache service.
 * When AUTOPLAY is set it also starts AudioService playback of the shown track. The episode
 * activity registers it in onStart and unregisters it in onStop.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast16296_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * Activity whose views, fields and service handles every branch reads and writes; fixed by the
     * constructor.
     */
    final Podcast16296_Episode episode;
    
    public Podcast16296_Episode$AudioCacheServiceReceiver(Podcast16296_Episode episode)
    {
        super();
        this.episode = episode;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        // LOADED carries a file name instead of a URI, and only this podcast's cache file triggers
        // a refresh, because menu visibility depends on what that cache says is stored.
        if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action))
        {
            String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
            if (filename != null)
            {
                if (filename.equals("Podcast16296_cache.dat"))
                {
                    episode.updateDownloadMenu();
                }
            }
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING".equals(action))
        {
            String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            // A null or empty URI is dropped before the comparison, so a broadcast without the
            // extra never refreshes the menu.
            if (fromUri != null && fromUri.length() > 0)
            {                
                String currentUri = episode.getCurrentUri();
                
                if (fromUri.equals(currentUri))
                {
                    episode.updateDownloadMenu();
                }
            }
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action) || 
                "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {                
                String currentUri = episode.getCurrentUri();
                
                if (fromUri.equals(currentUri))
                {
                    // The bar is looked up on first use and kept in the shared field, which the
                    // FileDownloader receiver also fills; a layout without the view leaves it null
                    // and the hide is skipped.
                    if (episode.downloadProgress == null)
                    {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }
                    
                    if (episode.downloadProgress != null)
                    {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }                    
                    
                    episode.updateDownloadMenu();
                        
                    // Defaults to false, so a broadcast without the extra only marks the file
                    // DOWNLOADED; the activity sends true for its download-and-play context item
                    // when it has to start the cache service by intent.
                    boolean autoPlay = intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
                    if (!autoPlay)
                    {  
                        // The status label is updated before the cache entry, so the screen
                        // changes even when the cache service or playlist is missing and the write
                        // below is skipped.
                        episode.updateStatus(CacheStatus.DOWNLOADED);                        
                        if (episode.cacheService != null && episode.playlist != null)
                        {
                            // Stays -1 when the player service is unbound, or when getPosition
                            // itself returns -1; then only the status is stored and any saved
                            // progress is left as it was.
                            int progress = -1;
                            if (episode.audioService != null)
                            {
                                progress = episode.audioService.getPosition();
                            }
                            if (progress != -1)
                            {
                                episode.cacheService.setProgressStatus(fromUri, progress, CacheStatus.DOWNLOADED);    
                            }                                
                            else
                            {
                                episode.cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                            }                                
                        }
                    }
                    else
                    {         
                        // Names AudioService explicitly and, below, carries the shown track index
                        // and player type 2, the type AudioServiceReceiver requires before it
                        // reacts to state changes for this screen.
                        Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                        episode.updateStatus(CacheStatus.PLAYING);
                        
                        if (episode.cacheService != null && episode.playlist != null)
                        {
                            int progress = -1;
                            if (episode.audioService != null)
                            {
                                progress = episode.audioService.getPosition();
                            }
                            
                            if (progress != -1)
                            {
                                episode.cacheService.setProgressStatus(fromUri, progress, CacheStatus.PLAYING);    
                            }                                    
                            else
                            {
                                episode.cacheService.setStatus(fromUri, CacheStatus.PLAYING);
                            }                                
                        }                       
                        
                        playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", episode.trackIndex);
                        playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                        // startPlaybackService both sends the intent and binds the player if it is
                        // not bound yet, so the seek bar can follow the new playback.
                        episode.startPlaybackService(playIntent);
                    }	        
                }
            }
        }    
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {                
                String currentUri = episode.getCurrentUri();            
                if (fromUri.equals(currentUri))
                {  
                    // The "deleted" text replaces whatever status was shown; the task posted below
                    // blanks it again.
                    episode.setStatusText(context.getString(R.string.status_deleted));                    
                    if (episode.handler != null)
                    {
                        // Posted on the activity's handler, so the blanking runs on that handler's
                        // thread 4500 ms later even if another status has been set meanwhile.
                        episode.handler.postDelayed(new StatusResetTask(this), 4500);
                    }
                    Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();	
                }
            }
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
                String currentUri = episode.getCurrentUri();
                if (fromUri.equals(currentUri))
                {
                    // CANCELLED is shown first, then the menu drops the cancel item once the cache
                    // no longer reports DOWNLOADING.
                    episode.updateStatus(CacheStatus.CANCELLED);
                    episode.updateDownloadMenu();
                }
            }
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action))
        {
            String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {                
                String currentUri = episode.getCurrentUri();
                
                if (fromUri.equals(currentUri))
                {
                    // A non-empty message from the service is shown through the error_message
                    // string; a missing or empty one falls back to the generic ERROR status label.
                    String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {                    
                        episode.updateStatus(CacheStatus.ERROR);
                    }
                    
                    episode.updateDownloadMenu();
                }
            }
        }        
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            // STATUS_CHANGE names the track under the FILE extra rather than FROM_URI, but it is
            // matched against the same current URI.
            String fileName = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
            if (fileName != null && fileName.length() > 0)
            {
                String currentUri = episode.getCurrentUri(); 
                if (fileName.equals(currentUri))
                {
                    String status = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATUS");
                    if (status != null)
                    {
                        // The STATUS extra must be the exact name of a CacheStatus constant;
                        // Enum.valueOf throws IllegalArgumentException for any other text.
                        CacheStatus newStatus = CacheStatus.valueOf(status);
                        episode.updateStatus(newStatus);
                        episode.updateDownloadMenu();
                    }    
                }    
            }                
        } 
    }
    
    /**
     * Clears the "deleted" status text once its 4500 ms are up.
     */
    private static final class StatusResetTask implements Runnable
    {
        /**
         * The task reaches the activity through this receiver's episode field.
         */
        private final Podcast16296_Episode$AudioCacheServiceReceiver receiver;
        
        StatusResetTask(Podcast16296_Episode$AudioCacheServiceReceiver receiver)
        {
            this.receiver = receiver;
        }
        
        @Override
        public void run()
        {
            receiver.episode.setStatusText("");
        }
    }
}
