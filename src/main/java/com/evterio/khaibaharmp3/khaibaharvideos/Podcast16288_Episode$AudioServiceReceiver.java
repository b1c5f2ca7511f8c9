/*
 * Keeps an episode screen's player controls in step with broadcasts from the audio service. A
 * state change is applied only when it comes from player type 2, names the playlist's current
 * item, and the screen shows the playlist's current index. It then sets the play/pause buttons,
 * the seek refresh, the blinking elapsed time and the status. Any other state change resets the
 * controls. Position updates move the seek bar and are saved in the cache, track changes load the
 * new track, and errors show the ERROR status while the service is bound.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16288_Episode$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast16288_Episode episode;

    public Podcast16288_Episode$AudioServiceReceiver(Podcast16288_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
            // A missing PLAYER_TYPE reads as 0, which fails the type check below and resets the
            // controls.
            int playerType = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.CURRENT_ITEM");
            // State changes are applied only for player type 2, while the playlist's playing index
            // equals the track shown and the item is the playlist's current item. Any other state
            // change resets the controls to stopped.
            if ((playerType == 2) && (episode.playlist != null) && (currentItem != null) && (episode.playlist.getCurrentIndex() == episode.currentTrack)
                    && (currentItem.isSameItem(episode.playlist.getCurrentItem()))) {
                // state is parsed only after the checks pass, so the reset branch never reads it.
                PlayerState playerState = PlayerState.valueOf(state);
                episode.updatePlayPauseButtons(playerState == PlayerState.Playing);
                if (playerState == PlayerState.Playing) {
                    episode.refreshSeekBar();
                    episode.stopProgressAnimation();
                    // resolveState prefers any status the cache holds for the URL. A cached
                    // DOWNLOADED, for example, is shown instead of PLAYING.
                    episode.setStatus(episode.resolveState(episode.getCurrentUrl(), CacheStatus.PLAYING));
                } else if (playerState == PlayerState.Paused) {
                    // Paused starts the timer that blinks the elapsed time, and every other
                    // handled state stops it.
                    episode.startProgressAnimation();
                    episode.setStatus(CacheStatus.PAUSED);
                } else if (playerState == PlayerState.Stopped) {
                    episode.resetProgress();
                    episode.stopProgressAnimation();
                    episode.setStatus(episode.resolveState(episode.getCurrentUrl(), CacheStatus.STOPPED));
                } else if (playerState == PlayerState.Preparing) {
                    episode.stopProgressAnimation();
                    if (episode.playlist != null) {
                        AudioItem item = episode.playlist.getItem(episode.currentTrack);
                        // Buffering is shown only for a downloadable item that is not in the
                        // cache, or when no cache is bound.
                        if ((item != null) && (item.isDownloadable()) && ((episode.audioCache == null) || (!episode.audioCache.isCached(item.getUri()))))
                            episode.setStatusText(episode.getString(R.string.buffering));
                    }
                }
                // The go-to-track menu item is rechecked only for Playing.
                if (PlayerState.valueOf(state) == PlayerState.Playing)
                    episode.updateGoToTrackItem();
            } else {
                // The reset puts the bar at 0, shows the play button and stops the blink, whatever
                // the incoming state was.
                episode.resetProgress();
                episode.updatePlayPauseButtons(false);
                episode.stopProgressAnimation();
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action)) {
            String file = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
            // isCurrentTrack rejects null and empty names, so a POSITION_CHANGED broadcast without
            // FILE is ignored.
            if (episode.isCurrentTrack(file)) {
                // A missing position reads as 0, which moves the bar back to the start.
                int position = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
                // getSeekBar fills the seekBar field, which the next line then uses directly.
                if (episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                // The position is saved under the same file name, so a later play or refresh
                // resumes from it.
                if (episode.audioCache != null)
                    episode.audioCache.setProgress(file, position);
            }
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Now-playing text is not shown on this screen
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action)) {
            int trackIndex = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", -1);
            // A missing index reads as -1. loadTrack then returns without changes if the playlist
            // gives no item for that index.
            if (trackIndex != episode.currentTrack)
                episode.loadTrack(trackIndex);
        } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action)) {
            // The ERROR status is shown only while the audio service is bound.
            if (episode.audioService != null)
                episode.setStatus(CacheStatus.ERROR);
        }
    }
}
