/*
 * Keeps the episode screen in step with AudioService broadcasts. A STATE_CHANGED broadcast updates
 * the buttons, seek bar, blink animation and status only when four things hold: player type 2, a
 * playlist whose current index equals the shown track, a CURRENT_ITEM, and that item being the
 * same as the playlist's current item. Any other state broadcast resets the seek bar and shows the
 * play button. POSITION_CHANGED moves the seek bar and saves the position for the shown URL, and
 * TRACK_CHANGED shows the track the service moved to.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the activity's onStart for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED and ERROR.
 */
public class Podcast16294_Episode$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast16294_Episode episode;
        
    public Podcast16294_Episode$AudioServiceReceiver(final Podcast16294_Episode episode) {
        this.episode = episode;
    }
        
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action)) {
            final String info = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
            // A missing PLAYER_TYPE reads as 0, which fails the type 2 check below.
            final int playerType = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
            
            AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.CURRENT_ITEM");
            // All five conditions must hold; otherwise the else branch shows this screen as
            // stopped, even if another item is playing.
            if (playerType == 2
                    && episode.playlist != null
                    && currentItem != null
                    && episode.playlist.getCurrentIndex() == episode.currentTrack
                    && currentItem.isSameItem(episode.playlist.getCurrentItem())) {
                // STATE must be the exact name of a PlayerState constant.
                final PlayerState state = PlayerState.valueOf(info);
                episode.updatePlayPauseButtons(state == PlayerState.Playing);
                
                if (state == PlayerState.Playing) {
                    episode.refreshPlaybackUi();
                    episode.stopProgressAnimation();
                    // While playing, a cached status other than NONE, such as STREAMING, wins over
                    // the PLAYING default.
                    episode.showStatus(episode.getStateOrDefault(episode.getCurrentUrl(), CacheStatus.PLAYING));
                } else if (state == PlayerState.Paused) {
                    // Paused starts the blinking of the current time text through the activity's
                    // pulseAnimator; every other state stops it.
                    episode.startProgressAnimation();
                    episode.showStatus(CacheStatus.PAUSED);
                } else if (state == PlayerState.Stopped) {
                    episode.resetSeekBar();
                    episode.stopProgressAnimation();
                    episode.showStatus(episode.getStateOrDefault(episode.getCurrentUrl(), CacheStatus.STOPPED));
                } else if (state == PlayerState.Preparing) {
                    episode.stopProgressAnimation();
                    if (episode.playlist != null) {
                        AudioItem item = episode.playlist.getItem(episode.currentTrack);
                        // Buffering is shown only for a downloadable item that is not cached, or
                        // for one whose cache state is unknown because the cache service is
                        // unbound.
                        if (item != null && item.isDownloadable() && (episode.cacheService == null || !episode.cacheService.isCached(item.getUri()))) {
                            episode.setStatusText(episode.getString(R.string.buffering));
                        }
                    }
                }
                
                if (PlayerState.valueOf(info) == PlayerState.Playing) {
                    episode.updateGotoMenuItem();
                }
            } else {
                // A broadcast about another player type, playlist or item leaves this screen
                // showing a stopped track.
                episode.resetSeekBar();
                episode.updatePlayPauseButtons(false);
                episode.stopProgressAnimation();
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action)) {
            // Update the time text and seek bar position
            final String url = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
            // isCurrentUrl rejects null and empty URLs, so a broadcast without FILE is ignored.
            if (episode.isCurrentUrl(url)) {
                final int seekPosition = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
                // getSeekBar looks the view up once, after which the field is used directly.
                // Positions share the seek bar's scale, whose max refreshPlaybackUi takes from
                // AudioService.getDuration.
                if (episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(seekPosition);
                    episode.setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
                // Saving each reported position lets the screen restore it later through
                // updateProgressFor.
                if (episode.cacheService != null) episode.cacheService.setProgress(url, seekPosition);
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // The now-playing text isn't shown here
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action)) {
            // A missing TRACK_INDEX reads as -1. playTrack changes nothing when the playlist has
            // no item at the given index.
            final int trackIndex = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", -1); 
            // Show the new track if AudioService moved to another one
            if (trackIndex != episode.currentTrack) {
                episode.playTrack(trackIndex);
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action)) {
            // An error is shown only while the activity is bound to AudioService.
            if (episode.audioService != null) episode.showStatus(CacheStatus.ERROR);
        }
    }
}
