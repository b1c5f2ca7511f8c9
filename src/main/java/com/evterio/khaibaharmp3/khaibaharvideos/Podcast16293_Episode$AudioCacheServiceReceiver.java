/*
 * Routes broadcasts from the audio cache service to the episode screen it was built with. Each
 * action is matched by its string. Most branches act only when the broadcast's URI or file equals
 * the screen's current file, so events for other tracks are ignored. Matched events update the
 * status line and the options menu through the episode's methods. A finished or already cached
 * download also hides the download bar and records the track's status and position in the cache
 * service. When autoplay was asked for, it also starts the audio service on the shown track.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast16293_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * The screen every branch reads and updates. It is set once in the constructor and gives
     * access to its views, its services and its shared handler.
     */
    final Podcast16293_Episode episode;
    
    public Podcast16293_Episode$AudioCacheServiceReceiver(final Podcast16293_Episode episode) {
        super();
        this.episode = episode;
    }

    /**
     * Clears the deleted notice from the status line.
     */
    private static class StatusClearTask implements Runnable {
        private final Podcast16293_Episode$AudioCacheServiceReceiver receiver;

        StatusClearTask(final Podcast16293_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            // Runs on the episode's handler 4.5 seconds after the deleted notice was set. It
            // blanks the status line unconditionally, so any message shown in the meantime is
            // cleared as well.
            this.receiver.episode.setStatusMessage("");
        }
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A null or unknown action fails every equals test in the first two branches and enters
        // the third. It then matches none of that branch's inner tests and does nothing.
        final String action = intent.getAction();
        // LOADED names the cache file just read. Only this screen's own cache file refreshes the
        // menu, because the download, cancel and delete items depend on what the cache holds.
        if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action)) {
            final String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
            if (filename != null && filename.equals("Podcast16293_cache.dat")) {
                this.episode.updateMenuItems();
            }
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            // A download starting for the shown track refreshes the menu. updateMenuItems then
            // hides Download, because the status is no longer startable, and shows Cancel while it
            // is DOWNLOADING.
            final String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                this.episode.updateMenuItems();
            }
        }
        else if (!"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                    // The notice stays only until StatusClearTask runs. Without a handler it stays
                    // until some other status text replaces it.
                    this.episode.setStatusMessage(context.getString(R.string.status_deleted));
                    if (this.episode.handler != null) {
                        this.episode.handler.postDelayed(new StatusClearTask(this), 4500L);
                    }
                    // The toast is built with the episode as its context rather than the
                    // receiver's context argument.
                    Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                    this.episode.updateStatusText(CacheStatus.CANCELLED);
                    this.episode.updateMenuItems();
                }
            }
            else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                    // A non-empty message from the service is placed in the error_message format.
                    // A missing or empty one falls back to the generic ERROR label.
                    final String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        this.episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        this.episode.updateStatusText(CacheStatus.ERROR);
                    }
                    this.episode.updateMenuItems();
                }
            }
            else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names its track under the FILE extra rather than FROM_URI. A null
                // or empty name never matches the current file.
                final String file = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(this.episode.getCurrentFile())) {
                    final String statusName = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATUS");
                    if (statusName != null) {
                        // The STATUS string must be the exact name of a CacheStatus constant. Any
                        // other name makes valueOf throw IllegalArgumentException.
                        final CacheStatus status = CacheStatus.valueOf(statusName);
                        this.episode.updateStatusText(status);
                        this.episode.updateMenuItems();
                    }
                }
            }
        }
        else {
            // Reached for DOWNLOADED and ALREADY_IN_CACHE. The file is now local, so the progress
            // bar is hidden and the menu can swap Download for Delete.
            final String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                // The bar is looked up lazily and kept on the episode. FileDownloaderReceiver uses
                // the same field, so whichever receiver runs first does the lookup.
                if (this.episode.downloadProgressBar == null) {
                    this.episode.downloadProgressBar = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                }
                if (this.episode.downloadProgressBar != null) {
                    this.episode.downloadProgressBar.setVisibility(View.GONE);
                }
                this.episode.updateMenuItems();
                // AUTOPLAY defaults to false. A broadcast without it only marks the track
                // DOWNLOADED and leaves playback alone.
                if (intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false)) {
                    final Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);
                    this.episode.updateStatusText(CacheStatus.PLAYING);
                    // The status and position are written to the cache only while both the cache
                    // service and the playlist are present.
                    if (uri != null) {
                        if (this.episode.cacheService != null) {
                            if (this.episode.playlist != null) {
                                int position;
                                // A bound audio service supplies its current position. -1 is used
                                // here to mean that no service is bound.
                                if (this.episode.audioService != null) {
                                    position = this.episode.audioService.getPosition();
                                } else {
                                    position = -1;
                                }
                                // Example: position 30000 calls setProgressStatus(uri, 30000,
                                // PLAYING), while an unbound audio service gives setStatus(uri,
                                // PLAYING) alone.
                                if (position != -1) {
                                    this.episode.cacheService.setProgressStatus(uri, position, CacheStatus.PLAYING);
                                } else {
                                    this.episode.cacheService.setStatus(uri, CacheStatus.PLAYING);
                                }
                            }
                        }
                    }
                    // currentTrack tells the service which playlist entry to play. Player type 2
                    // is the same type AudioServiceReceiver accepts, so the screen follows the
                    // state changes this start causes.
                    playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", this.episode.currentTrack);
                    playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                    // The service is started with the PLAY intent, and bound as well if it is not
                    // bound yet. When it is already bound, the seek bar is refreshed at once.
                    this.episode.startAndBindService(playIntent);
                }
                else {
                    // Without autoplay, the same cache bookkeeping runs with DOWNLOADED in place
                    // of PLAYING.
                    this.episode.updateStatusText(CacheStatus.DOWNLOADED);
                    if (uri != null) {
                        if (this.episode.cacheService != null) {
                            if (this.episode.playlist != null) {
                                int position;
                                if (this.episode.audioService != null) {
                                    position = this.episode.audioService.getPosition();
                                } else {
                                    position = -1;
                                }
                                if (position != -1) {
                                    this.episode.cacheService.setProgressStatus(uri, position, CacheStatus.DOWNLOADED);
                                } else {
                                    this.episode.cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
