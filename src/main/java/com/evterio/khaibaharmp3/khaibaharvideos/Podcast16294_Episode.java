/*
 * Shows one podcast episode from the shared playlist and lets the user play, stream, pause,
 * rewind, download or delete it. onStart takes the playlist from Podcast16294_PlaylistManager,
 * shows a track with playTrack, binds AudioService and AudioCacheService, and registers three
 * broadcast receivers. onStop saves this podcast's cache index, unbinds and unregisters, leaving
 * both service references null. The connections, receivers, listeners and timer all hold the
 * activity and work on its package-visible fields. Most screen updates read the bound services
 * when present and fall back to hidden items or defaults when they are null.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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
 Activity for playing (streaming) or downloading an episode from a podcast.
 **/
public class Podcast16294_Episode extends SherlockActivity {
	/**
	 * Gates the download entries in the context menu and the options menu; nothing in this class
	 * assigns it.
	 */
	private static boolean cacheEnabled = true;
    /**
     * Shared by all instances; onCreate uses it to resolve the action bar theme.
     */
    private static ThemeHelper actionBarThemer = new ThemeHelper();
    
	/**
	 * Taken from Podcast16294_PlaylistManager in onStart, onCreate or onNewIntent. While it is
	 * null, playback, the context menu and most status updates do nothing.
	 */
	Playlist playlist; // Playlist object containing file to play
	/**
	 * Stays -1 until onCreate looks it up; a negative result makes the action bar show the app
	 * name.
	 */
	int titleIndex = -1;
	/**
	 * Index of the shown item, or -1 for none. Only playTrack sets it, and only to an index with
	 * an item; onCreate also restores it from saved state.
	 */
	int currentTrack = -1;
	/**
	 * Only ever false, so onCreateOptionsMenu removes the share item.
	 */
	private boolean showShareAction = false;
	/**
	 * Refreshed from PodcastPreferences in each onStart and used by the play button and context
	 * item 15.
	 */
	PlayMode streamMode = PlayMode.STREAM;
        /**
         * Looked up lazily by setCurrentTimeText and blinked by ProgressTimerCallback.
         */
        TextView currentTimeText;
	/**
	 * onStop clears this field, so the next lookup finds the view again.
	 */
	SeekBar seekBar;
        
    private ImageView frostingView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView; // The top-level view that has a context menu 
	private TextView statusText;
	/**
	 * Looked up lazily by the receivers, which show and hide it.
	 */
	ProgressBar downloadProgress;
	private TextView totalTimeText;
	/**
	 * Created on the activity's thread; the cache receiver posts its delayed status reset here.
	 */
	final Handler handler = new Handler();
	
	/**
	 * These four are set in onCreateOptionsMenu. They stay null until the menu exists, and the
	 * update methods skip them while null.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	AudioService audioService;
	AudioCacheService cacheService;
	boolean cacheFlag;
        
	/**
	 * A bound flag is set by the connection's onServiceConnected and cleared on disconnect or in
	 * onStop.
	 */
	boolean serviceBound; // Is the activity bound to AudioService?
	boolean cacheBound; // Is the activity bound to AudioCacheService?
	/**
	 * A requested flag marks a bind in flight, so onStart and startAndBindService do not bind a
	 * second time before the connection reports back.
	 */
	private boolean cacheBindRequested;
	private boolean serviceBindRequested;
	
	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it, and
	 * onStop unregisters it and sets it back to null.
	 */
	private Podcast16294_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast16294_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast16294_Episode$AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Blinks the current time text while playback is paused.
	 */
	private ProgressTimer pulseAnimator;
	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;
	/**
	 * Posted on the seek bar by refreshPlaybackUi to run it again a second later.
	 */
	Runnable positionUpdater;
        
        /**
         * Bundle key under which onSaveInstanceState stores currentTrack.
         */
        private static final String KEY_TRACK = "Track";
	
	/**
	 * The listeners, connections and timer are built here, each holding this activity, so they
	 * exist before onCreate and onStart hand them to views and bindService.
	 */
	public Podcast16294_Episode() {
		super();
		audioService = null;
		cacheService = null;
		serviceBound = false;
		cacheBound = false;
		cacheBindRequested = false;
		serviceBindRequested = false;
		
		// Click listeners for the play and pause buttons
        playClickListener = new PlayClickListener(this, (byte) 0);
        pauseClickListener = new PauseClickListener(this, (byte) 0);
		
		audioConnection = new AudioServiceConnection(this);
		cacheConnection = new CacheServiceConnection(this);
		pulseAnimator = new ProgressTimer(new ProgressTimerCallback(this));
		positionUpdater = new PositionUpdater(this);
	}
	
    /**
     * Finds the view on first use and caches it.
     */
    SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }
    
    /**
     * Returns the cache's status for url, unless that status is NONE or the cache service is
     * unbound, in which case defaultState is returned. For example, a stored STREAMING with
     * default PLAYING gives STREAMING, and a stored NONE gives PLAYING.
     */
    CacheStatus getStateOrDefault(final String url, final CacheStatus defaultState) {
		CacheStatus state = CacheStatus.NONE;
		if (cacheService != null) state = cacheService.getStatus(url);
		return (state == CacheStatus.NONE ? defaultState : state);
	}
    
    /**
     * Shows the track at the specified index.
     */
    void playTrack(int track) {
    	// Nothing changes when there is no playlist or no item at track, so currentTrack only ever
    	// moves to an index that has an item.
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(track);
    		if (item != null) {
    			currentTrack = track;
    			
    			// Extract the title, description and publication date from the item
    			final String title = item.getTitle();
    			final String description = item.getDescription();
    			final String publicationDateString = item.getDate();
    			String publicationDateFormatted = "";
    			// A date DateParser can read is shown relative to now, with minute resolution and
    			// abbreviated units; an unreadable date string is shown as given.
    			if (publicationDateString != null && publicationDateString.length() > 0) {
		            Date date = DateParser.parse(publicationDateString);
		            Date now = new Date();
		            if (date != null) {
		                publicationDateFormatted = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
		            } else {
		                publicationDateFormatted = publicationDateString;
		            }
		        }
    			
    			// Bind the title/description/etc. text views in their respective visual layouts
		        TextView textView; 
		        textView = (TextView)findViewById(R.id.title_text);
		        if (textView != null) textView.setText(title); 
		        textView = (TextView)findViewById(R.id.track_text);
		        if (currentTrack != -1 && playlist != null) {
					// The position is one-based: track index 2 in a 10-item playlist fills x_of_y
					// with 3 and 10.
					String positionString = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					if (textView != null) {
						textView.setText(positionString);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) textView.setVisibility(View.GONE); 
				}
		        textView = (TextView)findViewById(R.id.date_text);
		        if (publicationDateFormatted != null && publicationDateFormatted.length() > 0) {
		        	if (textView != null) {
		        		textView.setText(publicationDateFormatted);
		        		textView.setVisibility(View.VISIBLE); 
		        	}
		        } else {
		        	if (textView != null) textView.setVisibility(View.GONE);
		        }
		        textView = (TextView)findViewById(R.id.description_text);
		        		        
		        if (textView != null) {
		        	// A null description falls back to the no_description string.
		        	if (description != null) {
		        		textView.setText(description); 
		        	} else {
		        		textView.setText(getString(R.string.no_description));
		        	}
		        }
		        
		        // Bind the artist string
		        String artistString = "";
		        
		        // artistString is still empty here, so the else branch runs and hides the artist
		        // heading, line and text.
		        final TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
		        final View artistUnderlineView = findViewById(R.id.artist_line);
		        textView = (TextView)findViewById(R.id.artist_text);
		        if (artistString.length() > 0) {
		        	if (artistHeadingText != null) artistHeadingText.setVisibility(View.VISIBLE);
		        	if (artistUnderlineView != null) artistUnderlineView.setVisibility(View.VISIBLE);
		        	if (textView != null) {
		        		textView.setText(artistString);
		        		textView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (artistHeadingText != null) artistHeadingText.setVisibility(View.GONE);
		        	if (artistUnderlineView != null) artistUnderlineView.setVisibility(View.GONE);
		        	if (textView != null) textView.setVisibility(View.GONE);
		        }
		        
		        // Shows the cache's status for the item; nothing happens while the cache service
		        // is unbound.
		        updateStatusFor(item.getUri());
		    
		        // Get the duration of the item so the Duration text can be updated
		        final int itemDuration = item.getDuration();
		        // item.getDuration() is multiplied by 1000 onto the seek bar scale, so 90 gives a
		        // max of 90000. A duration of 0 or less leaves the previous total text and max
		        // unchanged.
		        if (itemDuration > 0) {
		        	setTotalTimeText(TimeFormatter.formatDuration(itemDuration));
		        	if (getSeekBar() != null) getSeekBar().setMax(itemDuration * 1000); // Since setProgress takes milliseconds
		        }
		        // Restores the position saved in the cache for this item, if it is positive.
		        updateProgressFor(item.getUri());
		        updateGotoMenuItem();
		        updateDownloadMenuItems();
		        
		        // Update the visual state of the play/pause buttons to reflect the current playback status
		    	if (audioService != null) {
		        	// Takes the state straight from the bound service and applies the same
		        	// per-state steps as the STATE_CHANGED branch of AudioServiceReceiver.
		        	updatePlayPauseButtons(audioService.isPlaying());
		        	
		        	PlayerState state = audioService.getState();
		        	if (state == PlayerState.Playing) {
		        		refreshPlaybackUi();
		        		stopProgressAnimation();
		        		showStatus(getStateOrDefault(getCurrentUrl(), CacheStatus.PLAYING));
		        	} else if (state == PlayerState.Paused) {
		            	startProgressAnimation();
		            	showStatus(CacheStatus.PAUSED);
		        	} else if (state == PlayerState.Stopped) {
		        		resetSeekBar();
		        		stopProgressAnimation();
		        		showStatus(getStateOrDefault(getCurrentUrl(), CacheStatus.STOPPED));
		        	} else if (state == PlayerState.Preparing) {
		        		stopProgressAnimation();
		        		if (playlist != null) {
		        			AudioItem currentItem = playlist.getItem(currentTrack);
		        			if (currentItem != null && currentItem.isDownloadable() && (cacheService == null || !cacheService.isCached(currentItem.getUri()))) {
		        				setStatusText(getString(R.string.buffering));
		        			}
		        		}
		        	}
		    	}
		        
		    	final String pageTitle = "Podcast (" + ActionBarHelper.getTitle(this, titleIndex) + ")";
		    }
    	}
    }
    
    /**
     * Starts the service before binding, so it keeps running after onStop unbinds. When already
     * bound, only the UI is refreshed, because onServiceConnected would otherwise do that once the
     * bind completes.
     */
    void startAndBindService(final Intent playIntent) {
        // Make sure the audio service is running, and bind to it if we're not already
        startService(playIntent);
        if (!serviceBound) {
        	serviceBindRequested = true;
        	bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
             refreshPlaybackUi();
        }
    }
    
    /**
     * Adds an item only if its id is not already in the menu, so repeated calls for one id leave a
     * single entry. Group and order are both 0.
     */
    private static void addContextItem(final ContextMenu menu, final int itemId, final int titleResId) {
		if (menu.findItem(itemId) == null) menu.add(0, itemId, 0, titleResId);
	}
    
    /**
     * STOPPED and READY blank the status line; every other status shows its label from
     * CacheStatus.getLabel.
     */
    void showStatus(final CacheStatus status) {
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            if (status == CacheStatus.STOPPED 
                    || status == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }
    
    /**
     * Begins or resumes playback.
     */
    void startPlayback(final PlayMode mode) {
    	if (playlist != null) {
    		final int selectedItemIndex = currentTrack; 
    		// Only a valid index goes on. A bound service is first given this playlist, refreshed
    		// and made active, so the TRACK_INDEX sent below refers to this playlist.
    		if (playlist.isValidIndex(selectedItemIndex)) {
    			// Set up the playlist if we're playing a new one
    	        if (audioService != null) {
    				audioService.setPlaylist(playlist);
    				audioService.refresh();
    				audioService.setActive(true);
    			}
    			
    	        final AudioItem selectedItem = playlist.getItem(selectedItemIndex);
    	        if (selectedItem != null) {
    	        	// Local and embedded items play at once from the seek bar position, which is
    	        	// also saved in the cache.
    	        	if (selectedItem.isLocal() || selectedItem.isEmbedded()) {
    	        		final Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		        		playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);
		        		playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
		        		final int position = getSeekProgress();
	    	        	playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", position);
	    	        	if (cacheService != null) cacheService.setProgress(selectedItem.getUri(), position); 
		        		showStatus(CacheStatus.PLAYING);
		        		startAndBindService(playIntent);
    	        	} else if (selectedItem.isUnavailable()) {
    	        		// Nothing to play for this kind of item
    	        	} else if (selectedItem.isDownloadable()) {
    	        		// A downloadable item needs the cache service. A cached file plays.
    	        		// Otherwise STREAM mode streams, and any other mode starts a download when
    	        		// canDownload allows it. With the cache service unbound, only a toast
    	        		// appears.
    	        		if (cacheService != null) {
    	        			if (cacheService.isCached(selectedItem.getUri())) {
    	        				final Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		        	        	playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);
		        	        	playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
		        	        	final int position = getSeekProgress();
	    	        	        playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", position);
	    	        	        cacheService.setProgress(selectedItem.getUri(), position); 
		        	        	
		        	        	// The label is STREAMING when the service is already streaming
		        	        	// this URL, and PLAYING otherwise.
		        	        	if (audioService != null
		        	        			&& isCurrentUrl(audioService.getCurrentItem().getUri())
		        	        			&& audioService.isStreaming()) {
		        	        		showStatus(CacheStatus.STREAMING);
		        	        	} else {
		        	        		showStatus(CacheStatus.PLAYING);
		        	        	}
		        	        	startAndBindService(playIntent);
    	        			} else if (mode == PlayMode.STREAM) {
    	        				final Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		        	        	playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);	
		        	        	playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
		        	        	final int position = getSeekProgress();
	    	        	        playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", position);
	    	        	        cacheService.setProgress(selectedItem.getUri(), position); 
		        	        	
		        	        	// The label is PLAYING when the service already plays this URL
		        	        	// locally, and STREAMING otherwise.
		        	        	if (audioService != null
		        	        			&& isCurrentUrl(audioService.getCurrentItem().getUri())
		        	        			&& audioService.isPlayingLocal()) {
		        	        		showStatus(CacheStatus.PLAYING);
		        	        	} else {
		        	        		showStatus(CacheStatus.STREAMING);
		        	        	}
		        	        	startAndBindService(playIntent);
    	        			} else if (canDownload(selectedItem.getUri())) {
    	        				// The current position is saved before the download starts.
    	        				// Progress and completion arrive later through the FileDownloader
    	        				// and AudioCache receivers.
    	        				final String url = selectedItem.getUri();
    	        				if (url != null && url.length() > 0) {
    	        					// Without available storage, no download is attempted and a
    	        					// toast explains why.
    	        					if (StorageChecker.isAvailable()) {
    	        						cacheService.setProgress(selectedItem.getUri(), getSeekProgress()); 
    	        						// A false result from downloadAudio means the download did
    	        						// not start, which is reported with a toast.
    	        						boolean result = cacheService.downloadAudio(url, false, true);
			        		        	if (!result) {
			        		        		Toast failToast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
			        		        		failToast.show();
			        		        	}
    	        					} else {
    	        						final Toast sdCardDownToast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
    	        						sdCardDownToast.show();
    	        					}
			        			}
    	        			}
    	        		} else {
    	        			final Toast cacheDownToast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
    	        			cacheDownToast.show();
    	        		}
    	        	}
    	        }
    		}
    	}
    }
    
    /**
     * Updates the play/pause buttons to indicate whether AudioService is playing
     */
    void updatePlayPauseButtons(final boolean playing) {
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        // The container's click action follows the state, so tapping it pauses while playing and
        // plays otherwise. Exactly one of the two buttons is visible.
        if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE); 
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Returns true only with a bound cache service and a status other than QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING; for example, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(final String url) {
        boolean result = false;
        if (cacheService != null) {
        	final CacheStatus status = cacheService.getStatus(url);
        	if (status != CacheStatus.QUEUED
        			&& status != CacheStatus.DOWNLOADING
        			&& status != CacheStatus.DOWNLOADED
        			&& status != CacheStatus.PLAYING) result = true;
        }
        return result;
    }
    
    /**
     * Compares playlists only, so it is true whatever track the service is on;
     * isPlayingCurrentTrack adds the track check.
     */
    private boolean isCurrentItemPlaying() {
    	return (audioService != null
        		&& playlist != null
        		&& playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * Returns false whenever the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(final String url) {
        boolean result = false;
        if (cacheService != null) {
        	CacheStatus status = cacheService.getStatus(url); 
        	if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) result = true;
        }
        return result;
    }
    
    /**
     * True only when the bound service holds this playlist and is on the shown track.
     */
    private boolean isPlayingCurrentTrack() {
    	return (audioService != null
        		&& playlist != null
        		&& playlist.isSamePlaylist(audioService.getPlaylist())
        		&& audioService.getTrackIndex() == currentTrack);
    }
    
    /**
     * A null or empty url never matches, so nothing matches while no item is shown.
     */
    final boolean isCurrentUrl(final String url) {
        return (url != null && url.length() > 0 && url.equals(getCurrentUrl()));
    }
    
    /**
     * Acts only when the service plays this playlist at the shown track. The cache records PAUSED
     * first, and then the PAUSE intent goes to the running service.
     */
    final void pausePlayback() {
    	if (audioService != null
	    		&& playlist != null
	    		&& playlist.isSamePlaylist(audioService.getPlaylist())
	    		&& audioService.getTrackIndex() == currentTrack) {
    		if (cacheService != null) cacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
    		startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    	}
    }
    
    final void setStatusText(final String text) {
    	if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
    	if (statusText != null) statusText.setText(text); 
    }
    
    /**
     * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        return (getSeekBar() != null ? getSeekBar().getProgress() : 0);
    }
    
    /**
     * Does nothing while the cache service is unbound, leaving the previous status text in place.
     */
    final void updateStatusFor(final String file) {
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(file);
            showStatus(status);
        }
    }
    
    final String getCurrentUrl() {
        // "" when there is no playlist or no item at currentTrack.
        final AudioItem item = (playlist != null ? playlist.getItem(currentTrack) : null);
        return (item != null ? item.getUri() : ""); 
    }
    
    /**
     * A saved progress of 0 leaves the seek bar and time text as they are.
     */
    final void updateProgressFor(final String url) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(url);
            if (progress > 0 && getSeekBar() != null) {
                getSeekBar().setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatTime(progress)); 
            }
        }
    }
    
    final void updateGotoMenuItem() {
        // Show/hide the "Goto current playback position" menu item depending on whether viewing the playing item in the playing playlist
    	if (gotoCurrentItem != null) {
    		// The item shows when the service holds this playlist, a track is shown, and the
    		// playlist's current index differs from it. The menu is invalidated only when
    		// visibility flips.
    		final boolean initialState = gotoCurrentItem.isVisible();
    		final boolean finalState = (audioService != null 
    				&& currentTrack != -1
    				&& isCurrentItemPlaying()
					&& (playlist == null || playlist.getCurrentIndex() != currentTrack));
    		if (initialState != finalState) {
    			gotoCurrentItem.setVisible(finalState);
    			invalidateOptionsMenu();
    		}
    	}
    }
    
    private void setTotalTimeText(final String text) {
        if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(text);
    }
    
    final void updateDownloadMenuItems() {
        // Show/hide the download/cancel download/delete menu items depending on the item's download status
    	boolean invalidateFlag = false; // Whether we need to call invalidateOptionsMenu() to show the changes on the menu
        if (cacheService != null && playlist != null) {
        	final String itemUrl = getCurrentUrl();
        	final AudioItem currentItem = playlist.getItem(currentTrack);
        	// needsDownload means a downloadable item that is not cached yet. Download then shows
        	// when canDownload allows it, Cancel shows only while DOWNLOADING, and Delete shows
        	// only for a cached item that needs no download.
        	final boolean needsDownload = (currentItem != null && currentItem.isDownloadable() && !cacheService.isCached(itemUrl));
    		
        	if (downloadItem != null) {
        		final boolean initVisibleState = downloadItem.isVisible();
        		final boolean finalVisibleState = (needsDownload && canDownload(itemUrl));
        		if (initVisibleState != finalVisibleState) {
        			downloadItem.setVisible(finalVisibleState);
        			invalidateFlag = true;
        		}
        	}
        	if (cancelDownloadItem != null) {
        		final boolean initVisibleState = cancelDownloadItem.isVisible();
        		final boolean finalVisibleState = (needsDownload && cacheService != null && cacheService.getStatus(itemUrl) == CacheStatus.DOWNLOADING);  
        		if (initVisibleState != finalVisibleState) {
        			cancelDownloadItem.setVisible(finalVisibleState);
        			invalidateFlag = true;
        		}
        	}
        	if (deleteItem != null) {
        		final boolean initVisibleState = deleteItem.isVisible();
        		final boolean finalVisibleState = (!needsDownload && cacheService.isCached(getCurrentUrl()));
        		if (initVisibleState != finalVisibleState) {
        			deleteItem.setVisible(finalVisibleState);
        			invalidateFlag = true;
        		}
        	}
        } else {
        	// If cacheService is null, then remove the items from the menu
        	if (downloadItem != null && downloadItem.isVisible()) {
        		downloadItem.setVisible(false);
        		invalidateFlag = true;
        	}
        	if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        		cancelDownloadItem.setVisible(false);
        		invalidateFlag = true;
        	}
        	if (deleteItem != null && deleteItem.isVisible()) {
        		deleteItem.setVisible(false);
        		invalidateFlag = true;
        	}
        }
        // The flag gathers changes from all three items, so the menu is invalidated at most once
        // per call.
        if (invalidateFlag) invalidateOptionsMenu();
    }
    
    final void setCurrentTimeText(final String text) {
        if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(text);
    }
    
    final void resetSeekBar() {
        if (getSeekBar() == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (getSeekBar() != null) getSeekBar().setProgress(0); 
        setCurrentTimeText("0:00");
    }
    /**
     * Updates the seek bar, the time texts and the play/pause buttons from AudioService.
     */
    final void refreshPlaybackUi() {
		// If a track is playing (and we can access AudioService), update the seekbar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The seek bar is looked up again on each call, because onStop clears the field.
		if (getSeekBar() != null && audioService != null) {
			// Update seek bar and current time text if we're playing
			final boolean shouldUpdateSeekBarText = isPlayingCurrentTrack();
			
			// Only a prepared player on this playlist and track drives the bar from the service.
			// Otherwise the position saved in the cache for the shown item is used, or 0.
			if (audioService.isPrepared() && shouldUpdateSeekBarText) {
				getSeekBar().setMax(audioService.getDuration());
				int seekBarPosition = audioService.getPosition();
				if (seekBarPosition > 0) {
					getSeekBar().setProgress(seekBarPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekBarPosition));
				} else {
					getSeekBar().setProgress(0);
					setCurrentTimeText("0:00");
				}
				// A duration of 0 or less shows a total of 0:00.
				int duration = audioService.getDuration();
        		if (duration > 0) {
        			setTotalTimeText(TimeFormatter.formatTime(duration));
        		} else {
        			setTotalTimeText("0:00"); 
        		}
        		// Keep the position updated once a second while playing
        		if (audioService.isPlaying()) {
        			// PositionUpdater calls this method again, and it reposts itself while the
        			// service plays this track. The result is a one-second loop that ends once
        			// playback stops, the track differs or the bar is gone.
        			getSeekBar().postDelayed(positionUpdater, 1000L);
        		}
			} else {
				// Uses the cached position when the service is not playing this track; without a
				// cache service or an item, the bar resets to 0.
				final AudioItem item = (playlist != null ? playlist.getItem(currentTrack) : null);
				if (cacheService != null && item != null) {
					int seekBarPosition = cacheService.getProgress(item.getUri());
					if (seekBarPosition > 0) {
						getSeekBar().setProgress(seekBarPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekBarPosition));
					} else {
						getSeekBar().setProgress(0);
						setCurrentTimeText("0:00"); 
					}
				} else {
					getSeekBar().setProgress(0);
				}
			}
			
			// A new listener replaces the previous one on every refresh.
			getSeekBar().setOnSeekBarChangeListener(new SeekBarChangeListener(this));
			
			// Update the play/pause buttons
			updatePlayPauseButtons(audioService.isPlaying() && shouldUpdateSeekBarText);
		}
	}
    
    /**
     * Called for the Paused state; pulseAnimator then drives ProgressTimerCallback.
     */
    final void startProgressAnimation() {
        if (pulseAnimator != null) pulseAnimator.start();
    }
    
    final void stopProgressAnimation() {
        // The timer is stopped, and the time text, when it has been looked up, is made visible
        // again.
        if (pulseAnimator != null) {
            pulseAnimator.stop();
            if (currentTimeText != null) currentTimeText.setVisibility(View.VISIBLE); 
        }
    }
	
    @Override
    public void onBackPressed() {
    	// ActivityHooks sees the back press before the activity finishes.
    	ActivityHooks.onBackPressed(this);
    	finish();
    }

    @Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		// Ids 11 to 19 are the ones onCreateContextMenu adds through addContextItem; any other id
		// goes to the superclass.
		switch (item.getItemId()) {
			// This is "download and play". When the cache service is unbound, a DOWNLOAD intent
			// with AUTOPLAY true goes to AudioCacheService instead. The cache receiver starts
			// playback when a DOWNLOADED or ALREADY_IN_CACHE broadcast carries that flag.
			case 11:
				if (cacheService != null) {
	                cacheService.downloadAudio(getCurrentUrl(), false, true);
	    		} else {
	    		    // Let AudioCacheService download the item and play it when it's ready
	    		    final Intent downloadLaterIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    		    downloadLaterIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUrl());
	    		    downloadLaterIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);
	    		    startService(downloadLaterIntent); 
	    		}
				break;
			// This is a plain download; the deferred intent carries AUTOPLAY false.
			case 12:
				if (cacheService != null) {
	                cacheService.downloadAudio(getCurrentUrl(), false, false);
	    		} else {
	    		    // Let AudioCacheService download the item
	    		    final Intent downloadLaterIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    		    downloadLaterIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUrl());
	    		    downloadLaterIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
	    		    startService(downloadLaterIntent); 
	    		}
				break;
			case 13:
				if (cacheService != null) cacheService.cancelDownload(getCurrentUrl());
				break;
			// Item 14 always streams, while item 15 uses the preferred mode from onStart.
			case 14:
				startPlayback(PlayMode.STREAM);
				break;
			case 15:
				startPlayback(streamMode);
				break;
			case 16:
				if (isPlayingCurrentTrack()) pausePlayback();
				break;
			// Stops the service whenever it holds this playlist, whatever track it is on.
			case 17:
				if (isCurrentItemPlaying()) startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				break;
			// Rewind seeks the service to 0 and zeroes the saved progress of the playlist's
			// current item, which may differ from the shown one. The bar is reset only when the
			// shown track is the one playing.
			case 18:
				if (isCurrentItemPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) cacheService.setProgress(currentItem.getUri(), 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						getSeekBar().setProgress(0);
						setCurrentTimeText("0:00");  
					}
				}
				break;
			// With the cache service unbound, the delete is handed to AudioCacheService; the
			// DELETED broadcast later updates the status.
			case 19:
				if (cacheService != null) {
				    cacheService.deleteItem(getCurrentUrl());
				} else {
				    // Let AudioCacheService delete the item
				    final Intent deleteLaterIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    		deleteLaterIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUrl());
		    		startService(deleteLaterIntent);
				}
				break;
			default: result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		// The layout must provide every view id looked up in this class; a missing view is skipped
		// wherever its lookup returns null.
		this.setContentView(R.layout.podcast_episode_podcast16294);
		final TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			// A color the parser rejects leaves the layout's own text color.
			try {
				statusText.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException iae) {}
		}
		
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener); 
			this.registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			this.registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) this.registerForContextMenu(buttonsView);
		
		// The title index is found once and then reused, here and by playTrack.
		if (titleIndex == -1) titleIndex = ActionBarHelper.getTitleIndex(this, "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294");
       
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, true, actionBarThemer.resolveTheme(this, "classic"));
            if (titleIndex >= 0) {
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleIndex));
            } else {
                ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
            }
        }
        
        final View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333); 
        }
        
        // Saved state restores the shown index; playTrack runs here only if a playlist is already
        // set.
        if (savedInstanceState != null) {
        	// Load the track we were last on
    		currentTrack = savedInstanceState.getInt(KEY_TRACK);
    		if (playlist != null && currentTrack != -1) playTrack(currentTrack); 
    	}
        // When a playlist exists but no track is shown, the launching intent's TRACK_INDEX picks
        // the track, after the playlist is refreshed from the manager.
        if (playlist != null && currentTrack == -1) {
        	final Intent intent = getIntent();
        	if (intent != null) {
        		final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	            this.playlist = Podcast16294_PlaylistManager.getCurrentPlaylist();
	            playTrack(trackIndex);
        	}
        }
        ActivityHooks.onCreate(this);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// Entries appear only with a bound cache service and a playlist. An uncached
			// downloadable item offers download, cancel, stream, pause and stop. Other items get
			// play, pause and stop from the player state.
			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);
				if (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentUrl())) {
					// Add the download options to the context menu
					if (cacheEnabled && canDownload(getCurrentUrl())) {
						addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addContextItem(menu, 12, R.string.audio_context_menu_download);															
				    }
					// Cancel appears for queued and downloading items alike.
					if (isQueuedOrDownloading(getCurrentUrl())) {
						addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					boolean canStream = false;
					final String url = getCurrentUrl();
					if (cacheService != null) {
						CacheStatus status = cacheService.getStatus(url);
						// Stream is offered only when the item is not already streaming,
						// downloading, downloaded, playing or paused.
						if (status != CacheStatus.STREAMING 
								&& status != CacheStatus.DOWNLOADING 
								&& status != CacheStatus.DOWNLOADED
								&& status != CacheStatus.PLAYING 
								&& status != CacheStatus.PAUSED) canStream = true;
					}
					if (canStream) addContextItem(menu, 14, R.string.audio_context_menu_stream);
					
					if (isPlayingCurrentTrack() && audioService.isPlaying()) addContextItem(menu, 16, R.string.audio_context_menu_pause);
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) addContextItem(menu, 17, R.string.audio_context_menu_stop);
				} else if (audioService != null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) addContextItem(menu, 15, R.string.audio_context_menu_play);
					if (isPlayingCurrentTrack() && audioService.isPlaying()) addContextItem(menu, 16, R.string.audio_context_menu_pause);
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) addContextItem(menu, 17, R.string.audio_context_menu_stop);
				} else if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					// This branch runs only with no bound audio service. isPlayingCurrentTrack is
					// then false, so Play is always added.
					addContextItem(menu, 15, R.string.audio_context_menu_play);
				}
				// Rewind needs a seek bar that has already been looked up and shows a positive
				// position.
				if (seekBar != null && seekBar.getProgress() > 0) addContextItem(menu, 18, R.string.audio_context_menu_rewind);
				// Delete is offered for any cached item, whichever branch ran above.
				if (cacheService.isCached(getCurrentUrl())) {
					addContextItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}
    
    @Override 
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			// Dialog id 0 is built by DialogFactory; other ids go to the superclass.
			case 0:
				dialog = DialogFactory.createDialog(this);
				break;
			default: dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    final MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    
 	    // Fetch and store the menu items that change visibility
	    gotoCurrentItem = menu.findItem(R.id.goto_current_track);
	    // These references let updateGotoMenuItem, updateDownloadMenuItems and
	    // onPrepareOptionsMenu toggle visibility later.
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);
	    
	    // Set file with share history to the provider and set the share intent.
	    if (showShareAction) {
	        MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml"); 
                    
                    String sharedText = "";
                    final String siteName = getTitle().toString();
                    
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(currentTrack);
                        if (item != null) {
                            final String itemTitle = item.getTitle();
                            final String itemAlbum = item.getAlbum();
                            final String itemArtist = item.getArtist();
                            final String publicationDateString = item.getDate(); 
                            
                            boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                            boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                            boolean hasPublicationDate = (publicationDateString != null && publicationDateString.length() > 0);
                            
                            // The text is the title plus a parenthesized list of album, artist and
                            // date, joined by commas. With only an artist A and a readable date D,
                            // the result is "title (A, D)".
                            String extraInfo = itemTitle;
                            if (hasAlbum || hasArtist || hasPublicationDate) {
                                extraInfo += " (";
                                if (hasAlbum) {
                                    extraInfo += itemAlbum;
                                    if (hasArtist) extraInfo += ", " + itemArtist;
                                    if (hasPublicationDate) {
                                    	Date pubDate = DateParser.parse(publicationDateString);
                    					if (pubDate != null) extraInfo += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                } else if (hasArtist) {
                                    extraInfo += itemArtist;
                                    if (hasPublicationDate) {
                                    	Date pubDate = DateParser.parse(publicationDateString);
                    					if (pubDate != null) extraInfo += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                } else if (hasPublicationDate) {
                                	Date pubDate = DateParser.parse(publicationDateString);
                					if (pubDate != null) extraInfo += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                                extraInfo += ")";
                            }
                            
                            String url = "";
                            url += item.getUri();
                            
                            // The item's URI follows after a space.
                            sharedText = extraInfo + " " + url;
                        }
                    } else {
                        // With no playlist, the activity title is shared instead.
                        sharedText = siteName;
                    }
                    
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sharedText)); 
                    actionProvider.setShareIntent(shareIntent);
                }
            }
	    } else {
	        // The share item is dropped from the inflated menu when sharing is off.
	        menu.removeItem(R.id.share);
	    }
	    
	    ActionBarHelper.setupMenu(inflater, menu, true);
	    return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    protected void onDestroy() { 
    	ActivityHooks.onDestroy(this);
    	// Stops the blinking so the timer does not outlive the activity.
    	stopProgressAnimation();
        super.onDestroy();
        
        if (frostingView != null) {
            frostingView.setImageDrawable(null);
            frostingView.setBackgroundDrawable(null);
            frostingView = null;
        }
    }
    
    @Override
        protected void onNewIntent(Intent intent) {
            if (intent != null) {
                setIntent(intent); // Since we're using getIntent() to show the last item when the activity is started again
                final Playlist newPlaylist = Podcast16294_PlaylistManager.getCurrentPlaylist(); 
                // A null playlist from the manager keeps the current one, and a missing
                // TRACK_INDEX (-1) keeps the shown track.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                }
                
                // Verify the intent being passed to this activity is to play a new track
                final int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
                if (newTrack != -1) {
                    playTrack(newTrack);
                }
            }
        }
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			case R.id.stop:
				if (isCurrentItemPlaying()) startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				break;
			case R.id.preferences:
	    		startActivity(new Intent(this, PodcastPreferences.class));
	    		break; 
			case R.id.download:
				if (cacheService != null) {
	                cacheService.downloadAudio(getCurrentUrl(), false, false);
	    		} else {
	    		    // Let AudioCacheService download the item
	    		    final Intent downloadLaterIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    		    downloadLaterIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUrl());
	    		    downloadLaterIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
	    		    startService(downloadLaterIntent); 
	    		}
	    		break;
			case R.id.cancel_download:
				if (cacheService != null) cacheService.cancelDownload(getCurrentUrl());
				break;
			// Jumps to the playlist's current index. An index of -1 means there is no current
			// track and shows a toast instead.
			case R.id.goto_current_track:
				if (playlist != null) {
					final int currentPos = playlist.getCurrentIndex();
					if (currentPos != -1) {
						playTrack(currentPos);
					} else {
						final Toast curTrackToast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG); 
						curTrackToast.show();
					}
				} else {
					final Toast curPlToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG); 
					curPlToast.show();
				}
				break;
			// Behaves the same as context item 18.
			case R.id.rewind:
				if (isCurrentItemPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) cacheService.setProgress(currentItem.getUri(), 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						getSeekBar().setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;
			case R.id.delete:
				if (cacheService != null) {
				    cacheService.deleteItem(getCurrentUrl());
				} else {
				    // Let AudioCacheService delete the item
				    final Intent deleteLaterIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    		deleteLaterIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", getCurrentUrl());
		    		startService(deleteLaterIntent);
				}
				break; 
			default:
				result = (ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item));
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
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Recomputes every visibility each time the menu is prepared. Unlike
    	// updateDownloadMenuItems, Cancel here also shows for QUEUED items, and cacheEnabled is
    	// checked.
    	if (gotoCurrentItem != null) {
    		if (playlist != null && audioService != null) {
	    		final boolean playingCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
	    		final int currentItemIndexInThisList = playlist.getCurrentIndex();
	    		gotoCurrentItem.setVisible(playingCurrentItem && currentItemIndexInThisList != -1 && currentItemIndexInThisList != currentTrack);
    		} else {
    			gotoCurrentItem.setVisible(false);
    		}
    	}
        if (cacheEnabled && cacheService != null && playlist != null) {
        	final String itemUrl = getCurrentUrl();
        	final AudioItem currentItem = playlist.getItem(currentTrack);
        	final boolean needsDownload = (currentItem != null && currentItem.isDownloadable() && !cacheService.isCached(itemUrl));
        	if (downloadItem != null) downloadItem.setVisible(needsDownload && canDownload(itemUrl));
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(needsDownload && isQueuedOrDownloading(itemUrl)); 
            if (deleteItem != null) deleteItem.setVisible(!needsDownload && cacheService.isCached(getCurrentUrl()));
        } else {
        	if (downloadItem != null) downloadItem.setVisible(false);
        	if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
        	if (deleteItem != null) deleteItem.setVisible(false);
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
        // Stored after the superclass call, under KEY_TRACK, for onCreate to read back.
        savedInstanceState.putInt(KEY_TRACK, currentTrack);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		
		// Assign the playlist if it's new and then show the track
    	if (this.playlist == null) {
    	    // The playlist is fetched only while none is set, so a playlist set by onNewIntent
    	    // survives a restart.
    	    playlist = Podcast16294_PlaylistManager.getCurrentPlaylist();
    	    playlist = Podcast16294_PlaylistManager.getCurrentPlaylist();
    	}
    	if (this.playlist != null) {
    	    // A track already shown is redrawn; otherwise the launching intent's TRACK_INDEX is
    	    // used if present.
    	    if (this.currentTrack != -1) {
                playTrack(this.currentTrack);
    	    } else {
    	        final Intent intent = getIntent();
                if (intent != null) {
                    final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) playTrack(trackIndex);
                }
    	    }
    	}
    	
    	streamMode = PodcastPreferences.getDefaultPlayMode(this);
    	
    	// Start and bind to AudioService if it isn't already running
		if (!serviceBound && !serviceBindRequested) {
			// Binds only, with BIND_AUTO_CREATE creating the service if needed; the flag blocks a
			// second bind while this one is pending.
			serviceBindRequested = true;
			Intent startPlayerService = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, getApplicationContext(), AudioService.class);
			startPlayerService.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
			bindService(startPlayerService, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Same pattern as the audio bind, for the cache service.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			final Intent startCacheService = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(startCacheService, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The null check keeps a repeated onStart from registering a second copy of a receiver.
		if (audioServiceReceiver == null) {
    		final IntentFilter intentFilter = new IntentFilter();
    		intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
    		intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
    		intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
    		intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
    		// The filters require the default category as well as one of the listed actions.
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new Podcast16294_Episode$AudioServiceReceiver(this);
    		if (audioServiceReceiver != null) {
    			registerReceiver(audioServiceReceiver, intentFilter);
    		}
    	}
    	
		if (fileDownloaderReceiver == null) {
	    	final IntentFilter intentFilter = new IntentFilter(); 
	    	intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.DOWNLOADED");
	    	intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS");
	    	intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED");
	    	intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	fileDownloaderReceiver = new Podcast16294_Episode$FileDownloaderReceiver(this);
	    	if (fileDownloaderReceiver != null) {
	    		registerReceiver(fileDownloaderReceiver, intentFilter);
	    	}
		}
    	
    	if (cacheReceiver == null) {
	    	final IntentFilter intentFilter = new IntentFilter();
	    	intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
	    	intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
	    	intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
	    	intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
	    	intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
	    	intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
	    	intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	cacheReceiver = new Podcast16294_Episode$AudioCacheServiceReceiver(this);
	    	if (cacheReceiver != null) {
	    		registerReceiver(cacheReceiver, intentFilter);
	    	}
    	}
    	
		// Runs before the bindings complete, so it usually does nothing until onServiceConnected
		// calls it again with the service set.
		refreshPlaybackUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves the index under the name CacheServiceConnection requests and the LOADED branch
		// matches. When the cache service is unbound, a SAVE_CACHE intent asks the service to do
		// it.
		if (cacheService != null) {
		    cacheService.saveCache("Podcast16294_cache.dat");
		} else {
		    // Let AudioCacheService save the cache index file
		    final Intent saveDeferredIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
		    saveDeferredIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", "Podcast16294_cache.dat"); 
		    startService(saveDeferredIntent);
		}
		
		// Unbind from the services and unregister receivers
		if (serviceBound || serviceBindRequested) {
    		// A pending bind is released too, and the reference is dropped so later calls treat
    		// the service as unbound.
    		unbindService(audioConnection);
    		serviceBound = false;
    		serviceBindRequested = false;
    		audioService = null;
    	}
		if (cacheBound || cacheBindRequested) {
    		unbindService(cacheConnection);
    		cacheBound = false;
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
		// The views are cleared so the next start looks them up again.
		statusText = null;
		seekBar = null;
		ActivityHooks.onStop(this);
	}

	/**
	 * Play button, and the buttons container while nothing plays: plays the shown track in the
	 * preferred mode read in onStart.
	 */
	private static final class PlayClickListener implements View.OnClickListener {
		private final Podcast16294_Episode episode;

		PlayClickListener(final Podcast16294_Episode episode, final byte unused) {
			this.episode = episode;
		}

		@Override
		public void onClick(final View v) {
			episode.startPlayback(episode.streamMode);
		}
	}

	/**
	 * Pause button, and the buttons container while playing.
	 */
	private static final class PauseClickListener implements View.OnClickListener {
		private final Podcast16294_Episode episode;

		PauseClickListener(final Podcast16294_Episode episode, final byte unused) {
			this.episode = episode;
		}

		@Override
		public void onClick(final View v) {
			episode.pausePlayback();
		}
	}

	/**
	 * Sets the AudioService flags and reference, then redraws the seek bar and buttons from the
	 * service.
	 */
	private static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast16294_Episode episode;

		AudioServiceConnection(final Podcast16294_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			episode.serviceBound = true;
			episode.serviceBindRequested = false;
			// Both connections cast the binder to CacheBinder and take the service from it.
			episode.audioService = (AudioService) ((CacheBinder) binder).getService();
			episode.refreshPlaybackUi();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			episode.serviceBound = false;
			episode.serviceBindRequested = false;
			episode.audioService = null;
		}
	}

	/**
	 * Sets cacheBound, the flag onStop reads, and asks AudioCacheService for this podcast's cache
	 * file; the receivers' LOADED branch waits for that file name. The saved position is shown
	 * unless the player is on this track.
	 */
	private static final class CacheServiceConnection implements ServiceConnection {
		private final Podcast16294_Episode episode;

		CacheServiceConnection(final Podcast16294_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			episode.cacheBound = true;
			episode.cacheBindRequested = false;
			episode.cacheService = (AudioCacheService) ((CacheBinder) binder).getService();
			episode.cacheService.requestCache("Podcast16294_cache.dat");
			final AudioItem item = (episode.playlist != null ? episode.playlist.getItem(episode.currentTrack) : null);
			if (item != null) {
				episode.updateStatusFor(item.getUri());
				// When the player is on this track, refreshPlaybackUi already shows the live
				// position, so the cached one is not applied.
				if (!episode.isPlayingCurrentTrack()) episode.updateProgressFor(item.getUri());
			}
			// Menu visibility can now use the cache state, which was unknown before the bind.
			episode.updateDownloadMenuItems();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			episode.cacheBound = false;
			episode.cacheBindRequested = false;
			episode.cacheService = null;
		}
	}

	/**
	 * Posted by refreshPlaybackUi once a second while playing; refreshing posts it again.
	 */
	private static final class PositionUpdater implements Runnable {
		private final Podcast16294_Episode episode;

		PositionUpdater(final Podcast16294_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			episode.refreshPlaybackUi();
		}
	}

	/**
	 * A drag by the user moves the player when it holds this playlist at this track, and always
	 * updates the time text and the position saved in the cache. Programmatic changes are ignored.
	 */
	private static final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast16294_Episode episode;

		SeekBarChangeListener(final Podcast16294_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
			// The seek bar's own progress is in the same units AudioService.seekTo and the cache's
			// progress use here.
			if (fromUser) {
				if (episode.isPlayingCurrentTrack()) episode.audioService.seekTo(progress);
				episode.setCurrentTimeText(TimeFormatter.formatTime(progress));
				if (episode.cacheService != null) episode.cacheService.setProgress(episode.getCurrentUrl(), progress);
			}
		}

		@Override
		public void onStartTrackingTouch(final SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
		}
	}

	/**
	 * Driven by pulseAnimator while paused: on hides the current time text and off shows it
	 * again, so the text blinks.
	 */
	private static final class ProgressTimerCallback implements ProgressTimer.ICallback {
		private final Podcast16294_Episode episode;

		ProgressTimerCallback(final Podcast16294_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onBlink(final boolean on) {
			if (episode.currentTimeText != null) episode.currentTimeText.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
		}
	}
}
