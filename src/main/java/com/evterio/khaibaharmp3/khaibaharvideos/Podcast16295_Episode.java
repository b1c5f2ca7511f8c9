/*
 * Shows one episode of a playlist and drives its playback and download through two bound services:
 * AudioService plays audio, and AudioCacheService keeps per-URI status and saved positions and
 * runs downloads. onStart loads the track, binds both services and registers three broadcast
 * receivers; onStop saves the cache file, unbinds and unregisters, so any code that needs a
 * service must cope with it being null. Buttons, the options menu and the context menu lead to
 * startPlayback, pausePlayback or cache-service calls, or to startService intents when the cache
 * is not bound. currentTrackIndex is the shared key: getCurrentUri derives the URI from it, and it
 * is saved in the instance state.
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

public class Podcast16295_Episode extends SherlockActivity
{
	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * These menu items are captured in onCreateOptionsMenu and stay null until the menu exists, so
	 * every user checks them for null.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * -1 means not yet resolved. onCreate looks it up once, and a negative result makes the title
	 * fall back to app_name.
	 */
	int titleId = -1;

	// view state to maintain across configuration changes
	int currentTrackIndex = -1;

	// views
	private ImageView frostingImage;
	/**
	 * Package-private so the receivers can look it up lazily and show or hide it.
	 */
	ProgressBar downloadProgress;

	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	/**
	 * onStop clears this field, and getSeekBar and updateSeekBar look it up again on demand.
	 */
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;

	/**
	 * Gates every download, cancel and delete entry in both menus.
	 */
	private static boolean sDownloadsEnabled = true;
	/**
	 * While false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;

	Playlist playlist;
	AudioService playerService;
	AudioCacheService cacheService;
	/**
	 * Each service has a bound flag, set by its connection callback, and a binding flag, set when
	 * bindService is called. onStop unbinds when either flag is set, so a bind that is still
	 * pending is released too.
	 */
	boolean serviceBound;
	private boolean serviceBinding;
	boolean cacheBound;
	private boolean cacheBinding;
	boolean cacheReady;
	/**
	 * onStart replaces this with the preferred mode; the play button and context item 15 use it.
	 */
	PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * Created while the activity is built on the main thread, so posted runnables such as
	 * ClearStatusRunnable run there.
	 */
	final Handler handler = new Handler();
	/**
	 * The byte argument is ignored by both listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);
	private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	private Podcast16295_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast16295_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast16295_Episode$AudioCacheServiceReceiver cacheReceiver;
	/**
	 * While paused, this drives ProgressTickListener, which makes the current time text blink.
	 */
	private ProgressTimer progressTimer = new ProgressTimer(new ProgressTickListener(this));

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast16295);

		// status text customizations
		TextView status = (TextView)findViewById(R.id.status_text);
		if (status != null)
		{
			try
			{
				// If the color string cannot be parsed, the text keeps the color from the layout.
				int color = ColorParser.parseColor("#bebebe");
				status.setTextColor(color);
			}
			catch (IllegalArgumentException e)
			{
				// ignore invalid color string
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons lets a long press open the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (titleId == -1)
			titleId = ActionBarHelper.getTitleIndex(this, "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16295");

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar, true, themeHelper.resolveTheme(this, "classic"));

			if (titleId >= 0)
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleId));
			else
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
		}

		View bg = findViewById(R.id.background_frosting);
		if (bg != null)
			bg.setBackgroundColor(0x7f333333);

		if (savedInstanceState != null)
		{
			// Restores the index that onSaveInstanceState wrote under "Track".
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrackIndex != -1)
				loadTrack(currentTrackIndex);
		}

		if (playlist != null && currentTrackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast16295_PlaylistManager.getCurrentPlaylist();
				loadTrack(newTrackIndex);
			}
		}

		ActivityHooks.onCreate(this);

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// The activity has been launched with a new intent, which means we're being reused
		// rather than newly created.  That means we need to manually call setIntent to
		// update our intent reference, and refresh anything that depends on the intent.

		if (intent != null)
		{
			setIntent(intent);
			// A null playlist from the manager keeps the current one, and a TRACK_INDEX of -1
			// keeps the shown track.
			Playlist newPlaylist = Podcast16295_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
				loadTrack(newTrackIndex);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		ActivityHooks.onStart(this);

		if (playlist == null)
		{
			playlist = Podcast16295_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast16295_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			// An index already set, by a restore or an earlier load, wins over the intent. The
			// intent's TRACK_INDEX is used only while nothing is shown.
			if (currentTrackIndex != -1)
			{
				loadTrack(currentTrackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
						loadTrack(newTrackIndex);
				}
			}
		}

		// Re-read on each start, so a change made in PodcastPreferences applies on return.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The binding flag stops a second bindService while the first is still pending; the
		// connection callback clears it.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			bindService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers are null after onStop, so each start registers a fresh set exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast16295_Episode$AudioServiceReceiver(this);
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
			fileDownloaderReceiver = new Podcast16295_Episode$FileDownloaderReceiver(this);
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
			cacheReceiver = new Podcast16295_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, filter);
		}

		// When playerService is still null this does nothing; AudioServiceConnection calls it
		// again once the service connects.
		updateSeekBar();
	}

	void startAndBind(Intent intent)
	{
		// startService delivers the intent's action and keeps the service running after this
		// screen unbinds. When already bound, only the seek bar is redrawn.
		startService(intent);
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ActivityHooks.onResume(this);
	}

	@Override
	protected void onPause()
	{
		ActivityHooks.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The cache is saved to this podcast's file, through the bound service or else through a
		// SAVE_CACHE intent, which starts the service.
		if (cacheService != null)
			cacheService.saveCache("Podcast16295_cache.dat");
		else
		{
			Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", "Podcast16295_cache.dat");
			startService(intent);
		}

		if (serviceBound || serviceBinding) { unbindService(audioConnection); serviceBound = false; serviceBinding = false; playerService = null; }

		if (cacheBound || cacheBinding) { unbindService(cacheConnection); cacheBound = false; cacheBinding = false; cacheService = null; }

		if (audioServiceReceiver != null) { unregisterReceiver(audioServiceReceiver); audioServiceReceiver = null; }

		if (fileDownloaderReceiver != null) { unregisterReceiver(fileDownloaderReceiver); fileDownloaderReceiver = null; }

		if (cacheReceiver != null) { unregisterReceiver(cacheReceiver); cacheReceiver = null; }

		// Nulling the views forces a fresh lookup on the next start.
		statusText = null;
		seekBar = null;

		ActivityHooks.onStop(this);
	}

	@Override
	protected void onDestroy()
	{
		ActivityHooks.onDestroy(this);
		// Stopping the timer keeps it from calling ProgressTickListener after the screen is gone.
		stopProgressTimer();

		super.onDestroy();

		if (frostingImage != null)
		{
			frostingImage.setImageDrawable(null);
			frostingImage.setBackgroundDrawable(null);
			frostingImage = null;
		}
	}

	@Override
	public void onBackPressed()
	{
		ActivityHooks.onBackPressed(this);
		finish();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// onCreate reads this back so the same episode is shown after recreation.
		super.onSaveInstanceState(outState);

		outState.putInt("Track", currentTrackIndex);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// onPrepareOptionsMenu and updateMenuItems keep these items visible or hidden as the state
		// changes.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				if (provider != null)
				{
					provider.setShareHistoryFileName("share_history.xml");

					String share_content = "";
					String title = getTitle().toString();

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(currentTrackIndex);
						if (item != null)
						{
							String itemTitle = item.getTitle();
							String artist = item.getArtist();
							String album = item.getAlbum();
							String itemDate = item.getDate();

							boolean hasArtist = (artist != null && artist.length() > 0);
							boolean hasAlbum = (album != null && album.length() > 0);
							boolean hasDate = (itemDate != null && itemDate.length() > 0);

							// Extra details go in parentheses. For the title "Ep 1", artist "A"
							// and no album or date, the share text is "Ep 1 (A) " followed by the
							// URI; with only a parsable date, the date sits alone inside the
							// parentheses.
							if (hasArtist || hasAlbum || hasDate)
							{
								itemTitle = itemTitle + " (";
								if (hasArtist)
								{
									itemTitle += artist;
									if (hasAlbum)
										itemTitle += ", " + album;
									if (hasDate)
									{
										Date d = DateParser.parse(itemDate);
										if (d != null)
											itemTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (hasAlbum)
								{
									itemTitle += album;
									if (hasDate)
									{
										Date d = DateParser.parse(itemDate);
										if (d != null)
											itemTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (hasDate)
								{
									Date d = DateParser.parse(itemDate);
									if (d != null)
										itemTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
								itemTitle += ")";
							}
							itemTitle += " ";
							share_content = itemTitle + item.getUri();
						}
					}
					else
						share_content = title;

					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, share_content));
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && playerService != null)
			{
				boolean isCurrent = playlist.isSamePlaylist(playerService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// Go to current track shows only when the player holds this playlist and has a
				// current track that differs from the shown one.
				gotoTrackItem.setVisible(isCurrent && currentTrack != -1 && currentTrack != currentTrackIndex);
			}
			else
				gotoTrackItem.setVisible(false);
		}

		if (sDownloadsEnabled && cacheService != null && playlist != null)
		{
			String uri = getCurrentUri();

			AudioItem item = playlist.getItem(currentTrackIndex);
			// The download and cancel items need a downloadable item that is not cached. Download
			// also needs canDownload, cancel needs QUEUED or DOWNLOADING, and delete needs the
			// item to be cached.
			boolean downloadable = (item != null && item.isDownloadable() && !cacheService.isCached(uri));

			if (downloadItem != null)
				downloadItem.setVisible(downloadable && canDownload(uri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(uri));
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
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1)
						loadTrack(currentTrack);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			case R.id.download:
				// Without a bound cache, the same request goes out as a DOWNLOAD intent with
				// AUTOPLAY false, which starts the service.
				if (cacheService != null)
					cacheService.downloadAudio(getCurrentUri(), false, false);
				else
				{
					Intent downloadIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case R.id.cancel_download:
				// Cancel works only through the bound service; there is no intent to fall back on.
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentUri());
				return true;
			case R.id.rewind:
				if (isCurrentTrackPlaying())
				{
					// Rewind moves the player to 0 and clears the saved position of the playlist's
					// current item. The bar resets only when this screen shows the track being
					// played.
					playerService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.setProgress(audioItem.getUri(), 0);
					}
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isCurrentTrackPlaying())
				{
					Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.delete:
				if (cacheService != null)
					cacheService.deleteItem(getCurrentUri());
				else
				{
					Intent deleteIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				return true;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			default:
				// Other items go to ActionBarHelper first and then to the superclass; false comes
				// back only when neither handles the item.
				if (!ActionBarHelper.handleMenuItem(this, item))
				{
					if (!super.onOptionsItemSelected(item))
						return false;
				}
				return true;
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		switch (item.getItemId())
		{
			// Ids 11 to 19 are the ones onCreateContextMenu adds. Item 15 plays in the preferred
			// mode, while item 14 always streams.
			case 15:
				startPlayback(playbackMode);
				return true;
			case 16:
				if (isCurrentTrackActive())
					pausePlayback();
				return true;
			case 17:
				if (isCurrentTrackPlaying())
				{
					Intent stopIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			// AUTOPLAY true makes AudioCacheServiceReceiver start playback when the DOWNLOADED
			// broadcast arrives.
			case 11:
				// download and play
				if (cacheService != null)
					cacheService.downloadAudio(getCurrentUri(), false, true);
				else
				{
					Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);
					startService(intent);
				}
				return true;
			case 12:
				// download, don't play
				if (cacheService != null)
					cacheService.downloadAudio(getCurrentUri(), false, false);
				else
				{
					Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentUri());
				return true;
			case 14:
				startPlayback(PlayMode.STREAM);
				return true;
			case 19:
				if (cacheService != null)
					cacheService.deleteItem(getCurrentUri());
				else
				{
					Intent deleteIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				return true;
			case 18:
				if (isCurrentTrackPlaying())
				{
					playerService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.setProgress(audioItem.getUri(), 0);
					}
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog alertDialog = null;

		switch (id)
		{
		// Dialog id 0 is built by DialogFactory; any other id goes to the superclass.
		case 0:
			alertDialog = DialogFactory.createDialog(this);
			break;
		default:
			alertDialog = super.onCreateDialog(id);
			break;
		}
		return alertDialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
	{
		super.onCreateContextMenu(menu, view, info);

		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Only the header is shown unless both the cache service and a playlist are present.
			if (cacheService != null && playlist != null)
			{
				AudioItem item = playlist.getItem(currentTrackIndex);
				// This branch handles a downloadable item that is not cached yet; the others
				// handle cached or non-downloadable items.
				if (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentUri()))
				{
					// streamed item that is not downloaded
					if (sDownloadsEnabled && canDownload(getCurrentUri()))
					{
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentUri()))
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

					if (canStream(getCurrentUri()))
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);

					// isCurrentTrackActive is false while playerService is null, so isPlaying is
					// called only on a bound player.
					if (isCurrentTrackActive() && playerService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);

					if (isCurrentTrackActive() && (playerService.isPlaying() || playerService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				else if (playerService != null)
				{
					if (!isCurrentTrackActive() || !playerService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);

					if (isCurrentTrackActive() && playerService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);

					if (isCurrentTrackActive() && (playerService.isPlaying() || playerService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				else
				{
					// With no player, isCurrentTrackActive is false, so Play is added without
					// touching playerService.
					if (!isCurrentTrackActive() || !playerService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				// Rewind is offered only when the bar is past 0.
				if (seekBar != null && seekBar.getProgress() > 0)
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

				if (cacheService.isCached(getCurrentUri()))
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	private static void addMenuItem(ContextMenu menu, int itemId, int titleId)
	{
		// Adding only absent ids keeps any id from appearing twice in the menu.
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, titleId);
	}

	final void startProgressTimer()
	{
		if (progressTimer != null)
			progressTimer.start();
	}

	/**
	 * Also makes the current-time text visible again, when that view has been looked up.
	 */
	final void stopProgressTimer()
	{
		if (progressTimer != null)
		{
			progressTimer.stop();
			if (currentTimeText != null)
				currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	void startPlayback(PlayMode mode)
	{
		// Nothing happens without a playlist and a valid shown index.
		if (playlist != null && playlist.isValidIndex(currentTrackIndex))
		{
			if (playerService != null)
			{
				// The player gets this screen's playlist first, so the TRACK_INDEX in the PLAY
				// intent refers to the list shown here.
				playerService.setPlaylist(playlist);
				playerService.refresh();
				playerService.setActive(true);
			}

			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null)
			{
				// Local and embedded items play at once from the seek bar position, and the
				// cache's status is not checked.
				if (item.isLocal() || item.isEmbedded())
				{
					Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrackIndex);
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
					// The resume point is the seek bar's progress, and it is also stored in the
					// cache, so a bar at 90000 sends SEEK_TO 90000.
					int position = getSeekPosition();
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", position);
					if (cacheService != null)
						cacheService.setProgress(item.getUri(), position);
					updateStatusText(CacheStatus.PLAYING);
					startAndBind(intent);
				}
				else if (!item.isUnavailable() && item.isDownloadable())
				{
					if (cacheService != null)
					{
						if (cacheService.isCached(item.getUri()))
						{
							Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrackIndex);
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", position);
							cacheService.setProgress(item.getUri(), position);
							// A cached item shows STREAMING only if the player is already
							// streaming this very track; otherwise it shows PLAYING.
							if (playerService != null && isCurrentTrack(playerService.getCurrentItem().getUri()) && playerService.isStreaming())
								updateStatusText(CacheStatus.STREAMING);
							else
								updateStatusText(CacheStatus.PLAYING);
							startAndBind(intent);
						}
						else if (mode == PlayMode.STREAM)
						{
							Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrackIndex);
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", position);
							cacheService.setProgress(item.getUri(), position);
							if (playerService != null && isCurrentTrack(playerService.getCurrentItem().getUri()) && playerService.isPlayingLocal())
								updateStatusText(CacheStatus.PLAYING);
							else
								updateStatusText(CacheStatus.STREAMING);
							startAndBind(intent);
						}
						else if (canDownload(item.getUri()))
						{
							String uri = item.getUri();
							if (uri != null && uri.length() > 0)
							{
								if (StorageChecker.isAvailable())
								{
									// The seek position is stored first, so playback after the
									// download can resume from it.
									cacheService.setProgress(item.getUri(), getSeekPosition());
									if (!cacheService.downloadAudio(uri, false, true))
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
								else
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
					else
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	final void pausePlayback()
	{
		if (playerService != null && playlist != null)
		{
			// Pause applies only when the player holds this playlist and sits on the shown track.
			// PAUSED is stored in the cache before the PAUSE intent is sent.
			boolean isPlaying = (playlist.isSamePlaylist(playerService.getPlaylist()) && playerService.getTrackIndex() == currentTrackIndex);
			if (isPlaying)
			{
				if (cacheService != null)
					cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
				Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * true shows the pause button, hides the play button and makes a tap on the button strip
	 * pause; false does the reverse.
	 */
	void updatePlayPauseButtons(boolean showingPlay)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener((showingPlay)? pauseClickListener : playClickListener);

		if (playButton != null)	playButton.setVisibility((showingPlay)? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility((showingPlay)? View.VISIBLE : View.GONE);
	}

	private boolean canDownload(String uri)
	{
		boolean bCanDownload = false;

		if (cacheService != null)
		{
			CacheStatus status = cacheService.getStatus(uri);
			// Download is allowed for any status outside QUEUED, DOWNLOADING, DOWNLOADED and
			// PLAYING; with no cache bound it is false.
			if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING)
			{
				bCanDownload = true;
			}
		}
		return bCanDownload;
	}

	private boolean canStream(String uri)
	{
		boolean bCanStream = false;

		if (cacheService != null)
		{
			CacheStatus status = cacheService.getStatus(uri);
			// Streaming is refused while the item streams, downloads, is downloaded, or is playing
			// or paused.
			if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING && status != CacheStatus.PAUSED)
			{
				bCanStream = true;
			}
		}
		return bCanStream;
	}

	private boolean isCurrentTrackPlaying()
	{
		// True whenever the player holds the same playlist, whatever its track or state.
		return (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()));
	}

	private boolean isCurrentTrackActive()
	{
		// Like isCurrentTrackPlaying, but the player's track index must also equal the shown
		// index.
		return (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playerService.getTrackIndex() == currentTrackIndex);
	}

	final boolean isCurrentTrack(String uri)
	{
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}

	private boolean isQueuedOrDownloading(String uri)
	{
		boolean bQueuedOrDownloading = false;

		if (cacheService != null)
		{
			CacheStatus status = cacheService.getStatus(uri);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
			{
				bQueuedOrDownloading = true;
			}
		}
		return bQueuedOrDownloading;
	}

	final String getCurrentUri()
	{
		AudioItem item = (playlist != null) ? playlist.getItem(currentTrackIndex) : null;
		// Returns "" when there is no playlist or no item at the shown index.
		return (item != null) ? item.getUri() : "";
	}

	final void updateCacheStatus(String uri)
	{
		if (cacheService != null)
		{
			updateStatusText(cacheService.getStatus(uri));
		}
	}

	final void updateProgressFromCache(String uri)
	{
		if (cacheService != null)
		{
			int progress = cacheService.getProgress(uri);
			// A saved position of 0 leaves the bar as it was.
			if (progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatTime(progress));
			}
		}
	}

	final void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean visible = gotoTrackItem.isVisible();
			boolean menuVisible = (playerService != null && currentTrackIndex != -1 && isCurrentTrackPlaying()
					&& (playlist != null && playlist.getCurrentIndex() != currentTrackIndex));
			// The menu is invalidated only on a real change, because STATE_CHANGED Playing calls
			// this on every such broadcast.
			if (visible != menuVisible)
			{
				gotoTrackItem.setVisible(menuVisible);
				invalidateOptionsMenu();
			}
		}
	}

	final void updateMenuItems()
	{
		boolean changed = false;
		if (cacheService != null && playlist != null)
		{
			String uri = getCurrentUri();

			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean downloadable = (item != null && item.isDownloadable() && !cacheService.isCached(uri));

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean menuVisible = (downloadable && canDownload(uri));
				if (visible != menuVisible)
				{
					downloadItem.setVisible(menuVisible);
					changed = true;
				}
			}
			if (this.cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				// Here the cancel item follows DOWNLOADING alone.
				boolean menuVisible = (downloadable && cacheService != null && cacheService.getStatus(uri) == CacheStatus.DOWNLOADING);
				if (visible != menuVisible)
				{
					cancelDownloadItem.setVisible(menuVisible);
					changed = true;
				}
			}
			if (this.deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean menuVisible = (item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri()));
				if (visible != menuVisible)
				{
					deleteItem.setVisible(menuVisible);
					changed = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible()) { downloadItem.setVisible(false); changed = true; }
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) { cancelDownloadItem.setVisible(false); changed = true; }
			if (deleteItem != null && deleteItem.isVisible()) { deleteItem.setVisible(false); changed = true; }
		}
		// All changes are batched into one invalidate, which makes onPrepareOptionsMenu run again.
		if (changed)
			invalidateOptionsMenu();
	}

	void loadTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			// An index with no item is ignored, and currentTrackIndex keeps its old value.
			if (item != null)
			{
				currentTrackIndex = trackIndex;
				String item_title = item.getTitle();
				String item_description = item.getDescription();
				String item_date;
				if (item.getDate() != null && item.getDate().length() > 0)
				{
					Date d = DateParser.parse(item.getDate());
					Date now = new Date();
					// A parsed date becomes a span relative to now at minute resolution; a date
					// that cannot be parsed is shown as stored.
					if (d != null)
						item_date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					else
						item_date = item.getDate();
				}
				else
					item_date = "";

				// episode text views
				TextView episode_title_text = (TextView) findViewById(R.id.title_text);
				if (episode_title_text != null)
					episode_title_text.setText(item_title);

				TextView track_text = (TextView) findViewById(R.id.track_text);
				if (currentTrackIndex != -1 && playlist != null)
				{
					// The shown number is one-based: index 0 in a playlist of 12 gives x_of_y with
					// 1 and 12.
					String text = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
					if (track_text != null)
					{
						track_text.setText(text);
						track_text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (track_text != null)
						track_text.setVisibility(View.GONE);
				}

				TextView episode_date_text = (TextView) findViewById(R.id.date_text);
				if (item_date != null && item_date.length() > 0)
				{
					if (episode_date_text != null)
					{
						episode_date_text.setText(item_date);
						episode_date_text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (episode_date_text != null)
						episode_date_text.setVisibility(View.GONE);
				}
				TextView episode_description_text = (TextView) findViewById(R.id.description_text);
				if (episode_description_text != null)
				{
					if (item_description != null)
						episode_description_text.setText(item_description);
					else
						episode_description_text.setText(getString(R.string.no_description));
				}
				TextView episode_artist_heading = (TextView) findViewById(R.id.artist_heading);
				View episode_artist_divider = findViewById(R.id.artist_line);
				TextView episode_artist_text = (TextView) findViewById(R.id.artist_text);
				if ("".length() > 0)
				{
					if (episode_artist_heading != null) episode_artist_heading.setVisibility(View.VISIBLE);
					if (episode_artist_divider != null) episode_artist_divider.setVisibility(View.VISIBLE);
					if (episode_artist_text != null)
					{
						episode_artist_text.setText("");
						episode_artist_text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (episode_artist_heading != null) episode_artist_heading.setVisibility(View.GONE);
					if (episode_artist_divider != null) episode_artist_divider.setVisibility(View.GONE);
					if (episode_artist_text != null)
						episode_artist_text.setVisibility(View.GONE);
				}

				updateCacheStatus(item.getUri());

				if (item.getDuration() > 0)
				{
					setTotalTimeText(TimeFormatter.formatDuration(item.getDuration()));
					if (getSeekBar() != null)
						seekBar.setMax(item.getDuration() * 1000);
				}
				// A saved cache position then overrides the zero left on the bar.
				updateProgressFromCache(item.getUri());

				updateGotoTrackItem();
				updateMenuItems();
				if (playerService != null)
				{
					// The same state mapping as AudioServiceReceiver's STATE_CHANGED is applied
					// here, so a newly loaded track reflects the player at once.
					updatePlayPauseButtons(playerService.isPlaying());
					PlayerState state = playerService.getState();
					if (state == PlayerState.Playing)
					{
						updateSeekBar();
						stopProgressTimer();
						updateStatusText(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
					}
					else if (state == PlayerState.Paused)
					{
						startProgressTimer();
						updateStatusText(CacheStatus.PAUSED);
					}
					else if (state == PlayerState.Stopped)
					{
						resetProgress();
						stopProgressTimer();
						updateStatusText(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
					}
					else if (state == PlayerState.Preparing)
					{
						stopProgressTimer();
						if (playlist != null)
						{
							AudioItem preparingItem = playlist.getItem(currentTrackIndex);
							if (preparingItem != null && preparingItem.isDownloadable() && (cacheService == null || !cacheService.isCached(preparingItem.getUri())))
								setStatusText(getString(R.string.buffering));
						}
					}
				}
				String analytics_id = "Podcast (" + ActionBarHelper.getTitle(this, titleId) + ")";
			}
		}
	}

	void updateStatusText(CacheStatus status)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY leave the line empty; every other status shows its label.
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY)
				statusText.setText(status.getLabel(this));
			else
				statusText.setText("");
		}
	}

	final void setStatusText(String text)
	{
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}

	final CacheStatus resolveCacheState(String uri, CacheStatus serviceStatus)
	{
		CacheStatus cacheStatus;
		if (cacheService != null)
			cacheStatus = cacheService.getStatus(uri);
		else
			cacheStatus = CacheStatus.NONE;
		// The cache's status wins unless it is NONE. A cache DOWNLOADED beats a player PLAYING,
		// and a cache NONE passes PLAYING through.
		return (cacheStatus == CacheStatus.NONE) ? serviceStatus : cacheStatus;
	}

	private int getSeekPosition()
	{
		// Returns 0 when the layout has no seek bar.
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	final void updateSeekBar()
	{
		boolean playingSameTrack = false;
		// The view is looked up again on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && playerService != null)
		{
			playingSameTrack = (playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playerService.getTrackIndex() == currentTrackIndex);
			// A prepared player on this track supplies the max, the position and the total time;
			// otherwise the cache's saved position is shown.
			if (playerService.isPrepared() && playingSameTrack)
			{
				seekBar.setMax(playerService.getDuration());
				int pos = playerService.getPosition();
				if (pos > 0)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.formatTime(pos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = playerService.getDuration();
				if (duration > 0)
					setTotalTimeText(TimeFormatter.formatTime(duration));
				else
					setTotalTimeText("0:00");

				if (playerService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
			else
			{
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem(currentTrackIndex);
				if (cacheService != null && item != null)
				{
					int bytes = cacheService.getProgress(item.getUri());
					if (bytes > 0)
					{
						seekBar.setProgress(bytes);
						setCurrentTimeText(TimeFormatter.formatTime(bytes));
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
			// A new listener is attached on every call; it ignores changes not made by the user.
			seekBar.setOnSeekBarChangeListener(new SeekListener(this));
			// The pause button shows only when the player is playing this same track.
			updatePlayPauseButtons(playerService.isPlaying() && playingSameTrack);
		}
	}

	Runnable progressRunnable = new ProgressRunnable(this);

	final SeekBar getSeekBar()
	{
		// The view is looked up lazily and cached until onStop clears it.
		if (seekBar == null)
			seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		return seekBar;
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}

	final void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	final void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Play button, and the button strip while nothing plays: plays the shown track in the
	 * preferred mode read in onStart.
	 */
	private static final class PlayClickListener implements View.OnClickListener
	{
		private final Podcast16295_Episode episode;

		PlayClickListener(Podcast16295_Episode episode, byte unused)
		{
			this.episode = episode;
		}

		@Override
		public void onClick(View v)
		{
			episode.startPlayback(episode.playbackMode);
		}
	}

	/**
	 * Pause button, and the button strip while playing.
	 */
	private static final class PauseClickListener implements View.OnClickListener
	{
		private final Podcast16295_Episode episode;

		PauseClickListener(Podcast16295_Episode episode, byte unused)
		{
			this.episode = episode;
		}

		@Override
		public void onClick(View v)
		{
			episode.pausePlayback();
		}
	}

	/**
	 * Sets the player flags and playerService, then redraws the seek bar and buttons from the
	 * player.
	 */
	private static final class AudioServiceConnection implements ServiceConnection
	{
		private final Podcast16295_Episode episode;

		AudioServiceConnection(Podcast16295_Episode episode)
		{
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			episode.serviceBound = true;
			episode.serviceBinding = false;
			// Both connections cast the binder to CacheBinder and then cast getService's result to
			// their own service type.
			episode.playerService = (AudioService) ((CacheBinder) binder).getService();
			episode.updateSeekBar();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			episode.serviceBound = false;
			episode.serviceBinding = false;
			episode.playerService = null;
		}
	}

	/**
	 * Sets cacheBound, the flag onStop reads, and asks AudioCacheService for this podcast's cache
	 * file; the receivers' LOADED branch waits for that file name. The saved position is shown
	 * unless the player is on this track.
	 */
	private static final class CacheServiceConnection implements ServiceConnection
	{
		private final Podcast16295_Episode episode;

		CacheServiceConnection(Podcast16295_Episode episode)
		{
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			episode.cacheBound = true;
			episode.cacheBinding = false;
			episode.cacheService = (AudioCacheService) ((CacheBinder) binder).getService();
			episode.cacheService.requestCache("Podcast16295_cache.dat");
			AudioItem item = (episode.playlist != null) ? episode.playlist.getItem(episode.currentTrackIndex) : null;
			if (item != null)
			{
				episode.updateCacheStatus(item.getUri());
				if (!episode.isCurrentTrackActive())
					episode.updateProgressFromCache(item.getUri());
			}
			episode.updateMenuItems();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			episode.cacheBound = false;
			episode.cacheBinding = false;
			episode.cacheService = null;
		}
	}

	/**
	 * Posted by updateSeekBar once a second while playing; updating posts it again.
	 */
	private static final class ProgressRunnable implements Runnable
	{
		private final Podcast16295_Episode episode;

		ProgressRunnable(Podcast16295_Episode episode)
		{
			this.episode = episode;
		}

		@Override
		public void run()
		{
			episode.updateSeekBar();
		}
	}

	/**
	 * A drag by the user moves the player when it is on the track shown here, and always updates
	 * the time text and the position saved in the cache. Programmatic changes are ignored.
	 */
	private static final class SeekListener implements SeekBar.OnSeekBarChangeListener
	{
		private final Podcast16295_Episode episode;

		SeekListener(Podcast16295_Episode episode)
		{
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser)
			{
				if (episode.isCurrentTrackActive())
					episode.playerService.seekTo(progress);
				episode.setCurrentTimeText(TimeFormatter.formatTime(progress));
				if (episode.cacheService != null)
					episode.cacheService.setProgress(episode.getCurrentUri(), progress);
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
	 * Driven by progressTimer while paused: on hides the current time text and off shows it
	 * again, so the text blinks.
	 */
	private static final class ProgressTickListener implements ProgressTimer.ICallback
	{
		private final Podcast16295_Episode episode;

		ProgressTickListener(Podcast16295_Episode episode)
		{
			this.episode = episode;
		}

		@Override
		public void onBlink(boolean on)
		{
			if (episode.currentTimeText != null)
				episode.currentTimeText.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
		}
	}
}
