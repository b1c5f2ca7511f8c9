/*
 * Episode screen for one playlist track. It shows the track's title, date, description, times and
 * status, and drives playback and caching of that track through two bound services. onStart picks
 * up the shared playlist, loads the track, binds the audio and cache services and registers three
 * receivers. onStop saves the cache file, unbinds both services, unregisters the receivers and
 * nulls the service fields. The receivers and service connections write into the package-visible
 * fields here and call the refresh methods, which look views up lazily and skip any that are
 * missing. Buttons, a context menu and the options menu all end as calls on the services or as
 * intents started on them.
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

public class Podcast16291_Episode extends SherlockActivity {
	/**
	 * Gates the download entries in the context menu and in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * Playlist index of the shown track. It is -1 until loadTrack succeeds and is saved as "Track"
	 * in onSaveInstanceState.
	 */
	int currentTrack = -1;
	/**
	 * Set by AudioCacheConnection, and cleared on disconnect and in onStop.
	 */
	AudioCacheService cacheService;
	private Podcast16291_Episode$AudioCacheServiceReceiver cacheReceiver;
	boolean cacheBound;
	/**
	 * True between the cache bindService call and its connection callback. Together with
	 * cacheServiceBound it keeps onStart from binding twice, and it lets onStop unbind a bind that
	 * is still pending.
	 */
	private boolean cacheServiceBinding;
	boolean cacheServiceBound;
	private TextView currentTimeText;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoTrackItem;
	private View buttonsView;
	/**
	 * Same role as cacheServiceBinding, for the audio service bind.
	 */
	private boolean serviceBinding;
	AudioService audioService;
	boolean serviceBound;
	private PlayClickListener playListener;
	private PauseClickListener pauseListener;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private Podcast16291_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast16291_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * The mode the play button uses; each onStart reloads it from preferences.
	 */
	PlayMode playMode;
	private ImageView frostingImage;
	ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	Playlist playlist;
	/**
	 * Action bar title index looked up in onCreate; a negative value makes the app name the title.
	 */
	int titleIndex;
	/**
	 * Blinks the current time while paused; started and stopped by the state handling in loadTrack
	 * and the audio receiver.
	 */
	private ProgressTimer progressTicker;
	private TextView statusText;
	SeekBar seekBar;
	/**
	 * Posted with a one-second delay by syncPlaybackProgress while the service plays.
	 */
	Runnable progressRunnable;
	/**
	 * Created in the constructor, so it posts to the thread that builds the activity; the cache
	 * receiver uses it for the delayed status reset.
	 */
	final Handler handler;
	/**
	 * While false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareMenuEnabled;
	private TextView totalTimeText;

	/**
	 * Listeners, connections and the ticker are created once. That way bindService and
	 * unbindService always receive the same connection object.
	 */
	public Podcast16291_Episode() {
		this.playMode = PlayMode.STREAM;
		this.titleIndex = -1;
		this.currentTrack = -1;
		this.shareMenuEnabled = false;
		this.handler = new Handler();
		this.playListener = new PlayClickListener(this, (byte) 0);
		this.pauseListener = new PauseClickListener(this, (byte) 0);
		this.audioConnection = new AudioServiceConnection(this);
		this.cacheConnection = new AudioCacheConnection(this);
		this.progressTicker = new ProgressTimer(new ProgressTickerListener(this));
		this.progressRunnable = new ProgressRunnable(this);
	}

	/**
	 * Plays the shown track in the preferred mode.
	 */
	private static class PlayClickListener implements View.OnClickListener {
		private final Podcast16291_Episode episode;

		PlayClickListener(Podcast16291_Episode episode, byte unused) {
			this.episode = episode;
		}

		@Override
		public void onClick(View v) {
			episode.startPlayback(episode.playMode);
		}
	}

	/**
	 * Pauses through pausePlayback, which acts only when the service is on this playlist and
	 * track.
	 */
	private static class PauseClickListener implements View.OnClickListener {
		private final Podcast16291_Episode episode;

		PauseClickListener(Podcast16291_Episode episode, byte unused) {
			this.episode = episode;
		}

		@Override
		public void onClick(View v) {
			episode.pausePlayback();
		}
	}

	/**
	 * Keeps the bound audio service and resyncs the seek bar and buttons once it connects.
	 */
	private static class AudioServiceConnection implements ServiceConnection {
		private final Podcast16291_Episode episode;

		AudioServiceConnection(Podcast16291_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			episode.serviceBound = true;
			episode.serviceBinding = false;
			// Both connections unwrap their binder as CacheBinder and cast the service it returns.
			episode.audioService = (AudioService) ((CacheBinder) service).getService();
			// Refreshes the seek bar, times and buttons now that the service state can be read.
			episode.syncPlaybackProgress();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.serviceBound = false;
			episode.serviceBinding = false;
			episode.audioService = null;
		}
	}

	/**
	 * Keeps the bound cache service and loads this screen's cache file, the one onStop saves and
	 * the cache receiver waits for. Sets cacheServiceBound, the flag onStart and onStop test. The
	 * saved position is shown unless the player is on this track.
	 */
	private static class AudioCacheConnection implements ServiceConnection {
		private final Podcast16291_Episode episode;

		AudioCacheConnection(Podcast16291_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			episode.cacheServiceBound = true;
			episode.cacheServiceBinding = false;
			episode.cacheService = (AudioCacheService) ((CacheBinder) service).getService();
			if(episode.cacheService != null) {
				episode.cacheService.loadCache("Podcast16291_cache.dat");
				AudioItem item = episode.playlist != null?episode.playlist.getItem(episode.currentTrack):null;
				if(item != null && !episode.isCurrentTrackPlaying()) {
					episode.refreshProgress(item.getUri());
				}

				// Menu visibility depends on cache status and isCached, which could not be read
				// before the service connected.
				episode.updateMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.cacheServiceBound = false;
			episode.cacheServiceBinding = false;
			episode.cacheService = null;
		}
	}

	/**
	 * Blinks the current time text while the track is paused.
	 */
	private static class ProgressTickerListener implements ProgressTimer.ICallback {
		private final Podcast16291_Episode episode;

		ProgressTickerListener(Podcast16291_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onBlink(boolean on) {
			if(episode.currentTimeText != null) {
				// A true value hides the text, so alternating callbacks make it blink.
				episode.currentTimeText.setVisibility(on?View.INVISIBLE:View.VISIBLE);
			}
		}
	}

	/**
	 * Posted by syncPlaybackProgress; syncPlaybackProgress posts it again while the service plays.
	 */
	private static class ProgressRunnable implements Runnable {
		private final Podcast16291_Episode episode;

		ProgressRunnable(Podcast16291_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			episode.syncPlaybackProgress();
		}
	}

	/**
	 * A user drag seeks the player when it is on this track, and is saved as the track's position.
	 */
	private static class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast16291_Episode episode;

		SeekBarChangeListener(Podcast16291_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Skips changes made by setProgress in this code, so progress updates never seek the
			// player.
			if(!fromUser) {
				return;
			}

			if(episode.isCurrentTrackPlaying()) {
				// isCurrentTrackPlaying has already checked that audioService is not null.
				episode.audioService.seekTo(progress);
			}

			episode.setCurrentTimeText(TimeFormatter.formatTime(progress));
			if(episode.cacheService != null) {
				episode.cacheService.setProgress(episode.getCurrentUrl(), progress);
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
	 * Caches the view lookup and returns null when the layout has no seekbar; onStop clears the
	 * cached reference.
	 */
	final SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Gives the cache service's status for id, or defaultIfNone when the service is unbound or
	 * reports NONE; for example, a downloaded item stays DOWNLOADED while it plays.
	 */
	final CacheStatus resolveCacheStatus(String id, CacheStatus defaultIfNone) {
		CacheStatus cacheStatus = cacheService != null?cacheService.getStatus(id):CacheStatus.NONE;
		if(cacheStatus == CacheStatus.NONE) {
			cacheStatus = defaultIfNone;
		}

		return cacheStatus;
	}

	/**
	 * Shows the playlist item at trackIndex and makes it current. It does nothing when there is no
	 * playlist or no item at that index, and currentTrack then stays unchanged. Afterwards it
	 * copies the audio service's present state onto the status line, buttons and ticker, the same
	 * way the audio receiver handles a state broadcast.
	 */
	void loadTrack(int trackIndex) {
		if(playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				currentTrack = trackIndex;
				String title = item.getTitle();
				String description = item.getDescription();
				String dateText = "";
				// An unparsable pubDate is shown as the raw string. The relative span has a minimum
				// resolution of one minute.
				if(item.getDate() != null && item.getDate().length() > 0) {
					Date date = DateParser.parse(item.getDate());
					Date now = new Date();
					if(date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						dateText = item.getDate();
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if(titleView != null) {
					titleView.setText(title);
				}

				TextView trackText = (TextView) findViewById(R.id.track_text);
				if(currentTrack != -1 && playlist != null) {
					// Shown one-based: index 0 of a playlist of 5 gives the arguments 1 and 5.
					String trackString = getString(R.string.x_of_y, new Object[]{Integer.valueOf(currentTrack + 1), Integer.valueOf(playlist.size())});
					if(trackText != null) {
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if(trackText != null) {
					trackText.setVisibility(View.GONE);
				}

				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if(dateText != null && dateText.length() > 0) {
					if(dateTextView != null) {
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else if(dateTextView != null) {
					dateTextView.setVisibility(View.GONE);
				}

				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				if(descriptionTextView != null) {
					// A null description shows the no_description text.
					if(description != null) {
						descriptionTextView.setText(description);
					} else {
						descriptionTextView.setText(getString(R.string.no_description));
					}
				}

				String artist = "";
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if(artist != null && artist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Cache status and saved progress are shown first, the progress after the seek bar
				// max. The service state below may then overwrite the status text.
				refreshCacheStatus(item.getUri());
				// A duration of 0 or less leaves the total time and the seek bar max unchanged;
				// otherwise the max is the duration times 1000, so 90 gives 90000.
				if(item.getDuration() > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(item.getDuration()));
					if(this.getSeekBar() != null) {
						seekBar.setMax(item.getDuration() * 1000);
					}
				}

				refreshProgress(item.getUri());

				// Both menus depend on the track just selected.
				updateGotoTrackItem();
				updateMenuItems();
				// Without a bound audio service the buttons and ticker keep their previous state.
				if(audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					PlayerState playerState = audioService.getState();
					if(playerState == PlayerState.Playing) {
						syncPlaybackProgress();
						stopProgressTicker();
						showStatus(resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING));
					} else if(playerState == PlayerState.Paused) {
						startProgressTicker();
						showStatus(CacheStatus.PAUSED);
					} else if(playerState == PlayerState.Stopped) {
						resetProgress();
						stopProgressTicker();
						showStatus(resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED));
					} else if(playerState == PlayerState.Preparing) {
						stopProgressTicker();
						if(playlist != null) {
							item = playlist.getItem(currentTrack);
							if(item != null && item.isDownloadable() && (cacheService == null || !cacheService.isCached(item.getUri()))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}

				String podcastTitle = "Podcast (" + ActionBarHelper.getTitle(this, titleIndex) + ")";
			}
		}

	}

	/**
	 * Sends the play command with startService. If not yet bound, it binds with the same intent
	 * and marks the bind as pending. If already bound, it only resyncs the seek bar from the
	 * service.
	 */
	void startPlaybackService(Intent intent) {
		this.startService(intent);
		if(!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackProgress();
		}

	}

	/**
	 * Adds an entry only when its id is not yet in the menu, so repeated calls never duplicate it;
	 * group and order are both 0.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if(menu.findItem(id) == null) {
			menu.add(0, id, 0, titleId);
		}

	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its label.
	 */
	void showStatus(CacheStatus status) {
		if(statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if(statusText != null) {
			if(status != CacheStatus.STOPPED && status != CacheStatus.READY) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		}

	}

	/**
	 * Does nothing without a playlist or with an invalid currentTrack. Local and resource items
	 * always play directly. Remote items play if cached, stream if source is STREAM, and otherwise
	 * start a download. Unavailable items are ignored.
	 */
	void startPlayback(PlayMode source) {
		if(playlist != null && playlist.isValidIndex(currentTrack)) {
			if(audioService != null) {
				// The bound service receives this playlist and is activated before any play intent
				// is sent.
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(currentTrack);
			if(item != null) {
				Intent playIntent;
				int seekPos;
				// Local and embedded items skip the cache checks and go to the else branch at the
				// end.
				if(!item.isLocal() && !item.isEmbedded()) {
					if(!item.isUnavailable() && item.isDownloadable()) {
						if(cacheService != null) {
							if(cacheService.isCached(item.getUri())) {
								playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);
								playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
								// The seek bar position is sent as SEEK_TO and also saved as the
								// item's cached progress, so the saved position follows the bar.
								seekPos = this.getSeekPosition();
								playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekPos);
								cacheService.setProgress(item.getUri(), seekPos);
								// A cached item still shows STREAMING while the service is
								// streaming this same item.
								if(audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
									showStatus(CacheStatus.STREAMING);
								} else {
									showStatus(CacheStatus.PLAYING);
								}

								startPlaybackService(playIntent);
							} else if(source == PlayMode.STREAM) {
								playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);
								playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
								seekPos = this.getSeekPosition();
								playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekPos);
								cacheService.setProgress(item.getUri(), seekPos);
								// Shows PLAYING instead of STREAMING when the service is already
								// playing this item locally.
								if(audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal()) {
									showStatus(CacheStatus.PLAYING);
								} else {
									showStatus(CacheStatus.STREAMING);
								}

								startPlaybackService(playIntent);
							} else if(canDownload(item.getUri())) {
								// Not cached and not streaming: download first
								String uri = item.getUri();
								if(uri != null && uri.length() > 0) {
									if(StorageChecker.isAvailable()) {
										seekPos = this.getSeekPosition();
										cacheService.setProgress(item.getUri(), seekPos);
										// Uses the same arguments as context entry 11. A false
										// return means the download could not start, which is
										// reported with a toast.
										if(!cacheService.downloadAudio(uri, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);
					playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
					seekPos = this.getSeekPosition();
					playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekPos);
					// Unlike the remote branch, local items play without a cache service; only the
					// progress save needs it.
					if(cacheService != null) {
						cacheService.setProgress(item.getUri(), seekPos);
					}
					showStatus(CacheStatus.PLAYING);
					startPlaybackService(playIntent);
				}
			}
		}

	}

	/**
	 * Shows exactly one of play and pause. It points the surrounding buttons view at the matching
	 * action, so tapping it pauses while playing and plays otherwise.
	 */
	void updatePlayPauseButtons(boolean playing) {
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if(buttonsView != null) {
			buttonsView.setOnClickListener(playing?pauseListener:playListener);
		}

		if(playButton != null) {
			playButton.setVisibility(playing?View.GONE:View.VISIBLE);
		}

		if(pauseButton != null) {
			pauseButton.setVisibility(playing?View.VISIBLE:View.GONE);
		}

	}

	/**
	 * Returns false without a cache service. Any status except QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING allows a new download; NONE, CANCELLED and ERROR, for example, do.
	 */
	private boolean canDownload(String uri) {
		boolean canDownload = false;
		if(cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			if(status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
				canDownload = true;
			}
		}

		return canDownload;
	}

	/**
	 * True when the service holds this same playlist, whichever track it is on.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * False without a cache service; QUEUED and DOWNLOADING both count.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean queuedOrDownloading = false;
		if(cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			queuedOrDownloading = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		}

		return queuedOrDownloading;
	}

	/**
	 * Like isPlayingPlaylist but also requires the service to be on the shown track. It does not
	 * check that audio is actually playing.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == this.currentTrack;
	}

	/**
	 * Null and empty names never match, so an empty extra cannot match the "" that getCurrentUrl
	 * returns when no track is shown.
	 */
	final boolean isCurrentTrack(String file) {
		return file != null && file.length() > 0 && file.equals(this.getCurrentUrl());
	}

	/**
	 * Acts only when the service is on the shown track. It records PAUSED in the cache before
	 * sending the PAUSE intent.
	 */
	final void pausePlayback() {
		if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack) {
			if(cacheService != null) {
				cacheService.setStatus(this.getCurrentUrl(), CacheStatus.PAUSED);
			}

			this.startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
		}

	}

	final void setStatusText(String text) {
		if(statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if(statusText != null) {
			statusText.setText(text);
		}

	}

	/**
	 * Gives 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		return this.getSeekBar() != null?seekBar.getProgress():0;
	}

	/**
	 * Does nothing without a cache service, which leaves the previous status text.
	 */
	final void refreshCacheStatus(String url) {
		if(cacheService != null) {
			showStatus(cacheService.getStatus(url));
		}

	}

	/**
	 * Returns "" without a playlist or without an item at currentTrack. Callers that compare urls
	 * rely on it not being null.
	 */
	final String getCurrentUrl() {
		AudioItem item = playlist != null?playlist.getItem(currentTrack):null;
		return item != null?item.getUri():"";
	}

	/**
	 * Only saved positions above 0 are applied, so a saved 0 or a missing entry leaves the bar
	 * where it is.
	 */
	final void refreshProgress(String url) {
		if(cacheService != null) {
			int pos = cacheService.getProgress(url);
			if(pos > 0 && this.getSeekBar() != null) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.formatTime(pos));
			}
		}

	}

	/**
	 * Shows the goto item when the service is on this playlist at an index other than the shown
	 * one; for example, service at 3 and screen at 1 shows it. The menu is rebuilt only when
	 * visibility actually changes.
	 */
	final void updateGotoTrackItem() {
		if(gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean enabled = audioService != null && currentTrack != -1 && isPlayingPlaylist() && (playlist == null || playlist.getCurrentIndex() != currentTrack);
			if(visible != enabled) {
				gotoTrackItem.setVisible(enabled);
				invalidateOptionsMenu();
			}
		}

	}

	private void setTotalTimeText(String text) {
		if(totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if(totalTimeText != null) {
			totalTimeText.setText(text);
		}

	}

	/**
	 * Recomputes the download, cancel and delete visibility and rebuilds the options menu only
	 * when one of them changed. Without a cache service or playlist, all three are hidden.
	 */
	final void updateMenuItems() {
		boolean changed = false;
		if(cacheService != null && playlist != null) {
			String url = this.getCurrentUrl();
			AudioItem currentItem = playlist.getItem(currentTrack);
			// Download and cancel require a remote item that is not yet cached; delete requires a
			// remote item that is cached.
			boolean isDownloadable = currentItem != null && currentItem.isDownloadable() && !cacheService.isCached(url);
			boolean visible;
			if(downloadItem != null) {
				visible = downloadItem.isVisible();
				boolean downloadable = isDownloadable && this.canDownload(url);
				if(visible != downloadable) {
					downloadItem.setVisible(downloadable);
					changed = true;
				}
			}

			if(cancelDownloadItem != null) {
				visible = cancelDownloadItem.isVisible();
				// Here only DOWNLOADING shows cancel; onPrepareOptionsMenu also shows it for
				// QUEUED.
				boolean cancellable = isDownloadable && cacheService != null && cacheService.getStatus(url) == CacheStatus.DOWNLOADING;
				if(visible != cancellable) {
					cancelDownloadItem.setVisible(cancellable);
					changed = true;
				}
			}

			if(deleteItem != null) {
				visible = deleteItem.isVisible();
				boolean deletable = currentItem != null && currentItem.isDownloadable() && cacheService.isCached(url);
				if(visible != deletable) {
					deleteItem.setVisible(deletable);
					changed = true;
				}
			}
		} else {
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}

			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}

			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}

		if(changed) {
			invalidateOptionsMenu();
		}

	}

	final void setCurrentTimeText(String text) {
		if(currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if(currentTimeText != null) {
			currentTimeText.setText(text);
		}

	}

	/**
	 * Zeros the bar and the time text but leaves the progress saved in the cache untouched.
	 */
	final void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if(seekBar != null) {
			seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	/**
	 * Looks the seek bar up again on every call, and does nothing without a seek bar or audio
	 * service. When the service is prepared on the shown track, it copies the service's duration
	 * as max and its position. Otherwise it shows the position saved in the cache. While the
	 * service plays, it reposts progressRunnable after 1000 ms; that runnable calls back here,
	 * which gives a refresh once a second.
	 */
	final void syncPlaybackProgress() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null && audioService != null) {
			boolean isCurrentTrackPlayingInService = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
			int pos;
			if(audioService.isPrepared() && isCurrentTrackPlayingInService) {
				seekBar.setMax(audioService.getDuration());
				pos = audioService.getPosition();
				if(pos > 0) {
					seekBar.setProgress(pos);
					this.setCurrentTimeText(TimeFormatter.formatTime(pos));
				} else {
					seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if(duration > 0) {
					this.setTotalTimeText(TimeFormatter.formatTime(duration));
				} else {
					this.setTotalTimeText("0:00");
				}

				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				AudioItem item = playlist != null?playlist.getItem(this.currentTrack):null;
				if(cacheService != null && item != null) {
					pos = cacheService.getProgress(item.getUri());
					if(pos > 0) {
						seekBar.setProgress(pos);
						this.setCurrentTimeText(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A fresh listener is set on each call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
			// The play button shows unless the service is playing this exact track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackPlayingInService);
		}

	}

	final void stopProgressTicker() {
		if(progressTicker != null) {
			progressTicker.stop();
		}

	}

	/**
	 * Starts blinking only after currentTimeText has been found by setCurrentTimeText, and makes
	 * the text visible as blinking begins.
	 */
	final void startProgressTicker() {
		if(progressTicker != null && currentTimeText != null) {
			progressTicker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		this.finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		// Ids match the entries added in onCreateContextMenu: 11 download and play, 12 download,
		// 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
		switch(item.getItemId()) {
		case 11:
			if(cacheService != null) {
				cacheService.downloadAudio(this.getCurrentUrl(), false, true);
			} else {
				// Without a bound cache service, the request goes to the service as a DOWNLOAD
				// intent. AUTOPLAY true here, and false for id 12, is the only difference between
				// the two.
				Intent downloadIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", this.getCurrentUrl());
				downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);
				this.startService(downloadIntent);
			}
			break;
		case 12:
			if(cacheService != null) {
				cacheService.downloadAudio(this.getCurrentUrl(), false, false);
			} else {
				Intent downloadIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", this.getCurrentUrl());
				downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
				this.startService(downloadIntent);
			}
			break;
		case 13:
			if(cacheService != null) {
				cacheService.cancelDownload(this.getCurrentUrl());
			}
			break;
		case 14:
			this.startPlayback(PlayMode.STREAM);
			break;
		case 15:
			this.startPlayback(playMode);
			break;
		case 16:
			if(isCurrentTrackPlaying()) {
				this.pausePlayback();
			}
			break;
		case 17:
			if(isPlayingPlaylist()) {
				startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
			}
			break;
		case 18:
			if(isPlayingPlaylist()) {
				// Rewinds whatever track the service holds and saves 0 for the playlist's current
				// item. This screen's bar moves only if that item is the shown track.
				audioService.seekTo(0);
				if(cacheService != null && playlist != null) {
					AudioItem playingItem = playlist.getCurrentItem();
					if(playingItem != null) {
						cacheService.setProgress(playingItem.getUri(), 0);
					}
				}

				if(this.getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
			}
			break;
		case 19:
			if(cacheService != null) {
				cacheService.deleteItem(this.getCurrentUrl());
			} else {
				Intent deleteIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", this.getCurrentUrl());
				this.startService(deleteIntent);
			}
			break;
		default:
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Wires the buttons and action bar, restores the shown track from saved state, and directs the
	 * volume keys to the music stream.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.podcast_episode_podcast16291);
		TextView statusView = (TextView) findViewById(R.id.status_text);
		if(statusView != null) {
			try {
				// A color string the parser rejects is ignored, which keeps the layout's color.
				statusView.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException ignored) {
			}
		}

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null) {
			playButton.setOnClickListener(playListener);
			// Long-pressing play, pause or the button area opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if(titleIndex == -1) {
			titleIndex = ActionBarHelper.getTitleIndex(this, "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291");
		}

		ActionBar actionBar = this.getSupportActionBar();
		if(actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, themeHelper.resolveTheme(this, "classic"));
			if(titleIndex >= 0) {
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleIndex));
			} else {
				ActionBarHelper.setTitle(actionBar, this.getString(R.string.app_name));
			}
		}

		View frostingView = findViewById(R.id.background_frosting);
		if(frostingView != null) {
			frostingView.setBackgroundColor(2134061875);
		}

		if(savedInstanceState != null) {
			// Bundle getInt returns 0 when "Track" is absent.
			currentTrack = savedInstanceState.getInt("Track");
			if(playlist != null && currentTrack != -1) {
				loadTrack(currentTrack);
			}
		}

		if(playlist != null && currentTrack == -1) {
			Intent intent = this.getIntent();
			if(intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast16291_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		ActivityHooks.onCreate(this);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Adds entries only when both the cache service and the playlist are present. A remote,
	 * uncached item gets download, cancel and stream choices; any other item gets play, pause and
	 * stop according to the service state.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(cacheService != null && playlist != null) {
				AudioItem currentItem = playlist.getItem(currentTrack);
				if(currentItem != null && currentItem.isDownloadable() && !cacheService.isCached(this.getCurrentUrl())) {
					if(downloadsEnabled && this.canDownload(this.getCurrentUrl())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if(isQueuedOrDownloading(this.getCurrentUrl())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					String currentUrl = this.getCurrentUrl();
					boolean canStream = false;
					if(cacheService != null) {
						CacheStatus cacheStatus = cacheService.getStatus(currentUrl);
						// Streaming is offered only when the cache status is none of STREAMING,
						// DOWNLOADING, DOWNLOADED, PLAYING and PAUSED.
						canStream = cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING && cacheStatus != CacheStatus.PAUSED;
					}

					if(canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					if(isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if(audioService != null) {
					if(!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if(isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if(!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				// Rewind depends on the cached seek bar field, which stays null until some lookup
				// has filled it.
				if(seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				if(cacheService.isCached(this.getCurrentUrl())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog id 0 comes from DialogFactory; other ids go to the superclass.
		switch(id) {
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items for later visibility
	 * updates. With sharing enabled, it builds the share text from the shown track.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if(shareMenuEnabled) {
			ShareActionProvider shareActionProvider = null;
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if(shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					String shareText = "";
					String title = this.getTitle().toString();
					if(playlist != null) {
						AudioItem item = playlist.getItem(currentTrack);
						if(item != null) {
							String trackTitle = item.getTitle();
							String artist = item.getArtist();
							String album = item.getAlbum();
							String pubDate = item.getDate();
							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasDate = pubDate != null && pubDate.length() > 0;
							// Example: title "Ep" with artist "A" and album "B" gives "Ep (A, B"
							// plus ", date" when pubDate parses, then ")". With no artist, album
							// or date, the title is followed straight by a space and the url.
							if(hasArtist || hasAlbum || hasDate) {
								trackTitle = trackTitle + " (";
								if(hasArtist) {
									trackTitle = trackTitle + artist;
									if(hasAlbum) {
										trackTitle = trackTitle + ", " + album;
									}

									if(hasDate) {
										Date date = DateParser.parse(pubDate);
										if(date != null) {
											trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if(hasAlbum) {
									trackTitle = trackTitle + album;
									if(hasDate) {
										Date date = DateParser.parse(pubDate);
										if(date != null) {
											trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}

								if(hasDate && !hasArtist && !hasAlbum) {
									Date publishedDate = DateParser.parse(pubDate);
									if(publishedDate != null) {
										trackTitle = trackTitle + DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}

								trackTitle = trackTitle + ")";
							}

							trackTitle = trackTitle + " ";
							shareText = trackTitle + item.getUri();
						}
					} else {
						// Without a playlist the activity title is shared.
						shareText = title;
					}

					Intent shareIntent = new Intent("android.intent.action.SEND");
					shareIntent.setType("text/plain");
					shareIntent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, new Object[]{shareText}));
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.setupMenu(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops the blink ticker and drops the frosting image's drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		stopProgressTicker();
		super.onDestroy();
		if(frostingImage != null) {
			frostingImage.setImageDrawable(null);
			frostingImage.setBackgroundDrawable(null);
			frostingImage = null;
		}

	}

	/**
	 * Switches to the shared playlist when one exists, and loads TRACK_INDEX when given. -1 or a
	 * missing extra keeps the shown track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if(intent != null) {
			this.setIntent(intent);
			Playlist newPlaylist = Podcast16291_PlaylistManager.getCurrentPlaylist();
			if(newPlaylist != null) {
				playlist = newPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Options counterpart of the context actions; unknown ids go to ActionBarHelper first,
		// then to the superclass.
		switch(item.getItemId()) {
		case R.id.cancel_download:
			if(cacheService != null) {
				cacheService.cancelDownload(this.getCurrentUrl());
			}
			break;
		case R.id.delete:
			if(cacheService != null) {
				cacheService.deleteItem(this.getCurrentUrl());
			} else {
				Intent deleteIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", this.getCurrentUrl());
				this.startService(deleteIntent);
			}
			break;
		case R.id.download:
			if(cacheService != null) {
				// Downloads started from the options menu pass false for the third argument, as
				// context entry 12 does.
				cacheService.downloadAudio(this.getCurrentUrl(), false, false);
			} else {
				Intent downloadIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", this.getCurrentUrl());
				downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
				this.startService(downloadIntent);
			}
			break;
		case R.id.goto_current_track:
			if(playlist != null) {
				int playingIndex = playlist.getCurrentIndex();
				// -1 means the playlist has no current track, which is reported with a toast.
				if(playingIndex != -1) {
					loadTrack(playingIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.preferences:
			this.startActivity(new Intent(this, PodcastPreferences.class));
			break;
		case R.id.rewind:
			if(isPlayingPlaylist()) {
				audioService.seekTo(0);
				if(cacheService != null && playlist != null) {
					AudioItem playingItem = playlist.getCurrentItem();
					if(playingItem != null) {
						cacheService.setProgress(playingItem.getUri(), 0);
					}
				}

				if(this.getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
			}
			break;
		case R.id.stop:
			if(isPlayingPlaylist()) {
				startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
			}
			break;
		default:
			result = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}

		return result;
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

	/**
	 * Sets the visibility of every tracked item each time the menu is prepared, separately from
	 * the change-only updates in updateMenuItems and updateGotoTrackItem.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(gotoTrackItem != null) {
			if(playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackInPlaylist = playlist.getCurrentIndex();
				// Goto needs the same playlist in the service, a current index, and an index that
				// differs from the shown track.
				gotoTrackItem.setVisible(samePlaylist && currentTrackInPlaylist != -1 && currentTrackInPlaylist != currentTrack);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// downloadsEnabled also hides all three download items here.
		if(downloadsEnabled && cacheService != null && playlist != null) {
			String url = this.getCurrentUrl();
			AudioItem currentItem = playlist.getItem(currentTrack);
			boolean isDownloadable = currentItem != null && currentItem.isDownloadable() && !cacheService.isCached(url);
			if(downloadItem != null) {
				downloadItem.setVisible(isDownloadable && this.canDownload(url));
			}

			if(cancelDownloadItem != null) {
				// Cancel shows for QUEUED as well as DOWNLOADING.
				cancelDownloadItem.setVisible(isDownloadable && this.isQueuedOrDownloading(url));
			}

			if(deleteItem != null) {
				deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && cacheService.isCached(url));
			}
		} else {
			if(downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if(deleteItem != null) {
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, where a missing key yields 0.
		outState.putInt("Track", currentTrack);
	}

	/**
	 * Fetches the shared playlist when none is held and loads the shown or requested track. It
	 * then rereads the play mode, binds both services unless bound or binding, registers each
	 * receiver once, and syncs progress.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		if(playlist == null) {
			playlist = Podcast16291_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast16291_PlaylistManager.getCurrentPlaylist();
		}

		if(playlist != null) {
			if(currentTrack != -1) {
				// A track already shown or restored takes precedence over the intent's
				// TRACK_INDEX.
				this.loadTrack(currentTrack);
			} else {
				Intent intent = this.getIntent();
				if(intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The binding flag blocks a second bind while the first is still pending.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			bindService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new Podcast16291_Episode$AudioServiceReceiver(this);
			if(audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if(fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			fileDownloaderReceiver = new Podcast16291_Episode$FileDownloaderReceiver(this);
			if(fileDownloaderReceiver != null) {
				this.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if(cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new Podcast16291_Episode$AudioCacheServiceReceiver(this);
			if(cacheReceiver != null) {
				this.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// While a bind started above is still pending, audioService is null and this does nothing;
		// the real sync then comes from AudioServiceConnection.
		syncPlaybackProgress();
	}

	/**
	 * Saves the cache under this screen's file name, directly or through a SAVE_CACHE intent when
	 * unbound, before the cache service is unbound.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(cacheService != null) {
			cacheService.saveCache("Podcast16291_cache.dat");
		} else {
			Intent cacheIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
			cacheIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", "Podcast16291_cache.dat");
			this.startService(cacheIntent);
		}

		// Unbinds even while the bind is still pending, using the same connection object given to
		// bindService.
		if(serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if(cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}

		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping the cached views makes the next lookup fetch them again.
		statusText = null;
		seekBar = null;
		ActivityHooks.onStop(this);
	}

}
