/*
 * Shows one episode of a podcast playlist, with play and pause buttons, a seek bar, status text
 * and download, cancel and delete options. It binds to AudioService for playback and to
 * AudioCacheService for cached files, statuses and saved positions, and onStart registers three
 * receivers that call back into its package-private methods. onStop saves the cache, unbinds both
 * services and unregisters the receivers. currentTrack is the shown index in playlist; most
 * helpers reach the item through getCurrentFile and look up their views lazily. Playback starts
 * when a PLAY intent carrying the track index, player type 2 and a seek position is sent to
 * AudioService.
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

public class Podcast16297_Episode extends SherlockActivity
{
	/**
	 * Nothing in this class reassigns it. It gates the download entries of the context menu and
	 * the download, cancel and delete items in onPrepareOptionsMenu.
	 */
	private static boolean downloadAllowed = true;
	
	/**
	 * Package-private so that the cache and downloader receivers can look it up and store it the
	 * first time they need it.
	 */
	ProgressBar downloadProgress;
	
	/**
	 * These four stay null until onCreateOptionsMenu has run, and updateMenuItems and
	 * updateGotoItem skip any item that is still null.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private ImageView frostingView;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	/**
	 * Package-private so that TickerCallback can hide and show it while it blinks.
	 */
	TextView timeCurrent;
	private TextView timeTotal;
	/**
	 * getSeekBar fills this in lazily and updateProgress looks it up again on every call. onStop
	 * clears it, so the next lookup finds the current view.
	 */
	SeekBar seekBar;
	private TextView statusText;
	
	/**
	 * serviceBinding and cacheBinding mark a bind request in flight, so onStart does not bind
	 * twice. onStop unbinds a service that is bound or whose bind is still in flight.
	 */
	private boolean serviceBinding;
	boolean serviceBound;
	boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Cache-side counterpart of serviceBound. AudioCacheServiceConnection sets and clears it, and
	 * onStart and onStop read it.
	 */
	boolean cacheConnected;
	
	//Bound audio playback service
	AudioService audioService;
	
	//Bound audio cache service
	AudioCacheService cacheService;
	
	/**
	 * Filled from Podcast16297_PlaylistManager.getCurrentPlaylist in onStart and onNewIntent.
	 * While it is null, most helpers treat the screen as having no track.
	 */
	Playlist playlist;
	private Podcast16297_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast16297_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast16297_Episode$AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Stays -1 until onCreate looks up the title index. A negative value makes the action bar show
	 * the app name.
	 */
	int actionBarIconId = -1;
	/**
	 * -1 means no track is shown. The value is saved under "Track" and read back in onCreate.
	 */
	int currentTrack = -1;
	/**
	 * Nothing in this class sets it to true, so onCreateOptionsMenu takes the branch that removes
	 * the share item.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * onStart overwrites it with the default play mode from preferences. Play clicks and the Play
	 * context entry (15) use it.
	 */
	PlayMode playerMode = PlayMode.STREAM;
	
	private static ThemeHelper themeManager = new ThemeHelper();
	/**
	 * Created when the activity is constructed, so it runs posted work on the main thread. The
	 * cache receiver posts its status clearer here.
	 */
	final Handler handler = new Handler();
	
	/**
	 * The byte argument is ignored by both click listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener(this, (byte)0);
	private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte)0);
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	/**
	 * The timer reports each blink to TickerCallback, which toggles timeCurrent.
	 */
	private ProgressTimer progressTicker = new ProgressTimer(new TickerCallback(this));
	/**
	 * updateProgress posts this on the seek bar while playing, so it runs again about once a
	 * second.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);
	
	/**
	 * Finds the view once and keeps it in seekBar. Callers still check for null, because a layout
	 * without R.id.seekbar leaves the field null.
	 */
	final SeekBar getSeekBar() {
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		return seekBar;
	}
	
	/**
	 * With no cache service, status counts as NONE. For example, DOWNLOADED stays DOWNLOADED, but
	 * NONE becomes defaultStatus, such as PLAYING.
	 */
	final CacheStatus resolveStatus(String file, CacheStatus defaultStatus) {
		CacheStatus status = cacheService != null?cacheService.getStatus(file):CacheStatus.NONE;
		if(status == CacheStatus.NONE)
			status = defaultStatus;
		
		return status;
	}
	
	/**
	 * Redraws the whole screen for the item at index. When there is no playlist or no item at that
	 * index, nothing changes, currentTrack included.
	 */
	void playTrack(int index) {
		if(playlist != null) {
			AudioItem item = playlist.getItem(index);
			if(item != null) {
				// Set before the views are filled, because getCurrentFile, resolveStatus and the
				// transport checks below all read currentTrack.
				currentTrack = index;
				
				String title = item.getTitle();
				
				String description = item.getDescription();
				String date = "";
				//Handle displaying any date we may have
				if((item.getDate() != null) && (item.getDate().length()>0)) {
					// A parsable date becomes a relative span with abbreviated month and relative
					// units, at minute resolution. An unparsable date is shown as the raw string.
					Date parsed = DateParser.parse(item.getDate());
					Date now = new Date();
					
					if(parsed != null)
						date = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					else
						date = item.getDate();
				}
				
				//The playlist provides no artist, so the artist views stay hidden
				String artist = "";
				
				TextView titleView = (TextView) findViewById(R.id.title_text);
				if(titleView != null)
					titleView.setText(title);
				
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if((currentTrack != -1) && (playlist != null)) {
					// The shown index is 0-based, so index 0 in a 12-item playlist formats as 1 of
					// 12.
					String trackString = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					
					if(trackText != null) {
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if(trackText != null)
						trackText.setVisibility(View.GONE);
				}
				
				TextView dateCaption = (TextView)findViewById(R.id.date_text);
				if((date == null) || (date.length() == 0)) {
					if(dateCaption != null)
						dateCaption.setVisibility(View.GONE);
				} else {
					if(dateCaption != null) {
						dateCaption.setText(date);
						dateCaption.setVisibility(View.VISIBLE);
					}
				}
				
				//Set description view
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				
				if(descriptionText != null) {
					if(description != null)
						descriptionText.setText(description);
					else
						descriptionText.setText(getString(R.string.no_description));
				}
				
				//Set artist name view, if we have one
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				// artist is always empty here, so the else branch runs and the artist heading,
				// line and text are hidden.
				if(artist.length() > 0) {
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					
					if(artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				//Refresh current status for item, if it's in our cache
				refreshStatus(item.getUri());
				
				//If a duration is set, show it and use it as the seekbar maximum
				if(item.getDuration() > 0) {
					// The duration is multiplied by 1000 for the seek bar maximum, so a duration
					// of 90 gives a maximum of 90000. updateProgress later replaces the maximum
					// with the service's duration once the player is prepared on this track.
					setTotalTime(TimeFormatter.formatDuration(item.getDuration()));
					if(getSeekBar() != null)
						seekBar.setMax(item.getDuration() * 1000);
				}
				
				//Does this item have existing progress?
				updateProgressFor(item.getUri());
				
				// The goto item appears only when the player is on a different track of this
				// playlist.
				updateGotoItem();
				
				//Hide or show menu items, as appropriate
				updateMenuItems();
				
				//Handle updating Transport state
				if(audioService != null) {
					// Matches the handling of state changes in AudioServiceReceiver, so the screen
					// is right straight after switching tracks, before any broadcast arrives.
					updateButtons(audioService.isPlaying());
					PlayerState state = audioService.getState();
					if(state == PlayerState.Playing) {
						updateProgress();
						stopProgressTicker();
						showStatus(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
					} else if(state == PlayerState.Paused) {
						startProgressTicker();
						showStatus(CacheStatus.PAUSED);
					} else if(state == PlayerState.Stopped) {
						resetProgress();
						stopProgressTicker();
						showStatus(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
					}  else if(state == PlayerState.Preparing) {
						stopProgressTicker();
						
						if(playlist != null) {
							AudioItem pendingItem = playlist.getItem(currentTrack);
							if (pendingItem != null) {
								if (pendingItem.isDownloadable()) {
									//Display 'Buffering' status while we're preparing to play the file..
									if((cacheService == null) || (!cacheService.isCached(pendingItem.getUri())))
										showStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
				
				//The result is not used
				String podcastTitle = "Podcast (" + ActionBarHelper.getTitle(this, actionBarIconId) + ")";
			}
		}
	}
	
	/**
	 * The service is started before it is bound. A started Android service keeps running after
	 * this activity unbinds in onStop.
	 */
	void startPlaybackIntent(Intent intent) {
		startService(intent);
		
		//Bind to the audio service, if we aren't bound yet
		if(!serviceBound) {
			// Marks the bind as in flight, so onStart does not bind again and onStop still unbinds
			// if the connection never arrived.
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// When the service is already bound, onServiceConnected will not run again, so the
			// progress is refreshed here.
			updateProgress();
		}
	}
	
	/**
	 * Skips an id that the menu already has, so each entry is added at most once.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringRes) {
		if(menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, stringRes);
	}
	
	/**
	 * STOPPED and READY clear the text; every other status shows its own label.
	 */
	final void showStatus(CacheStatus status) {
		if(statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if(statusText != null) {
			//Stopped and ready need no status text
			if((status != CacheStatus.STOPPED) && (status != CacheStatus.READY))
				statusText.setText(status.getLabel(this));
			else
				statusText.setText("");
		}
	}
	
	/**
	 * Plays the shown track, trying each case in turn: a local item, then an embedded item, then a
	 * cached downloadable item, then streaming if STREAM is preferred, and otherwise a queued
	 * download. Items that are unavailable, or that are available but neither local, embedded nor
	 * downloadable, do nothing.
	 */
	void startPlay(PlayMode preferredMode) {
		//Get the current item
		if((playlist == null) || (!playlist.isValidIndex(currentTrack)))
			return;
		
		// The playlist is handed to the service before the PLAY intent, so that TRACK_INDEX refers
		// to this playlist.
		if(audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setActive(true);
		}
		
		AudioItem item = playlist.getItem(currentTrack);
		
		if(item != null) {
			if(item.isLocal()) {
				//Local item, play it directly
				Intent startIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				startIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);
				startIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
				
				// The start point is the seek bar position, so a drag made before pressing Play is
				// kept. Storing it in the cache lets later visits show the same spot.
				int toSeek = getSeekPosition();
				startIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", toSeek);
				if(cacheService != null)
					cacheService.setProgress(item.getUri(), toSeek);
				
				showStatus(CacheStatus.PLAYING);
				startPlaybackIntent(startIntent);
				
				return;
				
			}
			
			if(item.isEmbedded()) {
				//Side loaded item, play it directly
				Intent startIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				startIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);
				startIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
				
				int toSeek = getSeekPosition();
				startIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", toSeek);
				if(cacheService != null)
					cacheService.setProgress(item.getUri(), toSeek);
				
				showStatus(CacheStatus.PLAYING);
				startPlaybackIntent(startIntent);
				
				return;
			}
			
			// From here on cacheService is used without a further check, because this branch runs
			// only when it is not null.
			if(!item.isUnavailable()) {
				if(item.isDownloadable()) {
					if(cacheService != null) {
						if(cacheService.isCached(item.getUri())) {
							//Cached, play cached file
							Intent startIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							startIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);
							startIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
							
							int toSeek = getSeekPosition();
							startIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", toSeek);
							cacheService.setProgress(item.getUri(), toSeek);
							
							//If we're streaming this item, just display Streaming
							if((audioService != null) && (isPlayingFile(audioService.getCurrentItem().getUri())) && (audioService.isStreaming()))
								showStatus(CacheStatus.STREAMING);
							else
								showStatus(CacheStatus.PLAYING);
							
							startPlaybackIntent(startIntent);
						} else {
							// Streaming sends the same PLAY intent as the cached case. The player
							// type and URI are left for the service to resolve.
							if(preferredMode == PlayMode.STREAM) {
								//Create a new intent and pass it to the service for streaming
								Intent startIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								startIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);
								startIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
								
								int toSeek = getSeekPosition();
								startIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", toSeek);
								cacheService.setProgress(item.getUri(), toSeek);
								
								//If we're playing this item locally, just display Playing
								if((audioService != null) && (isPlayingFile(audioService.getCurrentItem().getUri())) && (audioService.isPlayingLocal()))
									showStatus(CacheStatus.PLAYING);
								else
									showStatus(CacheStatus.STREAMING);
								
								startPlaybackIntent(startIntent);
							} else if(canDownload(item.getUri())) {
								String fileUrl = item.getUri();
								if((fileUrl != null) && (fileUrl.length()>0)) {
									if(StorageChecker.isAvailable()) {
										//Add file to download queue
										
										//Update seek position
										cacheService.setProgress(item.getUri(), getSeekPosition());
										
										// Uses the same arguments as the Download and play context
										// entry (11). A false result means the service did not
										// queue the download.
										if(!cacheService.downloadAudio(fileUrl, false, true)) {
											//We were unable to add this download to the queue for some reason
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										//We can't write to the storage we would download this file to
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
	
	/**
	 * Swaps the listener on the buttons container as well as the visible button, so a tap anywhere
	 * on the container pauses while playing and plays otherwise.
	 */
	void updateButtons(boolean isPlaying) {
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		//click listener for Buttons container
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if(buttonsView != null)
			buttonsView.setOnClickListener(isPlaying?pauseClickListener:playClickListener);
		
		if(playButton != null)
			playButton.setVisibility(isPlaying?View.GONE:View.VISIBLE);
		if(pauseButton != null)
			pauseButton.setVisibility(isPlaying?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Returns false with no cache service, so every download option stays hidden until the cache
	 * is bound.
	 */
	private boolean canDownload(String file) {
		boolean canDownload = false;
		if(cacheService != null) {
			CacheStatus status = cacheService.getStatus(file);
			if((status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING))
				canDownload = true;
		}
		
		return canDownload;
	}
	
	/**
	 * True whenever the service's playlist is the same as this one, whichever track is playing.
	 * isCurrentTrackActive also checks the track.
	 */
	private boolean isPlayingPlaylist() {
		if(audioService == null)
			return false;
		
		if(playlist == null)
			return false;
		
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Used for the cancel options. QUEUED counts as well as DOWNLOADING, so a download can be
	 * cancelled before it begins.
	 */
	private boolean isQueuedOrDownloading(String file) {
		boolean downloading = false;
		if(cacheService != null) {
			CacheStatus status = cacheService.getStatus(file);
			downloading = (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
		}
		
		return downloading;
	}
	
	/**
	 * Requires a bound service, the same playlist and the service's track index equal to
	 * currentTrack. Pause, seek and the context menu rely on it.
	 */
	private boolean isCurrentTrackActive() {
		if(audioService == null)
			return false;
		
		if(playlist == null)
			return false;
		
		if(!playlist.isSamePlaylist(audioService.getPlaylist()))
			return false;
		
		return audioService.getTrackIndex() == currentTrack;
	}
	
	/**
	 * An empty or null file never matches, so the "" that getCurrentFile returns when there is no
	 * item cannot match.
	 */
	final boolean isPlayingFile(String file) {
		return ((file != null) && (file.length() > 0) && (file.equals(getCurrentFile())));
	}
	
	/**
	 * The cache status is set to PAUSED before the PAUSE intent is sent, so the status is ready
	 * before the receiver redraws.
	 */
	final void pausePlayback() {
		if((audioService != null) && (playlist != null) && (isCurrentTrackActive())) {
			if(cacheService != null)
				cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			
			//Fire an Intent to the service to pause it
			startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	
	final void showStatusText(String what) {
		if(statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if(statusText != null)
			statusText.setText(what);
	}
	
	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null?seekBar.getProgress():0;
	}
	
	final void refreshStatus(String file) {
		if(cacheService != null)
			showStatus(cacheService.getStatus(file));
	}
	
	/**
	 * Returns "" rather than null when there is no playlist or no item, so callers can call equals
	 * and length on the result.
	 */
	final String getCurrentFile() {
		AudioItem item = playlist != null?playlist.getItem(currentTrack):null;
		return item != null?item.getUri():"";
	}
	
	/**
	 * Only a positive saved position moves the seek bar. A zero or missing position leaves the bar
	 * as it is.
	 */
	final void updateProgressFor(String file) {
		if(cacheService != null) {
			int progress = cacheService.getProgress(file);
			if(progress > 0) {
				if(getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
	}
	
	/**
	 * For example, with playing index 3 and shown track 5 the item is enabled. The options menu is
	 * rebuilt only when the visibility actually changes.
	 */
	final void updateGotoItem() {
		if(gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean enable = (audioService != null) && (currentTrack != -1) && (isPlayingPlaylist()) && ((playlist == null) || (playlist.getCurrentIndex() != currentTrack));
			if(visible != enable) {
				gotoTrackItem.setVisible(enable);
				invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(String time) {
		if(timeTotal == null)
			timeTotal = (TextView) findViewById(R.id.time_total);
		
		if(timeTotal != null)
			timeTotal.setText(time);
	}
	
	/**
	 * Works out the visibility of the download, cancel and delete items and rebuilds the options
	 * menu at most once. Here the cancel item shows only for DOWNLOADING; onPrepareOptionsMenu
	 * also counts QUEUED. With no cache service or playlist, all three items are hidden.
	 */
	final void updateMenuItems() {
		boolean invalidate = false;
		
		if((cacheService != null) && (playlist != null)) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrack);
			
			//Check for download, cancel download, and delete menu items
			boolean downloadable = ((item != null) && (item.isDownloadable()) && (!cacheService.isCached(file)));
			
			if(downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean enable = downloadable && (canDownload(file));
				if(visible != enable) {
					downloadItem.setVisible(enable);
					invalidate = true;
				}
			}
			
			if(cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean enable = downloadable && ((cacheService != null) && (cacheService.getStatus(file) == CacheStatus.DOWNLOADING));
				if(visible != enable) {
					cancelDownloadItem.setVisible(enable);
					invalidate = true;
				}
			}
			
			if(deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean enable = (item != null) && (item.isDownloadable()) && (cacheService.isCached(getCurrentFile()));
				if(visible != enable) {
					deleteItem.setVisible(enable);
					invalidate = true;
				}
			}
		} else {
			if((downloadItem != null) && (downloadItem.isVisible())) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			
			if((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			
			if((deleteItem != null) && (deleteItem.isVisible())) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		
		if(invalidate)
			invalidateOptionsMenu();
	}
	
	final void setCurrentTime(String time) {
		if(timeCurrent == null)
			timeCurrent = (TextView) findViewById(R.id.time_current);
		
		if(timeCurrent != null)
			timeCurrent.setText(time);
	}
	
	/**
	 * Unlike updateProgress, this keeps a seek bar that has already been found.
	 */
	final void resetProgress() {
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if(seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTime("0:00");
	}
	
	/**
	 * When the service is prepared on this exact track, the seek bar takes the service's duration
	 * and position. Otherwise it shows the position saved in the cache for the shown item, or 0.
	 * While playing, progressUpdater is posted 1000 ms later and calls this method again, so the
	 * bar refreshes about once a second until playback stops or another track is shown.
	 */
	final void updateProgress() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if((seekBar != null) && (audioService != null)) {
			boolean samePlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean sameTrack = samePlaylist && (audioService.getTrackIndex() == currentTrack);
			
			if((audioService.isPrepared()) && (sameTrack)) {
				seekBar.setMax(audioService.getDuration());
				
				int currentPosition = audioService.getPosition();
				// A position of 0 or less resets the bar and shows 0:00 instead of formatting the
				// value.
				if(currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int total = audioService.getDuration();
				if(total > 0)
					setTotalTime(TimeFormatter.formatTime(total));
				else
					setTotalTime("0:00");
				
				if(audioService.isPlaying()) {
					//Start timer to update UI as we play file
					seekBar.postDelayed(progressUpdater, 1000);
				}
				
			} else {
				//Not current track, update start time as appropriate, if
				//it's in the cache
				AudioItem item = playlist != null?playlist.getItem(currentTrack):null;
				if(cacheService != null && item != null) {
					int progress = cacheService.getProgress(item.getUri());
					if(progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
				} else {
					seekBar.setProgress(0);
				}
			}
			
			// A new SeekListener is attached on every call; it replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekListener(this));
			
			// The Pause button shows only when the service is playing this very track.
			updateButtons(audioService.isPlaying() && sameTrack);
		}
	}
	
	/**
	 * While paused, the ticker blinks the elapsed time.
	 */
	final void startProgressTicker() {
		if(progressTicker != null)
			progressTicker.start();
	}
	
	/**
	 * Stops the blinking, and shows the elapsed time once timeCurrent has been looked up.
	 */
	final void stopProgressTicker() {
		if(progressTicker != null) {
			progressTicker.stop();
			
			// The ticker may have stopped in the middle of a blink while the text was hidden, so
			// the elapsed time is forced back to visible.
			if(timeCurrent != null)
				timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// finish is called right after the hook, so the back key always closes this screen.
		ActivityHooks.onBackPressed(this);
		
		finish();
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// These ids are the ones onCreateContextMenu adds through addMenuItem.
		switch(item.getItemId()) {
		//Play
		case 15: {
			startPlay(playerMode);
		}return true;
			
		//Stream
		case 14: {
			startPlay(PlayMode.STREAM);
		}return true;
			
		//Download
		case 12: {
			// Without a bound cache service, the same request is sent as a DOWNLOAD intent, which
			// starts AudioCacheService.
			if(cacheService != null)
				cacheService.downloadAudio(getCurrentFile(), false, false);
			else {
				Intent downloadIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentFile());
				
				downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
		}return true;
			
		//Download and play
		case 11: {
			if(cacheService != null)
				cacheService.downloadAudio(getCurrentFile(), false, true);
			else {
				Intent downloadIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentFile());
				
				downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);
				startService(downloadIntent);
			}
		}return true;
			
		//Cancel download
		case 13: {
			if(cacheService != null)
				cacheService.cancelDownload(getCurrentFile());
			
		}return true;
			
		//Pause
		case 16: {
			// pausePlayback repeats this check, so a Pause chosen for a track that is not active
			// does nothing.
			if(isCurrentTrackActive())
				pausePlayback();
			
		}return true;
			
		//Stop
		case 17: {
			if(isPlayingPlaylist()) {
				//Fire an Intent to the service to stop it
				startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			
		}return true;
			
		//Rewind
		case 18: {
			if(isPlayingPlaylist()) {
				// The player is rewound, and the position saved in the cache is cleared for the
				// playlist's current item, which may differ from the shown track. The seek bar is
				// reset only when the shown track is the one playing.
				audioService.seekTo(0);
				
				if(cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if(currentItem != null)
						cacheService.setProgress(currentItem.getUri(), 0);
				}
				
				if((getSeekBar() != null) && (isCurrentTrackActive())) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			
		}return true;
			
		//Delete
		case 19: {
			if(cacheService != null)
				cacheService.deleteItem(getCurrentFile());
			else {
				Intent deleteIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentFile());
				startService(deleteIntent);
			}
			
		}return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.podcast_episode_podcast16297);
		
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if(statusText!=null) {
			try {
				// If the color string does not parse, IllegalArgumentException is caught and the
				// layout's color stays.
				int color = ColorParser.parseColor("#bebebe");
				statusText.setTextColor(color);
			} catch (IllegalArgumentException e) {
				//Keep the default text color
			}
		}
		
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing these views opens the menu built by onCreateContextMenu, while short
			// clicks go to the listeners.
			registerForContextMenu(playButton);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
			registerForContextMenu(buttonsView);

		
		//Look up the podcast index, if we don't have it yet
		if(actionBarIconId == -1)
			actionBarIconId = ActionBarHelper.getTitleIndex(this, "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16297");
		
		ActionBar bar = getSupportActionBar();
		if(bar != null) {
			// Applies the theme returned by themeManager for this activity, with "classic" passed
			// as the fallback name.
			ActionBarHelper.setupActionBar(bar, true, themeManager.resolveTheme(this, "classic"));
			
			if(actionBarIconId >= 0) {
				ActionBarHelper.setTitle(bar, ActionBarHelper.getTitle(this, actionBarIconId));
			} else {
				ActionBarHelper.setTitle(bar, getString(R.string.app_name));
			}
		}
		
		//Tint the frosted background view, if we have it
		View frostedImage = findViewById(R.id.background_frosting);
		if(frostedImage != null) {
			frostedImage.setBackgroundColor(0x7F333333);
		}
		
		// onSaveInstanceState always writes "Track", so the track shown before recreation comes
		// back. Bundle.getInt would give 0 if the key were absent.
		if(savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			
			//Handle resuming saved track
			if((playlist != null)&&(currentTrack != -1)) {
				playTrack(currentTrack);
			}
		}
		
		//Display any track passed in the intent
		if((playlist != null) && (currentTrack == -1)) {
			Intent intent = getIntent();
			if(intent != null) {
				int initialTrack = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast16297_PlaylistManager.getCurrentPlaylist();
				playTrack(initialTrack);
			}
		}
		
		// The hook runs after the layout, listeners and action bar are set up.
		ActivityHooks.onCreate(this);
		
		//Let the volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Entries are rebuilt from the current state each time the menu opens. Without a cache
		// service or playlist, only the header is set.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if((cacheService != null) && (playlist != null)) {
			AudioItem item = playlist.getItem(currentTrack);
			
			//Options availability based on whether or not the item still has to be fetched
			if((item != null) && (item.isDownloadable()) && (!cacheService.isCached(getCurrentFile()))) {
				if(downloadAllowed) {
					if(canDownload(getCurrentFile())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}
				
				//Add cancel download, if download is in progress
				if(isQueuedOrDownloading(getCurrentFile()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				
				//Add streaming if item isn't already streaming, downloading or playing
				String file = getCurrentFile();
				CacheStatus status;
				// status is assigned inside the condition, so it is read only when cacheService is
				// not null.
				boolean enableStreaming = cacheService != null
						&& (status = cacheService.getStatus(file)) != CacheStatus.STREAMING
						&& status != CacheStatus.DOWNLOADING
						&& status != CacheStatus.DOWNLOADED
						&& status != CacheStatus.PLAYING
						&& status != CacheStatus.PAUSED;
				
				if(enableStreaming)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				
				if((isCurrentTrackActive()) && (audioService.isPlaying()))
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				
				if((isCurrentTrackActive()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if(audioService != null) {
				//We can play it, pause it, stop it..
				if(!isCurrentTrackActive() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				
				if((isCurrentTrackActive()) && (audioService.isPlaying()))
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				
				if((isCurrentTrackActive()) && ((audioService.isPlaying()) || (audioService.isPaused())))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				
			} else {
				//No audio service
				if(!isCurrentTrackActive() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			
			//Add rewind option to context menu
			if((seekBar != null) && (seekBar.getProgress() > 0))
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			
			//Add delete options to context menu
			if(cacheService.isCached(getCurrentFile()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Dialog 0 comes from DialogFactory, and every other id goes to the default
		// implementation.
		switch(id) {
			case 0: {
				dialog = DialogFactory.createDialog(this);
				
			}break;
			
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Keeps references to the goto, download, cancel and delete items, so that later state changes
	 * can toggle them without inflating the menu again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		//Grab references to the items we will want to hide or display
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		//Add a share intent, if sharing is enabled
		if(shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				if(provider != null) {
					
					provider.setShareHistoryFileName("share_history.xml");
					
					//Generate an intent
					String shareText = "";
					
					String activityTitle = getTitle().toString();
					
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(currentTrack);
						if(audioItem != null) {
							//Got item, display details
							String title = audioItem.getTitle();
							String artist = audioItem.getArtist();
							String station = audioItem.getAlbum();
							String dateString = audioItem.getDate();
							
							boolean hasArtist = false;
							if((artist != null) && (artist.length() > 0))
								hasArtist = true;
							
							boolean hasStation = false;
							if((station != null) && (station.length() > 0))
								hasStation = true;
							
							boolean hasDate = false;
							if((dateString != null) && (dateString.length() > 0))
								hasDate = true;
							
							// Builds "Title (artist, station, date)" from the parts that exist.
							// For example, title "Ep 3", artist "A" and station "S" with no date
							// give "Ep 3 (A, S)", followed by a space and the URI.
							if(hasArtist || hasStation || hasDate) {
								title += " (";
								
								if(hasArtist) {
									title += artist;
									if(hasStation)
										title += ", " + station;
									
									if(hasDate) {
										Date parsed = DateParser.parse(dateString);
										if(parsed != null) {
											String dateStamp = DateUtils.formatDateTime(this, parsed.getTime(), 
													DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
											
											title += ", " + dateStamp;
										}
									}
								} else if(hasStation) {
									title += station;
									
									//Add date stamp, if we have it
									if(hasDate) {
										Date parsed = DateParser.parse(dateString);
										if(parsed != null) {
											String dateStamp = DateUtils.formatDateTime(this, parsed.getTime(), 
													DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
											
											title += ", " + dateStamp;
										}
									}
								} else if(hasDate) {
									Date parsed = DateParser.parse(dateString);
									if(parsed != null) {
										String dateStamp = DateUtils.formatDateTime(this, parsed.getTime(), 
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										
										title += dateStamp;
									}
								}
								title += ")";
								
							}
							
							shareText = title + " " + audioItem.getUri();
						}
					} else {
						// Without a playlist, the activity title is shared. With a playlist but no
						// item at currentTrack, shareText stays empty.
						shareText = activityTitle;
					}
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
					
					provider.setShareIntent(intent);
				}
			}
		} else {
			// Removed so that the share action never appears while sharing is disabled.
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.setupMenu(inflater, menu, true);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		// Stops the ticker so it no longer changes timeCurrent once the activity is gone.
		stopProgressTicker();
		
		super.onDestroy();
		
		//Release the frosted view's drawables
		if(frostingView != null) {
			frostingView.setImageDrawable(null);
			
			frostingView.setBackgroundDrawable(null);
			
			frostingView = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if(intent != null) {
			// The new intent replaces the old one, so later getIntent calls, such as the one in
			// onStart, see its track.
			setIntent(intent);
			
			Playlist playlist;
			// The playlist is replaced only when the manager has one. A missing TRACK_INDEX, read
			// as -1, leaves the shown track as it was.
			if((playlist = Podcast16297_PlaylistManager.getCurrentPlaylist()) != null)
				this.playlist = playlist;
			
			int initialTrack = intent.getIntExtra("TRACK_INDEX", -1);
			if(initialTrack != -1)
				playTrack(initialTrack);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				if(playlist != null) {
					int index = playlist.getCurrentIndex();
					// An index of -1 means the playlist has no current track, so a toast is shown
					// instead.
					if(index != -1)
						playTrack(index);
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}break;
				
			// STOP is sent only while the service plays this playlist, so this screen does not
			// stop another playlist.
			case R.id.stop: {
				//Fire an Intent to the service to stop it..
				if(isPlayingPlaylist()) {
					startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
			}break;
				
			case R.id.download: {
				if(cacheService != null)
					cacheService.downloadAudio(getCurrentFile(), false, false);
				else {
					Intent downloadIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentFile());
					
					downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}break;
			

			case R.id.cancel_download: {
				if(cacheService != null)
					cacheService.cancelDownload(getCurrentFile());
				
			}break;
			
			case R.id.rewind: {
				if(isPlayingPlaylist()) {
					audioService.seekTo(0);
					if(cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null)
							cacheService.setProgress(currentItem.getUri(), 0);
					}
					
					if((getSeekBar() != null) && (isCurrentTrackActive())) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
			}break;
				
			case R.id.delete: {
				if(cacheService != null)
					cacheService.deleteItem(getCurrentFile());
				else {
					Intent deleteIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
			}break;

			case R.id.preferences: {
				startActivity(new Intent(this, PodcastPreferences.class));
			}break;
			
			default: {
				// ActionBarHelper gets the first chance at any other item; the default handling
				// runs only if it returns false.
				if (!ActionBarHelper.handleMenuItem(this, item))
					handled = super.onOptionsItemSelected(item);
			}break;
		}
		
		return handled;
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
	 * Sets all four item visibilities each time the menu is prepared, unlike updateMenuItems,
	 * which changes only what differs. Cancel counts QUEUED as well as DOWNLOADING here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(gotoTrackItem != null) {
			if((playlist != null) && (audioService != null)) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int indexOfPlaying = playlist.getCurrentIndex();
				
				// For example, with playing index 2 and shown track 2 the item is hidden, because
				// the player is already on the shown track.
				gotoTrackItem.setVisible(samePlaylist && (indexOfPlaying != -1) && (indexOfPlaying != currentTrack));
				
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		//Handle enabling download, cancel download, and delete items depending on the state of caching.
		if(downloadAllowed && (cacheService != null) && (playlist != null)) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrack);
			
			boolean downloadable = ((item != null) && (item.isDownloadable()) && (!cacheService.isCached(file)));
			
			if(downloadItem != null)
				downloadItem.setVisible(downloadable && (canDownload(file)));
			
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible((downloadable && (isQueuedOrDownloading(file))));
			
			if(deleteItem != null)
				deleteItem.setVisible((item != null) && (item.isDownloadable()) && (cacheService.isCached(getCurrentFile())));
			
		} else {
			if(downloadItem != null)
				downloadItem.setVisible(false);
			
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			
			if(deleteItem != null)
				deleteItem.setVisible(false);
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
		
		// Read back in onCreate, so a recreated activity shows the same track.
		savedInstanceState.putInt("Track", currentTrack);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs the hook, shows the track, reads the play mode, binds both services, registers the
		// receivers and finally refreshes the progress.
		ActivityHooks.onStart(this);
		
		if(playlist == null) {
			playlist = Podcast16297_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast16297_PlaylistManager.getCurrentPlaylist();
		}
		
		if(playlist != null) {
			// A track already shown, for example one restored from saved state, takes precedence
			// over the intent's TRACK_INDEX.
			if(currentTrack != -1)
				playTrack(currentTrack);
			else {
				Intent intent = getIntent();
				if(intent != null) {
					int initialTrack = intent.getIntExtra("TRACK_INDEX", -1);
					if(initialTrack != -1)
						playTrack(initialTrack);
				}
			}
		}
		
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		//Bind to the audio service if we're not already bound
		if((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			
			Intent serviceIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 is the same value the receivers require before they treat a state
			// change as this player's.
			serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		//Bind to the audio cache service if we're not already bound
		if(!cacheConnected && (!cacheBinding)) {
			cacheBinding = true;
			
			Intent serviceIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		//Register receivers
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to each filter, so a broadcast must match both one of the
			// actions and this category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Podcast16297_Episode$AudioServiceReceiver(this);
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if(fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new Podcast16297_Episode$FileDownloaderReceiver(this);
			if(fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		if(cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new Podcast16297_Episode$AudioCacheServiceReceiver(this);
			if(cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		
		// Runs last, so the seek bar is drawn even before either service connects; the connection
		// callbacks refresh it again.
		updateProgress();
	}

	@Override
	protected void onStop() {
		// The cache is saved first, while cacheService may still be bound. Without a bound cache
		// service, a SAVE_CACHE intent asks the service to do it.
		super.onStop();
		
		if(cacheService != null) {
			cacheService.saveCache("Podcast16297_cache.dat");
		} else {
			//Ask the cache service to save its cache
			Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", "Podcast16297_cache.dat");
			startService(intent);
		}
		
		//Unbind service, if we are bound or binding to it
		if(serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			// The references are cleared, so receivers and helpers treat both services as absent
			// until the next bind completes.
			audioService = null;
		}
		
		//Unbind cache, if we are bound or binding to it
		if(cacheConnected || cacheBinding) {
			unbindService(cacheConnection);
			cacheConnected = false;
			cacheBinding = false;
			cacheService = null;
		}
		
		//Unregister receivers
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
		
		// The cached views are cleared, so the next lookup finds them afresh.
		statusText = null;
		seekBar = null;
		
		ActivityHooks.onStop(this);
	}
	
	/**
	 * Play button, and the buttons container while nothing plays: plays the shown track in the
	 * preferred mode read in onStart.
	 */
	private static final class PlayClickListener implements View.OnClickListener {
		private final Podcast16297_Episode episode;
		
		/**
		 * The byte argument is ignored.
		 */
		PlayClickListener(Podcast16297_Episode episode, byte unused) {
			this.episode = episode;
		}
		
		@Override
		public void onClick(View v) {
			// Uses playerMode as read from preferences in onStart.
			episode.startPlay(episode.playerMode);
		}
	}
	
	/**
	 * Pause button, and the buttons container while playing.
	 */
	private static final class PauseClickListener implements View.OnClickListener {
		private final Podcast16297_Episode episode;
		
		PauseClickListener(Podcast16297_Episode episode, byte unused) {
			this.episode = episode;
		}
		
		@Override
		public void onClick(View v) {
			// pausePlayback does nothing unless the shown track is the one the service is playing.
			episode.pausePlayback();
		}
	}
	
	/**
	 * Sets the AudioService flags and reference, then redraws the seek bar and buttons from the
	 * service.
	 */
	private static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast16297_Episode episode;
		
		AudioServiceConnection(Podcast16297_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.serviceBound = true;
			// Clearing serviceBinding marks the bind as finished, so onStop now unbinds because of
			// serviceBound.
			episode.serviceBinding = false;
			// The binder is cast to CacheBinder, the same type the cache connection casts to;
			// getService then gives the AudioService.
			episode.audioService = (AudioService)((CacheBinder)binder).getService();
			// Redraws once the service is known, because the progress and buttons depend on its
			// state.
			episode.updateProgress();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.serviceBound = false;
			episode.serviceBinding = false;
			// With the reference cleared, helpers skip the service until it is bound again.
			episode.audioService = null;
		}
	}
	
	/**
	 * Sets cacheConnected, the flag onStart and onStop read, and asks AudioCacheService for this
	 * podcast's cache file; the receivers' LOADED branch waits for that file name. The saved
	 * position is shown unless the player is on this track.
	 */
	private static final class AudioCacheServiceConnection implements ServiceConnection {
		private final Podcast16297_Episode episode;
		
		AudioCacheServiceConnection(Podcast16297_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.cacheConnected = true;
			episode.cacheBinding = false;
			episode.cacheService = (AudioCacheService)((CacheBinder)binder).getService();
			// The cache receiver's LOADED branch waits for this same file name before it refreshes
			// the menu.
			episode.cacheService.requestCache("Podcast16297_cache.dat");
			
			// When the player is on the shown track, its live position wins, so the saved position
			// is not applied over it.
			if(!episode.isCurrentTrackActive())
				episode.updateProgressFor(episode.getCurrentFile());
			
			// The menu items depend on cache status, so they are recomputed as soon as the cache
			// is available.
			episode.updateMenuItems();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.cacheConnected = false;
			episode.cacheBinding = false;
			// Clearing cacheService makes canDownload false and hides the cache menu items on the
			// next update.
			episode.cacheService = null;
		}
	}
	
	/**
	 * Driven by progressTicker while paused: on hides the elapsed time and off shows it again, so
	 * the text blinks.
	 */
	private static final class TickerCallback implements ProgressTimer.ICallback {
		private final Podcast16297_Episode episode;
		
		TickerCallback(Podcast16297_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onBlink(boolean on) {
			// INVISIBLE rather than GONE keeps the layout from shifting while the text blinks.
			if(episode.timeCurrent != null)
				episode.timeCurrent.setVisibility(on?View.INVISIBLE:View.VISIBLE);
		}
	}
	
	/**
	 * Posted by updateProgress once a second while playing; updating posts it again.
	 */
	private static final class ProgressUpdater implements Runnable {
		private final Podcast16297_Episode episode;
		
		ProgressUpdater(Podcast16297_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void run() {
			// updateProgress posts this runnable again while playback continues, which keeps the
			// loop running.
			episode.updateProgress();
		}
	}
	
	/**
	 * A drag by the user moves the player when it is on this track, and always updates the
	 * elapsed time and the position saved in the cache. Changes made by the code are ignored.
	 */
	private static final class SeekListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast16297_Episode episode;
		
		SeekListener(Podcast16297_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// fromUser separates drags from setProgress calls made by the code, which would
			// otherwise write back into the cache.
			if(fromUser) {
				// The player is sought only when it is on the shown track. Otherwise only the bar
				// and the saved position change, and startPlay later starts from that spot.
				if(episode.isCurrentTrackActive())
					episode.audioService.seekTo(progress);
				
				episode.setCurrentTime(TimeFormatter.formatTime(progress));
				
				if(episode.cacheService != null)
					episode.cacheService.setProgress(episode.getCurrentFile(), progress);
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
}
