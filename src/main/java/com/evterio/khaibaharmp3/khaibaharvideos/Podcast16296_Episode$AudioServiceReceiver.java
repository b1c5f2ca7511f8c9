/*
 * Keeps the episode screen in step with AudioService broadcasts. STATE_CHANGED is acted on only
 * when it comes from player type 2, names the playlist's current item, and that index is the track
 * on screen. In that case it switches the play and pause buttons, the time blink and the status
 * text; in every other case it resets the seek bar and shows the play button. POSITION_CHANGED
 * moves the seek bar for the shown URI and stores the position in the cache service. TRACK_CHANGED
 * redraws the screen when the index differs from the one shown.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast16296_Episode$AudioServiceReceiver extends BroadcastReceiver
{
    final Podcast16296_Episode episode;
    
    public Podcast16296_Episode$AudioServiceReceiver(Podcast16296_Episode episode)
    {
        super();
        this.episode = episode;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action))
        {
            String stateString = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
            // Defaults to 0 when absent, which fails the type 2 test below and so takes the reset
            // branch.
            int playerType = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);  
            AudioItem currentItem = intent.getParcelableExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.CURRENT_ITEM");
                        
            // Another player type, another playlist item, or the user viewing a track other than
            // the playlist's current one all send control to the reset branch.
            if (playerType == 2 && episode.playlist != null 
                    && currentItem != null && episode.playlist.getCurrentIndex() == episode.trackIndex
                    && currentItem.isSameItem(episode.playlist.getCurrentItem()))
            {
                // stateString must be the name of a PlayerState constant; valueOf throws for any
                // other value.
                PlayerState state = PlayerState.valueOf(stateString);
                episode.updatePlayPauseButtons(state == PlayerState.Playing);
                
                if (state == PlayerState.Playing)
                {
                    episode.updateProgress();
                    episode.stopProgressAnimation();
                    // resolveState keeps the cache service's stored status, such as DOWNLOADED,
                    // and uses PLAYING only when that status is NONE or the cache service is
                    // unbound.
                    episode.updateStatus(episode.resolveState(episode.getCurrentUri(), CacheStatus.PLAYING));
                }
                else if (state == PlayerState.Paused)
                {
                    // Paused starts the ProgressTimer blink of the current-time text, which the
                    // other states stop.
                    episode.startProgressAnimation();
                    episode.updateStatus(CacheStatus.PAUSED);
                }
                else if (state == PlayerState.Stopped)
                {                    
                    episode.resetProgress();
                    episode.stopProgressAnimation();
                    episode.updateStatus(episode.resolveState(episode.getCurrentUri(), CacheStatus.STOPPED));
                }
                else if (state == PlayerState.Preparing)
                {
                    episode.stopProgressAnimation();
                    if (episode.playlist != null)
                    {
                        AudioItem playerItem = episode.playlist.getItem(episode.trackIndex);
                        if (playerItem != null && playerItem.isDownloadable())
                        {                            
                            // Buffering is shown only for a downloadable item that is not cached
                            // yet, or when the cache service cannot be asked.
                            if (episode.cacheService == null || !episode.cacheService.isCached(playerItem.getUri()))
                            {
                                episode.setStatusText(episode.getString(R.string.buffering));
                            }                          
                        }
                    }
                }
                
                // The go-to-track menu item is rechecked after each Playing state.
                if (PlayerState.valueOf(stateString) == PlayerState.Playing)
                {
                    episode.updateGotoTrackItem();
                }                
            }	
            else
            {
                episode.resetProgress();
                episode.updatePlayPauseButtons(false);
                episode.stopProgressAnimation();
            }
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action))
        {
            String fileName = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
            
            if (episode.isCurrentUri(fileName))
            {
                // Defaults to 0 when missing; the same value is shown and stored, so
                // restoreProgress can put it back when the track is opened again.
                int position = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);	            
                if (episode.getSeekBar() != null)
                {
                    // getSeekBar has just looked the view up when needed, so the field is set when
                    // this line runs.
                    episode.seekBar.setProgress(position);	
                    episode.setCurrentTime(TimeFormatter.formatTime(position));
                }		            
                
                if (episode.cacheService != null)
                {
                    episode.cacheService.setProgress(fileName, position);
                }
            }
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            // Now-playing text is not shown on this screen.
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action))
        {
            int newTrack = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", -1);
            // An unchanged index is skipped; a missing extra gives -1, which showTrack only acts
            // on if the playlist returns an item for it.
            if (newTrack != episode.trackIndex)
            {
                episode.showTrack(newTrack);
            }    
        }
        else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action))
        {
            if (episode.audioService != null)
            {
                // The ERROR status is shown only while the player service is bound.
                episode.updateStatus(CacheStatus.ERROR);
            }                
        }
    }
}
