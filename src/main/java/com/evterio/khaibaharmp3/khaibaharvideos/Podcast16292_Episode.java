/*
 * Shows one podcast episode from the current playlist, with play and pause buttons, a seek bar,
 * elapsed and total time, status text and download progress, and drives playback and caching
 * through two bound services. onStart loads the track, binds AudioService and AudioCacheService
 * and registers three broadcast receivers; onStop saves the cache file, unbinds and unregisters
 * them. User actions go through startPlayback, pausePlayback and the two menus, which call the
 * bound services directly or, when a service is not bound, send it an intent with startService.
 * Broadcasts come back through the receivers, which ignore anything that is not about the shown
 * URI or track and then update buttons, seek bar, status and menu items. The playlist and
 * trackIndex fields are the shared state that every check uses to decide whether the player is on
 * the shown track.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.Dialog;
import android.content.BroadcastReceiver;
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

/**
 * Listeners, connections and timer callbacks are static nested classes that each hold an explicit
 * reference to this activity and reach its package-visible fields through it. The three receivers
 * are inner classes that read the activity's fields directly.
 */
public class Podcast16292_Episode extends SherlockActivity {
	/**
	 * Options menu items captured in onCreateOptionsMenu; they stay null until the menu exists, so
	 * every visibility update checks for null first.
	 */
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem downloadItem;
	private MenuItem goToCurrentItem;

	/**
	 * Shared by all instances and used only to resolve the action bar theme in onCreate.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * Static switch that gates the download entries in both the context menu and the options menu;
	 * nothing in this class changes it.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Playlist being browsed, taken from Podcast16292_PlaylistManager in onStart or onNewIntent.
	 * It can be null, and every use checks for that.
	 */
	Playlist playlist;
	/**
	 * Index into the action bar title list, resolved once in onCreate; a negative value makes the
	 * title fall back to the app name.
	 */
	int titleIndex = -1;
	/**
	 * Index of the shown item in the playlist, -1 until loadTrack succeeds. It is saved under
	 * "Track" across recreation and compared with the audio service's track index to decide
	 * whether the player is on this screen's track.
	 */
	int trackIndex = -1;
	private boolean shareEnabled = false;

	/**
	 * Preferred mode for the play button, reloaded from preferences on every onStart. With STREAM,
	 * an uncached downloadable item plays straight away; in any other mode it is downloaded with
	 * autoplay instead.
	 */
	PlayMode playMode = PlayMode.STREAM;

	private View buttonsView;

	private ImageButton pauseButton;
	private ImageButton playButton;
	private ImageView frostingImage;
	private TextView statusText;

	/**
	 * Package-visible so the blink callback can toggle it; setCurrentTime looks it up lazily the
	 * first time.
	 */
	TextView currentTimeText;

	private TextView totalTimeText;

	/**
	 * Download bar, looked up lazily by the receivers and hidden when a download completes, fails
	 * or is cancelled.
	 */
	ProgressBar downloadProgress;

	/**
	 * Cached view reference. onStop clears it, getSeekBar refills it, and updateSeekBar looks it
	 * up again on every call.
	 */
	SeekBar seekBar;

	/**
	 * Main-thread handler, used only to clear the deleted notice after a delay.
	 */
	final Handler handler = new Handler();

	/**
	 * Set by AudioServiceConnection and null whenever unbound. Many checks compare its current
	 * item and track index with playlist and trackIndex.
	 */
	AudioService audioService;
	boolean serviceBound;
	/**
	 * True between bindService and onServiceConnected, so onStart does not bind twice and onStop
	 * still unbinds a bind that has not connected yet.
	 */
	private boolean serviceBindRequested;

	/**
	 * Bound cache service. While it is null, download and delete actions fall back to sending
	 * intents to AudioCacheService.
	 */
	AudioCacheService cacheService;
	boolean cacheServiceBound;
	private boolean cacheBindRequested;

	boolean serviceConnected;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	private PlayClickListener playClickListener = new PlayClickListener(this);
	private PauseClickListener pauseClickListener = new PauseClickListener(this);

	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheConnection(this);

	/**
	 * Blink timer that drives ProgressTickerTask while paused; startTicker and stopTicker start
	 * and stop it.
	 */
	private ProgressTimer progressTicker = new ProgressTimer(new ProgressTickerTask(this));

	/**
	 * A single shared Runnable, so each post from updateSeekBar schedules the same task. The
	 * refresh loop ends on the first run where the service is not prepared, not playing, or on
	 * another track.
	 */
	Runnable progressTask = new ProgressUpdater(this);

	/**
	 * Plays the shown track in the preferred play mode.
	 */
	private static class PlayClickListener implements View.OnClickListener {
		private final Podcast16292_Episode episode;

		PlayClickListener(Podcast16292_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			// Reads the field rather than a fixed mode, so the preference loaded in onStart
			// decides between streaming and downloading an uncached item.
			episode.startPlayback(episode.playMode);
		}
	}

	private static class PauseClickListener implements View.OnClickListener {
		private final Podcast16292_Episode episode;

		PauseClickListener(Podcast16292_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			// pausePlayback does nothing unless the player is on this screen's exact track.
			episode.pausePlayback();
		}
	}

	/**
	 * Keeps the bound audio service and brings the seek bar and buttons up to date once it
	 * connects.
	 */
	private static class AudioServiceConnection implements ServiceConnection {
		private final Podcast16292_Episode episode;

		AudioServiceConnection(Podcast16292_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Clearing the request flag marks the bind as complete; onStop unbinds in either
			// state.
			episode.serviceBound = true;
			episode.serviceBindRequested = false;
			// The binder must be a CacheBinder; its getService result is cast to AudioService.
			episode.audioService = (AudioService) ((CacheBinder) service).getService();
			// Refreshes the seek bar, times and buttons now that the player state can be read,
			// which may also start the one-second refresh loop.
			episode.updateSeekBar();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With both flags cleared, the next onStart binds again and onStop skips unbindService
			// for this connection.
			episode.serviceBound = false;
			episode.serviceBindRequested = false;
			episode.audioService = null;
		}
	}

	/**
	 * Keeps the bound cache service and loads this screen's cache file, the one onStop saves and
	 * the cache receiver waits for. The saved position is shown unless the player is on this
	 * track.
	 */
	private static class AudioCacheConnection implements ServiceConnection {
		private final Podcast16292_Episode episode;

		AudioCacheConnection(Podcast16292_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			episode.cacheServiceBound = true;
			episode.cacheBindRequested = false;
			episode.cacheService = (AudioCacheService) ((CacheBinder) service).getService();
			episode.cacheService.loadCache("Podcast16292_cache.dat");

			// When the player is on this track, updateSeekBar shows the live position instead, so
			// the saved value is not applied over it.
			if (!episode.isPlayingCurrent()) {
				episode.updateProgressFor(episode.getCurrentUri());
			}

			// Menu visibility depends on cache status, which can only be read now that the cache
			// service is bound.
			episode.refreshMenuItems();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.cacheServiceBound = false;
			episode.cacheBindRequested = false;
			episode.cacheService = null;
		}
	}

	/**
	 * Blinks the current time while the track is paused.
	 */
	private static class ProgressTickerTask implements ProgressTimer.ICallback {
		private final Podcast16292_Episode episode;

		ProgressTickerTask(Podcast16292_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onBlink(boolean on) {
			// The text view is looked up lazily, so it can still be null when the first blink
			// fires.
			if (episode.currentTimeText != null) {
				// on hides the time and off shows it, so the time flashes. INVISIBLE keeps the
				// view's layout space, so nearby views do not shift while it blinks.
				episode.currentTimeText.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/**
	 * Posted by updateSeekBar once a second while playing; updateSeekBar posts it again.
	 */
	private static class ProgressUpdater implements Runnable {
		private final Podcast16292_Episode episode;

		ProgressUpdater(Podcast16292_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			episode.updateSeekBar();
		}
	}

	/**
	 * A drag by the user seeks the player when it plays this track, and is saved as the track's
	 * position.
	 */
	private static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast16292_Episode episode;

		SeekBarListener(Podcast16292_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Skips progress changes made in code by updateSeekBar, updateProgressFor and the
			// receivers, so they do not feed back into seeks and saved positions.
			if (!fromUser) {
				return;
			}

			// Seeks only when the service is on this exact track. Otherwise the drag just moves
			// the saved starting point, which startPlayback later reads through getSeekPosition.
			if (episode.isPlayingCurrent()) {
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

	/**
	 * Clears the deleted notice.
	 */
	private static class StatusClearer implements Runnable {
		private final AudioCacheServiceReceiver receiver;

		StatusClearer(AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			// Runs 4500 ms after the DELETED broadcast was handled by AudioCacheServiceReceiver
			// and empties the status text.
			receiver.episode.setStatusText("");
		}
	}

	/**
	 * Looks the seek bar up on the first call and keeps it. It returns null when the layout has
	 * none, so callers check before using the seekBar field.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Returns the cache status unless it is NONE, which is also what it uses when no cache service
	 * is bound. Example: while playing, a cache status of DOWNLOADED is shown as DOWNLOADED, while
	 * NONE gives the PLAYING default.
	 */
	final CacheStatus resolveStatus(String uri, CacheStatus defaultStatus) {
		CacheStatus status = cacheService != null ? cacheService.getStatus(uri) : CacheStatus.NONE;
		if (status == CacheStatus.NONE) {
			status = defaultStatus;
		}

		return status;
	}

	/**
	 * Fills the screen from the item at the given index, then aligns menus, buttons, ticker and
	 * status with the player's state. If the playlist or the item is missing it returns before
	 * changing anything, and trackIndex keeps its old value.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist == null)
			return;

		AudioItem playlistItem = playlist.getItem(trackIndex);
		if (playlistItem == null)
			return;

		TextView textView;

		// Stored before any view updates because getCurrentUri and the later checks read this
		// field.
		this.trackIndex = trackIndex;

		// Update page title and header
		String title = playlistItem.getTitle();
		String description = playlistItem.getDescription();
		String date = "";

		// A date that parses becomes an abbreviated relative time with one-minute resolution; one
		// that does not parse is shown as the raw string. A null or empty date hides the date
		// line.
		if (playlistItem.getDate() != null && playlistItem.getDate().length() > 0) {
			Date publishedAt = DateParser.parse(playlistItem.getDate());
			Date now = new Date();
			if (publishedAt != null) {
				date = DateUtils.getRelativeTimeSpanString(publishedAt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				date = playlistItem.getDate();
			}
		}

		// Set title
		textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}

		textView = (TextView) findViewById(R.id.track_text);
		// Shows a one-based position: trackIndex 2 in a 10-item playlist passes 3 and 10 to the
		// x_of_y string.
		if (this.trackIndex != -1 && playlist != null) {
			String trackNum = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
			if (textView != null) {
				textView.setText(trackNum);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null) {
			textView.setVisibility(View.GONE);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (textView != null) {
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else if (textView != null) {
			textView.setVisibility(View.GONE);
		}

		// Set description text
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			// Only null falls back to the no_description string; an empty description is shown as
			// it is.
			if (description != null) {
				textView.setText(description);
			}
			else {
				textView.setText(getString(R.string.no_description));
			}
		}

		// Set artist, if any
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		textView = (TextView) findViewById(R.id.artist_text);

		String artist = "";

		if (artist != null && artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(artist);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		String uri = playlistItem.getUri();

		// Check status
		updateStatusFor(uri);

		// A duration of zero or less leaves the previous total time and seek bar max in place.
		// Otherwise the max is the duration times 1000, so a duration of 90 gives a max of 90000.
		if (playlistItem.getDuration() > 0) {
			// Update total time
			setTotalTime(TimeFormatter.formatDuration(playlistItem.getDuration()));

			if (getSeekBar() != null) {
				seekBar.setMax(playlistItem.getDuration() * 1000);
			}
		}

		// Update progress, after the max so the saved position is not clamped
		updateProgressFor(uri);

		// Both menu updates call invalidateOptionsMenu only when a visibility actually changed.
		updateMenuVisibility();
		refreshMenuItems();

		// Without a bound service the buttons and status keep what they showed; the connection
		// callback brings them up to date later. The state branches below follow
		// updatePlayerState.
		if (audioService != null) {
			updateButtons(audioService.isPlaying());

			PlayerState playerState = audioService.getState();
			if (playerState == PlayerState.Playing) {
				updateSeekBar();
				stopTicker();
				updateStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
			}
			else if (playerState == PlayerState.Paused) {
				startTicker();
				updateStatusText(CacheStatus.PAUSED);
			}
			else if (playerState == PlayerState.Stopped) {
				resetProgress();
				stopTicker();
				updateStatusText(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
			}
			else if (playerState == PlayerState.Preparing) {
				stopTicker();

				if (playlist != null) {
					AudioItem nowPlaying = playlist.getItem(this.trackIndex);
					if (nowPlaying != null && nowPlaying.isDownloadable() && (cacheService == null || !cacheService.isCached(nowPlaying.getUri()))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}

		String segmentTitle = "Podcast" + " (" + ActionBarHelper.getTitle(this, titleIndex) + ")";
	}

	/**
	 * Always sends the intent through startService so the command is delivered. It binds only when
	 * not already bound; when already bound it refreshes the seek bar itself, because no
	 * connection callback will follow.
	 */
	private void startAndBindService(Intent audioServiceIntent) {
		startService(audioServiceIntent);

		// Bind to the service unless it is already bound
		if (!serviceBound) {
			// Marked as requested so onStop unbinds even if the connection has not arrived yet.
			serviceBindRequested = true;
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	@Override
	public void onBackPressed() {
		// Lets the shared hooks handle the back press, then finishes the activity without calling
		// super.
		ActivityHooks.onBackPressed(this);

		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		Intent intent;

		// Ids 11 to 19 are the ones added in onCreateContextMenu. Each case uses the bound
		// services when they are present and otherwise starts the cache service with an intent.
		switch (item.getItemId()) {
			case 11: {
				if (cacheService != null) {
					// The last argument true matches the AUTOPLAY extra of the fallback intent,
					// which is also true; every downloadAudio call in this class passes false as
					// its second argument.
					cacheService.downloadAudio(getCurrentUri(), false, true);
				}
				else {
					intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);

					startService(intent);
				}
				break;
			}
			case 12: {
				if (cacheService != null) {
					cacheService.downloadAudio(getCurrentUri(), false, false);
				}
				else {
					intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);

					startService(intent);
				}
				break;
			}
			case 13: {
				// Cancel has no intent fallback, so without a bound cache service it does nothing.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
			}
			// The stream entry forces STREAM whatever the preference is, while play uses the
			// preferred mode.
			case 14:
				startPlayback(PlayMode.STREAM);
				break;
			case 15:
				startPlayback(playMode);
				break;
			case 16:
				if (isPlayingCurrent()) {
					pausePlayback();
				}
				break;
			case 17: {
				// isCurrentTrackPlaying only checks that the service's item belongs to this
				// playlist, not that it is the shown track, so stop and rewind act on whichever
				// track of this playlist the service holds.
				if (isCurrentTrackPlaying()) {
					intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
			case 18: {
				if (isCurrentTrackPlaying()) {
					// The saved position is reset for the playlist's current item, while the seek
					// bar is reset only when it shows that same track.
					audioService.seekTo(0);

					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.getUri(), 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			case 19: {
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentUri());
				}
				else {
					intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast16292);

		TextView textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			try {
				// A parse failure is caught and ignored, so a bad colour string leaves the default
				// text colour.
				textView.setTextColor(ColorParser.parseColor("#bebebe"));
			}
			catch (IllegalArgumentException iae) {
			}
		}

		// Button clicks
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);

			// A long press on the play button, the pause button or the buttons area opens the
			// context menu built by onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);

			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The title index is looked up by the podcast key only once per instance.
		if (titleIndex == -1) {
			titleIndex = ActionBarHelper.getTitleIndex(this, "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16292");
		}

		// Apply theme and title
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, themeHelper.resolveTheme(this, "classic"));

			if (this.titleIndex >= 0) {
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, this.titleIndex));
			}
			else {
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}

		// Apply background frosting
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}

		// The saved track index is restored here; onStart then fetches the playlist and loads that
		// index.
		if (savedInstanceState != null) {
			this.trackIndex = savedInstanceState.getInt("Track");

			if (this.playlist != null) {
				if (this.trackIndex != -1) {
					loadTrack(this.trackIndex);
				}
			}
		}

		// Populate page with track content from the playlist
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();

			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast16292_PlaylistManager.getCurrentPlaylist();

				loadTrack(track);
			}
		}

		ActivityHooks.onCreate(this);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Adds the item only when its id is not already there, so a menu built again never shows
	 * duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resId) {
		boolean itemPresent = false;

		if (menu.findItem(id) != null) {
			itemPresent = true;
		}

		if (!itemPresent) {
			menu.add(Menu.NONE, id, Menu.NONE, resId);
		}
	}

	// Menus
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Adds nothing beyond the header without both the cache service and the playlist,
			// because every option depends on them.
			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// The first branch covers downloadable items that are not cached yet; cached and
				// non-downloadable items fall to the plain play branches.
				if (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentUri())) {
					// Add saved file options
					if (downloadEnabled && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					// Stream option, unless the item is already streaming, downloading, downloaded or playing
					String uri = getCurrentUri();
					boolean showStream = false;
					if (cacheService != null) {
						CacheStatus status = cacheService.getStatus(uri);
						// Example: a QUEUED item still offers stream, while a PAUSED one does not.
						showStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
								&& status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
					}
					if (showStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					// Pause
					if (isPlayingCurrent() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					// Stop
					if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				// This is a no-save item
				else if (audioService != null) {
					// Play appears unless this track is already playing; pause and stop follow the
					// same rules as the branch above.
					if (!isPlayingCurrent() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					// Pause
					if (isPlayingCurrent() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					// Stop
					if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else {
					// audioService is null here, so isPlayingCurrent is false and play is always
					// added without isPlaying being called.
					if (!isPlayingCurrent() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}

				// Rewind
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				// Delete
				if (cacheService.isCached(getCurrentUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Dialog id 0 is built by DialogFactory; any other id goes to the default handling.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 0:
				dialog = DialogFactory.createDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	// OptionsMenu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are kept so later calls can change their visibility without waiting for the
		// next onPrepareOptionsMenu.
		goToCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider share = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (share != null) {
					share.setShareHistoryFileName("share_history.xml");
					// The share text is the title, then a part in brackets joining artist, album
					// and formatted date with commas, then the URI. Example: title T, artist A, no
					// album and a parsable date give "T (A, date) uri"; a date that does not parse
					// is left out.
					String shareTitle = "";
					String defaultTitle = getTitle().toString();

					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							shareTitle = item.getTitle();
							String author = item.getArtist();
							String subtitle = item.getAlbum();
							String date = item.getDate();

							boolean hasAuthor = (author != null && author.length() > 0);
							boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
							boolean hasDate = (date != null && date.length() > 0);

							if (hasAuthor || hasSubtitle || hasDate) {
								shareTitle += " (";

								if (hasAuthor) {
									shareTitle += author;

									if (hasSubtitle) {
										shareTitle += ", " + subtitle;
									}

									if (hasDate) {
										Date d = DateParser.parse(date);
										if (d != null) {
											shareTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
								else if (hasSubtitle) {
									shareTitle += subtitle;

									if (hasDate) {
										Date d = DateParser.parse(date);
										if (d != null) {
											shareTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}

								if (hasDate && !hasAuthor && !hasSubtitle) {
									Date d = DateParser.parse(date);
									if (d != null) {
										shareTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}

								shareTitle += ")";
							}

							shareTitle += " ";
							shareTitle += item.getUri();
						}
					}
					else {
						// Without a playlist the activity title is shared instead.
						shareTitle = defaultTitle;
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
					share.setShareIntent(intent);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.setupMenu(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	// Dispose of resources that have been created.
	@Override
	protected void onDestroy() {
		// Stopping the ticker ends the blinking and leaves the time view visible.
		ActivityHooks.onDestroy(this);

		stopTicker();

		super.onDestroy();

		if (this.frostingImage != null) {
			// Drops both drawables so the image view no longer holds them.
			this.frostingImage.setImageDrawable(null);
			this.frostingImage.setBackgroundDrawable(null);

			this.frostingImage = null;
		}
	}

	/**
	 * Replaces the stored intent so that later getIntent calls in onStart see the new track index.
	 * A null playlist from the manager keeps the old one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newList = Podcast16292_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				playlist = newList;
			}

			int track = intent.getIntExtra("TRACK_INDEX", -1);

			// Without a TRACK_INDEX extra the current track stays on screen.
			if (track != -1) {
				loadTrack(track);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		// The download, delete, cancel, stop and rewind options behave like context ids 12, 19,
		// 13, 17 and 18.
		switch (item.getItemId()) {
			case R.id.preferences: {
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			}
			case R.id.stop: {
				if (isCurrentTrackPlaying()) {
					intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
			case R.id.download: {
				if (cacheService != null) {
					cacheService.downloadAudio(getCurrentUri(), false, false);
				}
				else {
					intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);

					startService(intent);
				}
				break;
			}
			case R.id.delete: {
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentUri());
				}
				else {
					intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			}
			case R.id.cancel_download: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
			}
			// Jumps to the playlist's current index; -1 means nothing is current, and a toast says
			// so.
			case R.id.goto_current_track: {
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						loadTrack(index);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.rewind: {
				if (isCurrentTrackPlaying()) {
					audioService.seekTo(0);

					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.getUri(), 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			default: {
				// Ids not handled here go to ActionBarHelper first and then to the default
				// handling.
				return ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
			}
		}
		return true;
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
		// Hide the NowPlaying menu item if there is no playlist or if the
		// currently playing playlist is pointed at the NowPlaying track
		if (goToCurrentItem != null) {
			// Visible only when the service's item is in this playlist, the playlist has a current
			// index, and that index is not the shown track.
			if (playlist != null && audioService != null) {
				boolean ok = playlist.contains(audioService.getCurrentItem());
				int currentTrack = playlist.getCurrentIndex();

				goToCurrentItem.setVisible(ok && currentTrack != -1 && currentTrack != trackIndex);
			}
			else {
				goToCurrentItem.setVisible(false);
			}
		}

		// Uses the same rules as refreshMenuItems, except that cancel also shows for QUEUED items.
		// All three items are hidden when downloads are off or the cache service or playlist is
		// missing.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean download = (item != null && item.isDownloadable() && !cacheService.isCached(uri));

			if (downloadItem != null) {
				downloadItem.setVisible(download && isDownloadable(uri));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(download && isQueuedOrDownloading(uri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.isCached(getCurrentUri()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null) {
				deleteItem.setVisible(false);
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
	public void onSaveInstanceState(Bundle customState) {
		super.onSaveInstanceState(customState);

		// onCreate reads this back; -1 is stored when no track was loaded.
		customState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityHooks.onStart(this);

		// The playlist is fetched only when none is held, so one set by onNewIntent is kept.
		if (playlist == null) {
			playlist = Podcast16292_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast16292_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// Reloads the known track so the views reflect changes made while stopped; otherwise
			// the TRACK_INDEX of the launching intent chooses the track.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				// Populate page with track content from the playlist
				Intent intent = getIntent();

				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);

					if (track != -1) {
						loadTrack(track);
					}
				}
			}

		}

		// Load the default play mode preference
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBindRequested) {
			// BIND_AUTO_CREATE creates the service if needed. The START action is not delivered by
			// startService here; startService is only sent when playback begins, in
			// startAndBindService. PLAYER_TYPE 2 is the value the receiver requires on
			// STATE_CHANGED.
			serviceBindRequested = true;

			Intent audioServiceIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioServiceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);

			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service
		if (!cacheServiceBound && !cacheBindRequested) {
			// The cache binding does not depend on the audio binding; its connection callback
			// loads the cache file.
			cacheBindRequested = true;

			Intent cacheServiceIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create a BroadcastReceiver to receive audio information intents
		if (audioServiceReceiver == null) {
			// Receivers are created only when null, and onStop nulls them after unregistering, so
			// each start registers one of each.
			IntentFilter audioServiceFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
			downloaderFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
			downloaderFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
			downloaderFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
			downloaderFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
			downloaderFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, downloaderFilter);
			}
		}

		// Fills the seek bar if the audio service is still bound. After a fresh bind this does
		// nothing until onServiceConnected runs.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the cache before we stop
		if (cacheService != null) {
			cacheService.saveCache("Podcast16292_cache.dat");
		}
		else {
			Intent saveIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", "Podcast16292_cache.dat");
			startService(saveIntent);
		}

		// Unbinds when the bind is complete or still pending, then clears the flags so the next
		// onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;

			audioService = null;
		}

		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;

			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so the next lookup finds the views again after a restart.
		statusText = null;
		seekBar = null;

		ActivityHooks.onStop(this);
	}

	/**
	 * Null or empty URIs never match, even when getCurrentUri returns an empty string for a
	 * missing item.
	 */
	final boolean isCurrentUri(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	final void pausePlayback() {
		// Same test as isPlayingCurrent: the service's item is in this playlist and its track
		// index equals the shown one.
		boolean playingCurrent = (audioService != null && playlist != null && playlist.contains(audioService.getCurrentItem()) && audioService.getTrackIndex() == trackIndex);

		if (playingCurrent) {
			if (cacheService != null) {
				// Marks the cache entry PAUSED, then asks the service to pause with an intent
				// rather than a direct call.
				cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			}

			Intent pauseIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	final void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Start point for new playback, taken from the seek bar; 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		else {
			return 0;
		}
	}

	/**
	 * Leaves the status text untouched when the cache service is not bound.
	 */
	final void updateStatusFor(String uri) {
		if (cacheService != null) {
			updateStatusText(cacheService.getStatus(uri));
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex, so callers never
	 * get null.
	 */
	final String getCurrentUri() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * Only a positive saved position is applied; 0 leaves the seek bar and time as they were
	 * rather than resetting them.
	 */
	final void updateProgressFor(String uri) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(uri);

			if (progress > 0) {
				// Update progress and position
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
	}

	/**
	 * True only with a bound cache and a status outside QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING; PAUSED and NONE pass this test, for example.
	 */
	private boolean isDownloadable(String uri) {
		boolean download = false;
		if (cacheService != null) {
			CacheStatus itemStatus = cacheService.getStatus(uri);
			if (itemStatus != CacheStatus.QUEUED && itemStatus != CacheStatus.DOWNLOADING && itemStatus != CacheStatus.DOWNLOADED && itemStatus != CacheStatus.PLAYING) {
				download = true;
			}
		}
		return download;
	}

	/**
	 * Shows the go-to-current item when the service plays an item of this playlist and the
	 * playlist's current index is not the shown track. The menu is invalidated only when the
	 * visibility changes.
	 */
	final void updateMenuVisibility() {
		if (goToCurrentItem != null) {
			boolean wasShown = goToCurrentItem.isVisible(), shouldShow = false;

			if (audioService != null && trackIndex != -1) {
				if (isCurrentTrackPlaying() && (playlist == null || playlist.getCurrentIndex() != trackIndex)) {
					shouldShow = true;
				}
			}

			if (wasShown != shouldShow) {
				goToCurrentItem.setVisible(shouldShow);

				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	private boolean isCurrentTrackPlaying() {
		return (audioService != null && playlist != null && playlist.contains(audioService.getCurrentItem()));
	}

	/**
	 * Works out download, cancel and delete visibility from the cache status; cancel shows only
	 * while the status is DOWNLOADING. Without the cache service or the playlist all three are
	 * hidden. The menu is invalidated only if something changed, so frequent progress broadcasts
	 * rebuild it only on real changes.
	 */
	final void refreshMenuItems() {
		boolean update = false;
		if (cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean addDownload = (item != null && item.isDownloadable() && !cacheService.isCached(uri));

			if (downloadItem != null) {
				boolean newState = (addDownload && isDownloadable(uri));
				if (downloadItem.isVisible() != newState) {
					downloadItem.setVisible(newState);
					update = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean newState = (addDownload && cacheService.getStatus(uri) == CacheStatus.DOWNLOADING);
				if (cancelDownloadItem.isVisible() != newState) {
					cancelDownloadItem.setVisible(newState);
					update = true;
				}
			}

			if (deleteItem != null) {
				boolean newState = cacheService.isCached(getCurrentUri());
				if (deleteItem.isVisible() != newState) {
					deleteItem.setVisible(newState);
					update = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				update = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				update = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				update = true;
			}
		}

		if (update) {
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Sets the seek bar and time back to zero without touching the position saved in the cache.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up on every call rather than relying on the cached field.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean playingCurrent = (playlist != null && playlist.contains(audioService.getCurrentItem()) && audioService.getTrackIndex() == trackIndex);

			// The live branch runs only when the service is prepared and on this track; otherwise
			// the position saved in the cache for the shown item is displayed.
			if (audioService.isPrepared() && playingCurrent) {
				// The max comes from the service's duration and replaces the item-based max set in
				// loadTrack.
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				}
				else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					// Posts again only while playing, so a pause or a track change ends the
					// refresh at its next run.
					seekBar.postDelayed(progressTask, 1000);
				}
			}
			else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}

				if (cacheService != null && item != null) {
					int progress = cacheService.getProgress(item.getUri());
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					// Without a cache service or an item only the bar is reset; the time text
					// stays as it was.
					seekBar.setProgress(0);
				}
			}

			// Attaches a new listener on every call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

			// The pause button shows only when the service is playing and on this track.
			updateButtons(audioService.isPlaying() && playingCurrent);
		}
	}

	/**
	 * STOPPED and READY clear the text; any other status shows its own label.
	 */
	private void updateStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	// Updates buttons, progress and status text for a new player state
	private void updatePlayerState(PlayerState playerState) {
		updateButtons(playerState == PlayerState.Playing);

		if (playerState == PlayerState.Playing) {
			updateSeekBar();
			stopTicker();
			updateStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
		}
		else if (playerState == PlayerState.Paused) {
			startTicker();
			updateStatusText(CacheStatus.PAUSED);
		}
		else if (playerState == PlayerState.Stopped) {
			resetProgress();
			stopTicker();
			updateStatusText(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
		}
		else if (playerState == PlayerState.Preparing) {
			stopTicker();

			if (playlist != null) {
				AudioItem nowPlaying = playlist.getItem(trackIndex);
				if (nowPlaying != null && nowPlaying.isDownloadable() && (cacheService == null || !cacheService.isCached(nowPlaying.getUri()))) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	final void startTicker() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}

	/**
	 * Makes the time visible again after stopping, since the blink may have left it hidden.
	 */
	final void stopTicker() {
		if (progressTicker != null) {
			progressTicker.stop();
			if (currentTimeText != null) {
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Needs all three: a bound service, its current item in this playlist, and its track index
	 * equal to trackIndex.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null && playlist.contains(audioService.getCurrentItem()) && audioService.getTrackIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String uri) {
		boolean queued = false;
		if (cacheService != null) {
			CacheStatus itemStatus = cacheService.getStatus(uri);
			if (itemStatus == CacheStatus.QUEUED || itemStatus == CacheStatus.DOWNLOADING) {
				queued = true;
			}
		}
		return queued;
	}

	/**
	 * Does nothing when the playlist is missing or trackIndex is not valid. Local and embedded
	 * items play directly. Downloadable items play from the cache when cached, stream in STREAM
	 * mode, or else download with autoplay if their status allows. Items that fit neither case are
	 * ignored.
	 */
	private void startPlayback(PlayMode playMode) {
		Intent intent;
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service gets this playlist, drops its old track and has autostart set before any
			// PLAY intent is sent.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocal() || item.isEmbedded()) {
					intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);

					// Playback starts at the seek bar position, which is also saved as the track's
					// progress, so a drag made while stopped sets where playback begins.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekPosition);

					if (cacheService != null) {
						cacheService.setProgress(item.getUri(), seekPosition);
					}

					updateStatusText(CacheStatus.PLAYING);

					startAndBindService(intent);
				}
				else if (!item.isUnavailable() && item.isDownloadable()) {
					if (cacheService != null) {
						if (cacheService.isCached(item.getUri())) {
							intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekPosition);

							cacheService.setProgress(item.getUri(), seekPosition);

							if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
								updateStatusText(CacheStatus.STREAMING);
							}
							else {
								updateStatusText(CacheStatus.PLAYING);
							}

							startAndBindService(intent);
						}
						else if (playMode == PlayMode.STREAM) {
							intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekPosition);

							cacheService.setProgress(item.getUri(), seekPosition);

							if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
								updateStatusText(CacheStatus.PLAYING);
							}
							else {
								updateStatusText(CacheStatus.STREAMING);
							}

							startAndBindService(intent);
						}
						else if (isDownloadable(item.getUri())) {
							String uri = item.getUri();

							if (uri != null && uri.length() > 0) {
								// Downloads need external storage; without it a toast is shown and
								// nothing is queued.
								if (StorageChecker.isAvailable()) {
									// Records the current seek position for the track before
									// queueing the download.
									cacheService.setProgress(item.getUri(), getSeekPosition());

									// A false return means the download did not start, and a toast
									// says so.
									if (!cacheService.downloadAudio(uri, false, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Swaps the play and pause visibility and points the click target of the whole buttons area
	 * the same way, so tapping the area pauses while playing and plays otherwise.
	 */
	private void updateButtons(boolean showPause) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	// Handles broadcast messages from the audio service. Registered in
	// onStart() and unregistered in onStop().
	public class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast16292_Episode episode;

		public AudioServiceReceiver(Podcast16292_Episode episode) {
			super();
			this.episode = episode;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Of the five actions in its filter, NOW_PLAYING_TEXT_CHANGED has no branch and is
			// ignored.
			String action = intent.getAction();

			if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
				int playerType = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.CURRENT_ITEM");

				// Applies the state only for player type 2 and when the playlist's current index
				// is the shown track and holds the same item; any other state change resets this
				// screen to stopped controls. PlayerState.valueOf needs STATE to be the exact name
				// of a constant.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem())) {
					PlayerState playerState = PlayerState.valueOf(state);

					updatePlayerState(playerState);

					if (playerState == PlayerState.Playing) {
						episode.updateMenuVisibility();
					}
				}
				else {
					resetProgress();
					updateButtons(false);
					stopTicker();
				}
			}
			else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action)) {
				String uriString = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");

				// Positions for other files are ignored; matching ones move the bar, update the
				// time and are saved to the cache.
				if (isCurrentUri(uriString)) {
					int seekPosition = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					if (cacheService != null) {
						cacheService.setProgress(uriString, seekPosition);
					}
				}
			}
			else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", -1);
				// Loads the track the service moved to, so the screen follows playback; an index
				// with no item leaves the screen as it is.
				if (index != trackIndex) {
					loadTrack(index);
				}
			}
			else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the audio service is bound.
				if (audioService != null) {
					updateStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	// Handles broadcast messages from the file downloader. Registered in
	// onStart() and unregistered in onStop().
	public class FileDownloaderReceiver extends BroadcastReceiver {
		final Podcast16292_Episode episode;

		public FileDownloaderReceiver(Podcast16292_Episode episode) {
			super();
			this.episode = episode;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every branch acts only on broadcasts for the shown URI; DOWNLOADED is in the filter
			// but has no branch here.
			String action = intent.getAction();

			if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Download progress has changed.
				String fileUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TOTAL_BYTES", 0);

					// With a known total, the text shows both sizes and the bar fills up, then
					// hides once progress reaches the total in progress units. Without a total
					// only the byte count is shown.
					if (total > 0) {
						setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							// Both byte counts go through toProgressUnits, so max and progress
							// share one scale.
							downloadProgress.setMax(TimeFormatter.toProgressUnits(total));
							downloadProgress.setProgress(TimeFormatter.toProgressUnits(progress));

							downloadProgress.setVisibility(TimeFormatter.toProgressUnits(progress) >= TimeFormatter.toProgressUnits(total) ? View.GONE : View.VISIBLE);
						}
					}
					else {
						setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}

					refreshMenuItems();
				}
			}
			else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Download has been cancelled
				String fileUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					updateStatusText(CacheStatus.CANCELLED);

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					refreshMenuItems();
				}
			}
			else if ("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR".equals(action)) {
				// Download has been stopped by an error
				String fileUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					String message = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
					// An error with a message shows that message through error_message; otherwise
					// the generic ERROR label is used.
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					}
					else {
						updateStatusText(CacheStatus.ERROR);
					}

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					refreshMenuItems();
				}
			}
		}
	}

	// Handles broadcast messages from the audio cache service. Registered in
	// onStart() and unregistered in onStop().
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast16292_Episode episode;

		public AudioCacheServiceReceiver(Podcast16292_Episode episode) {
			super();
			this.episode = episode;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
				// Only this screen's cache file triggers a menu refresh; files of other screens
				// are ignored.
				if (filename != null && filename.equals("Podcast16292_cache.dat")) {
					refreshMenuItems();
				}
			}
			else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// A download has been queued
				String fileUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					refreshMenuItems();
				}
			}
			else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A download has completed successfully and is in the cache.
				String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					refreshMenuItems();

					// Automatically play the downloaded file if requested
					boolean autoplay = intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
					if (autoplay) {
						Intent audioServiceIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						updateStatusText(CacheStatus.PLAYING);

						if (uri != null && cacheService != null && playlist != null) {
							// -1 means no service is bound, so only the status is stored.
							int seekPosition = audioService != null ? audioService.getPosition() : -1;
							if (seekPosition != -1) {
								cacheService.setProgressStatus(uri, seekPosition, CacheStatus.PLAYING);
							}
							else {
								cacheService.setStatus(uri, CacheStatus.PLAYING);
							}
						}

						// No SEEK_TO extra is added here, unlike in startPlayback.
						audioServiceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", trackIndex);
						audioServiceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);

						startAndBindService(audioServiceIntent);
					}
					else {
						updateStatusText(CacheStatus.DOWNLOADED);

						if (uri != null && cacheService != null && playlist != null) {
							int seekPosition = audioService != null ? audioService.getPosition() : -1;
							if (seekPosition != -1) {
								cacheService.setProgressStatus(uri, seekPosition, CacheStatus.DOWNLOADED);
							}
							else {
								cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action)) {
				// The downloaded file has been deleted
				String fileUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					setStatusText(context.getString(R.string.status_deleted));

					if (handler != null) {
						// The notice stays for 4500 ms before StatusClearer empties the text.
						handler.postDelayed(new StatusClearer(this), 4500);
					}

					// The toast uses the activity as its context.
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Download has been cancelled
				String fileUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					updateStatusText(CacheStatus.CANCELLED);

					refreshMenuItems();
				}
			}
			else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)) {
				// Download has been stopped by an error
				String fileUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					String message = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					}
					else {
						updateStatusText(CacheStatus.ERROR);
					}

					refreshMenuItems();
				}
			}
			else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String statusString = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATUS");
						if (statusString != null) {
							// The STATUS extra must be the exact name of a CacheStatus constant
							// for valueOf.
							CacheStatus status = CacheStatus.valueOf(statusString);
							updateStatusText(status);

							refreshMenuItems();
						}
					}
				}
			}
		}
	}
}
