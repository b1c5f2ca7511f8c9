/*
 * Routes broadcasts from the audio cache service to the episode screen that created this receiver,
 * reading and writing that screen's fields and calling its methods directly. Every action except
 * LOADED is ignored unless its URI or file extra equals the screen's current file, so broadcasts
 * about other episodes leave the screen untouched. A finished or already cached download hides the
 * download bar and records the new status in the cache service. When the AUTOPLAY extra is set, it
 * also starts the audio service on the shown track. Deletion, cancellation, errors and status
 * changes update the status text and the menu items.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast16289_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    public Podcast16289_Episode$AudioCacheServiceReceiver(Podcast16289_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // LOADED names a cache file rather than a track, so it is matched against the file name
        // the cache service connection loads, and only the menu is refreshed once the saved
        // statuses are known.
        if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
            if(fileName != null && fileName.equals("Podcast16289_cache.dat")) {
                this.episode.updateMenuItems();
            }
        }
        else if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            // A null or empty URI never matches. getCurrentFile returns an empty string when no
            // track is shown, and the length check keeps that empty value from matching it.
            if(uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                this.episode.updateMenuItems();
            }
        }
        else if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // DOWNLOADED and ALREADY_IN_CACHE are handled alike, since in both cases the file is
            // now local and the bar, status and menu must reflect that.
            String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                // The progress bar is looked up lazily and hidden once the file is complete.
                if(this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = ((ProgressBar)this.episode.findViewById(R.id.download_progress));
                }

                if(this.episode.downloadProgress != null) {
                    this.episode.downloadProgress.setVisibility(View.GONE);
                }

                this.episode.updateMenuItems();
                // The download-and-play path sets AUTOPLAY to true when it goes through an intent;
                // without the extra this branch only marks the file as downloaded.
                if(intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false)) {
                    Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);
                    // The label changes before the play request is sent; the audio receiver later
                    // replaces it as the player's state broadcasts arrive.
                    this.episode.setStatus(CacheStatus.PLAYING);
                    if(this.episode.cacheService != null && this.episode.playlist != null) {
                        // -1 marks an unknown position. With no bound audio service only the
                        // status is stored; otherwise the player's position is stored with it, so
                        // a position of 42000 becomes setProgressStatus(uri, 42000, PLAYING).
                        int position = -1;
                        if(this.episode.audioService != null) {
                            position = this.episode.audioService.getPosition();
                        }

                        if(position != -1) {
                            this.episode.cacheService.setProgressStatus(uri, position, CacheStatus.PLAYING);
                        }
                        else {
                            this.episode.cacheService.setStatus(uri, CacheStatus.PLAYING);
                        }
                    }

                    // The track index and player type 2 match what onStart binds with and what the
                    // audio receiver requires before it applies a state broadcast.
                    playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", this.episode.currentTrack);
                    playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                    // startAndBindService also binds the player when it is not bound yet, or
                    // refreshes the seek bar when it already is.
                    this.episode.startAndBindService(playIntent);
                }
                else {
                    // Without AUTOPLAY the file is only marked DOWNLOADED, both on screen and in
                    // the cache service, with the player's position kept when one is known.
                    this.episode.setStatus(CacheStatus.DOWNLOADED);
                    int position = -1;
                    if(this.episode.cacheService != null && this.episode.playlist != null) {
                        if(this.episode.audioService != null) {
                            position = this.episode.audioService.getPosition();
                        }

                        if(position != -1) {
                            this.episode.cacheService.setProgressStatus(uri, position, CacheStatus.DOWNLOADED);
                        }
                        else {
                            this.episode.cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
        }
        else if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action)) {
            String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                this.episode.setStatusText(context.getString(R.string.status_deleted));
                // The deleted notice is cleared 4500 ms later by DeletedStatusClearer posted on
                // the screen's handler; the toast below is shown in either case.
                if(this.episode.handler != null) {
                    this.episode.handler.postDelayed(new DeletedStatusClearer(this), 4500);
                }

                Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        }
        else if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                // Only the status and menu change here; unlike the downloader receiver's CANCELLED
                // branch, the download bar is left as it is.
                this.episode.setStatus(CacheStatus.CANCELLED);
                this.episode.updateMenuItems();
            }
        }
        else if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFile())) {
                String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
                // A missing or empty message falls back to the generic ERROR label; otherwise the
                // message is placed into the error_message string.
                if(errorMessage == null || errorMessage.length() <= 0) {
                    this.episode.setStatus(CacheStatus.ERROR);
                }
                else {
                    this.episode.setStatusText(context.getString(R.string.error_message, new Object[]{errorMessage}));
                }

                this.episode.updateMenuItems();
            }
        }
        else if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            String file = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
            // STATUS_CHANGE carries the file in the FILE extra rather than FROM_URI, and the
            // status as the name of a CacheStatus constant.
            if(file != null && file.length() > 0 && file.equals(this.episode.getCurrentFile())) {
                String statusName = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a CacheStatus
                    // constant; only a missing name is skipped.
                    this.episode.setStatus(CacheStatus.valueOf(statusName));
                    this.episode.updateMenuItems();
                }
            }
        }

        return;
    }

    /**
     * The screen whose fields and views this receiver updates. registerReceiver without a handler
     * delivers onReceive on the main thread, the same thread as the screen's own updates.
     */
    final Podcast16289_Episode episode;

    /** Clears the deleted notice from the status text. */
    private static class DeletedStatusClearer implements Runnable {
        private final Podcast16289_Episode$AudioCacheServiceReceiver receiver;

        DeletedStatusClearer(Podcast16289_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            // Empty text leaves the status line blank until the next status update sets a label.
            receiver.episode.setStatusText("");
        }
    }
}
