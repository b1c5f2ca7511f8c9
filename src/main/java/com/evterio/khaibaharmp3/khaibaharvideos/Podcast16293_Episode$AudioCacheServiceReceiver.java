package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Mirrors cache service broadcasts on the episode screen. Apart from LOADED, every action is
 * ignored unless its file equals the shown track's file.
 */
public class Podcast16293_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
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
            this.receiver.episode.setStatusMessage("");
        }
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action)) {
            final String stringExtra = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
            // Only the cache file this screen saves in onStop triggers a menu refresh.
            if (stringExtra != null && stringExtra.equals("Podcast16293_cache.dat")) {
                this.episode.updateMenuItems();
            }
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            final String stringExtra2 = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (stringExtra2 != null && stringExtra2.length() > 0 && stringExtra2.equals(this.episode.getCurrentFile())) {
                this.episode.updateMenuItems();
            }
        }
        else if (!"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
                if (stringExtra3 != null && stringExtra3.length() > 0 && stringExtra3.equals(this.episode.getCurrentFile())) {
                    this.episode.setStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message is shown, then StatusClearTask is posted after 4500 ms.
                    if (this.episode.handler != null) {
                        this.episode.handler.postDelayed((Runnable)new StatusClearTask(this), 4500L);
                    }
                    Toast.makeText((Context)this.episode, (CharSequence)context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String stringExtra4 = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
                if (stringExtra4 != null && stringExtra4.length() > 0 && stringExtra4.equals(this.episode.getCurrentFile())) {
                    this.episode.updateStatusText(CacheStatus.CANCELLED);
                    this.episode.updateMenuItems();
                }
            }
            else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)) {
                final String stringExtra5 = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
                if (stringExtra5 != null && stringExtra5.length() > 0 && stringExtra5.equals(this.episode.getCurrentFile())) {
                    final String stringExtra6 = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
                    if (stringExtra6 != null && stringExtra6.length() > 0) {
                        this.episode.setStatusMessage(context.getString(R.string.error_message, new Object[] { stringExtra6 }));
                    }
                    else {
                        this.episode.updateStatusText(CacheStatus.ERROR);
                    }
                    this.episode.updateMenuItems();
                }
            }
            else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the file under FILE, not FROM_URI like the other actions.
                final String stringExtra7 = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
                if (stringExtra7 != null && stringExtra7.length() > 0 && stringExtra7.equals(this.episode.getCurrentFile())) {
                    final String stringExtra8 = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATUS");
                    if (stringExtra8 != null) {
                        // Enum.valueOf throws IllegalArgumentException for a status name
                        // CacheStatus does not define.
                        final CacheStatus valueOf = CacheStatus.valueOf(stringExtra8);
                        this.episode.updateStatusText(valueOf);
                        this.episode.updateMenuItems();
                    }
                }
            }
        }
        else {
            // DOWNLOADED and ALREADY_IN_CACHE both land here: hide the progress bar, refresh
            // menus, then either auto-play or mark the file DOWNLOADED.
            final String stringExtra9 = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            if (stringExtra9 != null && stringExtra9.length() > 0 && stringExtra9.equals(this.episode.getCurrentFile())) {
                if (this.episode.downloadProgressBar == null) {
                    this.episode.downloadProgressBar = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                }
                if (this.episode.downloadProgressBar != null) {
                    this.episode.downloadProgressBar.setVisibility(8);
                }
                this.episode.updateMenuItems();
                if (intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false)) {
                    final Intent intent2 = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", (Uri) null, this.episode.getApplicationContext(), (Class) AudioService.class);
                    this.episode.updateStatusText(CacheStatus.PLAYING);
                    if (stringExtra9 != null) {
                        if (this.episode.cacheService != null) {
                            if (this.episode.playlist != null) {
                                int position;
                                if (this.episode.audioService != null) {
                                    position = this.episode.audioService.getPosition();
                                } else {
                                    position = -1;
                                }
                                // -1 means no audio service is bound. In that case only the status
                                // is stored and the saved position is kept.
                                if (position != -1) {
                                    this.episode.cacheService.setProgressStatus(stringExtra9, position, CacheStatus.PLAYING);
                                } else {
                                    this.episode.cacheService.setStatus(stringExtra9, CacheStatus.PLAYING);
                                }
                            }
                        }
                    }
                    // This PLAY intent has no SEEK_TO extra, unlike the ones from startPlayback.
                    intent2.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", this.episode.currentTrack);
                    intent2.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                    this.episode.startAndBindService(intent2);
                }
                else {
                    this.episode.updateStatusText(CacheStatus.DOWNLOADED);
                    if (stringExtra9 != null) {
                        if (this.episode.cacheService != null) {
                            if (this.episode.playlist != null) {
                                int position2;
                                if (this.episode.audioService != null) {
                                    position2 = this.episode.audioService.getPosition();
                                } else {
                                    position2 = -1;
                                }
                                if (position2 != -1) {
                                    this.episode.cacheService.setProgressStatus(stringExtra9, position2, CacheStatus.DOWNLOADED);
                                } else {
                                    this.episode.cacheService.setStatus(stringExtra9, CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
