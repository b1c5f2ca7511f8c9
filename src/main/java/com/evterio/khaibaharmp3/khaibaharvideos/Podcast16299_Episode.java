/*
 * Activity that shows one episode of a playlist together with its playback and download controls.
 * onStart fetches the shared playlist, loads the current or requested track, binds the audio and
 * cache services and registers three broadcast receivers; onStop saves the cache and undoes each
 * of those steps. The receivers call back into package-private methods such as loadTrack,
 * showStatus, updatePlayerState and updateMenuItems. Those methods read shared fields (playlist,
 * currentTrack, audioService, cacheService) that may be null until the services connect, so most
 * of them check these fields first. The current item's URI from getCurrentFile is the key for
 * cache status and for matching broadcasts.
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

public class Podcast16299_Episode extends SherlockActivity 
{	
	/**
	 * Static, so every instance shares it; onCreate uses it to resolve the action bar theme.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	
    // Context menu identifiers
    private final static int MENU_PLAY_NOW = 14;
    private final static int MENU_PLAY_LATER = 15;
    private final static int MENU_PAUSE = 16;
    private final static int MENU_STOP = 17;
    private final static int MENU_REWIND = 18;
	private final static int MENU_DELETE = 19;
	private final static int MENU_DOWNLOAD = 12;
	private final static int MENU_DOWNLOAD_AND_PLAY = 11;	
	private final static int MENU_CANCEL_DOWNLOAD = 13;
	
	/**
	 * Static switch read by onCreateContextMenu and onPrepareOptionsMenu to allow or hide the
	 * download entries.
	 */
	private static boolean downloadEnabled = true;
	
	// Menu items that need to be accessed from various places
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Broadcast receivers
	private Podcast16299_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast16299_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast16299_Episode$AudioCacheServiceReceiver cacheReceiver;
	
	// Blink phase of the time view
	boolean timeHidden;

	// Playlist information
	int podcastId = -1;
	/**
	 * -1 means no track is loaded. Only loadTrack changes it, and only when the playlist has an
	 * item at the index. onSaveInstanceState saves it under "Track" so it survives recreation.
	 */
	int currentTrack = -1;		// 0 based
	/**
	 * Shared playlist taken from Podcast16299_PlaylistManager. onNewIntent replaces it only when
	 * the manager returns one.
	 */
	Playlist playlist;
	// Status and progress
	ProgressBar downloadProgress;
	private TextView statusText;
	// Position / duration display
	private TextView timeTotal;
	TextView timeCurrent;
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;	
	// Frosting
	private ImageView frostingImage;
	private boolean shareEnabled = false;
	// Player
	AudioService audioService;
	// Cache service
	AudioCacheService cacheService;

	/**
	 * Preferred play mode, reloaded from preferences on each onStart; the Play entry of the
	 * context menu uses it.
	 */
	PlayMode playMode = PlayMode.STREAM;
	/**
	 * The binding flags are set just before bindService. onStop unbinds when either the binding or
	 * the bound flag is set, then clears both, which lets the next onStart bind again.
	 */
	private boolean playerBinding;
	boolean playerBound;
	private boolean cacheBinding;
	boolean cacheBound;

	/**
	 * Created on the thread that builds the activity; the cache receiver posts delayed status
	 * updates on it.
	 */
	final Handler handler = new Handler();	

	// Listeners
	private PlayClickListener2 playClickListener = new PlayClickListener2();
	private PauseClickListener2 pauseClickListener = new PauseClickListener2();
	/**
	 * These same connection objects are passed to unbindService in onStop.
	 */
	private ServiceConnection playerConnection = new EpisodePlayerConnection(this);
	private ServiceConnection cacheConnection = new EpisodeCacheConnection(this);

	/**
	 * Looks the seek bar up lazily. onStop clears the field, so the first call after a restart
	 * finds the view again.
	 */
	final SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Prefers the status the cache service has stored for the file and falls back to the given
	 * status when the stored one is NONE or the service is unbound. For example, with no cache
	 * service, resolveStatus(uri, PLAYING) returns PLAYING; with a stored DOWNLOADED it returns
	 * DOWNLOADED.
	 */
	final CacheStatus resolveStatus(String _currentFile, CacheStatus _currentStatus)
	{
    	CacheStatus status = CacheStatus.NONE;
    	if (cacheService != null)
    		status = cacheService.getStatus(_currentFile);
    	if (status == CacheStatus.NONE)
    		status = _currentStatus;
    	return status;
	}
	
	/**
	 * Tapping Play always uses STREAM mode, so an uncached item is streamed whatever the preferred
	 * play mode says.
	 */
	private class PlayClickListener2 implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			startPlayback(PlayMode.STREAM);
		}		
	}
	
	private class PauseClickListener2 implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}		
	}	
	
	final boolean isCurrentFile(String _file)
	{
		// Broadcasts may be about a different audio item than this one
		boolean isCurrentFile = false;
		// Null and empty names never match, so an empty broadcast value cannot match an empty
		// getCurrentFile() result.
		if (_file != null && _file.length() > 0 && _file.equals(getCurrentFile()))
			isCurrentFile = true;
		return isCurrentFile;	
	}
	
	/**
	 * Shows the item at the given index. currentTrack changes only when the playlist has an item
	 * there; an unknown index leaves the screen untouched. The method fills the title, the track
	 * number, the date and the description. It then shows the cached status and the saved
	 * position, refreshes the menus, and sets the controls from the audio service's current state.
	 */
	void loadTrack(int track)
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(track);
			if (audioItem != null)
			{
				currentTrack = track;
				String title = audioItem.getTitle();
				String description = audioItem.getDescription();

				// The date stays empty when the item has none, which hides the date view below.
				String date = "";
				String dateStr = audioItem.getDate();
				if (dateStr != null && dateStr.length() > 0)
				{
					// A string DateParser cannot read is shown as it is. A parsed date becomes a
					// relative span measured in minutes, with abbreviated month and relative
					// words.
					Date dt = DateParser.parse(dateStr);
					Date now = new Date();
					if (dt != null)		// Relative date
						date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					else
						date = dateStr;
				}

				// Title
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);
				// Track Number
				TextView trackText = (TextView)findViewById(R.id.track_text);
				if (currentTrack != -1 && playlist != null)
				{
					// The number is shown one-based: index 0 in a 12-item playlist is formatted by
					// x_of_y with 1 and 12.
					String txt = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					if (trackText != null)
					{
						trackText.setText(txt);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackText != null)
						trackText.setVisibility(View.GONE);					
				}
				// Published Date
				TextView dateText = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (dateText != null)
					{
						dateText.setText(date);							
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateText != null)
						dateText.setVisibility(View.GONE);
				}
				// Description
				TextView descText = (TextView)findViewById(R.id.description_text);
				if (descText != null)
				{
					if (description != null)
						descText.setText(description);
					else
						descText.setText(getString(R.string.no_description));
				}
				// Artist 
				TextView heading = (TextView)findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				TextView currently = (TextView)findViewById(R.id.artist_text);
				String artists = "";
				if (artists.length() > 0)
				{					
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (currently != null)
					{
						currently.setText(artists);
						currently.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (currently != null)
					{
						currently.setVisibility(View.GONE);
					}								
				}
				// The status shown here comes from the cache; the player-state branches below can
				// overwrite it.
				updateCacheStatus(audioItem.getUri());
				// The bar's max is the item's duration times 1000, so a duration of 90 gives a max
				// of 90000. Items with no positive duration keep the previous max and total-time
				// text.
				if (audioItem.getDuration() > 0)
				{
					setTotalTimeText(TimeFormatter.formatDuration(audioItem.getDuration()));
					if (getSeekBar() != null)
						seekBar.setMax(audioItem.getDuration() * 1000);
				}
				// The saved position is restored after the max is set, because a ProgressBar
				// clamps progress to its current max.
				restoreSavedPosition(audioItem.getUri());
				updateGotoMenu();
				updateMenuItems();
				// The buttons follow the service's playing flag even when it is playing another
				// track. The state branches below repeat the logic of updatePlayerState.
				if (audioService != null)
				{
					updatePlaybackButtons(audioService.isPlaying());
					PlayerState playerState = audioService.getState();
					if (playerState == PlayerState.Playing)
					{
						// refreshPlaybackState posts the once-a-second updater only when this
						// track is the one the service holds.
						refreshPlaybackState();
						stopPositionTicker();
						showStatus(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
					}
					else
					if (playerState == PlayerState.Paused)
					{
						startPositionTicker();
						showStatus(CacheStatus.PAUSED);
					}
					else
					if (playerState == PlayerState.Stopped)
					{
						resetSeekBar();
						stopPositionTicker();
						showStatus(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
					}
					else
					if (playerState == PlayerState.Preparing)
					{
						stopPositionTicker();
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(currentTrack);
							if (trackItem != null && trackItem.isDownloadable())	// If the item can be downloaded and cached
							{
								// Buffering is only shown for downloadable items with no cached
								// copy, because startPlayback plays a cached copy from the cache.
								if (cacheService == null || !cacheService.isCached(trackItem.getUri()))
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}							
					}
				}	
								
				String MENU_NAME = "Podcast (" + ActionBarHelper.getTitle(this, podcastId) + ")";
				
			}
		}		
	}

	private final class PlayerConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			playerBound = true;
			playerBinding = false;
			audioService = ((AudioService.AudioServiceBinder)service).getService();
			refreshPlaybackState();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			playerBound = false;
			playerBinding = false;
			audioService = null;
		}
	}	
	
	private final class CacheConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheBound = true;
			cacheBinding = false;
			cacheService = (AudioCacheService)((CacheBinder)service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
	}
	
	/**
	 * Syncs the seek bar, the time texts and the Play/Pause buttons with the audio service. If the
	 * service holds this playlist and track and is prepared, the values come from the player, and
	 * the position updater is posted while it plays. Otherwise the bar shows the cache's saved
	 * position for the track, or 0. Nothing happens until both the seek bar view and the service
	 * exist.
	 */
	final void refreshPlaybackState()
	{
		// The view is looked up fresh on every call, replacing any cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean playing = false;
			
			// Here "playing" means the service holds the same playlist at this index, not that
			// audio is sounding.
			if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack))
				playing = true;
			
			if (audioService.isPrepared() && playing == true)
			{
				// In this branch the max becomes the player's duration, replacing the scaled item
				// duration that loadTrack set.
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getPosition();
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				}					
				else
				{
					seekBar.setProgress(0);	
					setCurrentTimeText("0:00");
				}
					
				int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTimeText(TimeFormatter.formatTime(duration));
				else
					setTotalTimeText("0:00");					

				// The first position update runs 1000 ms later, on the seek bar's message queue.
				if (audioService.isPlaying() == true)
					seekBar.postDelayed(positionUpdater, 1000);
			}
			else
			{
				// When not prepared, a saved position of 0 or less shows 0:00. Without a cache
				// service or an item, only the bar is reset and the time text is left as it was.
				AudioItem audioItem = null;
				if (playlist != null)
					audioItem = playlist.getItem(currentTrack);
				if (cacheService != null && audioItem != null)
				{
					String uri = audioItem.getUri();
					int savedPosition = cacheService.getProgress(uri);
					if (savedPosition > 0)
					{
						seekBar.setProgress(savedPosition);
						this.setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
					}
					else
					{
						seekBar.setProgress(0);	
						setCurrentTimeText("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}

			// Setting the listener replaces any earlier one, so only one seek listener is ever
			// attached.
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekListener(this));

			// Pause is shown only when the service is playing this very track; for another track
			// Play stays visible.
			boolean isPlaying = false;
			if (audioService.isPlaying() == true && playing == true)
				isPlaying = true;

			this.updatePlaybackButtons(isPlaying);

		}
	}

	/**
	 * Uri of the item at currentTrack, or "" without a playlist or an item there. Used as the
	 * cache key and to match broadcasts.
	 */
	final String getCurrentFile()
	{
		String currentFile = "";
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(currentTrack);
			if (audioItem != null)
				currentFile = audioItem.getUri();
		}
		return currentFile;
	}
	
	/**
	 * Returns the seek bar's progress, or 0 without a seek bar. startPlayback uses it as the
	 * seek-to point and as the saved position.
	 */
	private int getSeekProgress()
	{
		int position = 0;
		if (getSeekBar() != null)
			position = seekBar.getProgress();	
		return position;
	}	

	/**
	 * Only a positive saved position moves the bar. A saved position of 0 leaves whatever the bar
	 * showed before.
	 */
	final void restoreSavedPosition(String uri)
	{		
		// Show the saved position of this item
		if (cacheService != null)	
		{			
			int savedPosition = cacheService.getProgress(uri);
			if (savedPosition > 0)
			{								
				if (getSeekBar() != null)
				{
					seekBar.setProgress(savedPosition);										
					setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
				}
			}
		}
	}	
	
	/**
	 * The ticker is enabled while the player is playing or paused. Its total is the player's
	 * duration, or 0 without a player. Each tick is a BlinkRunnable step.
	 */
	private ProgressTimer positionTicker = new ProgressTimer(new TickerCallback());
	
	/**
	 * Callback queried by ProgressTimer. onBlink ignores the phase it is given and runs the same
	 * BlinkRunnable each time.
	 */
	private class TickerCallback implements ProgressTimer.ICallback
	{
		private final BlinkRunnable blinkRunnable = new BlinkRunnable(Podcast16299_Episode.this);

		public int getTotal()
		{
			int maxLength = 0;
			if (audioService != null)
				maxLength = audioService.getDuration();
			return maxLength;
		}
		/**
		 * The ticker runs while the service is playing or paused, whichever item it holds.
		 */
		public boolean isEnabled()
		{
			boolean enabled = false;
			if (audioService != null && (audioService.isPlaying() == true || audioService.isPaused() == true))
				enabled = true;
			return enabled;
		}
		@Override
		public void onBlink(boolean on)
		{
			blinkRunnable.run();
		}
	}
	
	/**
	 * Called on Paused: starts the ticker, which blinks timeCurrent.
	 */
	final void startPositionTicker()
	{
		if (positionTicker != null)
			positionTicker.start();							
	}	
	
	/**
	 * Stops the blinking, and makes timeCurrent visible once it has been looked up.
	 */
	final void stopPositionTicker()
	{
		if (positionTicker != null)
		{
			positionTicker.stop();
			if (timeCurrent != null)
				timeCurrent.setVisibility(View.VISIBLE);
		}							
	}	
	
	// Updates the seek bar and current time text once a second while playing
	Runnable positionUpdater = new ProgressUpdateRunnable(this);

	/**
	 * Start playing the current track without any further interaction from the user.
	 * @param playMode - Whether to stream or download the item when it is not cached
	 */
	void startPlayback(PlayMode playMode)
	{
		// Nothing happens unless currentTrack is a valid index in the playlist.
		if (playlist != null && playlist.isValidIndex(currentTrack) == true)
		{				
			// A bound service is given this playlist first, so the TRACK_INDEX in the PLAY intent
			// refers to it.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);				
				audioService.refresh();
				audioService.setActive(true);
			}
			
			AudioItem audioItem = playlist.getItem(currentTrack);
			if (audioItem != null)
			{
				// Local and embedded items skip the cache entirely and play at once from the bar's
				// position.
				if ((audioItem.isLocal() || audioItem.isEmbedded()))
				{
					Intent audioIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					audioIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);
					audioIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
					// The bar's position becomes the start point and is saved as the item's last
					// point. For example, a bar at 30000 sends SEEK_TO 30000 and stores 30000.
					int seekTo = getSeekProgress();
					audioIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekTo);
					if (cacheService != null)
						cacheService.setProgress(audioItem.getUri(), seekTo);	// Save last point
					showStatus(CacheStatus.PLAYING);
					startServiceAndBind(audioIntent);
				}
				else
				if (!audioItem.isUnavailable())
				{
					// Items that can be cached are played from the cache, streamed or downloaded first
					if (audioItem.isDownloadable() == true)
					{
						if (cacheService != null)
						{
							if (cacheService.isCached(audioItem.getUri()))		// Always play local copy if cached
							{
								Intent audioIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								audioIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);
								audioIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekProgress();
								audioIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekTo);
								cacheService.setProgress(audioItem.getUri(), seekTo);	// Save last point
								// If the service is already streaming this same item, the status
								// stays STREAMING rather than switching to PLAYING.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
									showStatus(CacheStatus.STREAMING);
								else
									showStatus(CacheStatus.PLAYING);
								startServiceAndBind(audioIntent);
							}
							else
							{
								// STREAM plays the item straight away. Any other mode queues a
								// download with autoplay, but only when the cache does not already
								// have the item queued, downloading, downloaded or playing;
								// otherwise nothing happens.
								if (playMode == PlayMode.STREAM)
								{
									Intent audioIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									audioIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);
									audioIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
									int seekTo = getSeekProgress();
									audioIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekTo);
									cacheService.setProgress(audioItem.getUri(), seekTo);	// Save last point
									if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal())
										showStatus(CacheStatus.PLAYING);
									else
										showStatus(CacheStatus.STREAMING);
									startServiceAndBind(audioIntent);
								}
								else
								if (this.isDownloadable(audioItem.getUri()))
								{
									String uri = audioItem.getUri();
									if (uri != null && uri.length() > 0)
									{
										// The download is only requested when StorageChecker
										// reports storage as available; otherwise the user sees a
										// toast.
										if (StorageChecker.isAvailable() == true)
										{
											cacheService.setProgress(audioItem.getUri(), this.getSeekProgress());										
											boolean ok = cacheService.downloadAudio(uri, false, true);
											// downloadAudio returning false means the download did
											// not start, and the user is told so.
											if (ok == false)
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										else
										{
											Toast.makeText(this, R.string.error_external_storage_not_available,Toast.LENGTH_LONG).show();
										}	
									}
								}
							}
						}
						else
						{
							// A downloadable item cannot be started without the bound cache
							// service.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}		
	}	
	
	// Start and bind
	void startServiceAndBind(Intent intent)
	{
		// The service is started so it keeps running after the activity unbinds. When the player
		// is already bound, only the UI is refreshed instead of binding again.
		startService(intent);
		if (playerBound == false)
		{
			playerBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackState();
		}
	}

	/**
	 * Adds an entry only when its id is not yet in the menu, so repeated calls never create
	 * duplicates.
	 */
	private final static void addMenuItem(ContextMenu menu, int menuId, int resourceId)
	{
		if (menu.findItem(menuId) == null)
			menu.add(0, menuId, 0, resourceId);
	}
	
	// Shows the download progress bar until the download is complete
	void updateDownloadProgress(int progress, int max)
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// Visible only while progress is below max. For example, 40 of 100 shows the bar and
			// 100 of 100 hides it.
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}
	
	void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	// Updates buttons, ticker and status for a new player state
	void updatePlayerState(PlayerState state)
	{
		// Pause is shown only for Playing. Paused, Stopped and Preparing all show Play.
		updatePlaybackButtons(state == PlayerState.Playing);
		if (state == PlayerState.Playing)
		{
			refreshPlaybackState();
			stopPositionTicker();
			// Playing keeps any status the cache has stored for the file, such as STREAMING, and
			// falls back to PLAYING.
			showStatus(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
		}
		else
		if (state == PlayerState.Paused)
		{
			// Paused starts the ticker that blinks the current time.
			startPositionTicker();	
			showStatus(CacheStatus.PAUSED);
		}
		else
		if (state == PlayerState.Stopped)
		{
			resetSeekBar();
			stopPositionTicker();	
			showStatus(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
		}
		else
		if (state == PlayerState.Preparing)
		{
			stopPositionTicker();
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(currentTrack);
				if (track != null && track.isDownloadable())
				{
					if (cacheService == null || !cacheService.isCached(track.getUri()))
					{
						setStatusText(getString(R.string.buffering));
					}
				}
			}							
		}
	}
	
	// Stores the status in the cache, together with the player's position if known
	void saveCacheStatus(String uri, CacheStatus status)
	{
		// Nothing is saved without a URI, a bound cache service and a playlist.
		if (uri != null && cacheService != null && playlist != null)
		{
			int progress;
			// -1 marks an unknown position when the player is unbound, which sends only the status
			// to the cache.
			if (audioService != null)
				progress = audioService.getPosition();
			else
				progress = -1;
			if (progress != -1)
				cacheService.setProgressStatus(uri, progress, status);
			else
				cacheService.setStatus(uri, status);
		}
	}
	
	/**
	 * Enable either the Play or Pause buttons depending on playing state
	 * @param isPlaying - If currently playing an item
	 */
	void updatePlaybackButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
		{
			// The whole buttons area toggles as well: a tap pauses while playing and plays
			// otherwise.
			if (isPlaying)
				buttonsView.setOnClickListener(pauseClickListener);				
			else
				buttonsView.setOnClickListener(playClickListener);
		}
				
		if (playButton != null)
		{							
			if (isPlaying == true)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);															
		}	
		if (pauseButton != null)
		{
			if (isPlaying == true)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);								
		}				
	}	

	// Service Intents
	final void pausePlayback()
	{
		// Pauses only when the service holds this playlist at this track. PAUSED is stored in the
		// cache first, then the PAUSE intent goes to the service through startService.
		if (audioService != null && playlist != null)
		{
			boolean isPlaying = false;
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack)
				isPlaying = true;
			
			if (isPlaying)
			{
				if (cacheService != null)
					cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
				Intent audioIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(audioIntent);
			}
		}		
	}

	/**
	 * True when the bound service holds the same playlist, whatever its track or state.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) == true));
	}
	/**
	 * True for the same playlist and index; it does not tell whether audio is actually sounding.
	 */
	private boolean isCurrentTrackPlaying()
	{
		boolean isTrackPlaying = false;
		if (audioService != null && playlist != null)
			if (playlist.isSamePlaylist(audioService.getPlaylist()) == true && audioService.getTrackIndex() == currentTrack)
				isTrackPlaying = true;
		return isTrackPlaying;
	}
	
	/**
	 * An item counts as downloadable unless the cache has it queued, downloading, downloaded or
	 * playing. The result is always false while the cache service is unbound.
	 */
	private boolean isDownloadable(String uri)
	{
		boolean downloadable = false;
		if (cacheService != null)
		{
			CacheStatus status = cacheService.getStatus(uri);
			if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING)
				downloadable = true;
		}
		return downloadable;
	}
	
	/**
	 * True only for QUEUED or DOWNLOADING, and false while the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		boolean inQueue = false;
		if (cacheService != null)
		{
			CacheStatus status = cacheService.getStatus(uri);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
				inQueue = true;
			
		}
		return inQueue;
	}
	
	// Status
	final void updateCacheStatus(String currentFile)
	{
		// Without the cache service the previous status text stays on screen.
		if (cacheService != null)
		{
			CacheStatus status = cacheService.getStatus(currentFile);
			showStatus(status);
		}
	}
	
	/**
	 * Also resets the time text when the seek bar view cannot be found.
	 */
	final void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	@Override
	public void onBackPressed()
	{
		ActivityHooks.onBackPressed(this);
		finish();
	}	
	
	/**
	 * Handles context menu picks. Download and delete go straight to a bound cache service;
	 * otherwise an intent starts the service with the same URI and autoplay flag. Pause, stop and
	 * rewind only act when the service holds this playlist.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean processed = true;
		switch (item.getItemId())
		{
			case MENU_DOWNLOAD_AND_PLAY:			
				if (cacheService != null)
				{					
					cacheService.downloadAudio(getCurrentFile(), false, true);
				}
				else
				{
					// This fallback intent carries AUTOPLAY true, matching the third argument
					// passed to downloadAudio above.
					Intent cacheIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentFile());
					cacheIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);
					startService(cacheIntent);
				}
				break;											
			
			case MENU_DOWNLOAD:			
				if (cacheService != null)
				{					
					cacheService.downloadAudio(getCurrentFile(), false, false);
				}
				else
				{
					Intent cacheIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentFile());
					cacheIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				break;			
				
			case MENU_CANCEL_DOWNLOAD:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				break;
				
			case MENU_PLAY_NOW:
				// Stream current track now
				startPlayback(PlayMode.STREAM);						
				break;
	
			// Play uses the preferred play mode, so an uncached item may be downloaded instead of
			// streamed.
			case MENU_PLAY_LATER:
				startPlayback(playMode);
				break;
				
			case MENU_PAUSE:
				if (isCurrentTrackPlaying())
					pausePlayback();
				break;

			case MENU_STOP:			
				if (isPlayingPlaylist() == true)
				{
					Intent audioIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(audioIntent);
				}
				break;
				
			case MENU_REWIND:			
				if (isPlayingPlaylist() == true)
				{
					// Rewind seeks whatever item the service holds and clears the saved position
					// of the playlist's current item, which can differ from the track shown. The
					// bar is reset only when the two are the same.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.setProgress(audioItem.getUri(), 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying() == true)
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;
				
			case MENU_DELETE:
				if (cacheService != null)
					cacheService.deleteItem(getCurrentFile());
				else
				{
					Intent cacheIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentFile());
					startService(cacheIntent);							
				}							
				break;
				
			default:
				// Unknown ids go to the superclass, and its answer is returned.
				processed = super.onContextItemSelected(item);
				break;
		}
		
		return processed;
	}	
	
	/**
	 * Inflates the layout, wires Play and Pause with their context menus, sets the action bar
	 * title, and reads back the track index saved under "Track".
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast16299);
		
		// Text colors for episode
		TextView text = (TextView)findViewById(R.id.status_text);
		if (text != null)
		{
			try
			{
				text.setTextColor(ColorParser.parseColor("#bebebe"));
			}
			catch (IllegalArgumentException e)
			{
				// Keep the default color
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Long-pressing Play, Pause or the buttons area opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);			
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);				
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);			
		
		// The title index is found through the podcast's class name. A negative index makes the
		// title fall back to the app name.
		if (podcastId == -1)
			podcastId = ActionBarHelper.getTitleIndex(Podcast16299_Episode.this, "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299");
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar, true, themeHelper.resolveTheme(this, "classic"));
			if (podcastId >= 0)
			{
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, podcastId));
			}
			else
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
		}			
		
		// Frosting
		View v = findViewById(R.id.background_frosting);
		if (v != null)
			v.setBackgroundColor(0x7F333333);
		
		if (savedInstanceState != null)
		{
			// Bundle.getInt returns 0 when the key is missing.
			currentTrack = savedInstanceState.getInt("Track");

			if (playlist != null && currentTrack != -1)
				loadTrack(currentTrack);																	
		}

		if (playlist != null && currentTrack == -1)
		{					
			Intent intent = this.getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast16299_PlaylistManager.getCurrentPlaylist();

				loadTrack(trackIndex);
			}
		}
					
		ActivityHooks.onCreate(this);
		// The hardware volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}		
	
	/**
	 * Builds the context menu, but only when both the cache service and the playlist are present.
	 * A downloadable item not yet cached gets download, cancel, stream, pause and stop entries.
	 * Other items get play, pause and stop. Rewind and delete depend on the seek bar position and
	 * the cache contents.
	 */
	@Override
 	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null && playlist != null)
			{
				AudioItem audioItem = playlist.getItem(currentTrack);
				if (audioItem != null && audioItem.isDownloadable() == true && !cacheService.isCached(getCurrentFile()))
				{
					// The download entries also require downloads to be enabled and the cache not
					// already queuing, downloading, holding or playing the item.
					if (downloadEnabled && isDownloadable(getCurrentFile()))
					{
						addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFile()))
					{
						addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}							

					// Menu Stream
					String uri = getCurrentFile();
					// Stream is offered only when the cache's status shows the item is not already
					// streaming, downloading, downloaded, playing or paused.
					boolean queueable = false;
					if (cacheService != null)
					{
						CacheStatus status = cacheService.getStatus(uri);
						if (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED
							|| status == CacheStatus.PLAYING || status == CacheStatus.PAUSED)
							queueable = false;
						else
							queueable = true;
					}
					if (queueable)
						addMenuItem(menu, MENU_PLAY_NOW, R.string.audio_context_menu_stream);		
					
					// Menu Pause
					if (isCurrentTrackPlaying())
						if (audioService.isPlaying())
							addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					// Menu Stop
					if (isCurrentTrackPlaying())
						if (audioService.isPlaying() || audioService.isPaused())
							addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
				else if (audioService != null)
				{
					// With the service bound, Play is hidden while this very track is playing.
					boolean alreadyPlaying = false;
					if (isCurrentTrackPlaying())
						if (audioService.isPlaying())
							alreadyPlaying = true;
					
					if (!alreadyPlaying)
						addMenuItem(menu, MENU_PLAY_LATER, R.string.audio_context_menu_play);	
					if (isCurrentTrackPlaying())
						if (audioService.isPlaying())
							addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					if (isCurrentTrackPlaying())
						if (audioService.isPlaying() || audioService.isPaused())
							addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);	
				}
				else
				{
					boolean alreadyPlaying = false;
					if (isCurrentTrackPlaying())
						if (audioService.isPlaying())
							alreadyPlaying = true;
					
					if (alreadyPlaying == false)
						addMenuItem(menu, MENU_PLAY_LATER, R.string.audio_context_menu_play);		
				}									

				// Menu Rewind
				if (seekBar != null)
				{
					// Rewind only appears once the bar is past 0.
					if (seekBar.getProgress() > 0)
						addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
				}									
				
				// Menu Delete
				if (cacheService.isCached(getCurrentFile()))
					addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);	
			}
		}		
	}
	
	/**
	 * Dialog id 0 comes from DialogFactory; every other id uses the default handling.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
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
	 * Inflates the options menu and keeps the items that updateMenuItems and updateGotoMenu
	 * toggle. It then either fills in the share intent or removes the share item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Store references to menu items
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		// Until this runs, these item fields are null, and every method that uses them checks for
		// that.
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// Set the share intent
		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider actionProvider = (ShareActionProvider)item.getActionProvider();
				if (actionProvider != null)
				{
					// Share history is kept in share_history.xml.
					actionProvider.setShareHistoryFileName("share_history.xml");
					String shareText = "";
					String title = "";
					String artist = "";
					String album = "";
					String date = "";
					String subHeading = "";	// Title with artist/album/date
					title = getTitle().toString();
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(currentTrack);
						if (audioItem != null)
						{
							title = audioItem.getTitle();
							artist = audioItem.getArtist();
							album = audioItem.getAlbum();
							date = audioItem.getDate();
							boolean haveArtist = false;
							boolean haveAlbum = false;
							boolean haveDate = false;
							if (artist != null && artist.length() > 0)
								haveArtist = true;
							if (album != null && album.length() > 0)
								haveAlbum = true;
							if (date != null && date.length() > 0)
								haveDate = true;
							if (haveArtist || haveAlbum || haveDate)
							{
								// Builds a heading such as "Title (Artist, Album, date)". With
								// only an album it is "Title (Album, date)"; with only a date it
								// is "Title (date)". A date that does not parse is left out.
								subHeading = title + " (";
								if (haveArtist == true)
								{
									subHeading += artist;
									if (haveAlbum == true)
										subHeading += ", " + album;
									if (haveDate)
									{
										Date date_ = DateParser.parse(date);
										if (date_ != null)
											subHeading += ", " + DateUtils.formatDateTime(this, date_.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);												
									}																				
								}
								else
								if (haveAlbum == true)
								{
									subHeading += album;
									if (haveDate)
									{
										Date date_ = DateParser.parse(date);
										if (date_ != null)
											subHeading += ", " + DateUtils.formatDateTime(this, date_.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);												
									}
								}									
								if (haveDate && !haveArtist && !haveAlbum)
								{
									Date date_ = DateParser.parse(date);
									if (date_ != null)
										subHeading += DateUtils.formatDateTime(this, date_.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);												
								}
								subHeading += ")";
								title = subHeading;															
							}

							shareText = title + " ";
							shareText += audioItem.getUri();
						}
					}
					else
						shareText = title;
					// Plain-text share of the heading followed by the item URI, wrapped in the
					// listening_to string.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
					actionProvider.setShareIntent(intent);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// ActionBarHelper adds its own entries after the share item has been set or removed.
		ActionBarHelper.setupMenu(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		ActivityHooks.onDestroy(this);
		// The ticker is stopped so it no longer blinks the time view after the destroy hook.
		stopPositionTicker();
		super.onDestroy();
		
		// Release the frosting image drawables
		if (frostingImage != null)
		{
			frostingImage.setImageDrawable(null);
			frostingImage.setBackgroundDrawable(null);
			frostingImage = null;
		}
	}	
	
	/**
	 * Reuses this activity for a new request. It takes the manager's current playlist when there
	 * is one, then loads TRACK_INDEX; a missing extra or -1 keeps the track shown.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			
			Playlist currentPlaylist = Podcast16299_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;
			
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1)
				loadTrack(track);
		}
	}

	/**
	 * Mirrors the context menu actions on the action bar. The goto item loads the playlist's
	 * current index and shows a toast when there is no index or no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = true;
		switch (item.getItemId())
		{
			case R.id.stop:
				if (isPlayingPlaylist() == true)
				{
					Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
				
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
				
			case R.id.download:
				if (cacheService != null)
				{
					cacheService.downloadAudio(getCurrentFile(), false, false);
				}
				else
				{
					Intent cacheIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentFile());
					cacheIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				break;
				
			case R.id.cancel_download:
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFile());
				break;
				
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
						loadTrack(currentIndex);
					else
						Toast.makeText(Podcast16299_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(Podcast16299_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
				
			case R.id.rewind:
				if (isPlayingPlaylist() == true)
				{
					// As in the context menu, the service seeks its own item to 0 and the bar
					// resets only when that item is the track shown.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.setProgress(audioItem.getUri(), 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying() == true)
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;
			
			case R.id.delete:
				if (cacheService != null)
					cacheService.deleteItem(getCurrentFile());
				else
				{
					Intent cacheIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentFile());
					startService(cacheIntent);							
				}
				break;
				
			default:
				// Unhandled items go to ActionBarHelper first, then to the superclass; processed
				// becomes false only when neither handles them.
				if (ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item))
					;	// Processed
				else
					processed = false;
				break;
		}
		return processed;
	}

	@Override
	protected void onPause()
	{
		ActivityHooks.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			default:
				super.onPrepareDialog(id, dialog);
		}		
	}
	
	/**
	 * Sets menu visibility each time the menu is prepared. Goto is shown only when the service
	 * holds this playlist and the playlist's current index is another track. Download, cancel and
	 * delete follow the cache status. All three are hidden when downloads are off or the cache
	 * service or the playlist is missing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean currentItemPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// A current index of -1 hides goto, and so does one equal to the track shown.
				boolean trackVisible = (currentItemPlaying && currentIndex != -1 && currentIndex != this.currentTrack) ? true : false;
				gotoCurrentItem.setVisible(trackVisible);
			}
			else
				gotoCurrentItem.setVisible(false);
		}
		
		// Cache Items
		if (downloadEnabled && cacheService != null && playlist != null)
		{
			String uri = getCurrentFile();
			boolean downloadable = false;

			// Downloadable and not yet in the cache
			AudioItem audioItem = playlist.getItem(currentTrack);
			// An item counts here only if it is downloadable and not yet in the cache; download
			// and cancel both depend on this.
			if (audioItem != null && audioItem.isDownloadable() == true && !cacheService.isCached(uri))
				downloadable = true;
			
			if (downloadItem != null)
				downloadItem.setVisible(downloadable && isDownloadable(uri));
			// Here cancel shows for QUEUED as well as DOWNLOADING.
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			if (deleteItem != null)
				deleteItem.setVisible(cacheService.isCached(getCurrentFile()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);		
		}
		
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
		Object data = super.onRetainNonConfigurationInstance();
		return data;
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Read back in onCreate to restore the track after recreation.
		bundle.putInt("Track", currentTrack);
	}	
	
	/**
	 * Counterpart of onStop. It loads the track, reloads the play mode, binds both services when
	 * neither bound nor binding, registers the three receivers, and refreshes the UI.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		ActivityHooks.onStart(this);
		
		// The playlist is fetched only when none is held, so one set by onNewIntent is kept.
		if (playlist == null)
		{
			playlist = Podcast16299_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast16299_PlaylistManager.getCurrentPlaylist();
		}
		
		// Show the current track, or the one asked for by the intent
		if (playlist != null)
		{
			// A track already loaded is shown again; otherwise the intent's TRACK_INDEX is used,
			// and -1 loads nothing.
			if (currentTrack != -1)
				loadTrack(currentTrack);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (track != -1)
						loadTrack(track);
				}
			}
		}
		
		// Get preferences				
		playMode = PodcastPreferences.getDefaultPlayMode(Podcast16299_Episode.this);
		
		// Bind and define actions
		if (playerBound == false && playerBinding == false)
		{	
			playerBinding = true;										// Stops subsequent starts rebinding				
			Intent audioIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
			// The START intent carries player type 2. bindService with BIND_AUTO_CREATE creates
			// the service for the binding but does not start it.
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Same guard as the player, so repeated starts never bind the cache service twice.
		if (cacheBound == false && cacheBinding == false)
		{
			cacheBinding = true;
			Intent cacheIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);			
		}				
		
		// Each receiver is registered once per start. onStop unregisters and nulls it, so the next
		// start registers a fresh one.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
			// The category only narrows matching; broadcasts sent without any category still match
			// this filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Podcast16299_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		
		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new Podcast16299_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, filter);
		}
		
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new Podcast16299_Episode$AudioCacheServiceReceiver(this); 
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, filter);
		}
					
		// bindService connects asynchronously, so on a fresh start audioService is still null here
		// and this call changes nothing.
		refreshPlaybackState();				// Update UI			
	}

	/**
	 * Saves the cache file, unbinds both services, unregisters the receivers and drops view
	 * references, in that order.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Save the cache, through the service if it is bound
		String videoCacheName = "Podcast16299_cache.dat";
		// Either way the cache is saved under Podcast16299_cache.dat, the name the cache receiver
		// checks for on LOADED.
		if (cacheService != null)
			cacheService.saveCache(videoCacheName);
		else
		{
			Intent saveIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", videoCacheName);			
			startService(saveIntent);
		}

		// Unbinds even while a bind is still pending, then clears the fields so that onStart binds
		// again.
		if (playerBound == true || playerBinding == true)
		{
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
			audioService = null;
		}

		// cacheService is set to null, so receivers and menus treat the cache as unbound until the
		// next connection.
		if (cacheBound == true || cacheBinding == true)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		
		// Unregistering here pairs with the registration in onStart; a receiver left registered
		// would keep updating a stopped activity.
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}					
		
		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}					

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Views are looked up again on restart
		statusText = null;
		seekBar = null;

		// The stop hook runs last, after every service and receiver has been released.
		ActivityHooks.onStop(this);
	}
		
	// Setters and getters
	final void setStatusText(String text)
	{
		// statusText is looked up lazily and cleared in onStop, so a restart finds the view again.
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}	
	private void setTotalTimeText(String text)
	{
		if (timeTotal == null)
			timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setText(text);
			
	}	
	/**
	 * timeCurrent is cached the same way, but onStop does not clear it.
	 */
	final void setCurrentTimeText(String text)
	{
		if (timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setText(text);
	}	
	
	private class SeekListener implements android.widget.SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
		{
			if (fromTouch)
			{
				if (audioService != null)
				{
					audioService.seekTo(progress);									// Change location in stream
				}
				
				TextView timeCurrent = (TextView)findViewById(R.id.time_current);
				if (timeCurrent != null)
					timeCurrent.setText(TimeFormatter.formatTime(progress));
				
				int currentPosition = getSeekProgress();
				if (cacheService != null)				
					cacheService.setProgress(getCurrentFile(), currentPosition);
			}
		}
	
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}
	
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}			
	}
	
	/**
	 * STOPPED and READY clear the status line; every other status shows its label.
	 */
	void showStatus(CacheStatus cacheStatus)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(cacheStatus.getLabel(Podcast16299_Episode.this));
		}				
	}
	
	final void updateGotoMenu()
	{
		// Show the goto item while another track of this playlist is playing
		if (gotoCurrentItem != null)
		{
			// The item's current visibility is compared before anything is changed.
			boolean visible = gotoCurrentItem.isVisible();
			boolean show = false;
			
			if (audioService != null && currentTrack != -1)
			{
				if (isPlayingPlaylist() == true)
				{
					if (playlist != null && playlist.getCurrentIndex() != currentTrack)
						show = true;
				}
			}
			
			// The options menu is invalidated only when the visibility really changes, so repeated
			// calls while playing do not rebuild it.
			if (visible != show)
			{
				gotoCurrentItem.setVisible(show);
				invalidateOptionsMenu();
			}
		}
	} 

	/**
	 * Applies menu changes live when receivers report cache changes. It compares each item's
	 * visibility with the wanted value and invalidates the menu only if something changed.
	 */
	final void updateMenuItems()
	{
		boolean invalidation = false;

		// Unlike onPrepareOptionsMenu, this method does not check downloadEnabled.
		if (cacheService != null && playlist != null)
		{
			String uri = getCurrentFile();
			boolean downloadable = false;

			// Downloadable and not yet in the cache
			AudioItem audioItem = playlist.getItem(currentTrack);
			if (audioItem != null && audioItem.isDownloadable() == true && !cacheService.isCached(uri))
				downloadable = true;
			
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean show = downloadable && isDownloadable(uri);
				if (visible != show)
				{
					downloadItem.setVisible(show);
					invalidation = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				// Here cancel shows only while DOWNLOADING, not while QUEUED.
				boolean show = downloadable && cacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
				if (visible != show)
				{
					cancelDownloadItem.setVisible(show);
					invalidation = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean show = cacheService.isCached(getCurrentFile());
				if (visible != show)
				{
					deleteItem.setVisible(show);
					invalidation = true;
				}
			}
		}
		else
		{
			// Without the cache service or the playlist, each cache item that is still visible is
			// hidden.
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidation = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidation = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidation = true;
			}				
		}
		
		// One invalidation covers all three items, however many of them changed.
		if (invalidation)
			invalidateOptionsMenu();
	} 	
}
