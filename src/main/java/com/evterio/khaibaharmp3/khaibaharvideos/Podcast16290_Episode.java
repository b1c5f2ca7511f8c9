/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel or delete it. onStart loads the playlist, shows the track, binds the
 * audio and cache services and registers three broadcast receivers; onStop saves the cache file,
 * unbinds the services and unregisters the receivers. Requests reach the services through the
 * bound instances or as startService intents. The services' broadcasts come back through the
 * receivers, which call package-visible methods here such as showStatus, updateMenuItems and
 * updateSeekBar. trackIndex names the shown item, and getCurrentUri derives from it the URI that
 * keys every cache status and progress lookup.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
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

public class Podcast16290_Episode extends SherlockActivity {
	/**
	 * Context menu item ids. onContextItemSelected switches on them and passes any other id to the
	 * superclass.
	 */
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_PLAY = 14;
	private static final int CONTEXT_PLAY_SAVED = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;
	
	/**
	 * Set by the service connections and cleared on disconnect and in onStop, so code using them
	 * must allow for null between those points.
	 */
	AudioCacheService cacheService;
	AudioService audioService;
	
	/**
	 * audioBound is true once the service has connected, and audioBinding is true while a
	 * bindService call is pending. Together they keep onStart from binding twice and tell onStop
	 * to unbind.
	 */
	boolean audioBound;
	private boolean audioBinding;
	
	/**
	 * onStart binds the cache only when neither cacheConnected nor cacheConnecting is set; onStop
	 * unbinds when either is set, and clears both.
	 */
	boolean cacheBound;
	/**
	 * Set only by CacheConnection.onServiceConnected, and cleared on disconnect and in onStop.
	 */
	boolean cacheConnected;
	private boolean cacheConnecting;
	
	/** Index of the activity\'s title in ActionBarHelper\'s section titles. */
	int titleIndex = -1;

	/** The current track to represent. */
	int trackIndex = -1;
	
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of filling in its share
	 * intent.
	 */
	private boolean shareEnabled = false;
		
	/**
	 * The mode used by the play button and the saved-play context item. onStart reloads it from
	 * PodcastPreferences on every start.
	 */
	PlayMode playerMode = PlayMode.STREAM;
	/**
	 * Created together with the activity; the cache receiver posts its delayed status reset on it.
	 */
	final Handler handler = new Handler();
	
	/**
	 * Taken from Podcast16290_PlaylistManager in onStart, onCreate or onNewIntent. While it is
	 * null no track is shown or played, and getCurrentUri returns "".
	 */
	Playlist playlist;
	
	/**
	 * Found in onCreateOptionsMenu and null until the menu exists, so every method that updates
	 * them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Views found by findViewById on first use. The receivers read and fill downloadProgress and
	 * seekBar directly. onStop clears statusText and seekBar, so they are looked up again
	 * afterwards.
	 */
	ProgressBar downloadProgress;
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * Shared by all instances; used only to resolve the "classic" theme for the action bar.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	/**
	 * When false, the download context items are not added and onPrepareOptionsMenu hides the
	 * download, cancel and delete options.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * Single listener instances. updateButtons swaps them on buttonsView, so a click on the button
	 * area pauses while playing and plays otherwise.
	 */
	private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);
	private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);
	
	/**
	 * onStop passes these same objects to unbindService, so the binding and the unbinding use one
	 * connection instance each.
	 */
	private ServiceConnection audioConnection = new AudioConnection(this);
	private ServiceConnection cacheConnection = new CacheConnection(this);
	
	/**
	 * Started by startAnimation and stopped by stopAnimation.
	 */
	private ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerCallback(this));
		
	private Podcast16290_Episode$AudioServiceReceiver audioReceiver;
	
	private Podcast16290_Episode$FileDownloaderReceiver downloadReceiver;
	
	private Podcast16290_Episode$AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * updateSeekBar posts this on the seek bar with a one-second delay.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);	

	/**
	 * Plays the shown track in the preferred mode.
	 */
	private static class PlayClickListener implements View.OnClickListener {
		private final Podcast16290_Episode episode;

		PlayClickListener(Podcast16290_Episode episode, byte unused) {
			this.episode = episode;
		}

		@Override
		public void onClick(View v) {
			episode.startPlayback(episode.playerMode);
		}
	}

	/**
	 * Pauses through pausePlayback, which acts only when the player is on the shown track of this
	 * playlist.
	 */
	private static class PauseClickListener implements View.OnClickListener {
		private final Podcast16290_Episode episode;

		PauseClickListener(Podcast16290_Episode episode, byte unused) {
			this.episode = episode;
		}

		@Override
		public void onClick(View v) {
			episode.pausePlayback();
		}
	}

	/**
	 * Keeps the bound audio service and updates the seek bar and buttons once it connects.
	 */
	private static class AudioConnection implements ServiceConnection {
		private final Podcast16290_Episode episode;

		AudioConnection(Podcast16290_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			episode.audioBound = true;
			episode.audioBinding = false;
			// Both connections cast the binder to CacheBinder, so the audio and cache services
			// must return a binder of that type.
			episode.audioService = (AudioService) ((CacheBinder) service).getService();
			// Before this point the seek bar shows only the saved progress; now it can show the
			// live player position.
			episode.updateSeekBar();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioBound = false;
			episode.audioBinding = false;
			// Clearing the flags lets onStart bind again, and clearing the service makes the null
			// checks skip audio calls.
			episode.audioService = null;
		}
	}

	/**
	 * Keeps the bound cache service and loads this screen's cache file, the one onStop saves and
	 * the cache receiver waits for. Sets cacheConnected, the flag onStart and onStop test. The saved
	 * position is shown unless the player is on this track.
	 */
	private static class CacheConnection implements ServiceConnection {
		private final Podcast16290_Episode episode;

		CacheConnection(Podcast16290_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			episode.cacheConnected = true;
			episode.cacheConnecting = false;
			episode.cacheService = (AudioCacheService) ((CacheBinder) service).getService();
			if (episode.cacheService != null) {
				// This is the file name that onStop saves and that the cache receiver's LOADED
				// check matches, which refreshes the menu items once more.
				episode.cacheService.loadCache("Podcast16290_cache.dat");
				AudioItem item = episode.playlist != null
						? episode.playlist.getItem(episode.trackIndex) : null;
				if (item != null && !episode.isCurrentPlaying()) {
					episode.updateProgress(item.getUri());
				}
				// The menu items are updated here because their visibility depends on cache
				// statuses, which were unknown before the service connected.
				episode.updateMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.cacheConnected = false;
			episode.cacheConnecting = false;
			// Disconnecting clears both flags, so the next onStart binds the cache service again.
			episode.cacheService = null;
		}
	}

	/**
	 * Blinks the current time while the track is paused.
	 */
	private static class ProgressTimerCallback implements ProgressTimer.ICallback {
		private final Podcast16290_Episode episode;

		ProgressTimerCallback(Podcast16290_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onBlink(boolean on) {
			if (episode.currentTimeText != null) {
				// When on is true the text is hidden, so successive callbacks make the current
				// time blink.
				episode.currentTimeText.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/**
	 * Posted by updateSeekBar; updateSeekBar posts it again while the service plays.
	 */
	private static class ProgressUpdater implements Runnable {
		private final Podcast16290_Episode episode;

		ProgressUpdater(Podcast16290_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// Each run reads the service again. The chain ends by itself, because updateSeekBar
			// posts the next run only while the service is playing.
			episode.updateSeekBar();
		}
	}

	/**
	 * A user drag seeks the player when it is on the shown track, and is saved as the track's
	 * position.
	 */
	private static class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast16290_Episode episode;

		SeekChangeListener(Podcast16290_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The receivers and updateSeekBar call setProgress too. Ignoring those calls keeps
			// them from seeking the player back to a position they have just read.
			if (!fromUser) {
				return;
			}
			if (episode.isCurrentPlaying()) {
				// When the player is not on the shown track, the drag changes only the saved
				// position. Playback later starts from that position, because startPlayback reads
				// it through getSeekPosition.
				episode.audioService.seekTo(progress);
			}
			episode.setCurrentTime(TimeFormatter.formatTime(progress));
			if (episode.cacheService != null) {
				episode.cacheService.setProgress(episode.getCurrentUri(), progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
	
	@Override
	public void onBackPressed() {
		// The hook runs first, and then finish closes the activity; the superclass back handling
		// is not called.
		ActivityHooks.onBackPressed(this);
		
		finish();
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
    	// Handled ids return true; other ids return the superclass result.
    	boolean superResult = true;
    	
    	switch (item.getItemId()) {
	    	case CONTEXT_PLAY:
	    	{
	    		// CONTEXT_PLAY always streams; CONTEXT_PLAY_SAVED follows the preferred
	    		// playerMode.
	    		this.startPlayback(PlayMode.STREAM);
	    		break;
	    	}
	    	case CONTEXT_PLAY_SAVED:
	    	{
	    		this.startPlayback(this.playerMode);
	    		break;
	    	}
	    	case CONTEXT_PAUSE:
	    	{
	    		if (isCurrentPlaying())
	    		{
	    			this.pausePlayback();
	    		}
	    		
	    		break;
	    	}
	    	
	    	case CONTEXT_STOP:
	    	{
	    		// isPlayingCurrent checks only that the service holds this playlist, not the track
	    		// index, so stop and rewind act on whichever track of this playlist is loaded.
	    		if (isPlayingCurrent())
	    		{
	    			Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					
					startService(intent);
	    		}
	    		
	    		break;
	    	}
	    	
	    	case CONTEXT_REWIND:
	    	{
	    		if (isPlayingCurrent())
	    		{
	    			// Rewinds the player and the saved progress of the playlist's current item.
	    			// The seek bar moves only when that item is the shown track.
	    			audioService.seekTo(0);
	    			
	    			if (cacheService != null && playlist != null) {
	    				AudioItem currentItem = playlist.getCurrentItem();
	    				
	    				if (currentItem != null) {
	    					cacheService.setProgress(currentItem.getUri(), 0);
	    				}
	    			}
	    					    			
	    			if (getSeekBar() != null) {
	    				if (isCurrentPlaying()) {
	    					seekBar.setProgress(0);	    		    	
	    		            setCurrentTime("0:00");
	    		    	}
	    			}
	    		}
	    		
	    		break;
	    	}
	    	
	    	case CONTEXT_DOWNLOAD_AND_PLAY:
	    	{		
				if (cacheService != null) {
					// The bound service is called directly when available. Otherwise the same
					// request is sent as a DOWNLOAD intent with AUTOPLAY true, and the cache
					// receiver starts playback when its DOWNLOADED broadcast carries that flag.
					cacheService.downloadAudio(getCurrentUri(), false, true);
				} else {
					// Start the service to download the file.
		    		Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
		    		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);
					
					startService(intent);
				}
	    							
				break;
	    	}
	    	
	    	case CONTEXT_DOWNLOAD:		
	    	{		
				if (cacheService != null) {
					cacheService.downloadAudio(getCurrentUri(), false, false);
				} else {
					// Start the service to download the file.
		    		Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
		    		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
					
					startService(intent);
				}
					    							
				break;
	    	}
	    	
	    	case CONTEXT_CANCEL_DOWNLOAD:
	    	{
	    		// Use the cache service to cancel the download.
				if (cacheService != null) {
					// Cancelling needs the bound service; there is no intent fallback, so it does
					// nothing while the service is unbound.
					cacheService.cancelDownload(getCurrentUri());
				}
				
				break;
	    	}
	    	
	    	case CONTEXT_DELETE:
	    	{
	    		if (cacheService != null) {
					// Deleting uses the bound service, or a DELETE intent carrying the URI when
					// the service is not bound.
					cacheService.deleteItem(getCurrentUri());
				} else {
					// Start the service to delete the file.
		    		Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, this
							.getApplicationContext(), AudioCacheService.class);
					
		    		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
		    		
					startService(intent);
				}
					    							
    			break;
	    	}
	    	
	        default:
	        {
	        	superResult = super.onContextItemSelected(item);
	        }
    	}
    	
    	return superResult;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.podcast_episode_podcast16290);
		
        TextView statusView = (TextView)findViewById(R.id.status_text);
		
		if (statusView != null) {
			try {
				// The fixed colour string is parsed here; if the parser rejects it, the catch
				// leaves the layout's colour unchanged.
				statusView.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException e) {
								
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			// Make this a button.
			playButton.setOnClickListener(playClickListener);
			
			// If this button is long-clicked, show the context menu.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			// Make this a button.
			pauseButton.setOnClickListener(pauseClickListener);
			
			// If this button is long-clicked, show the context menu.
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			// If this is long-clicked, show the context menu.
			registerForContextMenu(buttonsView);
		}
				
		// -1 means the index has not been looked up yet. A lookup result below 0 makes the action
		// bar fall back to app_name.
		if (titleIndex == -1) {
	      	// Get the title resource id of this activity.
          	titleIndex = ActionBarHelper.getTitleIndex(this, "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290");
		}
					
		ActionBar actionBar = this.getSupportActionBar();
    	
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, themeHelper.resolveTheme(this, "classic"));
				
			if (titleIndex >= 0) {
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleIndex));
			} else {
            	// Use the default application name.
	        	ActionBarHelper.setTitle(actionBar, this.getString(R.string.app_name));
            }
		}
		
		View frostingView = findViewById(R.id.background_frosting);
		
		if (frostingView != null) {
			// FROSTING_COLOR is laid over the background view as a translucent tint.
			frostingView.setBackgroundColor(FROSTING_COLOR);
		}
				
		if (savedInstanceState != null) {
			// The key matches the one onSaveInstanceState writes. Bundle.getInt returns 0 when the
			// key is absent.
			this.trackIndex = savedInstanceState.getInt("Track");
			
			// playlist is first assigned in onStart or onNewIntent, so at creation the restored
			// index is shown by onStart, which runs next and plays trackIndex.
			if (playlist != null && trackIndex != -1) {
				playTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1) {
			// See if we have a track index.
			Intent intent = this.getIntent();
						
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast16290_PlaylistManager.getCurrentPlaylist();
				
				playTrack(index);
			}
		}
				
		// The hook runs after the views and the title are set up.
		ActivityHooks.onCreate(this);
		
		// Make sure that the volume controls media streams.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    @SuppressWarnings("deprecation")
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	// The header and items are added only when the platform passes a menu.
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	if (menu != null)
    	{
	    	menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	
	    	// Without a bound cache service and a playlist, the menu holds only its header title.
	    	if (cacheService != null && playlist != null) {
	    		AudioItem item = playlist.getItem(this.trackIndex);
	    		
				// Downloadable items that are not cached get the download, cancel and stream
				// choices. Local and cached items get a single play choice in the saved mode
				// instead.
				if (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentUri())) {
	    			// See if we can add the download menu items.
		    		if (downloadsEnabled) {
		    			if (this.canStartDownload(getCurrentUri())) {
							// Allow download with autoplay.
							addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
							
							// Allow download only.
							addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
						}
		    		}
		    		
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}
		    		
		    		// See if we can add the stream menu item.
		    		CacheStatus status = cacheService.getStatus(this.getCurrentUri());
		    		// Streaming is offered only when the cache status is none of the five listed
		    		// states. For example, NONE, QUEUED or ERROR allows it, while DOWNLOADED does
		    		// not, because the cached branch below plays the file instead.
		    		boolean canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
		    				&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING
		    				&& status != CacheStatus.PAUSED;
					
					if (canStream) {
						addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_stream);
					}
					
					// Pause needs the player on this track and playing; stop also accepts a paused
					// player.
					if (isCurrentPlaying() && audioService.isPlaying()) {
		    			addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
		    		}
					
					if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
		    			addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
		    		}
				} else {							
					if (audioService != null) {
			    		if (!isCurrentPlaying() || !audioService.isPlaying()) {
			    			addMenuItem(menu, CONTEXT_PLAY_SAVED, R.string.audio_context_menu_play);
			    		}
			    		
			    		if (isCurrentPlaying() && audioService.isPlaying()) {
			    			addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
			    		}
			    		
			    		if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
			    			addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
			    		}
					} else {
						// With no audio service, isCurrentPlaying is false, so the play choice is
						// added and audioService is never dereferenced.
						if (!isCurrentPlaying() || !audioService.isPlaying()) {
			    			addMenuItem(menu, CONTEXT_PLAY_SAVED, R.string.audio_context_menu_play);
			    		}
					}
		    	}
								
				if (seekBar != null) {
					// Rewind is offered only once the seek bar has moved past 0.
					if (seekBar.getProgress() > 0) {
						addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
					}
				}
				
				// Delete is offered for any cached file, whatever branch was taken above.
				if (cacheService.isCached(getCurrentUri())) {
					addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
				}
			}
    	}
    }
	
	@SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
			// Dialog id 0 is built by DialogFactory; other ids go to the superclass.
			case 0:
			{
				dialog = DialogFactory.createDialog(this);
				
				break;
			}
			
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		
	    return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// These references let onPrepareOptionsMenu, updateMenuItems and updateGotoItem change
		// visibility later without searching the menu again.
		this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			// Get the menu item.
			MenuItem item = menu.findItem(R.id.share);
		
			if (item != null) {
				// Get the share action provider.
				ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
	
				if (shareActionProvider != null) {
					// Use the default share history filename.
					shareActionProvider.setShareHistoryFileName("share_history.xml");
			        
					// With a playlist but no item at trackIndex, shareText stays empty; the
					// activity title is used only when there is no playlist.
					String shareText = "";
					String activityTitle = this.getTitle().toString();
					
					// See if we have a current track.
					if (playlist != null) {
						// Get the current track.
						AudioItem audioItem = playlist.getItem(this.trackIndex);
						
						if (audioItem != null) {
							String title = audioItem.getTitle();
							String description = audioItem.getDescription();
							String artist = audioItem.getArtist();
							String date = audioItem.getDate();
							
							boolean hasDescription = description != null && description.length() > 0;
							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasDate = date != null && date.length() > 0;
							
							// The parentheses list the non-empty description, artist and parsed
							// date, separated by ", ". For example, title "Ep 5" with only an
							// artist "Host" and a parseable date gives "Ep 5 (Host, <short
							// date>)", followed by a space and the item URI.
							if (hasDescription || hasArtist || hasDate) {
								// Append one or more metadata items.
								title += " (";
								
								if (hasDescription) {
									title += description;
									
									if (hasArtist) {
										title += ", " + artist;
									}
									
									if (hasDate) {
										// Parse the date.
										java.util.Date pubDate = DateParser.parse(date);
																			
										if (pubDate != null) {
											// Format the attribute.
											title += ", " +  DateUtils.formatDateTime(this, pubDate.getTime(), 
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasArtist) {
									title += artist;
									
									if (hasDate) {
										// Parse the date.
										java.util.Date pubDate = DateParser.parse(date);
																			
										if (pubDate != null) {
											// Format the attribute.
											title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), 
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								
								// Append the last metadata item.
								if (hasDate && !hasDescription && !hasArtist) {
									// Parse the date.
									java.util.Date pubDate = DateParser.parse(date);
																		
									if (pubDate != null) {
										// Format the attribute.
										title += DateUtils.formatDateTime(this, pubDate.getTime(), 
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								
								// Finish of the string.
								title += ")";
							}
							
							// Append the URL.
							title += " ";
							title += audioItem.getUri();
							
							shareText = title;
						}
					} else {
						shareText = activityTitle;
					}
					
			        // Set the share intent.
			        Intent shareIntent = new Intent(Intent.ACTION_SEND);
			        shareIntent.setType("text/plain");
			        
			        // The composed text fills the listening_to format string before it is set as
			        // the share intent's text.
			        shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, shareText));
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The helper runs after the episode items are inflated, so it works on the complete menu.
		ActionBarHelper.setupMenu(inflater, menu, true);
		
		return super.onCreateOptionsMenu(menu);
	}   
	
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		
		// Stopping the timer before super.onDestroy ends the blink callbacks that would otherwise
		// keep touching the time text.
		this.stopAnimation();
		
		super.onDestroy();
		
		if (this.backgroundImage != null) {
			// The drawables are detached from the background image, and the field is cleared.
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls, such as the one in onStart, read this
			// intent's TRACK_INDEX.
			setIntent(intent);
			
			// Get the current playlist.
			Playlist playlist = Podcast16290_PlaylistManager.getCurrentPlaylist();
						
			// If the manager returns null, the previous playlist is kept.
			if (playlist != null) {
				this.playlist = playlist;
			}
			
			// See if we have a track index.
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			
			// A missing TRACK_INDEX (-1) leaves the shown track unchanged.
			if (index != -1) {
				this.playTrack(index);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean superResult = true;
    	
    	switch (item.getItemId()) {
	    	case R.id.preferences:
	    	{
	    		// Launch the preferences activity.
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				
	    		break;
	    	}
	    	
	    	case R.id.download:		
	    	{		
				if (cacheService != null) {
					// Same as the context download: the bound service is used, or a DOWNLOAD
					// intent with AUTOPLAY false.
					cacheService.downloadAudio(getCurrentUri(), false, false);
				} else {
					// Start the service to download the file.
		    		Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
		    		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
					
					startService(intent);
				}
					    							
				break;
	    	}
	    	
	    	case R.id.cancel_download:
	    	{
	    		// Use the cache service to cancel the download.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				
				break;
	    	}
	    	
	    	case R.id.delete:
	    	{
	    		if (cacheService != null) {
					cacheService.deleteItem(getCurrentUri());
				} else {
					// Start the service to delete the file.
		    		Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, this
							.getApplicationContext(), AudioCacheService.class);
					
		    		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
		    		
					startService(intent);
				}
					    							
    			break;
	    	}
	    	
	    	case R.id.goto_current_track:
	    	{
	    		// Shows the playlist's current index, or shows a toast when there is no current
	    		// item or no playlist.
	    		if (playlist != null) {
	    			// Get the index of the current item.
		    		int index = playlist.getCurrentIndex();
		    		
		    		if (index != -1) {
	    				// Play the current track.
	    				this.playTrack(index);
	    			} else {
	    				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    			}
		    	} else {
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
	    		
	    		break;
	    	}
    	
	    	case R.id.rewind:
	    	{
	    		// Same rule as the context rewind: the player must hold this playlist, and the
	    		// seek bar resets only when it is on the shown track.
	    		if (isPlayingCurrent()) {
	    			audioService.seekTo(0);
	    			
	    			if (cacheService != null && playlist != null) {
	    				AudioItem currentItem = playlist.getCurrentItem();
	    				
	    				if (currentItem != null) {
	    					cacheService.setProgress(currentItem.getUri(), 0);
	    				}
	    			}
	    					    			
	    			if (getSeekBar() != null) {
	    				if (isCurrentPlaying()) {
	    					seekBar.setProgress(0);	    		    	
	    		            setCurrentTime("0:00");
	    		    	}
	    			}
	    		}
	    		
	    		break;
	    	}
    	
	    	case R.id.stop:
	    	{
	    		if (isPlayingCurrent()) {
	    			Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					
					startService(intent);
	    		}
	    		
	    		break;
	    	}
    	
	        default:
	        {
	        	// The action bar helper gets the first chance at unknown items, and only unhandled
	        	// ones go to the superclass.
	        	boolean handled = ActionBarHelper.handleMenuItem(this, item);
	        	
	        	if (!handled) {
	        		handled = super.onOptionsItemSelected(item);
	        	}
	        	
	        	superResult = handled;
	        }
    	}
    	
    	return superResult;
	}
		
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		
		super.onPause();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	boolean enabled;
    	
    	// Get the goto track menu item.
		if (gotoTrackItem != null) {
			// See if we can enable this menu item.
			if (playlist != null && audioService != null) {
				// The goto item is visible only when the service holds this playlist and the
				// playlist's current index is valid and differs from the shown index; with no
				// bound service it stays hidden.
				enabled = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (enabled) {
					// Get the index of the current item.
					int index = playlist.getCurrentIndex();
				
					//The current item must be valid and must not be the current track.
					enabled = index != -1 && index != this.trackIndex;
				}
			} else {
				enabled = false;
			}
			
			gotoTrackItem.setVisible(enabled);
		}
		
		if (downloadsEnabled && cacheService != null && playlist != null) {
			boolean downloadable;
			String fileUri = this.getCurrentUri();
			
			int trackIndex = this.trackIndex;
			AudioItem item = playlist.getItem(trackIndex);
			
			// downloadable means the item is remote and not yet cached. The download option also
			// needs canStartDownload; delete needs the file to be cached.
			if (item != null && item.isDownloadable() && !cacheService.isCached(fileUri)) {
				downloadable = true;
			} else {
				downloadable = false;
			}
			
			if (downloadItem != null) {
				enabled = downloadable && this.canStartDownload(fileUri);
				downloadItem.setVisible(enabled);
			}
			
			if (cancelDownloadItem != null) {
				// Here QUEUED as well as DOWNLOADING shows the cancel option, whereas
				// updateMenuItems counts only DOWNLOADING.
				enabled = downloadable && isQueuedOrDownloading(fileUri);
				cancelDownloadItem.setVisible(enabled);
			}
			
			if (deleteItem != null) {
				enabled = cacheService.isCached(getCurrentUri());
				deleteItem.setVisible(enabled);
			}
		} else {
			// Without downloads enabled, a bound cache service or a playlist, all three file
			// options are hidden.
			if (downloadItem != null) {
				enabled = false;
				downloadItem.setVisible(enabled);
			}
			
			if (cancelDownloadItem != null) {
				enabled = false;
				cancelDownloadItem.setVisible(enabled);
			}
			
			if (deleteItem != null) {
				enabled = false;
				deleteItem.setVisible(enabled);
			}
		}
		
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ActivityHooks.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// onCreate reads this key back when the activity is recreated.
		savedInstanceState.putInt("Track", this.trackIndex);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		ActivityHooks.onStart(this);
		
		// See if the playlist is empty.
		if (playlist == null)
		{
			// Initialize the playlist.
	    	playlist = Podcast16290_PlaylistManager.getCurrentPlaylist();
	    	playlist = Podcast16290_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			// A trackIndex kept from earlier wins over the intent's TRACK_INDEX; the intent is
			// read only while the index is still -1.
			if (trackIndex != -1) {
				// Play the current track.
				this.playTrack(trackIndex);
			} else {
				// See if we have a track index.
				Intent intent = this.getIntent();
				
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (index != -1) {
						this.playTrack(index);
					}
				}
			}
		}
		
		// The preference is reread on every start, so a change made in the preferences screen
		// takes effect on return.
		this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
                
        // The audio service is bound with a START intent that carries player type 2; audioBinding
        // blocks a second bind until the connection reports back.
        if (!audioBound && !audioBinding) {
        	audioBinding = true;
        	
        	// Create the intent that will be used to bind to the service.
        	Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, this.getApplicationContext(), AudioService.class);
        	intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
        	
        	// Bind to the service.
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    }
        
        // cacheConnecting is set before the bind, so a second onStart before the connection
        // arrives does not bind again.
        if (!cacheConnected && !cacheConnecting) {
        	cacheConnecting = true;
        	
        	// Create a connection to the service to get the audio cache.
            Intent startIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
                
        // The receivers are registered only when null. onStop unregisters them and sets them to
        // null, so each start registers them anew.
        if (this.audioReceiver == null) {
        	// Create a filter for the broadcast intents that we want to handle.
        	IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
            
        	filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
        	filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
        	filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	
            this.audioReceiver = new Podcast16290_Episode$AudioServiceReceiver(this);
            
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, filter);
            }
        }
        
        if (this.downloadReceiver == null) {
        	// Create a filter for the broadcast intents that we want to handle.
        	IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.DOWNLOADED");
            
        	filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS");
        	filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED");
        	filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	this.downloadReceiver = new Podcast16290_Episode$FileDownloaderReceiver(this);
            
            if (this.downloadReceiver != null) {
                registerReceiver(this.downloadReceiver, filter);
            }
        }
        
        if (this.cacheReceiver == null) {
        	// Create a filter for the broadcast intents that we want to handle.
        	IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
            
        	filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
        	filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
        	filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
        	filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
        	filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
        	filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	this.cacheReceiver = new Podcast16290_Episode$AudioCacheServiceReceiver(this);
            
            if (this.cacheReceiver != null) {
                registerReceiver(this.cacheReceiver, filter);
            }
        }
        
        // On a first start the services are still binding, so this call only looks up the seek
        // bar. AudioConnection calls it again once the service is known.
        updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The cache is saved under the same file name that CacheConnection loads, directly when
		// the service is bound and otherwise through a SAVE_CACHE intent.
		if (cacheService != null) {
			cacheService.saveCache("Podcast16290_cache.dat");
		} else {
			// Make sure the cache is saved.
			Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.SAVE_CACHE", null, 
				this.getApplicationContext(), AudioCacheService.class);
			
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", "Podcast16290_cache.dat");
			
			startService(intent);
		}
		
		// Unbinding also happens while a bind is still pending. Clearing the flags afterwards lets
		// the next onStart bind again.
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			this.audioBound = false;
			this.audioBinding = false;
			this.audioService = null;
		}
		
		if (cacheConnected || cacheConnecting) {
			unbindService(cacheConnection);
			this.cacheConnected = false;
			this.cacheConnecting = false;
			this.cacheService = null;
		}
		
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        
        if (this.downloadReceiver != null) {
            unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }
        
        if (this.cacheReceiver != null) {
            unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
		
		// These references are cleared so that the next lookup finds the views again.
		this.statusText = null;
		this.seekBar = null;
		
        ActivityHooks.onStop(this);
	}
	
	/**
	 * ARGB value with alpha 0x7f, so the frosting view is about half opaque.
	 */
	private static final int FROSTING_COLOR = 0x7f333333;
		
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
		
	/**
	 * Returns the cache status of the file, but falls back to defaultState when that status is
	 * NONE or no cache service is bound. For example, a file stored as DOWNLOADED shows DOWNLOADED
	 * even while playing, and an unknown file shows the default.
	 */
	final CacheStatus stateOrDefault(String filename, CacheStatus defaultState) {
		CacheStatus result;
		
		if (cacheService != null) {
			// Get the file's cache state.
			result = cacheService.getStatus(filename);
		} else {
			result = CacheStatus.NONE;
		}
		
		if (result == CacheStatus.NONE) {
			result = defaultState;
		}
		
		return result;
	}
	
	/**
	 * Does nothing when there is no playlist or no item at index; in that case trackIndex keeps
	 * its old value.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			// Get the specified track.
			AudioItem item = playlist.getItem(index);
			
			if (item != null) {
				this.trackIndex = index;
				
				// Get the audio metadata.
				String title = item.getTitle();
				String description = item.getDescription();
				String published = "";
				
				// No artist is shown for episodes.
				String artist = "";
								
				// Get the published date as a string.
				String pubDate = item.getDate();
				
				// A parseable date is shown relative to now, at minute resolution; a date the
				// parser rejects is shown as the raw string.
				if (pubDate != null && pubDate.length() > 0) {
					// Parse the string.
					Date date = DateParser.parse(pubDate);
					Date currentDate = new java.util.Date();
					
					if (date != null) {
						// Use the relative date (e.g., 21 minutes ago).						
						published = DateUtils.getRelativeTimeSpanString(date.getTime(), 
							currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, 
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						// Get the published data as a string.
						published = item.getDate();
					}
				}
				
				TextView textView = (TextView)findViewById(R.id.title_text);
				
				if (textView != null) {
					textView.setText(title);
				}
				
				textView = (TextView)findViewById(R.id.track_text);
				
				// The track number is 1-based. For example, index 0 in a 12-item playlist passes 1
				// and 12 to the x_of_y string.
				if (this.trackIndex != -1 && playlist != null) {
					// Display the current track.
					String trackString = this.getString(R.string.x_of_y, 
						this.trackIndex + 1, playlist.size());
					
					if (textView != null) {
						textView.setText(trackString);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				textView = (TextView)findViewById(R.id.date_text);
				
				if (published != null && published.length() > 0) {
					if (textView != null) {
						textView.setText(published);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				textView = (TextView)findViewById(R.id.description_text);
				
				if (textView != null) {
					if (description != null) {
						textView.setText(description);
					} else {
						textView.setText(this.getString(R.string.no_description));
					}
				}
			
				TextView artistHeaderText = (TextView)findViewById(R.id.artist_heading);
				View artistLineText = findViewById(R.id.artist_line);
				textView = (TextView)findViewById(R.id.artist_text);
				
				if (artist.length() > 0) {
					if (artistHeaderText != null) {
						artistHeaderText.setVisibility(View.VISIBLE);
					}
					
					if (artistLineText != null) {
						artistLineText.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}	
				} else {
					if (artistHeaderText != null) {
						artistHeaderText.setVisibility(View.GONE);
					}
					
					if (artistLineText != null) {
						artistLineText.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				// Show the cached status; the saved position follows the maximum below.
				this.refreshStatus(item.getUri());
				
				// Get the duration.
				int duration = item.getDuration();
				
				// A duration of 0 or less leaves the total time and the seek bar maximum from the
				// previous track.
				if (duration > 0) {
					String timeText = TimeFormatter.formatDuration(duration);
					setTotalTime(timeText);
					
					if (getSeekBar() != null) {
						// The maximum is the item duration times 1000; for example, 95 gives a
						// maximum of 95000. updateSeekBar later replaces it with the service's
						// duration while the player is on this track.
						seekBar.setMax(duration * 1000);
					}
				}
				
				// Must follow the status refresh and the maximum, so the position is not clamped;
				// it moves the seek bar only for a saved position above 0.
				this.updateProgress(item.getUri());
				
				// Enable / disable the goto current track button.
				updateGotoItem();
				
				// Enable / disable the download option.
				this.updateMenuItems();
				
				// This mirrors the audio receiver's state handling, but it takes the service's
				// state without checking which track the service is on.
				if (this.audioService != null) {
					this.updateButtons(this.audioService.isPlaying());
					
					// See the current state of the media player.
					PlayerState playerState = audioService.getState();
					
					if (playerState == PlayerState.Playing) {
						// Make sure that the seek bar is updated.
						this.updateSeekBar();
						
						this.stopAnimation();
						this.showStatus(this.stateOrDefault(this.getCurrentUri(), CacheStatus.PLAYING));
					} else if (playerState == PlayerState.Paused) {
						this.startAnimation();
						this.showStatus(CacheStatus.PAUSED);
					} else if (playerState == PlayerState.Stopped) {
						// Reset the seekBar.
						this.resetProgress();
						
						this.stopAnimation();
						this.showStatus(this.stateOrDefault(this.getCurrentUri(), CacheStatus.STOPPED));
					} else if (playerState == PlayerState.Preparing) {
						this.stopAnimation();
						
						if (playlist != null)
						{
							AudioItem queuedItem = playlist.getItem(this.trackIndex);
							
							// Remote items that are not in the cache have to be buffered.
							if (queuedItem != null && queuedItem.isDownloadable()
									&& (cacheService == null || !cacheService.isCached(queuedItem.getUri()))) {
								this.setStatusText(this.getString(R.string.buffering));
							}
						}
					}
				}
				
				String activityTitle = "Podcast (" + ActionBarHelper.getTitle(this, titleIndex) + ")";
			}
		}
	}
	
	void startAndBind(Intent intent)
	{
		// Start the service.
		startService(intent);
		
		// startService runs first, and a new bind uses the same PLAY intent. An already bound
		// connection gets no new onServiceConnected, so the seek bar is refreshed directly
		// instead.
		if (!audioBound) {
			audioBinding = true;
			
	    	// Bind to the service.
	    	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    } else {
	    	updateSeekBar();
	    }
	}
	
	private static void addMenuItem(ContextMenu menu, int id, int item) {
		// Skips ids already in the menu, so both branches of onCreateContextMenu can offer the
		// same choice once.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, item);
		}
	}
	
	void showStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			// See if the status text should be cleared.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				// Set only the status text.
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	private void startPlayback(PlayMode playMode)
	{
		// Playback needs a playlist and a valid trackIndex. The bound service receives this
		// playlist before any PLAY intent is sent.
		if (playlist != null && playlist.isValidIndex(this.trackIndex)) {
	    	if (this.audioService != null) {
	    		// Set the current playlist.
	    		this.audioService.setPlaylist(playlist);
	    		
	    		audioService.refresh();
	    		
	    		this.audioService.setActive(true);
	    	}
			
	    	// Get the current track.
			AudioItem item = playlist.getItem(this.trackIndex);
			
			if (item != null) {
				boolean sdPresent;
				boolean usingCache;
				
				// The saved progress is stored only while the cache service is bound.
				if (item.isLocal() || item.isEmbedded()) {
					// Local and embedded items play at once, starting from the seek bar position,
					// which holds the saved or dragged position.
					Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					
					// Add any arguments that are applicable to both streaming and cached / local playback.
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", this.trackIndex);
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
					
					// Start the new playlist at the specified index.
					int progress = this.getSeekPosition();
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", progress);
					
					if (cacheService != null) {
						cacheService.setProgress(item.getUri(), progress);
					}
					
					this.showStatus(CacheStatus.PLAYING);
		    		
		    		startAndBind(intent);
				} else if (item.isUnavailable()) {					
				} else if (item.isDownloadable()) {
		    		usingCache = false;
		    		sdPresent = false;
					
					// Remote items need the bound cache service; without it only the
					// unable-to-access-cache toast is shown.
					if (cacheService != null) {
						usingCache = cacheService.isCached(item.getUri());
						
						if (usingCache) {
							// Use the audio service to play the file.
							Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							
							// Add any arguments that are applicable to both streaming and cached / local playback.
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", this.trackIndex);
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
							
							// Start the new playlist at the specified index.
							int progress = this.getSeekPosition();
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", progress);
							
							cacheService.setProgress(item.getUri(), progress);
							
							// The status shows STREAMING only if the service is already streaming
							// this track; otherwise a cached file shows PLAYING.
							if (audioService != null && this.isCurrentTrack(audioService.getCurrentItem().getUri())
									&& audioService.isStreaming()) {
								this.showStatus(CacheStatus.STREAMING);
							} else {
								this.showStatus(CacheStatus.PLAYING);
							}
				    		
				    		startAndBind(intent);
						} else if (playMode == PlayMode.STREAM) {
							Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							
							// Add any arguments that are applicable to both streaming and cached / local playback.
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", this.trackIndex);
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
							
							// Start the new playlist at the specified index.
							int progress = this.getSeekPosition();
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", progress);
			    			
							cacheService.setProgress(item.getUri(), progress);
							
							if (audioService != null && this.isCurrentTrack(audioService.getCurrentItem().getUri())
									&& audioService.isPlayingLocal()) {
								this.showStatus(CacheStatus.PLAYING);
							} else {
								this.showStatus(CacheStatus.STREAMING);
							}
					    		
				    		startAndBind(intent);
			    		} else {
							// Check the state of this track.
							if (this.canStartDownload(item.getUri())) {
								// Download the file.
					    		String fileUri = item.getUri();
								
								if (fileUri != null && fileUri.length() > 0) {
									// See if external storage is present.
									sdPresent = StorageChecker.isAvailable();
									
									// Start the service to download the file.
									if (sdPresent)
									{
										// Store the current playback position.
										cacheService.setProgress(item.getUri(), this.getSeekPosition());
										
										// A false return means the cache service did not start the
										// download, and a toast says so.
										if (!cacheService.downloadAudio(fileUri, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
					    }
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
		    	}
			}
			
		}
	}
	
	void updateButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			// While playing, a click on the button area pauses; otherwise it plays.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	private boolean canStartDownload(String fileUri) {
		boolean result = false;
		
		// Returns false when no cache service is bound. Statuses such as NONE, CANCELLED or ERROR
		// allow a new download; QUEUED, DOWNLOADING, DOWNLOADED and PLAYING do not.
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(fileUri);
			
			// Allow download unless the file is already queued, downloading, downloaded or playing.
			if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
				result = true;
			}
		}
		
		return result;
	}
	
	private boolean isPlayingCurrent() {
		// True when the service holds this playlist on any track. isCurrentPlaying below also
		// requires the service's track index to equal trackIndex.
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean isQueuedOrDownloading(String fileUri) {
		boolean result = false;
		
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(fileUri);
			
			result = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		}
		
		return result;
	}
	
	private boolean isCurrentPlaying() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() 
					== trackIndex);
	}
	
	final boolean isCurrentTrack(String fileUri) {
		// Because an empty file is rejected, the "" that getCurrentUri returns for a missing item
		// never counts as a match.
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(this.getCurrentUri());
	}
	
	final void pausePlayback() {
		// Check the audio state.
		if (audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() 
				== trackIndex) {
			// The cache status is set to PAUSED first, and then the PAUSE intent is sent; both
			// happen only when the player is on the shown track.
			if (cacheService != null) {
				cacheService.setStatus(this.getCurrentUri(), CacheStatus.PAUSED);
			}
			
			Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
			
			// Send the intent to the service.
			startService(intent);
		}
	}
	
	final void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	
	/**
	 * Returns 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		int result = 0;
		
		if (getSeekBar() != null) {
			result = seekBar.getProgress();
		}
		
		return result;
	}
	
	final void refreshStatus(String fileUri) {
		// Set the status.
		if (cacheService != null) {
			this.showStatus(cacheService.getStatus(fileUri));
		}
	}
	
	final String getCurrentUri() {
		// Empty when there is no playlist or no item at trackIndex.
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.getUri() : "";
	}
	
	final void updateProgress(String fileUri) {
		// The saved value comes from the seek listener, the position broadcasts and startPlayback,
		// which all store progress under the file's URI.
		if (cacheService != null) {
			// Get the saved progress.
			int value = cacheService.getProgress(fileUri);
			
			if (value > 0) {
				// Show the current time.
				if (getSeekBar() != null) {
					seekBar.setProgress(value);
					setCurrentTime(TimeFormatter.formatTime(value));
				}
			}
		}
	}
	
	final void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean enabled;
			boolean isVisible = gotoTrackItem.isVisible();
			
			// Uses the playlist's current index, as onPrepareOptionsMenu does, and needs the
			// service to hold this playlist.
			if (this.audioService != null && this.trackIndex != -1 && isPlayingCurrent() && playlist.getCurrentIndex() != trackIndex) {
				enabled = true;
			} else {
				enabled = false;
			}
			
			// The menu is invalidated only when visibility actually changes, so repeated state
			// broadcasts do not redraw it.
			if (isVisible != enabled) {
				gotoTrackItem.setVisible(enabled);
								
				// Force the menu to be redrawn.
				this.invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(String timeText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}
	
	/**
	 * Each item's visibility is compared with the wanted value, and invalidateOptionsMenu is
	 * called once, only if at least one item changed.
	 */
	final void updateMenuItems() {
		boolean isVisible;
		boolean enabled;
		boolean modified = false;
		
		if (cacheService != null && playlist != null && playlist.getItem(this.trackIndex) != null) {
			boolean downloadable;
			String fileUri = this.getCurrentUri();
			
			int trackIndex = this.trackIndex;
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null && item.isDownloadable() && !cacheService.isCached(fileUri)) {
				downloadable = true;
			} else {
				downloadable = false;
			}
			
			if (downloadItem != null) {
				isVisible = downloadItem.isVisible();
				enabled = downloadable && this.canStartDownload(fileUri);
				
				if (isVisible != enabled) {
					downloadItem.setVisible(enabled);
					modified = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				isVisible = cancelDownloadItem.isVisible();
				// Cancel shows only while the status is DOWNLOADING; a QUEUED file does not show
				// it here.
				enabled = downloadable && cacheService != null && cacheService.getStatus(fileUri) == CacheStatus.DOWNLOADING;
				
				if (isVisible != enabled) {
					cancelDownloadItem.setVisible(enabled);
					modified = true;
				}
			}
			
			if (deleteItem != null) {
				isVisible = deleteItem.isVisible();
				enabled = cacheService.isCached(getCurrentUri());
				
				if (isVisible != enabled) {
					deleteItem.setVisible(enabled);
					modified = true;
				}
			}
		} else {
			// Without a cache service, a playlist or an item at trackIndex, all three file options
			// are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				modified = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				modified = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				modified = true;
			}
		}
		
		// See if the menu was changed.
		if (modified) {
			// Force the menu to be redrawn.
			this.invalidateOptionsMenu();
		}
	}
	
	void setCurrentTime(String timeText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}
	
	final void resetProgress()
	{
		// Looks the seek bar up itself, because onStop may have cleared the field.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		// Reset the current time.
		setCurrentTime("0:00");
	}
	
	final void updateSeekBar() {
		boolean currentPlaying;

    	// The seek bar is found again on every call, because onStop clears the field and the
    	// receivers read it afterwards.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
    	if (seekBar != null) {
	    	if (audioService != null) {
	        	// The live position is shown only when the service holds this playlist at the
	        	// shown index and has prepared the media.
	        	currentPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
	        	
	        	// Make sure that the media player is prepared.
	        	if (audioService.isPrepared() && currentPlaying) {
	        		// Update the seek bar.
	        		seekBar.setMax(audioService.getDuration());
	        		
	        		// Update the seek bar position and the current-time text.
	        		int position = audioService.getPosition();
	        		
	        		if (position > 0) {
						seekBar.setProgress(position);	    		    	
			            setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();
					
					if (duration > 0) {
						String timeText = TimeFormatter.formatTime(duration);
						setTotalTime(timeText);
					} else {
						setTotalTime("0:00");
					}
					
	        		// Each posted run calls this method again, which posts the next run only while
	        		// the service is still playing, so pausing ends the one-second chain.
	        		if (audioService.isPlaying()) {
	        			// Update the progress bar every second.
	        			seekBar.postDelayed(progressUpdater, 1000L);
		        	}
	        	} else {
	        		// Start at zero or the last played position.
	        		AudioItem item = null;
	        		
	        		if (playlist != null)
	        		{
	        			item = playlist.getItem(this.trackIndex);
	        		}
	        		
	        		if (cacheService != null && item != null) {
	        			int position = cacheService.getProgress(item.getUri());
	        			
	        			// When the player is elsewhere, the saved progress is shown; 0 or no saved
	        			// value resets the bar and time to zero.
	        			if (position > 0) {
			        		// Update the seek bar.
							seekBar.setProgress(position);
							
							// Update the current time.
				            setCurrentTime(TimeFormatter.formatTime(position));
			        	} else {
			        		seekBar.setProgress(0);
			        		
							// Update the current time.
							setCurrentTime("0:00");
			        	}
	        		} else {
	        			seekBar.setProgress(0);
	        		}
	        	}
		        
	        	// A new listener is attached on every call that has a bound service.
	        	seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
	        	
	        	// Set the status icons.
	        	this.updateButtons((audioService.isPlaying() && currentPlaying));
	    	}
    	}
	}
	
	final void stopAnimation() {
		if (progressTimer != null) {
			progressTimer.stop();
		}
	}
	
	final void startAnimation() {
		// The blinking starts only if the time text has already been found; the text is made
		// visible at the start so the first blink begins from a shown state.
		if( progressTimer != null && currentTimeText != null) {
        	progressTimer.start();
        	currentTimeText.setVisibility(View.VISIBLE);
    	}
	}
}
