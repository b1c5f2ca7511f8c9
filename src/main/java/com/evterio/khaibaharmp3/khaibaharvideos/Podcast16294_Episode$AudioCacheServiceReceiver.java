/*
 * Reacts to AudioCache broadcasts on behalf of the episode screen. Each branch first checks that
 * the broadcast is about the URL currently shown, or, for LOADED, about this podcast's cache file
 * name, and only then touches the activity's status text, progress bar, menu items or cache entry.
 * The receiver holds the activity and reads and writes its package-visible fields
 * (downloadProgress, cacheService, audioService, playlist, handler) directly. The activity
 * registers it in onStart and unregisters it in onStop. A finished or already cached download
 * either starts AudioService, when the broadcast asks for autoplay, or just records DOWNLOADED.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Created by Podcast16294_Episode.onStart with the activity itself, which it keeps for every
 * branch below and for DeletedStatusTask.
 */
public class Podcast16294_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    final Podcast16294_Episode episode;
        
    public Podcast16294_Episode$AudioCacheServiceReceiver(final Podcast16294_Episode episode) {
        this.episode = episode;
    }
        
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // LOADED carries a file name instead of a URL, and only this podcast's cache file counts:
        // the name CacheServiceConnection requests and onStop saves under. The menu is refreshed
        // because download and delete visibility depend on the loaded cache state.
        if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action)) {
            final String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME"); 
            if (filename != null && filename.equals("Podcast16294_cache.dat")) {
                episode.updateDownloadMenuItems();
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            final String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            // Broadcasts for other episodes are dropped, and a missing or empty FROM_URI never
            // matches.
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
                episode.updateDownloadMenuItems();
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action) 
                || "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            final String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
                // The progress bar is looked up once and kept in the activity field. If the layout
                // has no such view, the lookup stays null and the bar is simply skipped.
                if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(View.GONE);
                episode.updateDownloadMenuItems();
                
                // Missing AUTOPLAY reads as false. The activity sets it to true only on its
                // deferred DOWNLOAD intent for context item 11.
                final boolean autoPlay = intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
                if (autoPlay) {
                    final Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, 
                    		episode.getApplicationContext(), AudioService.class);
                    
                    // Update the status and position in the cache
		        	episode.showStatus(CacheStatus.PLAYING);
		        	// The new status is stored together with the player's position when
		        	// AudioService reports one other than -1, so the saved progress moves with the
		        	// status. With no bound audio service, position stays -1 and only the status
		        	// changes.
		        	if (fromUri != null && episode.cacheService != null && episode.playlist != null) {
		        		int position = -1;
		        		if (episode.audioService != null) position = episode.audioService.getPosition();
		        		if (position != -1) {
		        			episode.cacheService.setProgressStatus(fromUri, position, CacheStatus.PLAYING);
		        		} else {
		        			episode.cacheService.setStatus(fromUri, CacheStatus.PLAYING);
		        		}
		        	}
                    
                    // The PLAY intent names the shown track and player type 2, the same type
                    // AudioServiceReceiver requires before it reacts to state changes.
                    // startAndBindService starts the service and binds to it if the activity is
                    // not yet bound.
                    playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", episode.currentTrack);
                    playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                    episode.startAndBindService(playIntent);
                } else {
                	// Without autoplay the item is only marked DOWNLOADED, using the same position
                	// rule as the autoplay branch.
                	episode.showStatus(CacheStatus.DOWNLOADED);
                	if (fromUri != null && episode.cacheService != null && episode.playlist != null) {
		        		int position = -1;
		        		if (episode.audioService != null) position = episode.audioService.getPosition();
		        		if (position != -1) {
		        			episode.cacheService.setProgressStatus(fromUri, position, CacheStatus.DOWNLOADED);
		        		} else {
		        			episode.cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
		        		}
		        	}
                }
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
            	// The deleted text stays up for 1500 * 3 = 4500 ms, after which DeletedStatusTask
            	// blanks the status line.
            	episode.setStatusText(context.getString(R.string.status_deleted)); 
                if (episode.handler != null) episode.handler.postDelayed(new DeletedStatusTask(this), 1500 * 3);
                // The activity, not the receiver's context, is used as the toast's context.
                final Toast itemDeletedToast = Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG); 
                itemDeletedToast.show();
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
                episode.showStatus(CacheStatus.CANCELLED);
                episode.updateDownloadMenuItems();
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)) {
            final String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
                final String message = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
                // A non-empty ERROR_MESSAGE is inserted into the error_message format string.
                // Otherwise the generic ERROR label from showStatus is shown.
                if (message != null && message.length() > 0) {
                    episode.setStatusText(context.getString(R.string.error_message, message));
                } else {
                    episode.showStatus(CacheStatus.ERROR);
                }
                episode.updateDownloadMenuItems();
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // STATUS_CHANGE names the item in its FILE extra, which is compared with the shown URL
            // in the same way as FROM_URI elsewhere.
            final String file = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
            if (file != null && file.length() > 0 && file.equals(episode.getCurrentUrl())) {
            	final String statusString = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATUS");
                if (statusString != null) {
                    // STATUS must hold the exact name of a CacheStatus constant, as Enum.valueOf
                    // requires.
                    final CacheStatus status = CacheStatus.valueOf(statusString);
                    episode.showStatus(status);
                    episode.updateDownloadMenuItems();
                }
            }
        }
    }
    
    /**
     * Clears the "deleted" status text once its 4500 ms are up.
     */
    private static final class DeletedStatusTask implements Runnable {
        /**
         * Reaches the activity through the receiver's episode field.
         */
        private final Podcast16294_Episode$AudioCacheServiceReceiver receiver;
        
        DeletedStatusTask(final Podcast16294_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }
        
        @Override
        public void run() {
            // Blanks whatever status text is shown when it runs, including text set by a later
            // broadcast.
            receiver.episode.setStatusText("");
        }
    }
}
