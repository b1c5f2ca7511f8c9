/*
 * Shows one episode of the current podcast playlist and drives its playback and download through
 * two bound services: AudioService plays, and AudioCacheService keeps download status and saved
 * positions. onStart fetches the shared playlist and shows the track restored from saved state or
 * passed as TRACK_INDEX. It then binds both services and registers three broadcast receivers;
 * onStop saves the cache file and undoes the binding and registration. Buttons, the long-press
 * context menu and the options menu turn user actions into service calls or service intents.
 * Service broadcasts come back through the receivers, which update the status text, seek bar and
 * menu items only when they concern the shown track's URL. trackIndex, the playlist and the two
 * service references are the shared state most methods read, and the references stay null until
 * the connections report in.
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
 * Activity used to manage a podcast episode, and optionally play it.
 */
public class Podcast16298_Episode extends SherlockActivity {

	/**
	 * Static, so every instance shares it; it gates the two Download context items in
	 * onCreateContextMenu and the download-related options in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Resolves the action bar theme in onCreate; being static, one instance serves every episode
	 * screen.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * The shared current playlist from Podcast16298_PlaylistManager, taken in onStart or on a new
	 * intent; while it is null no track can be shown or played.
	 */
	Playlist playlist;

	/**
	 * Index of the action bar title, looked up once in onCreate; a negative result makes the
	 * action bar show the app name instead.
	 */
	int titleIndex = -1;

	/**
	 * Index in playlist of the episode on screen, -1 for none. showTrack sets it only after the
	 * playlist returns an item, and onSaveInstanceState stores it under "Track".
	 */
	int trackIndex = -1;
	/**
	 * Options menu items found in onCreateOptionsMenu; they stay null until the menu exists, so
	 * every visibility update checks them first.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteMenuItem;

	/**
	 * Download progress bar, looked up lazily by the receivers and hidden when a download
	 * finishes, is cancelled or fails.
	 */
	ProgressBar downloadProgress;
	/**
	 * Cached seek bar; several methods look it up again when null, and onStop clears it. Its
	 * positions use the units the service reports through getPosition.
	 */
	SeekBar seekBar;
	TextView timeCurrentView;

	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
	 */
	private boolean shareMenuEnabled = false;

	/**
	 * Mode used by the Play button and the Play context item; onStart replaces this default with
	 * the user's preferred mode.
	 */
	PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Bound service references; null until onServiceConnected and again after onStop or a
	 * disconnect, so every use checks for null.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	boolean serviceBound;
	boolean cacheBound;
	/**
	 * Set when bindService is called and cleared on connect, so onStart and startAndBind don't
	 * bind twice while a connection is pending, and onStop still unbinds a pending one.
	 */
	private boolean bindingRequested;
	private boolean cacheBindingRequested;

	/**
	 * Main-thread handler used to clear the "deleted" status message after a delay.
	 */
	final Handler handler = new Handler();

	/**
	 * Created and registered in onStart only while null, then unregistered and nulled in onStop,
	 * so each is registered at most once per start.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * updatePlayPauseButtons swaps these onto the buttons container, so a tap on the container
	 * plays or pauses to match the visible button.
	 */
	private PlayClickListener playClickListener = new PlayClickListener(this);
	private PauseClickListener pauseClickListener = new PauseClickListener(this);

	private ImageButton playButton;
	private ImageButton pauseButton;

	private View buttonsView;


	/**
	 * bindService and unbindService need the same connection object, so each connection is created
	 * once per activity.
	 */
	private ServiceConnection audioConnection = new AudioConnection(this);

	private ServiceConnection cacheConnection = new CacheConnection(this);

	/**
	 * Blinks the current time while paused; startTimer and stopTimer control it.
	 */
	private ProgressTimer progressTimer = new ProgressTimer(new TimerCallback(this));
	
	/**
	 * Posted on the seek bar 1000 ms ahead while the service plays, so the position display keeps
	 * moving.
	 */
	Runnable positionUpdater = new PositionUpdater(this);

	/**
	 * Returns the seek bar.
	 * 
	 * @return The seek bar.
	 */
	final SeekBar getSeekBar() {

		// Looks the view up only on first use or after onStop cleared it; callers then use the
		// seekBar field directly after a non-null check.
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		return seekBar;
	}

	/**
	 * Returns the cache status of the specified URL.
	 * 
	 * @param url The URL of the file.
	 * @param defaultStatus The status to return if the cache status cannot be determined.
	 * 
	 * @return The status of the URL in the audio cache. If the audio cache is not
	 * available or the status is {@code NONE}, then {@code defaultStatus} is returned.
	 */
	final CacheStatus resolveStatus(final String url, final CacheStatus defaultStatus) {

		CacheStatus status;

		// Without the cache service the status falls back to NONE, which then yields
		// defaultStatus.
		if(audioCacheService != null) {

			status = audioCacheService.getStatus(url);
		}
		else {

			status = CacheStatus.NONE;
		}

		// A real status wins over the default: with PLAYING as default, a DOWNLOADED item shows
		// DOWNLOADED and a NONE item shows PLAYING.
		return status == CacheStatus.NONE ? defaultStatus : status;
	}

	/**
	 * Loads the track at the specified index.
	 * 
	 * @param index The index of the track in the playlist.
	 */
	private void showTrack(final int index) {

		// Does nothing without a playlist or when the index has no item, leaving trackIndex and
		// the screen as they were.
		if(playlist != null) {

			AudioItem item = playlist.getItem(index);

			if(item != null) {

				// trackIndex is set before anything else because getCurrentUrl, the menu updates
				// and the status lookups below all read it.
				trackIndex = index;

				String title = item.getTitle();
				String description = item.getDescription();
				String date = "";

				// A parsed date is shown relative to now in abbreviated form; an unparseable
				// string is shown as given, and a missing or empty one hides the date view.
				if(item.getDate() != null && item.getDate().length() > 0) {

					Date dt = DateParser.parse(item.getDate());
					Date now = new Date();

					if(dt != null)
						date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						date = item.getDate();
				}

				TextView titleView = (TextView)findViewById(R.id.title_text);

				if(titleView != null)
					titleView.setText(title);

				TextView trackView = (TextView)findViewById(R.id.track_text);
				String trackSummary = "";

				// The summary is 1-based: index 2 in a playlist of 10 goes to x_of_y as 3 and 10.
				if(trackIndex != -1 && playlist != null) {

					trackSummary = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

					if(trackView != null) {

						trackView.setText(trackSummary);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else if(trackView != null) {

					trackView.setVisibility(View.GONE);
				}

				TextView dateView = (TextView)findViewById(R.id.date_text);

				if(date != null && date.length() > 0) {

					if(dateView != null) {

						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else if(dateView != null) {

					//	No date.
					dateView.setVisibility(View.GONE);
				}

				TextView descriptionView = (TextView)findViewById(R.id.description_text);

				if(descriptionView != null) {

					// A missing description shows the no_description string, so the previous
					// track's text doesn't stay on screen.
					if(description != null)
						descriptionView.setText(description);
					else
						descriptionView.setText(getString(R.string.no_description));
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				String artist = "";

				if(artist.length() > 0) {

					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if(artistText != null) {

						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {

					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if(artistLine != null)
						artistLine.setVisibility(View.GONE);

					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// Status and saved progress come from the cache service and are skipped while it
				// is unbound; CacheConnection applies the saved progress once it binds.
				refreshStatus(item.getUri());

				// A positive duration sets the total time and a bar range scaled by 1000, so a
				// duration of 90 gives a maximum of 90000; zero leaves the previous range.
				if(item.getDuration() > 0) {

					setTimeTotal(TimeFormatter.formatDuration(item.getDuration()));

					if(getSeekBar() != null)
						seekBar.setMax(item.getDuration() * 1000);
				}

				// The saved position is applied after the range, so the previous track's maximum
				// doesn't clamp it.
				refreshProgress(item.getUri());

				updateGoToItem();
				updateMenuItems();

				// When bound, the buttons, timer and status mirror the service's state, with the
				// same handling AudioServiceReceiver applies to STATE_CHANGED.
				if(audioService != null) {

					updatePlayPauseButtons(audioService.isPlaying());

					PlayerState playerState = audioService.getState();

					// Playing stops the blink and restarts the position updates; a cache status
					// such as STREAMING replaces the plain PLAYING label.
					if(playerState == PlayerState.Playing) {

						updateProgressDisplay();
						stopTimer();

						setStatusText(resolveStatus(getCurrentUrl(), CacheStatus.PLAYING));
					}
					else if(playerState == PlayerState.Paused) {

						// Paused starts the blink timer on the current time.
						startTimer();

						setStatusText(CacheStatus.PAUSED);
					}
					else if(playerState == PlayerState.Stopped) {

						resetProgress();
						stopTimer();

						setStatusText(resolveStatus(getCurrentUrl(), CacheStatus.STOPPED));
					}
					else if(playerState == PlayerState.Preparing) {

						// While preparing, "buffering" is shown only for a downloadable item the
						// cache doesn't hold yet; local and cached items keep their status text.
						stopTimer();

						if(playlist != null) {

							AudioItem audioItem = playlist.getItem(trackIndex);

							if(audioItem != null && audioItem.isDownloadable() && 
									(audioCacheService == null || audioCacheService.isCached(audioItem.getUri()) == false)) {

								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				String podcastTitle = "Podcast (" + ActionBarHelper.getTitle(this, titleIndex) + ")";
			}
		}
	}

	/**
	 * Starts the {@code AudioService} class with the specified {@code intent} and binds
	 * to it.
	 * 
	 * <p>If the service is already bound to this activity, then no binding is performed,
	 * but the progress display and buttons are updated as part of this method.</p>
	 * 
	 * @param intent The intent to pass to {@code startService}.
	 */
	private void startAndBind(final Intent intent) {

		// startService comes first so the service keeps running after this activity unbinds in
		// onStop; the intent also carries the action and extras to it.
		startService(intent);

		// When already bound, only the display is refreshed here; otherwise AudioConnection
		// refreshes it on connect.
		if(serviceBound == false) {

			bindingRequested = true;

			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else {

			updateProgressDisplay();
		}
	}

	/**
	 * Add a menu item to the specified {@code ContextMenu} object.
	 * @param menu The menu
	 * @param id The ID of the item.
	 * @param titleId The resource ID of the item's title. 
	 */
	private static void addMenuItem(final ContextMenu menu, final int id, final int titleId) {

		// Skips ids already in the menu, so an item reached by two branches appears once.
		if(menu.findItem(id) == null)
			menu.add(0, id, 0, titleId);
	}

	/**
	 * Sets the specified status to the status TextView.
	 * 
	 * @param status The status to display.
	 */
	private void setStatusText(final CacheStatus status) {

		if(statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);

		if(statusView != null) {

			// STOPPED and READY clear the text rather than showing a label; every other status
			// shows its label.
			if(status == CacheStatus.STOPPED || status == CacheStatus.READY)
				statusView.setText("");
			else
				statusView.setText(status.getLabel(this));
		}
	}

	/**
	 * Starts a new intent to play an audio item.
	 * 
	 * @param playMode The play mode to use.
	 */
	private void playTrack(final PlayMode playMode) {

		// Nothing happens without a playlist or a valid trackIndex.
		if(playlist != null && playlist.isValidIndex(trackIndex)) {

			// A bound service receives this playlist before the PLAY intent, so the TRACK_INDEX
			// extra refers to it.
			if(audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setActive(true);
			}

			final AudioItem item = playlist.getItem(trackIndex);

			if(item != null) {

				// Three cases: local or embedded items play at once; remote downloadable items
				// play from the cache, stream or download; any other item is ignored.
				if(item.isLocal() || item.isEmbedded()) {

					//	Local and embedded items are passed straight to the audio service.
					Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);

					// The start position is the seek bar's progress, or 0 without a bar, and the
					// same value is stored as the item's saved progress.
					int seekTo = getSeekPosition();

					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekTo);

					if(audioCacheService != null)
						audioCacheService.setProgress(item.getUri(), seekTo);

					setStatusText(CacheStatus.PLAYING);

					startAndBind(intent);
				}
				else if(!item.isLocal() && item.isDownloadable()) {

					if(audioCacheService != null) {

						if(audioCacheService.isCached(item.getUri())) {

							Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);

							int seekTo = getSeekPosition();

							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekTo);

							audioCacheService.setProgress(item.getUri(), seekTo);

							// A cached item is labelled STREAMING only when the service is already
							// streaming this same URL; otherwise PLAYING.
							if(audioService == null ||
									!isCurrentUrl(audioService.getCurrentItem().getUri()) ||
									!audioService.isStreaming()) {

								setStatusText(CacheStatus.PLAYING);
							}
							else {

								setStatusText(CacheStatus.STREAMING);
							}

							startAndBind(intent);
						}
						else if(playMode == PlayMode.STREAM) {

							Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);

							int seekTo = getSeekPosition();

							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekTo);

							audioCacheService.setProgress(item.getUri(), seekTo);

							// In stream mode, the label is PLAYING only when the service is
							// already playing this same URL from the device. A fresh start is
							// labelled STREAMING.
							if(audioService == null ||
									!isCurrentUrl(audioService.getCurrentItem().getUri()) ||
									!audioService.isPlayingLocal()) {

								setStatusText(CacheStatus.STREAMING);
							}
							else {

								setStatusText(CacheStatus.PLAYING);
							}

							startAndBind(intent);
						}
						else {

							//	Don't download if the item is being downloaded.

							if(canDownload(item.getUri())) {

								// Reached outside STREAM mode for an uncached item that
								// canDownload accepts, so an item already queued, downloading,
								// downloaded or playing isn't fetched again; the URL must be
								// non-empty.
								String itemUrl = item.getUri();

								if(itemUrl != null && itemUrl.length() > 0) {

									// Without available storage only a toast is shown and nothing
									// starts.
									if(StorageChecker.isAvailable()) {

										// The position is stored first, and the call uses the same
										// arguments as context item 11, "download and play".
										audioCacheService.setProgress(item.getUri(), getSeekPosition());

										if(!audioCacheService.downloadAudio(itemUrl, false, true)) {

											//	Downloading failed.
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else {

										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else {

						//	Problem with the audio cache service.

						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Show either the play or pause button.
	 * 
	 * @param playing If {@code true}, the pause button is shown. Otherwise,
	 * the play button is shown.
	 */
	@SuppressWarnings("deprecation")
	private void updatePlayPauseButtons(final boolean playing) {

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		// The container's click action follows the state: while playing a tap pauses, otherwise a
		// tap plays.
		if(buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		// Exactly one of the two buttons is visible after each call.
		if(playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if(pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns {@code true} if the specified URL can be downloaded,
	 * which will be the case when the audio cache is available and the URL
	 * is not queued, downloading, downloaded or playing.
	 * 
	 * @param url The URL of the file.
	 * 
	 * @return {@code true} if the item can be downloaded, or {@code false}
	 * if it cannot.
	 */
	private boolean canDownload(final String url) {

		boolean downloadable = false;

		// Without the cache service nothing counts as downloadable; statuses such as NONE,
		// CANCELLED or ERROR allow a new download.
		if(audioCacheService != null) {

			CacheStatus status = audioCacheService.getStatus(url);

			downloadable = status != CacheStatus.QUEUED &&
					status != CacheStatus.DOWNLOADING &&
					status != CacheStatus.DOWNLOADED &&
					status != CacheStatus.PLAYING;
		}

		return downloadable;
	}

	/**
	 * Returns {@code true} if the {@code AudioService} class is playing from the
	 * current playlist, or {@code false} if it is not, or is playing from a different
	 * playlist.
	 * 
	 * @return See above.
	 */
	private boolean isPlaylistPlaying() {

		// True when the service's current item belongs to this playlist, whatever track is shown;
		// isCurrentTrack adds the track index check.
		return audioService != null && 
				playlist != null && 
				playlist.contains(audioService.getCurrentItem());
	}

	/**
	 * Returns {@code true} if the podcast is queued, or being downloaded.
	 * 
	 * @return See above.
	 */
	private boolean isQueuedOrDownloading(final String url) {

		boolean queued = false;

		// False whenever the cache service is unbound.
		if(audioCacheService != null) {

			CacheStatus status = audioCacheService.getStatus(url);

			queued = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		}

		return queued;
	}

	/**
	 * Returns {@code true} if the audio service is playing the episode represented
	 * by this podcast.
	 * 
	 * @return See above.
	 */
	private boolean isCurrentTrack() {

		return audioService != null && 
				playlist != null && 
				playlist.contains(audioService.getCurrentItem()) &&
				audioService.getTrackIndex() == trackIndex;
	}

	/**
	 * Returns {@code true} if the specified {@code url} is the same as the
	 * currently loaded item.
	 * 
	 * @param url The URL to compare
	 * with the currently loaded item.
	 * 
	 * @return {@code true} if the URL is not empty and equals the URL of the currently loaded item.
	 */
	final boolean isCurrentUrl(final String url) {

		// A null or empty URL never matches, so an empty getCurrentUrl can't match an empty
		// broadcast extra.
		return url != null && url.length() > 0 && url.equals(getCurrentUrl());
	}

	/**
	 * Pauses the {@code AudioService} service, if this {@link Podcast16298_Episode} is currently playing.
	 */
	final void pauseIfPlaying() {

		if(audioService != null && playlist != null) {

			// Acts only when the service is on this playlist and on the shown track; the cache
			// records PAUSED before the PAUSE intent reaches the service.
			if(playlist.contains(audioService.getCurrentItem()) && audioService.getTrackIndex() == trackIndex) {

				if(audioCacheService != null)
					audioCacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);

				startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

	/**
	 * Sets a text status message.
	 * 
	 * @param message The message to display.
	 */
	final void setStatusMessage(final String message) {

		// Shares statusView with setStatusText, so a free-text message and a status label
		// overwrite each other.
		if(statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);

		if(statusView != null)
			statusView.setText(message);
	}

	/**
	 * Returns the current seek position, or 0 if the seek bar does not exist.
	 * @return The current seek position.
	 */
	private int getSeekPosition() {

		// Used as the SEEK_TO start position and the saved progress when playback starts.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Updates the status text view.
	 * 
	 * @param url The URL whose status is to be fetched. The status is looked up
	 * in the audio cache.
	 */
	final void refreshStatus(final String url) {

		// Leaves the text unchanged while the cache service is unbound.
		if(audioCacheService != null) {

			setStatusText(audioCacheService.getStatus(url));
		}
	}

	/**
	 * Returns the URL of the currently loaded item.
	 * @return The URL or an empty string, if no item is loaded.
	 */
	final String getCurrentUrl() {

		//	Use the playlist to get the current loaded item.
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		// Returns an empty string rather than null when there is no playlist or item, so callers
		// never receive null.
		return item != null ? item.getUri() : "";
	}

	/**
	 * Updates the cached progress of the specified URL.
	 * 
	 * @param url The URL whose cached progress is to be fetched. The progress is looked up
	 * in the audio cache, and is shown only if it is positive.
	 */
	final void refreshProgress(final String url) {

		if(audioCacheService != null) {

			int progress = audioCacheService.getProgress(url);

			// A stored progress of 0 leaves the seek bar and time text as they are.
			if(progress > 0) {

				if(getSeekBar() != null) {

					seekBar.setProgress(progress);

					setTimeCurrent(TimeFormatter.formatTime(progress));
				}
			}
		}
	}

	/**
	 * Displays or hides the 'Goto current track' menu item, based on
	 * whether the track is currently playing.
	 */
	final void updateGoToItem() {

		if(goToTrackItem != null) {

			boolean visible = goToTrackItem.isVisible();
			// Needed when the service plays from this playlist but the playlist's current index
			// differs from the shown track, so the user can jump to what is playing.
			boolean needsVisible = audioService != null && 
					trackIndex != -1 &&
					isPlaylistPlaying() &&
					(playlist != null && playlist.getCurrentIndex() != trackIndex);

			Playlist global = playlist;
			AudioService service = audioService;

			// The menu is rebuilt only when the visibility actually changes.
			if(visible != needsVisible) {

				goToTrackItem.setVisible(needsVisible);

				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Sets the total time text.
	 * 
	 * @param time The total time.
	 */
	private void setTimeTotal(final String time) {

		if(timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);

		if(timeTotalView != null)
			timeTotalView.setText(time);
	}

	/**
	 * Views cached on first use; onStop clears statusView, and onDestroy releases imageView.
	 */
	private TextView statusView;
	private TextView timeTotalView;
	private ImageView imageView;

	/**
	 * Displays or hides the Download and Delete menu items, based on
	 * whether the current item is downloaded.
	 */
	final void updateMenuItems() {

		boolean update = false;

		// Without the cache service or a playlist all three items are hidden.
		if(audioCacheService == null || playlist == null) {

			//	Cannot display either item...
			if(downloadItem != null && downloadItem.isVisible()) {

				downloadItem.setVisible(false);

				update = true;
			}

			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {

				cancelDownloadItem.setVisible(false);

				update = true;
			}

			if(deleteMenuItem != null && deleteMenuItem.isVisible()) {

				deleteMenuItem.setVisible(false);

				update = true;
			}
		}
		else {

			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// downloadable means the item can be downloaded and isn't cached yet; it gates
			// Download and Cancel, while Delete needs the item cached.
			boolean downloadable = item != null && item.isDownloadable() && audioCacheService.isCached(url) == false;

			if(downloadItem != null) {

				boolean visible = downloadItem.isVisible();
				// Download also needs a status that canDownload accepts.
				boolean canDownload = downloadable && canDownload(url);

				if(visible != canDownload) {

					downloadItem.setVisible(canDownload);

					update = true;
				}
			}

			if(cancelDownloadItem != null) {

				boolean visible = cancelDownloadItem.isVisible();
				// In this method Cancel shows only while the status is DOWNLOADING.
				boolean needsVisible = downloadable && audioCacheService != null && audioCacheService.getStatus(getCurrentUrl()) == CacheStatus.DOWNLOADING;

				if(visible != needsVisible) {

					cancelDownloadItem.setVisible(needsVisible);

					update = true;
				}
			}

			if(deleteMenuItem != null) {

				boolean visible = deleteMenuItem.isVisible();
				boolean needsVisible = item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUrl());

				if(visible != needsVisible) {

					deleteMenuItem.setVisible(needsVisible);

					update = true;
				}
			}
		}

		// The menu is rebuilt once, and only if some visibility changed.
		if(update)
			invalidateOptionsMenu();
	}

	/**
	 * Set the current time.
	 * 
	 * @param text The current time text.
	 */
	final void setTimeCurrent(final String text) {

		if(timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);

		if(timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Resets the seek bar and current time text to zero.
	 */
	final void resetProgress() {

		// Looks the bar up when onStop has cleared it, then shows position 0 with the matching
		// time text.
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null)
			seekBar.setProgress(0);

		setTimeCurrent("0:00");
	}

	/**
	 * Prepares the seek bar for playback, updates the total time,
	 * and updates the playback position.
	 */
	final void updateProgressDisplay() {

		// The seek bar is always looked up again, because onStop may have cleared the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		// Without a bound audio service nothing changes; AudioConnection calls this again once
		// connected.
		if(seekBar != null && audioService != null) {

			// isSame holds only when the service is on this playlist and on the shown track; only
			// then are the service's position and duration used.
			boolean isSame = 
					playlist != null &&
					playlist.contains(audioService.getCurrentItem()) &&
					audioService.getTrackIndex() == trackIndex;

			if(audioService.isPrepared() && isSame) {

				// Range and position both come from the service, and the total time is formatted
				// from getDuration rather than the item's duration.
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();

				if(position > 0) {

					seekBar.setProgress(position);

					setTimeCurrent(TimeFormatter.formatTime(position));
				}
				else {

					seekBar.setProgress(0);

					setTimeCurrent("0:00");
				}

				int duration = audioService.getDuration();

				if(duration > 0) {

					setTimeTotal(TimeFormatter.formatTime(duration));
				}
				else {

					setTimeTotal("0:00");
				}

				// While playing, positionUpdater runs this method again a second later, and that
				// run posts it again for as long as the service plays.
				if(audioService.isPlaying()) {

					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
			else {

				//	Sync the seek bar to the loaded item.
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

				// Otherwise the bar shows this item's saved cache progress, or 0 when none is
				// stored or the cache is unbound.
				if(audioCacheService != null && item != null) {

					int progress = audioCacheService.getProgress(item.getUri());

					if(progress > 0) {

						seekBar.setProgress(progress);

						setTimeCurrent(TimeFormatter.formatTime(progress));
					}
					else {

						seekBar.setProgress(0);

						setTimeCurrent("0:00");
					}
				}
				else {

					seekBar.setProgress(0);
				}
			}

			// A new SeekListener is attached on each call; it reacts only to changes made by the
			// user.
			seekBar.setOnSeekBarChangeListener(new SeekListener(this));

			// The pause button shows only if the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && isSame);
		}
	}

	/**
	 * Stops the progress timer.
	 */
	final void stopTimer() {

		if(progressTimer != null)
			progressTimer.stop();
	}

	/**
	 * Starts the progress timer.
	 */
	final void startTimer() {

		// Starts only after setTimeCurrent has found timeCurrentView, and makes the view visible
		// so the blink starts from a shown state.
		if(progressTimer != null && timeCurrentView != null) {

			progressTimer.start();

			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
	@Override
	public void onBackPressed() {

		// The hook runs before finish closes the activity.
		ActivityHooks.onBackPressed(this);

		finish();
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {

		// Ids are those added in onCreateContextMenu: 11 download and play, 12 download, 13
		// cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
		switch(item.getItemId()) {

		case 11:

			//	Download and play.
			if(audioCacheService != null) {

				// With the service bound the call is direct; otherwise a DOWNLOAD intent carrying
				// FROM_URI and AUTOPLAY goes to the same service, and startService starts it if it
				// isn't running.
				audioCacheService.downloadAudio(getCurrentUrl(), false, true);
			}
			else {

				//	Use a service intent.
				Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);

				startService(intent);
			}

			break;

		case 12:

			//	Download.
			if(audioCacheService != null) {

				audioCacheService.downloadAudio(getCurrentUrl(), false, false);
			}
			else {

				//	Use a service intent.
				Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);

				startService(intent);
			}

			break;

		// Play uses the preferred mode, while item 14 always streams.
		case 15:

			//	Play.
			playTrack(playMode);
			break;

		case 14:

			//	Stream.
			playTrack(PlayMode.STREAM);
			break;

		// Pause applies only when the service is on the shown track.
		case 16:

			//	Pause.
			if(isCurrentTrack())
				pauseIfPlaying();
			break;

		case 17:

			//	Stop.
			if(isPlaylistPlaying())
				startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			break;

		case 13:

			//	Cancel download.
			if(audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentUrl());

			break;

		case 19:

			//	Delete.
			if(audioCacheService != null) {

				audioCacheService.deleteItem(getCurrentUrl());
			}
			else {

				//	Use a service intent.
				Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUrl());

				startService(intent);
			}

			break;

		// Rewind seeks the service to 0 and stores 0 as the saved progress of the playlist's
		// current item; the bar resets only when that item is the shown track.
		case 18:

			//	Rewind.
			if(isPlaylistPlaying()) {

				audioService.seekTo(0);

				if(audioCacheService != null && playlist != null) {

					AudioItem audioItem = playlist.getCurrentItem();

					if(audioItem != null)
						audioCacheService.setProgress(audioItem.getUri(), 0);
				}

				if(getSeekBar() != null && isCurrentTrack()) {

					seekBar.setProgress(0);

					setTimeCurrent("0:00");
				}
			}
			break;

		default:

			// Ids not handled here go to the superclass, and only those can return false.
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onCreate(android.os.Bundle)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast16298);

		// A local view, not the statusView field; a colour string that ColorParser rejects leaves
		// the default colour.
		TextView statusView = (TextView)findViewById(R.id.status_text);

		if(statusView != null) {

			try {

				statusView.setTextColor(ColorParser.parseColor("#bebebe"));

			}
			catch (IllegalArgumentException iae) {

				//	Keep the default text color.
			}
		}

		//	Play and Pause button touch handlers, and context menu initialization.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		// Play, pause and the container each get the context menu, so a long press on any of them
		// reaches onCreateContextMenu.
		if(playButton != null) {

			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if(pauseButton != null) {

			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if(buttonsView != null) {

			registerForContextMenu(buttonsView);
		}

		// The title index is computed once and kept for showTrack and the action bar title.
		if(titleIndex == -1)
			titleIndex = ActionBarHelper.getTitleIndex(this, "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298");

		ActionBar actionBar = getSupportActionBar();

		if(actionBar != null) {

			ActionBarHelper.setupActionBar(actionBar, true, themeHelper.resolveTheme(this, "classic"));

			if(titleIndex >= 0)
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleIndex));
			else
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
		}

		View backgroundFrosting = this.findViewById(R.id.background_frosting);

		if(backgroundFrosting != null)
			backgroundFrosting.setBackgroundColor(0x7f333333);

		// Restores the saved "Track" index; onStart shows it once a playlist is available.
		if(savedInstanceState != null) {

			//	Track index is the only thing to restore manually.
			trackIndex = savedInstanceState.getInt("Track");

			if(playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		// With a playlist but no restored track, the launching intent's TRACK_INDEX picks the
		// track, and the session's current playlist replaces the field.
		if(playlist != null && trackIndex == -1) {

			Intent intent = getIntent();

			if(intent != null) {

				int sessionIndex = intent.getIntExtra("TRACK_INDEX", -1);
				Playlist sessionPlaylist = Podcast16298_PlaylistManager.getCurrentPlaylist();

				playlist = sessionPlaylist;

				showTrack(sessionIndex);
			}
		}

		ActivityHooks.onCreate(this);

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, view, menuInfo);

		if(menu != null) {

			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Only the header is added until the cache service is bound and a playlist exists.
			if(audioCacheService != null && playlist != null) {

				AudioItem item = playlist.getItem(trackIndex);

				// An uncached downloadable item gets download, cancel and stream items; every
				// other item gets play controls.
				if(item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentUrl())) {

					//	Allow downloads only if downloading is enabled.
					if(downloadEnabled && canDownload(getCurrentUrl())) {

						//	If the item is not downloaded, then display Download and Download and Play.
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if(isQueuedOrDownloading(getCurrentUrl()))
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

					String url = getCurrentUrl();
					CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(url) : CacheStatus.NONE;

					// For example, a NONE or CANCELLED status offers Stream, while PAUSED or
					// DOWNLOADED doesn't.
					if(status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED)
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);

					if(isCurrentTrack() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);

					if(isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				else if(audioService != null) {

					//	Display only playback options, and only if the audio service
					//	exists.
					if(!isCurrentTrack() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);

					if(isCurrentTrack() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);

					if(isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				else if(!isCurrentTrack() || !audioService.isPlaying()) {

					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				// Rewind appears only once the seek bar has moved past 0; the field may still be
				// null if the bar was never looked up.
				if(seekBar != null && seekBar.getProgress() > 0)
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

				// Delete depends only on the file being cached, whichever branch ran above.
				if(audioCacheService.isCached(getCurrentUrl()))
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(final int dialogId) {

		Dialog dialog;

		switch(dialogId) {

		// Dialog 0 comes from DialogFactory; other ids go to the superclass.
		case 0:

			dialog = DialogFactory.createDialog(this);
			break;

		default:

			dialog = super.onCreateDialog(dialogId);
			break;
		}

		return dialog;
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The references are kept so updateMenuItems, updateGoToItem and onPrepareOptionsMenu can
		// change visibility later.
		goToTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);

		cancelDownloadItem = menu.findItem(R.id.cancel_download);

		deleteMenuItem = menu.findItem(R.id.delete);

		if(shareMenuEnabled) {

			MenuItem shareItem = menu.findItem(R.id.share); 

			if(shareItem != null) {

				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();

				if(shareActionProvider != null) {

					// Set history filename.
					shareActionProvider.setShareHistoryFileName("share_history.xml");

					// The shared text is the title, then any of artist, album and date in
					// parentheses separated by commas, then a space and the URL; with only an
					// album it reads title (album) url.
					String shareSubject = "";
					String fallbackShareSubject = getTitle().toString();

					if(playlist != null) {

						AudioItem audioItem = playlist.getItem(trackIndex);

						if(audioItem != null) {

							String title = audioItem.getTitle();
							String artist = audioItem.getArtist();
							String album = audioItem.getAlbum();
							String albumDate = audioItem.getDate();

							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasDate = albumDate != null && albumDate.length() > 0;

							if(hasArtist || hasAlbum || hasDate) {

								title += " (";

								if(hasArtist) {

									title += artist;

									if(hasAlbum) {

										title += ", " + album;
									}

									if(hasDate) {

										Date dt = DateParser.parse(albumDate);

										// A date DateParser can't read is left out, so the
										// parentheses hold only the artist and any album.
										if(dt != null)
											title += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if(hasAlbum) {

									title += album;

									if(hasDate) {

										Date dt = DateParser.parse(albumDate);

										if(dt != null)
											title += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if(hasDate) {

									Date dt = DateParser.parse(albumDate);

									if(dt != null)
										title += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}

								title += ")";
							}

							title += " ";

							title += audioItem.getUri();

							shareSubject = title;
						}
					}
					else {

						// Without a playlist the activity title is shared instead; with a playlist
						// but no item, the subject stays empty.
						shareSubject = fallbackShareSubject;
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);

					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareSubject));

					//	Set the share intent.
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else {

			// Sharing is disabled, so the item is removed from the menu.
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.setupMenu(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onDestroy()
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {

		ActivityHooks.onDestroy(this);

		// The blink timer stops before teardown; imageView's drawables are released after it.
		stopTimer();

		super.onDestroy();

		if(imageView != null) {

			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);

			imageView = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		if(intent != null) {

			// setIntent keeps the new intent for later getIntent calls, such as the TRACK_INDEX
			// lookup in onStart.
			setIntent(intent);

			int sessionIndex = intent.getIntExtra("TRACK_INDEX", -1);
			Playlist sessionPlaylist = Podcast16298_PlaylistManager.getCurrentPlaylist();

			// The session playlist replaces the current one only when it exists, and a missing
			// TRACK_INDEX (-1) keeps the shown track.
			if(sessionPlaylist != null)
				playlist = sessionPlaylist;

			if(sessionIndex != -1)
				showTrack(sessionIndex);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean handled = true;

		switch(item.getItemId()) {

		case R.id.preferences:

			//	Start the Preferences activity.
			startActivity(new Intent(this, PodcastPreferences.class));
			break;

		case R.id.goto_current_track:

			if(playlist != null) {

				// Jumps to the playlist's current index; -1 means nothing is current, and a toast
				// says so.
				int currentIndex = playlist.getCurrentIndex();

				if(currentIndex != -1)
					showTrack(currentIndex);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			else {

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.download:

			// Same direct-call or intent path as context item 12.
			if(audioCacheService != null) {

				audioCacheService.downloadAudio(getCurrentUrl(), false, false);
			}
			else {

				//	Use a service intent.
				Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);

				startService(intent);
			}

			break;

		case R.id.cancel_download:

			if(audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentUrl());

			break;

		case R.id.delete:

			if(audioCacheService != null) {

				audioCacheService.deleteItem(getCurrentUrl());
			}
			else {

				//	Use a service intent.
				Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUrl());

				startService(intent);
			}

			break;

		case R.id.rewind:

			// Same steps as context item 18.
			if(isPlaylistPlaying()) {

				audioService.seekTo(0);

				if(audioCacheService != null && playlist != null) {

					AudioItem audioItem = playlist.getCurrentItem();

					if(audioItem != null)
						audioCacheService.setProgress(audioItem.getUri(), 0);
				}

				if(getSeekBar() != null && isCurrentTrack()) {

					seekBar.setProgress(0);

					setTimeCurrent("0:00");
				}
			}
			break;

		case R.id.stop:

			if(isPlaylistPlaying())
				startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			break;

		default:

			// Other items go first to ActionBarHelper, then to the superclass if ActionBarHelper
			// doesn't handle them.
			if(!ActionBarHelper.handleMenuItem(this, item))
				handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {

		ActivityHooks.onPause(this);

		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {

		super.onPrepareDialog(id, dialog);
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onPrepareOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if(goToTrackItem != null) {

			// Go to track needs both the playlist and the service; it shows when the service plays
			// from this playlist and the current index is set and differs from the shown track.
			if(playlist == null || audioService == null) {

				goToTrackItem.setVisible(false);
			}
			else {

				boolean same = playlist.contains(audioService.getCurrentItem());
				int sessionIndex = playlist.getCurrentIndex();

				goToTrackItem.setVisible(same && sessionIndex != -1 && sessionIndex != trackIndex);
			}
		}

		// Download items need downloading enabled, the cache service and a playlist, otherwise all
		// three hide; here Cancel shows while the item is queued as well as downloading.
		if(downloadEnabled && audioCacheService != null && playlist != null) {

			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isDownloadable() && audioCacheService.isCached(url) == false;

			if(downloadItem != null) {

				downloadItem.setVisible(downloadable && canDownload(url));
			}

			if(cancelDownloadItem != null) {

				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(url));
			}

			if(deleteMenuItem != null) {

				deleteMenuItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUrl()));
			}
		}
		else {

			if(downloadItem != null) {

				downloadItem.setVisible(false);
			}

			if(cancelDownloadItem != null) {

				cancelDownloadItem.setVisible(false);
			}

			if(deleteMenuItem != null) {

				deleteMenuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onResume()
	 */
	@Override
	protected void onResume() {

		super.onResume();

		ActivityHooks.onResume(this);
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {

		return super.onRetainNonConfigurationInstance();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// -1 is saved too, so the next onCreate restores "no track".
		outState.putInt("Track", trackIndex);
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onStart()
	 */
	@Override
	protected void onStart() {

		super.onStart();

		ActivityHooks.onStart(this);

		// The playlist is fetched only if not already set, for example by onNewIntent.
		if(playlist == null)
			playlist = Podcast16298_PlaylistManager.getCurrentPlaylist();

		if(playlist != null && trackIndex != -1) {

			//	If the track index is not -1, then it was restored,
			//	so update the display for that track index.
			showTrack(trackIndex);
		}
		else if(playlist != null) {

			//	Use the track index passed with the intent instead.
			Intent intent = getIntent();

			if(intent != null) {

				int sessionIndex = intent.getIntExtra("TRACK_INDEX", -1);

				if(sessionIndex != -1)
					showTrack(sessionIndex);
			}
		}

		// Read on every start, so a change made in the preferences screen applies when the user
		// comes back.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding happens once per start; the flags block a second bindService while a connection
		// is pending, and the START intent carries the PLAYER_TYPE value the PLAY intents use.
		if(serviceBound == false && bindingRequested == false) {

			//	Bind the AudioService service connection.
			bindingRequested = true;

			Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, getApplicationContext(), AudioService.class);

			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if(cacheBound == false && cacheBindingRequested == false) {

			//	Bind the AudioCacheService service connection.
			cacheBindingRequested = true;

			Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}

		// AudioServiceReceiver handles state, now-playing text, position, track and error
		// broadcasts.
		if(audioReceiver == null) {

			//	Register a receiver for the audio service.
			IntentFilter intentFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver(this);

			if(audioReceiver != null)
				registerReceiver(audioReceiver, intentFilter);
		}

		if(downloaderReceiver == null) {

			//	Create a receiver to manage messages dispatched
			//	by the download service.
			IntentFilter downloadFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.DOWNLOADED");

			downloadFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver(this);

			if(downloaderReceiver != null)
				registerReceiver(downloaderReceiver, downloadFilter);
		}

		if(audioCacheReceiver == null) {

			//	Create a receiver to manage messages dispatched
			//	by the audio cache service.
			IntentFilter downloadFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");

			downloadFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
			downloadFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
			downloadFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
			downloadFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
			downloadFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
			downloadFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
			downloadFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver(this);

			if(audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, downloadFilter);
		}

		// Changes nothing while the audio service is unconnected; AudioConnection redraws on
		// connect.
		updateProgressDisplay();
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onStop()
	 */
	@Override
	protected void onStop() {

		super.onStop();

		// The cache is saved under this podcast's file name, directly when bound or through a
		// SAVE_CACHE intent otherwise.
		if(audioCacheService != null) {

			audioCacheService.saveCache("Podcast16298_cache.dat");
		}
		else {

			//	Save the cache using an intent:
			Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);

			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", "Podcast16298_cache.dat");

			startService(intent);
		}

		// Unbinding also covers a bind still pending, and clearing the flags lets the next onStart
		// bind again.
		if(serviceBound || bindingRequested) {

			//	Unbind the audio service connection.
			unbindService(audioConnection);

			serviceBound = false;
			bindingRequested = false;
			audioService = null;
		}

		if(cacheBound || cacheBindingRequested) {

			//	Unbind the audio cache service connection.
			unbindService(cacheConnection);

			cacheBound = false;
			cacheBindingRequested = false;

			audioCacheService = null;
		}

		// Receivers are unregistered and nulled so the next onStart registers new ones.
		if(audioReceiver != null) {

			//	Unregister the receiver and clear the field.
			unregisterReceiver(audioReceiver);

			audioReceiver = null;
		}

		if(downloaderReceiver != null) {

			unregisterReceiver(downloaderReceiver);

			downloaderReceiver = null;
		}

		if(audioCacheReceiver != null) {

			unregisterReceiver(audioCacheReceiver);

			audioCacheReceiver = null;
		}

		// getSeekBar, setStatusText and setStatusMessage look these views up again when they are
		// next needed.
		statusView = null;
		seekBar = null;

		ActivityHooks.onStop(this);
	}

	/**
	 * Receives broadcast messages from the audio cache service.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver { 

		/**
		 * The episode this receiver updates; its only state.
		 */
		final Podcast16298_Episode episode;

		public AudioCacheServiceReceiver(final Podcast16298_Episode episode) {

			super();

			this.episode = episode;
		}

		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// LOADED answers the requestCache call in CacheConnection; only this podcast's cache
			// file triggers a menu update.
			if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");

				if(filename != null && filename.equals("Podcast16298_cache.dat"))
					episode.updateMenuItems();
			}
			else if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING".equals(action)) {

				// Each branch that carries a URL ignores broadcasts for other episodes by
				// comparing FROM_URI with the shown track's URL.
				String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {

					boolean isLocalFile = fromUri.equals(episode.getCurrentUrl());

					if(isLocalFile) {

						episode.updateMenuItems();
					}
				}
			}
			else if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {

					boolean isLocalFile = fromUri.equals(episode.getCurrentUrl());

					if(isLocalFile) {

						if(episode.downloadProgress == null)
							episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);

						if(episode.downloadProgress != null)
							episode.downloadProgress.setVisibility(View.GONE);

						episode.updateMenuItems();

						// With AUTOPLAY the finished download starts playing the shown track at
						// once; otherwise the status becomes DOWNLOADED.
						if(intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false)) {

							//	Play the audio item.
							Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);

							episode.setStatusText(CacheStatus.PLAYING);

							if(fromUri != null) {

								if(episode.audioCacheService != null && episode.playlist != null) {

									//	Record the 'playing' status, with the playback position if known.
									int progress = episode.audioService != null ? episode.audioService.getPosition() : -1;

									if(progress != -1)
										episode.audioCacheService.setProgressStatus(fromUri, progress, CacheStatus.PLAYING);
									else
										episode.audioCacheService.setStatus(fromUri, CacheStatus.PLAYING);
								}
							}

							playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", episode.trackIndex);
							playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);

							episode.startAndBind(playIntent);
						}
						else {

							episode.setStatusText(CacheStatus.DOWNLOADED);

							if(fromUri != null) {

								if(episode.audioCacheService != null && episode.playlist != null) {

									int progress = episode.audioService != null ? episode.audioService.getPosition() : -1;

									if(progress != -1)
										episode.audioCacheService.setProgressStatus(fromUri, progress, CacheStatus.DOWNLOADED);
									else
										episode.audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
								}
							}
						}
					}
				}
			}
			else if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action)) {

				String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {

					boolean isLocalFile = fromUri.equals(episode.getCurrentUrl());

					if(isLocalFile) {

						episode.setStatusMessage(context.getString(R.string.status_deleted));

						// The message is cleared after 4500 ms by ClearStatusTask.
						if(episode.handler != null)
							episode.handler.postDelayed(new ClearStatusTask(this), 4500);

						Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {

					boolean isLocalFile = fromUri.equals(episode.getCurrentUrl());

					if(isLocalFile) {

						episode.setStatusText(CacheStatus.CANCELLED);
						episode.updateMenuItems();
					}
				}
			}
			else if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {

					boolean isLocalFile = fromUri.equals(episode.getCurrentUrl());

					if(isLocalFile) {

						String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");

						// A message supplied with the broadcast replaces the generic ERROR label.
						if(errorMessage != null && errorMessage.length() > 0)
							episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
						else
							episode.setStatusText(CacheStatus.ERROR);

						episode.updateMenuItems();
					}
				}
			}
			else if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				String file = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");

				// STATUS_CHANGE names the URL in the FILE extra, not FROM_URI.
				if(file != null && file.length() > 0 && file.equals(episode.getCurrentUrl())) {

					String statusValue = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATUS");

					if(statusValue != null) {

						// The STATUS extra must be the exact name of a CacheStatus constant for
						// valueOf.
						CacheStatus status = CacheStatus.valueOf(statusValue);

						episode.setStatusText(status);
						episode.updateMenuItems();
					}
				}
			}
		}

		/**
		 * Clears the "deleted" status message once its 4500 ms are up. The message setter is
		 * setStatusMessage here; setStatusText takes a CacheStatus.
		 */
		private static final class ClearStatusTask implements Runnable {

			private final AudioCacheServiceReceiver receiver;

			ClearStatusTask(final AudioCacheServiceReceiver receiver) {

				this.receiver = receiver;
			}

			@Override
			public void run() {

				receiver.episode.setStatusMessage("");
			}
		}
	}

	/**
	 * Receives broadcast messages from the audio service.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

		final Podcast16298_Episode episode;

		public AudioServiceReceiver(final Podcast16298_Episode episode) {

			super();

			this.episode = episode;
		}

		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {

			String action = intent.getAction();

			if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action)) {

				String stateValue = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");

				// A missing PLAYER_TYPE reads as 0, which never matches the 2 this activity's
				// intents send.
				int playerType = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);

				PlayerState state;
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.CURRENT_ITEM");

				// The state concerns this screen only for that player type, when the playlist's
				// current index is the shown track and the broadcast item is that same item.
				boolean isCollectionItem = playerType == 2 &&
						episode.playlist != null &&
						currentItem != null &&
						episode.playlist.getCurrentIndex() == episode.trackIndex &&
						currentItem.isSameItem(episode.playlist.getCurrentItem());

				if(isCollectionItem) {

					// The STATE extra must name a PlayerState constant; the handling below mirrors
					// the state block in showTrack.
					state = PlayerState.valueOf(stateValue);

					episode.updatePlayPauseButtons(state == PlayerState.Playing);

					if(state == PlayerState.Playing) {

						episode.updateProgressDisplay();
						episode.stopTimer();

						episode.setStatusText(episode.resolveStatus(episode.getCurrentUrl(), CacheStatus.PLAYING));
					}
					else if(state == PlayerState.Paused) {

						episode.startTimer();
						episode.setStatusText(CacheStatus.PAUSED);
					}
					else if(state == PlayerState.Stopped) {

						episode.resetProgress();
						episode.stopTimer();

						episode.setStatusText(episode.resolveStatus(episode.getCurrentUrl(), CacheStatus.STOPPED));
					}
					else if(state == PlayerState.Preparing) {

						episode.stopTimer();

						if(episode.playlist != null) {

							AudioItem item = episode.playlist.getItem(episode.trackIndex);

							if(item != null && item.isDownloadable() && (episode.audioCacheService == null || episode.audioCacheService.isCached(item.getUri()) == false)) {

								episode.setStatusMessage(episode.getString(R.string.buffering));
							}
						}
					}

					boolean isPlaying = PlayerState.valueOf(stateValue) == PlayerState.Playing;

					// Go to track is rechecked only when playback starts.
					if(isPlaying)
						episode.updateGoToItem();
				}
				else {

					// States from another player or track reset this screen to a stopped look:
					// progress 0, play button shown, no blinking.
					episode.resetProgress();
					episode.updatePlayPauseButtons(false);
					episode.stopTimer();
				}
			}
			else if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action)) {

				String file = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");

				// Positions for other URLs are ignored; a match moves the bar and time and stores
				// the position in the cache.
				if(episode.isCurrentUrl(file)) {

					int seekPosition = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);

					if(episode.getSeekBar() != null) {

						episode.seekBar.setProgress(seekPosition);

						episode.setTimeCurrent(TimeFormatter.formatTime(seekPosition));
					}

					if(episode.audioCacheService != null) 
						episode.audioCacheService.setProgress(file, seekPosition);
				}
			}
			else if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				//	Nothing to update.
			}
			else if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action)) {

				int currentTrackIndex = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", -1);

				// Follows the service to its new track unless that track is already shown.
				if(currentTrackIndex != episode.trackIndex)
					episode.showTrack(currentTrackIndex);
			}
			else if("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action)) {

				// Errors are shown only while the service is bound.
				if(episode.audioService != null) 
					episode.setStatusText(CacheStatus.ERROR);
			}
		}
	}

	/**
	 * Receives broadcast messages from the file downloader.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {

		final Podcast16298_Episode episode;

		public FileDownloaderReceiver(final Podcast16298_Episode episode) {

			super();

			this.episode = episode;
		}

		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {

			String action = intent.getAction();

			if("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {

					boolean isLocalFile = fromUri.equals(episode.getCurrentUrl());

					if(isLocalFile) {

						long progressBytes = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TOTAL_BYTES", 0);

						// With a known total the text shows bytes of total, and the bar gets both
						// values after toProgressUnits and hides once progress reaches the total;
						// without a total only the byte count is shown.
						if(totalBytes > 0) {

							episode.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

							int progress = TimeFormatter.toProgressUnits(progressBytes);
							int total = TimeFormatter.toProgressUnits(totalBytes);

							if(episode.downloadProgress == null)
								episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);

							if(episode.downloadProgress != null) {

								episode.downloadProgress.setMax(total);
								episode.downloadProgress.setProgress(progress);
								episode.downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
							}
						}
						else {

							episode.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}

						episode.updateMenuItems();
					}
				}
			}
			else if("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {

					boolean isLocalFile = fromUri.equals(episode.getCurrentUrl());

					if(isLocalFile) {

						episode.setStatusText(CacheStatus.CANCELLED);

						if(episode.downloadProgress == null)
							episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);

						if(episode.downloadProgress != null)
							episode.downloadProgress.setVisibility(View.GONE);

						episode.updateMenuItems();
					}
				}
			}
			else if("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {

					boolean isLocalFile = fromUri.equals(episode.getCurrentUrl());

					if(isLocalFile) {

						String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");

						if(errorMessage != null && errorMessage.length() > 0)
							episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
						else
							episode.setStatusText(CacheStatus.ERROR);

						// The download bar hides on error just as on cancel.
						if(episode.downloadProgress == null)
							episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);

						if(episode.downloadProgress != null)
							episode.downloadProgress.setVisibility(View.GONE);

						episode.updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Play button, and the buttons container while nothing plays: plays the shown track in the
	 * preferred mode read in onStart.
	 */
	private static final class PlayClickListener implements View.OnClickListener {

		private final Podcast16298_Episode episode;

		PlayClickListener(final Podcast16298_Episode episode) {

			this.episode = episode;
		}

		@Override
		public void onClick(final View view) {

			episode.playTrack(episode.playMode);
		}
	}

	/**
	 * Pause button, and the buttons container while playing.
	 */
	private static final class PauseClickListener implements View.OnClickListener {

		private final Podcast16298_Episode episode;

		PauseClickListener(final Podcast16298_Episode episode) {

			this.episode = episode;
		}

		@Override
		public void onClick(final View view) {

			episode.pauseIfPlaying();
		}
	}

	/**
	 * Sets the AudioService flags and reference, then redraws the seek bar and buttons from the
	 * service.
	 */
	private static final class AudioConnection implements ServiceConnection {

		private final Podcast16298_Episode episode;

		AudioConnection(final Podcast16298_Episode episode) {

			this.episode = episode;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {

			episode.serviceBound = true;
			episode.bindingRequested = false;
			// The binder is a CacheBinder, as for the cache service, and its getService result is
			// cast to AudioService.
			episode.audioService = (AudioService)((CacheBinder)binder).getService();

			episode.updateProgressDisplay();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {

			// The flags are cleared on disconnect, so the next onStart binds again.
			episode.serviceBound = false;
			episode.bindingRequested = false;
			episode.audioService = null;
		}
	}

	/**
	 * Sets the cache flags and reference, and asks AudioCacheService for this podcast's cache
	 * file; the LOADED branch of AudioCacheServiceReceiver waits for that file name. The saved
	 * position is shown unless the player is on this track.
	 */
	private static final class CacheConnection implements ServiceConnection {

		private final Podcast16298_Episode episode;

		CacheConnection(final Podcast16298_Episode episode) {

			this.episode = episode;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {

			episode.cacheBound = true;
			episode.cacheBindingRequested = false;
			episode.audioCacheService = (AudioCacheService)((CacheBinder)binder).getService();
			episode.audioCacheService.requestCache("Podcast16298_cache.dat");

			AudioItem item = episode.playlist != null ? episode.playlist.getItem(episode.trackIndex) : null;

			// When the player is on this track, updateProgressDisplay sets the bar from the
			// service, so the saved position is skipped.
			if(item != null && !episode.isCurrentTrack())
				episode.refreshProgress(item.getUri());

			// Menus update now with what the cache already knows; the LOADED broadcast updates
			// them again.
			episode.updateMenuItems();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {

			episode.cacheBound = false;
			episode.cacheBindingRequested = false;
			episode.audioCacheService = null;
		}
	}

	/**
	 * Driven by progressTimer while paused: on hides the current time and off shows it again, so
	 * the text blinks.
	 */
	private static final class TimerCallback implements ProgressTimer.ICallback {

		private final Podcast16298_Episode episode;

		TimerCallback(final Podcast16298_Episode episode) {

			this.episode = episode;
		}

		@Override
		public void onBlink(final boolean on) {

			// Nothing blinks until timeCurrentView has been found.
			if(episode.timeCurrentView != null)
				episode.timeCurrentView.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Posted by updateProgressDisplay once a second while playing; the update posts it again.
	 */
	private static final class PositionUpdater implements Runnable {

		private final Podcast16298_Episode episode;

		PositionUpdater(final Podcast16298_Episode episode) {

			this.episode = episode;
		}

		@Override
		public void run() {

			episode.updateProgressDisplay();
		}
	}

	/**
	 * A drag by the user moves the player when it is on this track, and always updates the
	 * current time and the position saved in the cache. Changes made by the code are ignored.
	 */
	private static final class SeekListener implements SeekBar.OnSeekBarChangeListener {

		private final Podcast16298_Episode episode;

		SeekListener(final Podcast16298_Episode episode) {

			this.episode = episode;
		}

		@Override
		public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {

			if(fromUser) {

				// For any other track a drag only moves the bar, which playTrack later reads as
				// the SEEK_TO start position.
				if(episode.isCurrentTrack())
					episode.audioService.seekTo(progress);

				episode.setTimeCurrent(TimeFormatter.formatTime(progress));

				if(episode.audioCacheService != null)
					episode.audioCacheService.setProgress(episode.getCurrentUrl(), progress);
			}
		}

		@Override
		public void onStartTrackingTouch(final SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
		}
	}
}
