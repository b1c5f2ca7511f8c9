/*
 * Keeps the episode screen in step with broadcasts from the audio player service. State changes
 * update the play and pause buttons, the blink timer, the seek bar and the status line. They do so
 * only when the event comes from player type 2 and names the playlist's current item while that
 * item is the one shown; any other state event resets the screen to a stopped look. Position
 * changes move the seek bar and are saved as the track's progress in the cache service. A track
 * change makes the screen show the new track.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16293_Episode$AudioServiceReceiver extends BroadcastReceiver
{
    final Podcast16293_Episode episode;
    
    public Podcast16293_Episode$AudioServiceReceiver(final Podcast16293_Episode episode) {
        super();
        this.episode = episode;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action)) {
            final String state = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
            final int playerType = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
            final AudioItem audioItem = intent.getParcelableExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.CURRENT_ITEM");
            // All five tests must hold: player type 2, a loaded playlist, an item in the extras,
            // the playlist's current index equal to the shown track, and the same item as the
            // playlist's current one.
            if (playerType == 2 && this.episode.playlist != null && audioItem != null && this.episode.playlist.getCurrentIndex() == this.episode.currentTrack && audioItem.isSameItem(this.episode.playlist.getCurrentItem())) {
                // state must name a PlayerState constant. A null or unknown name makes valueOf
                // throw.
                final PlayerState playerState = PlayerState.valueOf(state);
                this.episode.updatePlayPauseButtons(playerState == PlayerState.Playing);
                if (playerState == PlayerState.Playing) {
                    this.episode.refreshSeekBar();
                    this.episode.stopProgressTimer();
                    // Any status the cache has recorded, other than NONE, wins over PLAYING. For
                    // example, a track recorded as STREAMING keeps that label.
                    this.episode.updateStatusText(this.episode.resolveStatus(this.episode.getCurrentFile(), CacheStatus.PLAYING));
                }
                else if (playerState == PlayerState.Paused) {
                    // Only Paused starts the blinking of the current time. Every other handled
                    // state stops it.
                    this.episode.startProgressTimer();
                    this.episode.updateStatusText(CacheStatus.PAUSED);
                }
                else if (playerState == PlayerState.Stopped) {
                    this.episode.resetProgress();
                    this.episode.stopProgressTimer();
                    this.episode.updateStatusText(this.episode.resolveStatus(this.episode.getCurrentFile(), CacheStatus.STOPPED));
                }
                else if (playerState == PlayerState.Preparing) {
                    this.episode.stopProgressTimer();
                    if (this.episode.playlist != null) {
                        final AudioItem item = this.episode.playlist.getItem(this.episode.currentTrack);
                        // Buffering is shown only for a downloadable item that is not cached yet,
                        // or for any downloadable item while the cache service is unbound.
                        if (item != null && item.isDownloadable() && (this.episode.cacheService == null || !this.episode.cacheService.isCached(item.getUri()))) {
                            this.episode.setStatusMessage(this.episode.getString(R.string.buffering));
                        }
                    }
                }
                // The goto item is refreshed only in the Playing state.
                if (PlayerState.valueOf(state) == PlayerState.Playing) {
                    this.episode.updateGotoMenuItem();
                }
            }
            else {
                // Events from another player type or another track clear the progress and show the
                // Play button.
                this.episode.resetProgress();
                this.episode.updatePlayPauseButtons(false);
                this.episode.stopProgressTimer();
            }
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action)) {
            final String file = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
            // isCurrentFile rejects null and empty names, so a POSITION_CHANGED broadcast without
            // FILE is ignored.
            if (this.episode.isCurrentFile(file)) {
                // The position defaults to 0 when the extra is missing. The same value goes to the
                // seek bar and to the cache as progress.
                final int position = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
                if (this.episode.getSeekBar() != null) {
                    // getSeekBar has just set seekBar, so the field is used directly.
                    this.episode.seekBar.setProgress(position);
                    this.episode.setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                if (this.episode.cacheService != null) {
                    this.episode.cacheService.setProgress(file, position);
                }
            }
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Now-playing text changes need no update on this screen.
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action)) {
            // A missing index gives -1. Only a change from the shown index reaches showTrack,
            // which redraws the whole screen.
            final int trackIndex = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", -1);
            if (trackIndex != this.episode.currentTrack) {
                this.episode.showTrack(trackIndex);
            }
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action) && this.episode.audioService != null) {
            this.episode.updateStatusText(CacheStatus.ERROR);
        }
    }
}
