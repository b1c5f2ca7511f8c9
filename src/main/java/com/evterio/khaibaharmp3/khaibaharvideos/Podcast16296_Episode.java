/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching. The
 * activity binds AudioService and AudioCacheService in onStart and unbinds both in onStop, and
 * registers its three broadcast receivers in the same pair of callbacks. Those receivers call back
 * into the package-private fields and methods here. showTrack fills the views for a track index,
 * and startPlayback chooses between local play, streaming, playing from the cache or starting a
 * download. updateProgress redraws the seek bar from the player and re-posts itself every second
 * while playing. The options menu and the context menu offer the same download, delete, stop and
 * rewind actions, starting AudioCacheService by intent when it is not bound.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast16296_Episode extends SherlockActivity
{   
    /**
     * Shared by all instances; used in onCreate to choose the action bar theme.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    
	/**
	 * Playlist being shown, taken from Podcast16296_PlaylistManager in onStart or onNewIntent and
	 * read directly by the receivers.
	 */
	Playlist playlist;
    /**
     * Index into playlist of the track on screen; -1 until showTrack accepts an item. It is saved
     * under "Track" when the activity state is saved.
     */
    int trackIndex = -1;
	
	/**
	 * Looked up on first use by updateStatus or setStatusText and cleared in onStop, so a
	 * restarted activity finds the view again.
	 */
	private TextView statusText;
	SeekBar seekBar;
	/**
	 * Package-visible for ProgressCallback; null until setCurrentTime looks it up, so blinking has
	 * no effect before then.
	 */
	TextView currentTimeText;
	private TextView totalTimeText;
	
    /**
     * -1 until onCreate asks ActionBarHelper for this podcast's title index; a negative result
     * makes the action bar show the app name.
     */
    int titleIndex = -1;

	/**
	 * Shared with the cache and downloader receivers, which look the view up the first time they
	 * need it.
	 */
	ProgressBar downloadProgress;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageView backgroundFrosting;
	private View buttonsView;
	
	/**
	 * Non-null exactly while registered: onStart creates and registers each receiver, and onStop
	 * unregisters it and sets it back to null.
	 */
	private Podcast16296_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast16296_Episode$AudioCacheServiceReceiver cacheReceiver;
	private Podcast16296_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	
    private boolean shareEnabled = false;
	
	/**
	 * Bound to the looper of the thread that constructs the activity; the cache receiver posts the
	 * delayed status reset on it.
	 */
	final Handler handler = new Handler();

	/**
	 * Set in onCreateOptionsMenu; the update methods skip any item that is still null because the
	 * menu has not been built yet.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Set only by AudioServiceConnection and cleared by onStop or a disconnect; null whenever the
	 * player service is not connected.
	 */
	AudioService audioService;
    boolean audioServiceBound;
    /**
     * True from bindService until the connection arrives, so onStart does not bind twice and
     * onStop still unbinds a bind in progress.
     */
    private boolean audioServiceBinding;        
	
	/**
	 * Replaced in onStart by the user's default play mode, so STREAM only applies before the first
	 * start.
	 */
	PlayMode playbackMode = PlayMode.STREAM;

	AudioCacheService cacheService;
	boolean cacheServiceBound;
	boolean cacheServiceBoundFlag;	
	/**
	 * Plays the same role for the cache service as audioServiceBinding does for the player.
	 */
	private boolean cacheServiceBinding;
	
    /**
     * Blinks the current-time text through ProgressCallback while playback is paused.
     */
    private ProgressTimer progressTimer = new ProgressTimer(new ProgressCallback(this));
    private static boolean downloadEnabled = true;
    
    private PlayClickListener playClickListener = new PlayClickListener();
    class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {              
            // Storage is checked first because the cache files and downloads need it; without it
            // only the toast is shown.
            if (!StorageChecker.isAvailable())
            {
                Toast.makeText(Podcast16296_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
            else if (!isCurrentTrackPlaying())
            {                
                startPlayback(playbackMode);                
            }   
            else if (playlist != null && audioService != null)
            {
                // The playing branch calls startPlayback again, but only when a playlist and a
                // bound player exist.
                startPlayback(playbackMode);
            }
        }
    };

    private PauseClickListener pauseClickListener = new PauseClickListener();
    class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // pausePlayback stores PAUSED only when the player is on this track; the call below
            // stores it for the shown URI in every case.
            pausePlayback();          
            startProgressAnimation();
            if (cacheService != null)
            {
                cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }
        }
    };
    
    /**
     * Each connection is created once per activity and reused for every bind and unbind, since
     * unbindService must receive the object that was bound.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
    	
    /**
     * Looks the seek bar up once and keeps it in seekBar; onStop clears the field so the next call
     * finds the view again.
     */
    final SeekBar getSeekBar() 
    { 
        if (seekBar == null) 
        {
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
        }

    	return seekBar; 
    }
	
    /**
     * Turns ProgressTimer blink ticks into hiding and showing the current-time text; does nothing
     * until that view has been looked up.
     */
    class ProgressCallback implements ProgressTimer.ICallback {
        private final Podcast16296_Episode activity;

        public ProgressCallback(Podcast16296_Episode activity) {
            this.activity = activity;
        }
        
        public void onBlink(final boolean animationOn) {
            if (activity.currentTimeText != null) {
                if (animationOn) {
                	activity.currentTimeText.setVisibility(View.INVISIBLE);
                } else {
                	activity.currentTimeText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * A new instance is set by each updateProgress call. User drags update the time text at once,
     * and release either seeks the player or stores the position in the cache.
     */
    class SeekBarListener implements SeekBar.OnSeekBarChangeListener
    {
        private final Podcast16296_Episode activity;
        
        public SeekBarListener(Podcast16296_Episode activity)
        {
            this.activity = activity;
        }
        
         @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
        {
            if (fromUser)
            {
                activity.setCurrentTime(TimeFormatter.formatTime(progress));
                
                // While the player is unbound or not prepared, the dragged position is saved, so
                // startPlayback's SEEK_TO and restoreProgress pick it up later.
                if ((audioService == null || !activity.audioService.isPrepared()))
                {
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem item = playlist.getItem(activity.trackIndex);
                        if (item != null)
                        {
                            cacheService.setProgress(item.getUri(), progress);
                        }
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {    
            
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            if (seekBar != null && audioService != null)
            {
                int pos = seekBar.getProgress();
                // Seeks only when the player holds this playlist; otherwise the position is kept
                // in the cache for the shown track.
                if (pos >= 0 && isServicePlayingPlaylist())
                {                    
                    activity.audioService.seekTo(pos);
                }
                else
                {
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem item = playlist.getItem(activity.trackIndex);
                        if (item != null)
                        {
                            cacheService.setProgress(item.getUri(), pos);
                        }
                    }                    
                }
            }
        }
    }
    
    /**
     * Returns the cache service's status for uri, or fallback when that status is NONE or the
     * service is unbound. For example, with fallback STOPPED a NONE entry gives STOPPED, while a
     * DOWNLOADED entry stays DOWNLOADED.
     */
    final CacheStatus resolveState(String uri, CacheStatus fallback)
    {
        CacheStatus status;
        if (cacheService != null)
        {
            status = cacheService.getStatus(uri);
        }
        else
        {
            status = CacheStatus.NONE;
        }
        
        if (status == CacheStatus.NONE)
        {
            status = fallback;
        }    
        
        return status;
    }

    /**
     * Makes track the shown one and refills every view from its AudioItem: title, position
     * counter, relative date, description, status, duration and saved progress. It then updates
     * the menus, and updates the buttons from the player state. An index with no item in the
     * playlist leaves everything unchanged, trackIndex included.
     */
    void showTrack(int track)
	{
	    if (playlist != null)
	    {
	        AudioItem item = playlist.getItem(track);
	        if (item != null)
	        {
	            trackIndex = track;    
	            
	            String title = item.getTitle();
	            String desc = item.getDescription();
	            String pubDate = "";
	            
	            if (item.getDate() != null && item.getDate().length() > 0)
	            {
	                // A parsable date is shown relative to now at minute resolution with
	                // abbreviated units; an unparsable one is shown as the raw string.
	                Date date = DateParser.parse(item.getDate());
	                Date currentDate = new Date();
	                if (date != null)
	                {
	                    pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	                }
	                else
	                {
	                    pubDate = item.getDate();
	                }
	            }	            

	            TextView textView = (TextView)findViewById(R.id.title_text);
	            if (textView != null)
	            {
	                textView.setText(title);
	            }
	            
	            textView = (TextView)findViewById(R.id.track_text);
	            if (trackIndex != -1 && playlist != null)
	            {
	                // The counter is one-based: trackIndex 0 in a 12-item playlist is formatted by
	                // the x_of_y string with 1 and 12.
	                String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
	                if (textView != null)
	                {
	                    textView.setText(text);
	                    textView.setVisibility(View.VISIBLE);
	                }	                
	            }
	            else
	            {
	                if (textView != null)
	                {
	                    textView.setVisibility(View.GONE);
	                }
	            }
	            
	            textView = (TextView)findViewById(R.id.date_text);
	            
	            // An empty date hides the date view rather than leaving a blank line.
	            if (pubDate != null && pubDate.length() > 0)
	            {
	                if (textView != null)
                    {
	                    textView.setText(pubDate);
	                    textView.setVisibility(View.VISIBLE);
                    }	                
	            }
	            else
	            {
	                if (textView != null)
                    {
	                    textView.setVisibility(View.GONE);
                    }	                
	            }	
	            
	            textView = (TextView)findViewById(R.id.description_text);
	            if (textView != null)
	            {
	                // A null description is replaced by the no_description string; an empty one is
	                // shown as it is.
	                if (desc != null)
	                {
	                    textView.setText(desc);
	                }
	                else
	                {
	                    textView.setText(getString(R.string.no_description));
	                }	                
	            }
	            
	            TextView artistHeader = (TextView)findViewById(R.id.artist_heading);
	            View artistBullet = findViewById(R.id.artist_line);
	            TextView artist = (TextView)findViewById(R.id.artist_text);
	            String artistText = "";
	            if (artistText.length() > 0)
	            {
	                if (artistHeader != null)
	                {
	                    artistHeader.setVisibility(View.VISIBLE);
	                }
	                
	                if (artistBullet != null)
	                {
	                    artistBullet.setVisibility(View.VISIBLE);
	                }
	                
	                if (artist != null)
	                {
	                    artist.setText(artistText);
	                    artist.setVisibility(View.VISIBLE);
	                }	                
	            }
	            else
	            {
	                if (artistHeader != null)
	                {
	                    artistHeader.setVisibility(View.GONE);
	                }
	                
	                if (artistBullet != null)
	                {
	                    artistBullet.setVisibility(View.GONE);
	                }               
	                
	                if (artist != null)
	                {
	                    artist.setVisibility(View.GONE);
	                }	                
	            }
	            
	            // The status comes from the cache first; the player-state branch below may
	            // overwrite it.
	            refreshStatus(item.getUri());
	            
	            // Only a positive duration sets the total time and the seek bar max; for example,
	            // 90 gives a max of 90000. Otherwise the previous max stays.
	            if (item.getDuration() > 0)
	            {
	                setTotalTime(TimeFormatter.formatDuration(item.getDuration()));
	                if (getSeekBar() != null)
	                {
	                    seekBar.setMax(item.getDuration() * 1000);
	                }
	            }
	            // Saved progress is applied after the max is set, so the restored position is
	            // clamped against this track's max, not the previous one.
	            restoreProgress(item.getUri());
	            
	            updateGotoTrackItem();	            
	            updateDownloadMenu();
	            
	            // Without a bound player, the buttons and status keep what the cache gave;
	            // AudioServiceConnection redraws through updateProgress once the player is bound.
	            if (this.audioService != null)
                {                  
                    updatePlayPauseButtons(audioService.isPlaying());
	                // Repeats the STATE_CHANGED handling of AudioServiceReceiver from the player's
	                // current state, so a track opened during playback shows the matching status
	                // at once.
	                PlayerState state = audioService.getState();
	                if (state == PlayerState.Playing)
	                {
	                    updateProgress();                      
	                    stopProgressAnimation();	
	                    updateStatus(resolveState(getCurrentUri(), CacheStatus.PLAYING));
	                }
	                else if (state == PlayerState.Paused)
	                {
	                    startProgressAnimation();
	                    updateStatus(CacheStatus.PAUSED);
	                }
	                else if (state == PlayerState.Stopped)
                    {                      
	                    resetProgress();
	                    stopProgressAnimation();
	                    updateStatus(resolveState(getCurrentUri(), CacheStatus.STOPPED));
                    }
	                else if (state == PlayerState.Preparing)
                    {
                        stopProgressAnimation();
                        if (playlist != null)
                        {
                            AudioItem playerItem = playlist.getItem(trackIndex);
                            if (playerItem != null && playerItem.isDownloadable())
                            {                                
                                if (cacheService == null || !cacheService.isCached(playerItem.getUri()))
                                {
                                    setStatusText(getString(R.string.buffering));
                                }                          
                            }
                        }
                    }	                
                }

                String podcastActionBarText = "Podcast (" + ActionBarHelper.getTitle(this, titleIndex) + ")";
	        }
	    }
	}
		
	/**
	 * Shows the label of status; STOPPED and READY clear the text instead, so an idle track shows
	 * nothing.
	 */
	final void updateStatus(CacheStatus status)
	{
	    if (statusText == null)
        {
	        statusText = (TextView)findViewById(R.id.status_text);
        }
	    
	    if (statusText != null)
	    {
	        if (status != CacheStatus.STOPPED && status != CacheStatus.READY)
	        {
	            statusText.setText(status.getLabel(this));
	        }
            else
            {
                statusText.setText("");
            }
	    }    
    }
	
    /**
     * Raw text for the status view, used for messages that have no CacheStatus, such as buffering,
     * errors and download progress.
     */
    final void setStatusText(String text)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        
        if (statusText != null)
        {
            statusText.setText(text);
        }
    }
	
	/**
	 * Returns 0 when the seek bar view is missing; this is the position sent as SEEK_TO when
	 * playback starts.
	 */
	private int getSeekProgress()
	{
	    int result = 0;
	    
        if (getSeekBar() != null)
        {
            result = seekBar.getProgress(); 
        }	   
        
        return result;
	}
	
	/**
	 * Sends the command with startService every time, and binds with the same intent only when the
	 * player is not bound yet; the binding flag then keeps onStart from binding again. When the
	 * player is already bound, the seek bar is redrawn at once.
	 */
	void startPlaybackService(Intent serviceIntent)
	{
	    startService(serviceIntent);
        if (!audioServiceBound)
        {
            audioServiceBinding = true;
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);            
        }
        else
        {
            updateProgress();
        }
	}
	
	/**
	 * Chooses how to play the shown track. Local or embedded items go straight to AudioService. A
	 * downloadable item that is not cached is streamed in STREAM mode, and in other modes a cache
	 * download is started. A cached item plays from the cache. Each play path seeds SEEK_TO with
	 * the seek bar position and stores it in the cache. An invalid index, an unavailable item, or
	 * one that is neither local nor downloadable does nothing.
	 */
	private void startPlayback(PlayMode mode)
	{	    	    
	    if (playlist != null && playlist.isValidIndex(trackIndex))
	    {
	        if (audioService != null)
	        {	            
	            // The bound player is given this playlist before the PLAY intent, which carries
	            // only an index into it.
	            audioService.setPlaylist(playlist);	
	            audioService.refresh();
	            audioService.setActive(true);
	        }	
	        
    	    AudioItem item = playlist.getItem(trackIndex);
    	    if (item != null)
    	    {
    	        if (item.isLocal() || item.isEmbedded())
    	        {	            
                    Intent serviceIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", this.trackIndex);
                    serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);                    
                    
                    int progress = getSeekProgress();
                    serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", progress);                    
                    if (cacheService != null)
                    {
                        cacheService.setProgress(item.getUri(), progress);
                    }
                    updateStatus(CacheStatus.PLAYING);
                    	        
                    startPlaybackService(serviceIntent);	                     
	            }
    	        else if (!item.isUnavailable())
    	        {
    	            boolean downloadable = item.isDownloadable();
    	            if (downloadable)
    	            {
        	            if (cacheService != null)
        	            {    	                
        	                if (!cacheService.isCached(item.getUri()))
        	                {
        	                    if (mode == PlayMode.STREAM)
        	                    {        	            
                	                Intent serviceIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                	                serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", this.trackIndex);
                	                serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                	                
                                    int progress = getSeekProgress();
                                    serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", progress);
                                    cacheService.setProgress(item.getUri(), progress);   

                                    // If the player is already on this URI and playing it locally,
                                    // the status says PLAYING instead of STREAMING.
                                    if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal())
                                    {
                                        updateStatus(CacheStatus.PLAYING);
                                    }
                                    else
                                    {
                                        updateStatus(CacheStatus.STREAMING);
                                    }    
                                    
                                    startPlaybackService(serviceIntent);	    
        	                    }
        	                    else if (canDownload(item.getUri()))
        	                    {
        	                        String uri = item.getUri();
        	                        if (uri != null && uri.length() > 0)
        	                        {
        	                            if (StorageChecker.isAvailable())
                                        {
        	                                cacheService.setProgress(item.getUri(), getSeekProgress());
        	                                // The two flags match the context menu's
        	                                // download-and-play call (false, true), against
        	                                // (false, false) for download only; a false result
        	                                // shows a toast.
        	                                boolean result = cacheService.downloadAudio(uri, false, true);
        	                                if (!result)
	                                        {
	                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
	                                        }   
        	                            }
        	                            else
        	                            {
        	                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
        	                            }        	                            
        	                        }        	                        
        	                    }
        	                }
        	                else
        	                {       	                
        	                    Intent serviceIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        	                    serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", this.trackIndex);
        	                    serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
        	                    
        	                    int progress = getSeekProgress();
        	                    serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", progress);  
        	                    cacheService.setProgress(item.getUri(), progress);
        	                    
        	                    // A cached track still shows STREAMING if the player is already
        	                    // streaming this URI.
        	                    if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
        	                    {
        	                        updateStatus(CacheStatus.STREAMING);
        	                    }
        	                    else
                                {
                                    updateStatus(CacheStatus.PLAYING);
                                }
        	                    
                                startPlaybackService(serviceIntent);
        	                }     
        	            }
        	            else
        	            {
        	                // A downloadable item cannot be played at all while the cache service
        	                // is unbound, only reported.
        	                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        	            }
    	            }
    	        }  	        
    	    }
	    }
	}	
	
	/**
	 * True only with a bound cache service and a status other than QUEUED, DOWNLOADING, DOWNLOADED
	 * or PLAYING; for example, ERROR or CANCELLED allow a new download.
	 */
	private boolean canDownload(String uri)
	{
		boolean result = false;
		
		if (cacheService != null)
		{
			CacheStatus status = cacheService.getStatus(uri);
			if ((status != CacheStatus.QUEUED) && 
				(status != CacheStatus.DOWNLOADING) &&
				(status != CacheStatus.DOWNLOADED) &&
				(status != CacheStatus.PLAYING))
			{
				result = true;
			}			
		}
		
		return result;		
	}
	
	/**
	 * True when the bound player holds the same playlist as this screen, whatever track it is on
	 * and whether or not it is playing.
	 */
	private boolean isServicePlayingPlaylist()
	{
		boolean result = false;
		
		if (audioService != null)
		{
			if (playlist != null)
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					result = true;
				}
			}
		}
		
		return result;		
	}
	
	/**
	 * Narrower than isServicePlayingPlaylist, because the player's track index must also equal
	 * trackIndex. It does not test that audio is sounding, so a paused player on this track also
	 * counts.
	 */
	private boolean isCurrentTrackPlaying()
	{
		boolean result = false;
		
		if (audioService != null)
        {
            if (playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    int playingIndex = audioService.getTrackIndex();                
                    if (playingIndex == trackIndex)
                    {
                        result = true;
                    }
                }
            }
        }
				
		return result;		
	}
	
	final boolean isCurrentUri(String uri)
	{
	    boolean result = false;
	    
	    // Null or empty input is never current, so an empty getCurrentUri result for a missing
	    // item never matches.
	    if (uri != null && uri.length() > 0)
	    {
	        String checkAgainst = getCurrentUri();
	        if (uri.equals(checkAgainst))
	        {
	            result = true;
	        }
	    }
	    
	    return result;
	}
	
	/**
	 * True only for QUEUED or DOWNLOADING; onPrepareOptionsMenu uses it to show the cancel item.
	 */
	private boolean isDownloadPending(String uri)
	{
		boolean result = false;
		
		if (cacheService != null)
		{
			CacheStatus status = cacheService.getStatus(uri);
			if ((status == CacheStatus.QUEUED) || 
				(status == CacheStatus.DOWNLOADING))
			{
				result = true;
			}			
		}
		
		return result;
	}
    
	/**
	 * Sends PAUSE only when the bound player is on this playlist and track, storing PAUSED in the
	 * cache first; in any other case nothing happens.
	 */
	final void pausePlayback()
	{	    
	    boolean isSameTrack = false;
	    
        if (audioService != null && playlist != null)
        {
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
            {                
                int playingIndex = audioService.getTrackIndex();                
                if (playingIndex == trackIndex)
                {
                    isSameTrack = true;
                }
            }
            
            if (isSameTrack)
            {
                if (cacheService != null)
                {
                    cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
                }   
                Intent pauseIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PAUSE", 
                            null, 
                            getApplicationContext(), 
                            AudioService.class);
                 startService(pauseIntent);
            }
        }
	}
    	
    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at
     * trackIndex, including -1.
     */
    final String getCurrentUri()
    {	    
        String result = "";
        
        if (playlist != null)
        {	        
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                result = item.getUri();
            }
        }	    
	        
	    return result;
    }
    
    /**
     * Only a stored position above 0 is applied; 0 or no entry leaves the seek bar and time text
     * as they were.
     */
    final void restoreProgress(String uri)
    {
        if (cacheService != null)
        {
            int position = cacheService.getProgress(uri);
            
            if (position > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }                
            } 
        }
    }
    
    /**
     * With the cache service unbound, the status text is left unchanged.
     */
    final void refreshStatus(String uri)
    {       
        if (cacheService != null)
        {
            CacheStatus status = cacheService.getStatus(uri);
            updateStatus(status);
        }
    }

	/**
	 * Shows go-to-track only when the player holds this playlist and the playlist's current index
	 * differs from the shown track; invalidateOptionsMenu runs only when the visibility really
	 * changes.
	 */
	final void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean visible = gotoTrackItem.isVisible();
			boolean needsVisible = (audioService != null) && 
					(trackIndex != -1) &&
					(isServicePlayingPlaylist()) &&
					(playlist == null || playlist.getCurrentIndex() != trackIndex);

			if (visible != needsVisible)
			{
				gotoTrackItem.setVisible(needsVisible);
				this.invalidateOptionsMenu();
			}		
		}
	}
	
	/**
	 * Derives three menu items from the cache. Download shows when the item is downloadable, not
	 * cached and canDownload allows it; Cancel shows while DOWNLOADING; Delete shows once cached.
	 * Without a cache service or playlist, all three are hidden. The menu is rebuilt only when
	 * some visibility changed, so repeated calls from the receivers leave an unchanged menu alone.
	 */
	final void updateDownloadMenu()
	{
	    boolean changed = false;
	    
	    if (cacheService != null && playlist != null)
	    {
	        String uri = getCurrentUri();
	        AudioItem item = playlist.getItem(trackIndex);
	        
	        // Downloadable here means a downloadable item whose file is not cached yet; it gates
	        // both download and cancel.
	        boolean downloadable = (item != null && item.isDownloadable() && !cacheService.isCached(uri));
	        
	        if (downloadItem != null)
	        {
	            boolean visible = downloadItem.isVisible();
	            boolean needsVisible = downloadable && canDownload(uri);
	            if (visible != needsVisible)
	            {
	                downloadItem.setVisible(needsVisible);
	                changed = true;
	            }
	        }
	        
	        if (cancelDownloadItem != null)
	        {
	            boolean visible = cancelDownloadItem.isVisible();
	            boolean needsVisible = downloadable && cacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
	            if (visible != needsVisible)
	            {
	                cancelDownloadItem.setVisible(needsVisible);
	                changed = true;
	            }
	        }
	        
	        if (deleteItem != null)
	        {
	            boolean visible = deleteItem.isVisible();
	            boolean needsVisible = item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri());
	            if (visible != needsVisible)
	            {
	                deleteItem.setVisible(needsVisible);
	                changed = true;
	            }
	        }
	    }
	    else
	    {
	        if (downloadItem != null && downloadItem.isVisible())
	        {
	            downloadItem.setVisible(false);
	            changed = true;
	        }
	        
	        if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
	        {
	            cancelDownloadItem.setVisible(false);
	            changed = true;
	        }
	        
	        if (deleteItem != null && deleteItem.isVisible())
	        {
	            deleteItem.setVisible(false);
	            changed = true;
	        }
	    }
	    
	    if (changed)
	    {
	        this.invalidateOptionsMenu();
	    }
	}
    	
	@Override
	public void onBackPressed()
    {
        // ActivityHooks runs before finish, while the activity is still live.
        ActivityHooks.onBackPressed(this);
        finish();        
    }
	
	/**
	 * Handles the ids added by onCreateContextMenu: 11 download and play, 12 download, 13 cancel,
	 * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete. Download and delete start
	 * AudioCacheService by intent when it is not bound, and cancel then does nothing.
	 */
	@Override    
    public boolean onContextItemSelected(android.view.MenuItem item) 
	{
        switch (item.getItemId()) 
        {
            case 11:
            {
                if (cacheService != null)
                {
                    cacheService.downloadAudio(getCurrentUri(), false, true);
                }
                else
                {                        
                    Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
                    // With AUTOPLAY true, the cache receiver starts playback when the matching
                    // DOWNLOADED broadcast arrives.
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);
                    startService(intent);
                }   
                
                return true;                          
            }
            case 12:
            {
                if (cacheService != null)
                {
                    cacheService.downloadAudio(this.getCurrentUri(), false, false);
                }
                else
                {                    
                    Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
                    startService(intent);
                }                               
                return true;
            }
            case 13:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUri());
                }    
                
                return true;
            }
            case 14:
            {
                // Stream forces STREAM mode whatever the preference, unlike id 15, which uses
                // playbackMode.
                startPlayback(PlayMode.STREAM);            
                return true;
            }
            case 15:
            {
                startPlayback(playbackMode);                
                return true;  
            }	            
            case 16:
            {
                if (this.isCurrentTrackPlaying())
                {   
                    pausePlayback();
                }    
                return true;                
            }
            case 17:
            {
                if (this.isServicePlayingPlaylist())
                {
                    Intent stopIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, getApplicationContext(), AudioService.class);
            
                    startService(stopIntent);                    
                }
                return true;	                
            }
            case 18:
            {
                if (this.isServicePlayingPlaylist())
                {                
                    // Rewind seeks the player to 0 and clears the stored progress of the
                    // playlist's current item, which may differ from the shown track; the seek bar
                    // is reset only when it is the shown track.
                    audioService.seekTo(0);
                    
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {                            
                            cacheService.setProgress(currentItem.getUri(), 0);                   
                        }
                    }
                    
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);    
                        setCurrentTime("0:00");
                    }
                }
                return true;	                
            }
            case 19:
            {
                if (cacheService != null)
                {
                    cacheService.deleteItem(getCurrentUri());
                }
                else
                {
                    Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }   

                return true;
            }
        }        

        return super.onContextItemSelected(item); 
    }
    
    /**
     * Skips an id already in the menu, so a context menu holds at most one entry per id.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int stringResourceId)
    {
        android.view.MenuItem existingItem = contextMenu.findItem(itemId);
        if (existingItem == null)
        {        
            contextMenu.add(Menu.NONE, itemId, Menu.NONE, stringResourceId);            
        }
    }
        
	/**
	 * Builds the views and listeners, registers the play and pause buttons and the button area for
	 * the context menu, and sets up the action bar; binding the services and registering the
	 * receivers wait for onStart.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.podcast_episode_podcast16296);
        
        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null)
        {
            // If the parser throws IllegalArgumentException, the status view keeps its default
            // color.
            try
            {
                int textColor = ColorParser.parseColor("#bebebe");
                status.setTextColor(textColor);   
            }
            catch (IllegalArgumentException ex)
            {
                
            }
        }
       
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Registering these views makes a long press on them open onCreateContextMenu.
            this.registerForContextMenu(playButton);
        }    

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(pauseButton);
        }   
        
        if (buttonsView == null)
        {
           buttonsView = findViewById(R.id.buttons);
        }
        
        if (buttonsView != null)
        {
            this.registerForContextMenu(buttonsView);
        }
        
        
        if (titleIndex == -1)
        {
            // The title index is looked up only once per instance, because the field starts at -1.
            titleIndex = ActionBarHelper.getTitleIndex(this, "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296");
        }
        
        ActionBar actionBar = getSupportActionBar();        
        if (actionBar != null)
        {
            ActionBarHelper.setupActionBar(actionBar, true, themeHelper.resolveTheme(this, "classic"));
            if (titleIndex >= 0)
            {
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleIndex));
            }
            else
            {                
                ActionBarHelper.setTitle(actionBar, getString(R.string.app_name)); 
            }   
        }
        

        View backgroundFrost = findViewById(R.id.background_frosting);
        if (backgroundFrost != null)
        {
            backgroundFrost.setBackgroundColor(0x7F333333);
        }
        
        
        if (savedInstanceState != null)
        {
            // A restored index is kept even when no playlist exists yet; onStart shows it once the
            // playlist is loaded.
            int track = savedInstanceState.getInt("Track");
            this.trackIndex = track;
            if (playlist != null && this.trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }        
        
        if (playlist != null && this.trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);    
                this.playlist = Podcast16296_PlaylistManager.getCurrentPlaylist();
                showTrack(index);                        
            }           
        }

        ActivityHooks.onCreate(this);
        
        // The hardware volume keys then change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
	
	/**
	 * Builds the menu from the cache and player state, and adds no items unless both the cache
	 * service and the playlist exist. Cached or non-downloadable tracks get play, pause and stop.
	 * Uncached downloadable tracks may also get download, cancel and stream. Rewind needs a seek
	 * position above 0, and delete needs a cached file.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
	    super.onCreateContextMenu(contextMenu, v, menuInfo);
	    
        if (contextMenu != null)
        {            
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            
            if (cacheService != null && playlist != null)
            {
                AudioItem playerItem = playlist.getItem(trackIndex);
                if (playerItem != null && playerItem.isDownloadable())
                {                    
                    if (cacheService.isCached(getCurrentUri()))
                    {
                        if (audioService != null)
                        {
                            // Play appears unless this track is the one playing; pause appears
                            // only while it is, and stop while it is playing or paused.
                            if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                            {
                                addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                            }
                            if (this.isCurrentTrackPlaying() && audioService.isPlaying())
                            {
                                addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                            }
                            if (this.isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                            {
                                addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                            }                      
                        }
                        else
                        {
                            if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                            {
                                addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                            }
                        }    
                    }
                    else
                    {
                        // downloadEnabled and canDownload together control both download items.
                        if (downloadEnabled && canDownload(getCurrentUri()))
                        {                            
                            addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                        }
                                            
                        // Cancel appears for QUEUED as well as DOWNLOADING, unlike the cancel item
                        // updateDownloadMenu shows.
                        if (isDownloadPending(getCurrentUri()))
                        {                            
                            addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                        }                        
    
                        // Streaming is offered only when the status is none of STREAMING,
                        // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED; for example, QUEUED or NONE
                        // allow it.
                        boolean canStream = false;
                        String uri = getCurrentUri();
                        
                        if (cacheService != null)
                        {
                            CacheStatus status = cacheService.getStatus(uri);
                            if ((status != CacheStatus.STREAMING) &&
                                (status != CacheStatus.DOWNLOADING) &&
                                (status != CacheStatus.DOWNLOADED) &&
                                (status != CacheStatus.PLAYING) &&
                                (status != CacheStatus.PAUSED))
                            {
                                canStream = true;
                            }
                        }
                           
                        if (canStream)
                        {
                            addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                        }
                        
                        if (isCurrentTrackPlaying() && audioService.isPlaying())
                        {
                            addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                        }
                        
                        if (this.isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                        }      
                    }              
                }                                        
                else
                {
                    if (audioService != null)
                    {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        {
                            addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                        }
                        if (this.isCurrentTrackPlaying() && audioService.isPlaying())
                        {
                            addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                        }
                        if (this.isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                        }                            
                    }
                    else
                    {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        {
                            addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                        }
                    }    
                }
                
                // The field is read without a lookup, so rewind is offered only after some method
                // has found the seek bar and its progress is above 0.
                if (seekBar != null)
                {
                    int currentPosition = seekBar.getProgress();
                    if (currentPosition > 0)
                    {
                        addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
                    }
                }
                
    			if (cacheService.isCached(getCurrentUri()))
    			{
    				addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
    			}
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;
        
        switch (id)
        {
            // Dialog id 0 is built by DialogFactory; any other id goes to the superclass.
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }    
    
        
	/**
	 * Inflates the menu, keeps handles to the four items the update methods toggle, and then
	 * either builds the share intent or removes the share item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		    
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		
		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider provider  = (ShareActionProvider)item.getActionProvider();
				if (provider != null)
				{
					provider.setShareHistoryFileName("share_history.xml");
					
					String text = "";
					String itemTitle = this.getTitle().toString();
					
					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(trackIndex);
						if (shareItem != null)
						{
							text = shareItem.getTitle();
							
							String trackArtist = shareItem.getArtist();
							String trackAlbum = shareItem.getAlbum();									
							String trackPubDate = shareItem.getDate();
							
							boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
							boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
							boolean hasDate = trackPubDate != null && trackPubDate.length() > 0;
							
							// The share text is the title, then artist, album and date joined by
							// ", " in parentheses, then the URI. For example, title T with album A
							// and a date gives "T (A, date) uri". A date that does not parse is
							// left out.
							if (hasArtist || hasAlbum || hasDate)
							{
								text = text + " ("; 
								
								if (hasArtist)
								{
									text = text + trackArtist;
									if (hasAlbum)
									{
										text = text + ", " + trackAlbum;
									}
									
									if (hasDate)
									{
										Date date = DateParser.parse(trackPubDate);
			                            if (date != null)
			                            {
			                                text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
			                            }
									}								
								}
								else if (hasAlbum)
								{
									text = text + trackAlbum;
									
									if (hasDate)
									{
										Date date = DateParser.parse(trackPubDate);
			                            if (date != null)
			                            {
			                                text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
			                            }
									}									
								}
								
								if (hasDate && !hasArtist && !hasAlbum)
								{
									Date date = DateParser.parse(trackPubDate);
		                            if (date != null)
		                            {
		                                text = text + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
		                            }
								}
								
								text = text + ")";
							}
							
							text = text + " ";
							text = text + shareItem.getUri();								
						}
					}
					else
					{
						// Without a playlist, the activity title is shared instead.
						text = itemTitle;
					}	
					
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND); 
                    shareIntent.setType("text/plain");
                    // The composed text goes through the listening_to string as the plain-text
                    // body of a SEND intent.
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,  getString(R.string.listening_to, text));                    
					provider.setShareIntent(shareIntent);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.setupMenu(inflater, menu, true);
				
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops the blink before the superclass tears the activity down, then releases the frosting
	 * view's drawables.
	 */
	@Override
    protected void onDestroy()
    {
	    ActivityHooks.onDestroy(this);
	    stopProgressAnimation();
        super.onDestroy();
        
        if (backgroundFrosting != null)
        {
            backgroundFrosting.setImageDrawable(null);
            backgroundFrosting.setBackgroundDrawable(null);
            backgroundFrosting = null;
        }
    }
	
	/**
	 * A reused activity takes the manager's current playlist if there is one, and shows a track
	 * only when the new intent names an index.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
	    if (intent != null)
	    {	    
    	    setIntent(intent);
    	    
    	    Playlist newPlaylist = Podcast16296_PlaylistManager.getCurrentPlaylist();    	    
    	    if (newPlaylist != null)
            {
                this.playlist = newPlaylist;
            }
    	    
    	    int newIndex = intent.getIntExtra("TRACK_INDEX", -1);    	    
    	    if (newIndex != -1)
    	    {
    	        showTrack(newIndex);
    	    }    	    
	    }    
	}

	/**
	 * Returns true for every id handled here. Unknown ids go to ActionBarHelper and then to the
	 * superclass, and the result is false only when neither handles them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    boolean result = true;
	    
		switch (item.getItemId()) 
		{
		    case R.id.stop:
	        {
	            if (this.isServicePlayingPlaylist())
	            {
	                // Stop is sent only when the player holds this playlist, whatever track it is
	                // on.
	                Intent stopIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, getApplicationContext(), AudioService.class);	        
	                startService(stopIntent);                    
	            }
	            break;
	        }
	        case R.id.preferences:
	            this.startActivity(new Intent(this, PodcastPreferences.class));
	            break;
			case R.id.download:
			{
			    if (cacheService != null)
			    {
			        cacheService.downloadAudio(getCurrentUri(), false, false);
			    }
			    else
			    {			        
			        Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);

	                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
	                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
			        startService(intent);
			    }   
				break;
			}
	        case R.id.cancel_download:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(this.getCurrentUri());
                }    
                break;
            }
			case R.id.goto_current_track:
			{
			    if (playlist != null)
			    {
			        // The playlist's current index is the playing position; -1 means there is none
			        // and a toast is shown.
			        int trackIndex = playlist.getCurrentIndex();
			        if (trackIndex != -1)
			        {
			            showTrack(trackIndex);
			        }		
			        else
			        {
			            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			        }
			    }
			    else
			    {
			        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    }            
				break;
			}
	        case R.id.rewind:
	        {
                if (this.isServicePlayingPlaylist())
                {
                    // Same rewind as context id 18: the player and the current item's stored
                    // progress go to 0, and the seek bar only if the shown track is the one
                    // playing.
                    audioService.seekTo(0);
                    
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {                            
                            cacheService.setProgress(currentItem.getUri(), 0);                   
                        }
                    }
                    
                    if (this.getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }                    
                }
                break;
	        }
			case R.id.delete:
			{
			    if (cacheService != null)
			    {
			        cacheService.deleteItem(getCurrentUri());
			    }
			    else
			    {
			        Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
	                startService(intent);
			    }   
				break;
			}

			default:
			{
				if (!ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item))
				{
					result = false;
				}
				break;
			}				
		}

		return result;
	}
	
	@Override
    protected void onPause() 
	{
		ActivityHooks.onPause(this);
		super.onPause();	
    }
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
    }
	
	/**
	 * Recomputes visibility each time the menu is prepared. Go-to-track shows when the player
	 * holds this playlist and its current index is set and differs from the shown one. Download
	 * and delete follow updateDownloadMenu. Cancel shows while the download is queued or running.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1 && currentTrackIndex != trackIndex)
					{
						gotoTrackItem.setVisible(true);
					}
					else
					{
						gotoTrackItem.setVisible(false);
					}
				}
				else
				{
					gotoTrackItem.setVisible(false);
				}
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}			
		}
		
		if (downloadEnabled && cacheService != null && playlist != null)
        {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            
            boolean downloadable = (item != null && item.isDownloadable() && !cacheService.isCached(uri));
                    
            if (downloadItem != null)
            {
                downloadItem.setVisible(downloadable && canDownload(uri));
            }
            
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(downloadable && isDownloadPending(uri));
            }
            
            if (deleteItem != null)
            {
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri()));
            }
        }
		else
		{
			if (downloadItem != null)
	        {
	            downloadItem.setVisible(false);
	        }
	        
	        if (cancelDownloadItem != null)
	        {
	            cancelDownloadItem.setVisible(false);
	        }
	        
	        if (deleteItem != null)
	        {
	            deleteItem.setVisible(false);
	        }
		}		
				
		// The superclass result is returned so the menu is still displayed.
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
    protected void onResume() 
	{
		super.onResume();	
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
	    return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Saves only the track index; the playlist is fetched again from Podcast16296_PlaylistManager.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{		
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}	
	
	/**
	 * Loads the playlist, shows the saved or requested track, reads the default play mode, binds
	 * both services and registers the three receivers. Each step is guarded, so a second onStart
	 * without onStop neither binds nor registers anything twice.
	 */
	@Override
    protected void onStart() 
	{
		super.onStart();		
	
		ActivityHooks.onStart(this);
		
		if (this.playlist == null)
        {
	        this.playlist = Podcast16296_PlaylistManager.getCurrentPlaylist();
            this.playlist = Podcast16296_PlaylistManager.getCurrentPlaylist();
        }
		
		if (playlist != null)
        {
            // An index kept from before wins over the launching intent's TRACK_INDEX.
            if (this.trackIndex != -1)
            {
                this.showTrack(this.trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    {
                        this.showTrack(index); 
                    }   
                }
            }    
        }
		
        // Read on every start, so changes made on the preferences screen apply on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);        
        
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            
            // The START intent with player type 2 is only bound here, not passed to startService.
            Intent serviceIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);            
        }
        
        if (!cacheServiceBoundFlag && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            Intent serviceIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", 
                    null, 
                    getApplicationContext(), 
                    AudioCacheService.class);
            
            bindService(serviceIntent, cacheServiceConnection, BIND_AUTO_CREATE);            
        }
        
        if (audioServiceReceiver == null)
        {
            // Each filter lists every action its receiver tests, plus CATEGORY_DEFAULT.
            IntentFilter intentFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            this.audioServiceReceiver = new Podcast16296_Episode$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null)
            {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (fileDownloaderReceiver == null)
        {
        	IntentFilter fileDownloadFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.DOWNLOADED");
        	fileDownloadFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS");
        	fileDownloadFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED");	        
        	fileDownloadFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR");	
        	fileDownloadFilter.addCategory(Intent.CATEGORY_DEFAULT);   
        	
        	this.fileDownloaderReceiver = new Podcast16296_Episode$FileDownloaderReceiver(this);
        	if (this.fileDownloaderReceiver != null)
        	{
        	    this.registerReceiver(fileDownloaderReceiver, fileDownloadFilter);
        	}	        
        }
        
        if (cacheReceiver == null)
        {
            IntentFilter cacheServiceFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
            cacheServiceFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT); 
            
            cacheReceiver = new Podcast16296_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null)
            {
                this.registerReceiver(cacheReceiver, cacheServiceFilter);
            }    
        }        
        
        // Draws the seek bar now; while the player is still unbound this does nothing, and
        // AudioServiceConnection calls it again once connected.
        updateProgress();
    }

	/**
	 * Saves the podcast's cache file, then unbinds both services and unregisters every receiver,
	 * mirroring onStart. Unbinding also covers a bind still in progress. The service fields are
	 * set to null here, because unbindService does not trigger onServiceDisconnected.
	 */
	@Override
    protected void onStop() 
	{
        super.onStop();
        
        // A bound cache service saves directly; otherwise a SAVE_CACHE intent with the same file
        // name asks the service to do it.
        if (cacheService != null)
        {
            cacheService.saveCache("Podcast16296_cache.dat");                
        }                          
        else
        {
            Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.SAVE_CACHE",
                    null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", "Podcast16296_cache.dat");            
            this.startService(intent);
        }  
    	    
    	if (audioServiceBound || audioServiceBinding)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        
        if (cacheServiceBoundFlag || cacheServiceBinding)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBoundFlag = false;
            cacheServiceBinding = false;
            cacheService = null;
        }
    	
        
        if (audioServiceReceiver != null)
        {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (fileDownloaderReceiver != null)
        {
            this.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        
        if (cacheReceiver != null)
        {
            this.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        // These view fields are cleared, so the next lookup after a restart finds the current
        // views.
        statusText = null;
        seekBar = null;
        ActivityHooks.onStop(this);
    }	
  
    final void setCurrentTime(String text)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        
        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }
    
    /**
     * Looks the total-time view up once and keeps it.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        
        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }
    
    /**
     * Puts the seek bar and time text back to zero; the stored cache progress is not touched.
     */
    final void resetProgress() 
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        
        if (seekBar != null) 
        {          
            seekBar.setProgress(0);            
        }
        
        setCurrentTime("0:00");
    }
    
    /**
     * One shared instance is posted to the seek bar while playing; its run only calls
     * updateProgress, which posts it again.
     */
    Runnable progressUpdater = new ProgressUpdater(this);
    class ProgressUpdater implements Runnable
    {
        private final Podcast16296_Episode activity;
        
        public ProgressUpdater(Podcast16296_Episode activity)
        {
            this.activity = activity;
        }
        
        public void run() {
            activity.updateProgress();
        }
    }
    
    /**
     * Redraws the seek bar from the player when it is prepared and on the shown track, and
     * otherwise from the cache's stored position. It does nothing while the player is unbound or
     * the layout has no seek bar. While playing, it posts progressUpdater again after 1000 ms, so
     * the bar advances once a second until playback stops.
     */
    final void updateProgress() 
    {
        // Always looked up again, unlike getSeekBar, so the field matches the current layout.
        seekBar = (SeekBar)findViewById(R.id.seekbar);        
        
        if (seekBar != null && audioService != null)
        {
            boolean isCurrentTrackPlaying = false;
            
            if (playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    int playingIndex = audioService.getTrackIndex();                    
                    if (playingIndex == trackIndex)
                    {                        
                        isCurrentTrackPlaying = true;
                    }
                }
            }
                                 
            if (audioService.isPrepared() && isCurrentTrackPlaying) 
            {
                // For example, with a duration of 180000 and a position of 61000, the bar shows
                // 61000 of 180000, and both times are formatted by TimeFormatter.formatTime.
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) 
                {
                    seekBar.setProgress(currentPosition);    
                    setCurrentTime(TimeFormatter.formatTime(currentPosition));
                }
                else 
                {                 
                	seekBar.setProgress(0);
                	setCurrentTime("0:00");
                }    
                int totalDuration = audioService.getDuration();
                if (totalDuration > 0)
                {
                	setTotalTime(TimeFormatter.formatTime(totalDuration));
                }
                else
                {
                	setTotalTime("0:00");
                }
                
                if (audioService.isPlaying()) 
                {            
                    seekBar.postDelayed(progressUpdater, 1000);                
                }
            }
            else
            {
            	AudioItem item = null;
            	if (playlist != null)
            	{
            		item = playlist.getItem(trackIndex);
            	}
            	
            	if (cacheService != null && item != null)            		
            	{
            		int position = cacheService.getProgress(item.getUri());
            		if (position > 0)
                	{
                		seekBar.setProgress(position);
                		setCurrentTime(TimeFormatter.formatTime(position));
                	}
                	else
                	{            		                 	
                		seekBar.setProgress(0);
                		setCurrentTime("0:00");
                	} 
            	}
            	else
            	{
            	    // Without a cache entry to read, the bar goes to 0 but the time text is left
            	    // as it was.
            	    seekBar.setProgress(0);
            	}            	
            }   
            // A new listener is set on each redraw; it reads the activity fields when each event
            // arrives.
            seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
            // Pause is shown only when the player is playing and on this track.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackPlaying);
        }
    }
    
    /**
     * The blink continues until stopProgressAnimation is called, which the Playing, Stopped and
     * Preparing states and onDestroy do.
     */
    final void startProgressAnimation()
    {
    	if (progressTimer != null)
    	{
    		progressTimer.start();
    	}
    }
    
    /**
     * Stops the blink and forces the time visible, when the time view has been looked up.
     */
    final void stopProgressAnimation()
    {
    	if (progressTimer != null)
    	{
    		progressTimer.stop();
    		if (currentTimeText != null)
    		{
    			currentTimeText.setVisibility(View.VISIBLE);
    		}
    	}
    }
        
    
    /**
     * Shows exactly one of play and pause, and points taps on the button area at the matching
     * listener, so a tap there pauses while playing and plays otherwise.
     */
    void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        
        if (buttonsView != null)
        {
            if (isPlaying)
            {
                buttonsView.setOnClickListener(pauseClickListener);
            }
            else
            {    
                buttonsView.setOnClickListener(playClickListener);       
            }
        }   
        
        if (playButton != null)
        {
            playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
        }
        
        if (pauseButton != null)
        {
            pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
        }        
    }
    
    /**
     * Sets the player flags and audioService, then redraws the seek bar and buttons from the
     * service.
     */
    private static final class AudioServiceConnection implements ServiceConnection
    {
        private final Podcast16296_Episode activity;
        
        AudioServiceConnection(Podcast16296_Episode activity)
        {
            this.activity = activity;
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Clearing the binding flag here shows startPlaybackService and onStart a completed
            // bind.
            activity.audioServiceBound = true;
            activity.audioServiceBinding = false;
            // The binder is cast to CacheBinder and its getService result to AudioService.
            activity.audioService = (AudioService)((CacheBinder)binder).getService();
            activity.updateProgress();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Resets both flags so the next onStart binds again, and nulls the service so no
            // method calls the dead instance.
            activity.audioServiceBound = false;
            activity.audioServiceBinding = false;
            activity.audioService = null;
        }
    }
    
    /**
     * Sets cacheServiceBoundFlag, the flag onStart and onStop test, and asks AudioCacheService for
     * this podcast's cache file; the receivers' LOADED branch waits for that file name. The saved
     * position is shown unless the player is on this track.
     */
    private static final class CacheServiceConnection implements ServiceConnection
    {
        private final Podcast16296_Episode activity;
        
        CacheServiceConnection(Podcast16296_Episode activity)
        {
            this.activity = activity;
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            activity.cacheServiceBoundFlag = true;
            activity.cacheServiceBinding = false;
            activity.cacheService = (AudioCacheService)((CacheBinder)binder).getService();
            activity.cacheService.requestCache("Podcast16296_cache.dat");
            AudioItem item = (activity.playlist != null) ? activity.playlist.getItem(activity.trackIndex) : null;
            if (item != null)
            {
                activity.refreshStatus(item.getUri());
                // A track that is already playing keeps the position updateProgress reads from the
                // player.
                if (!activity.isCurrentTrackPlaying())
                {
                    activity.restoreProgress(item.getUri());
                }
            }
            activity.updateDownloadMenu();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Same reset as the player connection, so onStart can bind the cache service again.
            activity.cacheServiceBoundFlag = false;
            activity.cacheServiceBinding = false;
            activity.cacheService = null;
        }
    }
}
