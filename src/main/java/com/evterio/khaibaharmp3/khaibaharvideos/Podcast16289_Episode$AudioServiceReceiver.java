/*
 * Mirrors the audio service's broadcasts on the episode screen: play and pause buttons, seek bar,
 * time text, status text and the timer that blinks while paused. STATE_CHANGED is applied only
 * when it comes from player type 2, the screen has a playlist, and the playlist's current index
 * and item match the shown track. Any other state broadcast resets the progress display and shows
 * the play button. POSITION_CHANGED moves the bar and stores the position in the cache service,
 * TRACK_CHANGED loads the new track, and ERROR sets the error status while the player is bound.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16289_Episode$AudioServiceReceiver extends BroadcastReceiver {
    public Podcast16289_Episode$AudioServiceReceiver(Podcast16289_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays true only for the Playing state; every other state shows the play button.
        boolean playing = true;
        String action = intent.getAction();
        if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
            int playerType = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = ((AudioItem)intent.getParcelableExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.CURRENT_ITEM"));
            // Any mismatch means the player is on another playlist, another track or another
            // player type, so this screen shows a stopped display instead of that player's state.
            if(playerType != 2 || (this.episode.playlist == null) || (currentItem == null) || this.episode.playlist.getCurrentIndex() != this.episode.currentTrack || !currentItem.isSameItem(this.episode.playlist.getCurrentItem())) {
                this.episode.resetProgress();
                this.episode.updatePlayerButtons(false);
                this.episode.stopProgressTimer();
            }
            else {
                // valueOf throws when the STATE extra is missing or names no PlayerState constant.
                PlayerState state = PlayerState.valueOf(stateName);
                if(state != PlayerState.Playing) {
                    playing = false;
                }

                this.episode.updatePlayerButtons(playing);
                if(state == PlayerState.Playing) {
                    this.episode.updateSeekBar();
                    this.episode.stopProgressTimer();
                    // Playing keeps the cache service's status for the file, such as DOWNLOADED,
                    // and falls back to PLAYING only when the service reports NONE; updateSeekBar
                    // also restarts the one-second refresh.
                    this.episode.setStatus(this.episode.resolveStatus(this.episode.getCurrentFile(), CacheStatus.PLAYING));
                }
                else if(state == PlayerState.Paused) {
                    // Paused starts the blinking of the current time, and the status reads PAUSED
                    // whatever the cache status is.
                    this.episode.startProgressTimer();
                    this.episode.setStatus(CacheStatus.PAUSED);
                }
                else if(state == PlayerState.Stopped) {
                    // Stopped zeroes the bar and time text and, like Playing, keeps a known cache
                    // status over STOPPED, which setStatus shows as an empty line.
                    this.episode.resetProgress();
                    this.episode.stopProgressTimer();
                    this.episode.setStatus(this.episode.resolveStatus(this.episode.getCurrentFile(), CacheStatus.STOPPED));
                }
                else if(state == PlayerState.Preparing) {
                    this.episode.stopProgressTimer();
                    if(this.episode.playlist != null) {
                        AudioItem current = this.episode.playlist.getItem(this.episode.currentTrack);
                        // Buffering is shown only for downloadable items that are not cached, or
                        // when no cache service is bound to tell.
                        if(current != null && current.isDownloadable() && ((this.episode.cacheService == null) || !this.episode.cacheService.isCached(current.getUri()))) {
                            this.episode.setStatusText(this.episode.getString(R.string.buffering));
                        }
                    }
                }

                // This branch is reached only when the playlist's current index is the shown
                // track, so updateGotoTrackItem hides the go-to item here.
                if(PlayerState.valueOf(stateName) == PlayerState.Playing) {
                    this.episode.updateGotoTrackItem();
                }
            }
        }
        else if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action)) {
            String file = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
            // isCurrentFile rejects null and empty names, so a broadcast without a FILE extra is
            // ignored.
            if(this.episode.isCurrentFile(file)) {
                int position = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
                // getSeekBar looks the bar up if needed; the time text is updated only when the
                // bar exists.
                if(this.episode.getSeekBar() != null) {
                    this.episode.seekBar.setProgress(position);
                    this.episode.setCurrentTimeText(TimeFormatter.formatTime(position));
                }

                // The position is stored even when no bar is on screen, so loadTrack and
                // updateSeekBar can show it later.
                if(this.episode.cacheService != null) {
                    this.episode.cacheService.setProgress(file, position);
                }
            }
        }
        else if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action)) {
            int trackIndex = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", -1);
            // A broadcast for the track already shown is ignored; a missing extra reads as -1 and
            // is passed to loadTrack unless the shown track is also -1.
            if(trackIndex != this.episode.currentTrack) {
                this.episode.loadTrack(trackIndex);
            }
        }
        else if(("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action)) && (this.episode.audioService != null)) {
            this.episode.setStatus(CacheStatus.ERROR);
        }

        return;
    }

    /**
     * The screen whose views and fields these broadcasts update; onStart creates this receiver
     * with it.
     */
    final Podcast16289_Episode episode;
}
