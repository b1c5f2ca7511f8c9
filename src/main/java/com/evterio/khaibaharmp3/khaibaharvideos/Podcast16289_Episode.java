/*
 * Shows one playlist episode and controls its playback and download through two bound services: an
 * audio service that plays the playlist and a cache service that downloads files and keeps each
 * file's status and saved position. onStart fetches the playlist, shows the track held in
 * currentTrack or named by the TRACK_INDEX extra, binds both services and registers the three
 * receivers; onStop saves the cache file, unbinds and unregisters them. Receivers and service
 * connections call back into members such as loadTrack, setStatus, updateSeekBar and
 * updateMenuItems, which share the playlist, currentTrack, service and lazily found view fields.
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

/**
 * Presents a screen that displays a graphic representation of a podcast episode playing back.
 */
public class Podcast16289_Episode extends SherlockActivity {

   
	/**
	 * Static, so it is shared by every instance; it gates the download entries in the context
	 * menu, and when false onPrepareOptionsMenu hides the download, cancel and delete items.
	 */
	private static boolean downloadEnabled = true;

    /**
     * Finds the bar on first use and keeps it; onStop clears the field, so the first call after a
     * restart looks it up again.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /** Context menu item ids. */
    private static final int MENU_PLAY_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Adds the item only if the menu has no item with that id, so asking twice for one id still
     * leaves a single entry.
     */
    private static void addMenuItem(ContextMenu contextMenu, int item, int resId) {
        if (contextMenu.findItem(item) == null) {
            contextMenu.add(0, item, 0, resId);
        }
    }

    /** Identifier used to look up this podcast. */
    private static final String PODCAST_PLAYLIST_IDENTIFIER = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289";

    /** Index of this podcast, used to look up its title. */
    int titleResId = -1;
    /** The track number to play back. */
    int currentTrack = -1;
    
    /** Helper for theme elements. */
    private static ThemeHelper themeHelper = new ThemeHelper();
    
    /** Text displaying the current status. */
    private TextView statusText;
    /** Seekbar displaying progress through the current file. */
    SeekBar seekBar;
    /** Text display progress through the current file. */
    TextView currentTimeText;

    /** Text displaying the end of the file. */
    private TextView totalTimeText;

    /**
     * Private and never set to true in this class, so onCreateOptionsMenu removes the share item
     * instead of building a share intent.
     */
    private boolean shareEnabled = false;
    
    /** Image view that is cleared when the activity is destroyed. */
    private ImageView frostingView;
    /** Button that toggles playback of the current item. */
    private ImageButton playButton;
    /** Button that toggles pausing of the current item. */
    private ImageButton pauseButton;

    /** View containing the play and pause buttons. */
    private View buttonsView;

    /** Default playback mode, read from the preferences. */
    PlayMode playMode = PlayMode.STREAM;

    /** Current playlist being used. */
    Playlist playlist;
    /** Handler used to post delayed work. */
    final Handler handler = new Handler();
    /** Receiver watching for service broadcast messages. */
    
    private Podcast16289_Episode$AudioServiceReceiver audioServiceReceiver;

    /** Receiver watching for file downloader broadcast messages. */
    
    private Podcast16289_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    
    /** Receiver watching for cache service messages. */
    private Podcast16289_Episode$AudioCacheServiceReceiver cacheReceiver;

    boolean cacheServiceFlag;

    /** Flag indicating the the cache service is bound. */
    boolean cacheBound;
    /** Audio cache service for downloading podcast episodes. */
    AudioCacheService cacheService;
    /** Flag indicating that the cache service is currently being bound. */
    private boolean cacheBindRequested;

    /** Connection object when a service is currently playing back a playlist. */
    private ServiceConnection playerConnection = new AudioServiceConnection(this);

    /** Connection object when a service is currently caching episodes. */
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
    /** Progressbar used during downloading. */
    ProgressBar downloadProgress;

    /** Progress timer that blinks the current time while the track is paused. */
    private ProgressTimer progressTimer = new ProgressTimer(new TimerCallback(this));
    /** Runnable to use to update progress from the UI thread. */
    Runnable progressRunnable = new ProgressUpdater(this);

    /** Handles clicks on the buttons view while the player is not playing. */
    private PlayClickListener playClick = new PlayClickListener(this);
    /** Handles clicks on the buttons view while the player is playing. */
    private PauseClickListener pauseClick = new PauseClickListener(this);

    /** Menu item for going to the current track. */
    private MenuItem gotoTrackItem;
    /** Menu item for downloading the podcast episode. */
    private MenuItem downloadItem;
    /** Menu item for cancelling an existing, in-progress download. */
    private MenuItem cancelDownloadItem;
    /** Menu item for deleting the podcast episode. */
    private MenuItem deleteItem;

    /** Flag indicating that the audio service is bound. */
    boolean playerBound;
    /** Audio service for playing back podcast episodes. */
    AudioService audioService;
    /** Flag indicating that the audio service is currently being bound. */
    private boolean playerBindRequested;

    /** Plays the shown track in the preferred mode. */
    private static class PlayClickListener implements View.OnClickListener {
        private final Podcast16289_Episode episode;

        PlayClickListener(Podcast16289_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onClick(View v) {
            // Uses the mode onStart reads from the preferences rather than a fixed one; the
            // context menu's stream item is what forces STREAM.
            episode.playTrack(episode.playMode);
        }
    }

    /** Pauses the shown track. */
    private static class PauseClickListener implements View.OnClickListener {
        private final Podcast16289_Episode episode;

        PauseClickListener(Podcast16289_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onClick(View v) {
            // pausePlayback does nothing unless the player is on this playlist and on the shown
            // track.
            episode.pausePlayback();
        }
    }

    /** Keeps the bound audio service and updates the seek bar and buttons once it connects. */
    private static class AudioServiceConnection implements ServiceConnection {
        private final Podcast16289_Episode episode;

        AudioServiceConnection(Podcast16289_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            episode.playerBound = true;
            episode.playerBindRequested = false;
            // Both connections cast the binder to CacheBinder, so each service has to return that
            // binder type.
            episode.audioService = (AudioService)((CacheBinder)service).getService();
            // updateSeekBar then shows the player's position if it is on this track, or the cached
            // position otherwise.
            episode.updateSeekBar();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing audioService makes isCurrentTrack and the receivers' bound checks false
            // until the next bind connects.
            episode.playerBound = false;
            episode.playerBindRequested = false;
            episode.audioService = null;
        }
    }

    /**
     * Keeps the bound cache service and loads this screen's cache file, the one onStop saves and
     * the cache receiver waits for. The cached position is shown unless the player is on this
     * track.
     */
    private static class AudioCacheServiceConnection implements ServiceConnection {
        private final Podcast16289_Episode episode;

        AudioCacheServiceConnection(Podcast16289_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            episode.cacheBound = true;
            episode.cacheBindRequested = false;
            episode.cacheService = (AudioCacheService)((CacheBinder)service).getService();
            if (episode.cacheService != null) {
                // The file loaded here is the one onStop saves and the cache receiver's LOADED
                // branch matches, which refreshes the menu again when loading is reported.
                episode.cacheService.loadCache("Podcast16289_cache.dat");
                AudioItem item = episode.playlist != null ?
                    episode.playlist.getItem(episode.currentTrack) : null;
                // When the player is on this track its own position is what matters, so the cached
                // one is shown only otherwise.
                if (item != null && !episode.isCurrentTrack()) {
                    episode.updateProgressFor(item.getUri());
                }
                episode.updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.cacheBound = false;
            episode.cacheBindRequested = false;
            // With cacheService null the menus hide their download items and playTrack shows its
            // cache error toast.
            episode.cacheService = null;
        }
    }

    /** Blinks the current time text while the track is paused. */
    private static class TimerCallback implements ProgressTimer.ICallback {
        private final Podcast16289_Episode episode;

        TimerCallback(Podcast16289_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onBlink(boolean on) {
            if (episode.currentTimeText != null) {
                // on hides the text and off shows it, so the current time blinks while the timer
                // runs.
                episode.currentTimeText.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /** Posted by updateSeekBar once a second while playing; updateSeekBar posts it again. */
    private static class ProgressUpdater implements Runnable {
        private final Podcast16289_Episode episode;

        ProgressUpdater(Podcast16289_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            // updateSeekBar posts this runnable again one second later only while the player plays
            // this track, so the loop ends by itself.
            episode.updateSeekBar();
        }
    }

    /**
     * A user drag seeks the player when it is on this track, and is saved as the track's
     * position.
     */
    private static class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
        private final Podcast16289_Episode episode;

        SeekChangeListener(Podcast16289_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress calls made by code also reach this listener with fromUser false; they
            // are ignored so they neither seek the player nor overwrite the stored position.
            if (!fromUser) {
                return;
            }
            // isCurrentTrack is true only with a bound audioService, so the call below cannot
            // reach a null service; for any other track the drag only sets the bar, which
            // playTrack later reads for SEEK_TO.
            if (episode.isCurrentTrack()) {
                episode.audioService.seekTo(progress);
            }
            episode.setCurrentTimeText(TimeFormatter.formatTime(progress));
            // The dragged position is stored for the shown file, so it survives leaving the screen
            // and comes back through updateProgressFor.
            if (episode.cacheService != null) {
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
   

    /** Returns the cache status of the file, or the given fallback if it has none. */
    final CacheStatus resolveStatus(String currentFile, CacheStatus ifNone) {
        // Without a cache service the status counts as NONE, so the fallback is returned; with
        // one, resolveStatus(file, PLAYING) gives whatever the service reports, such as
        // DOWNLOADED, and PLAYING only for NONE.
        CacheStatus status = cacheService != null ?
                cacheService.getStatus(currentFile) : CacheStatus.NONE;
        if (status == CacheStatus.NONE) {
            status = ifNone;
        }
        return status;
    }

    /** Returns the current file being played. */
    final String getCurrentFile() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
        // The empty string stands for no playlist or no item at currentTrack; isCurrentFile and
        // the receivers' URI checks reject empty strings, so "no track" never matches a broadcast.
        String currentFile = item != null ? item.getUri() : "";
        return currentFile;
    }

    private int getSeekPosition() {
        // The bar's progress is the start position playTrack sends as SEEK_TO and stores as
        // progress; with no bar it is 0, the start of the track.
        int position =  getSeekBar() != null ? seekBar.getProgress() : 0;
        return position;
    }

    /** Loads the desired track index for display. */
    void loadTrack(int trackIndex) {
        // Nothing changes when there is no playlist or the index has no item; currentTrack is set
        // only after an item is found.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentTrack = trackIndex;

                String title = item.getTitle();
                String description = item.getDescription();
                String artist = "";
                String date = "";

                // A date the parser cannot read is shown as the raw string, while a readable one
                // becomes abbreviated relative text such as "3 days ago".
                if (item.getDate() != null && item.getDate().length() > 0) {
                    Date parsedDate = DateParser.parse(item.getDate());
                    Date now = new Date();
                    if (parsedDate != null) {
                        // A minimum resolution of one minute reports the span in minutes or coarser
                        // units, never in seconds.
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                                                                   now.getTime(),
                                                                   DateUtils.MINUTE_IN_MILLIS,
                                                                   DateUtils.FORMAT_ABBREV_RELATIVE |
                                                                   DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.getDate();
                    }
                }

                TextView titleTextView = (TextView)findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                TextView trackTextView = (TextView)findViewById(R.id.track_text);

                // Display the track position within the playlist.
                String trackText;
                // The index is zero-based, so index 0 in a 12-item playlist is shown as position 1
                // of 12.
                if (currentTrack != -1 && playlist != null) {
                    trackText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());

                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView)findViewById(R.id.date_text);
                // An empty date, from a missing or blank item date, hides the date view.
                if (date != null && date.length() > 0) {

                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // is.
                    if (description != null) {
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                // artist is set to an empty string above and not changed, so this test takes the
                // else branch and hides the artist heading, line and text.
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status is set here and the cached progress after the maximum below. The
                // player state further down may override both when the audio service is bound.
                updateStatusFor(item.getUri());

                // Set the duration if it exists at this point
                if (item.getDuration() > 0) {
                    String duration = TimeFormatter.formatDuration(item.getDuration());
                    setTotalTimeText(duration);

                    // Set the progress bar's maximum -- item's duration is in seconds,
                    // and the seek bar counts milliseconds.
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        // For example, a 95 second item sets the maximum to 95000.
                        seekBar.setMax(item.getDuration() * 1000);
                    }
                }
                // The cached position is applied after the maximum is set, since a bar clamps
                // progress to its current maximum; a stored position of 0 leaves the bar
                // unchanged.
                updateProgressFor(item.getUri());

                // Goto track only shows up if playing...and if this track is not the current one.
                updateGotoTrackItem();

                // Update the menu items based on the current state
                updateMenuItems();
                
                // Reflect the player state
                if (audioService != null) {
                    // This block repeats the audio receiver's STATE_CHANGED handling, but reads
                    // the state from the bound service instead of a broadcast and without its
                    // track checks.
                    updatePlayerButtons(audioService.isPlaying());
                    
                    final PlayerState state = audioService.getState();
                    if (state == PlayerState.Playing) {
                        updateSeekBar();
                        stopProgressTimer();
                        setStatus(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
                    } else if (state == PlayerState.Paused) {
                        startProgressTimer();
                        setStatus(CacheStatus.PAUSED);
                    } else if (state == PlayerState.Stopped) {
                        // Stopped clears the position before stopping the timer, so the bar
                        // reads 0:00.
                        resetProgress();
                        stopProgressTimer();
                        setStatus(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
                    } else if (state == PlayerState.Preparing) {
                        stopProgressTimer();
                        
                        // If the track is downloadable and not cached, show buffering text
                        if (playlist != null) {
                            AudioItem current = playlist.getItem(currentTrack);
                            if (current != null && current.isDownloadable()) {
                                // Buffering is shown only when no cache service can confirm the
                                // file is cached.
                                if (cacheService == null || !cacheService.isCached(current.getUri())) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                String podcastTitle = "Podcast (" + ActionBarHelper.getTitle(this, titleResId) + ")";
            }
        }
    }

    /**
     * While playing, a tap on the buttons area pauses and only the pause button shows; otherwise a
     * tap plays and only the play button shows. Each view is looked up on first use and kept.
     */
    void updatePlayerButtons(boolean isPlaying) {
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
            buttonsView.setOnClickListener(isPlaying ? pauseClick : playClick);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the goto track item only while this playlist plays and another track is current. */
    final void updateGotoTrackItem() {
        boolean visible = true;
        if (gotoTrackItem != null) {
            final boolean oldVisible = gotoTrackItem.isVisible();
            // The item is hidden with no player, no shown track, another playlist in the player,
            // or when the playlist's current index is the shown track; the menu is invalidated
            // only when visibility changes.
            if (audioService == null || currentTrack == -1 || !isPlayingPlaylist()
                    || (playlist != null && playlist.getCurrentIndex() == currentTrack)) {
                visible = false;
            }
            if (oldVisible != visible) {
                gotoTrackItem.setVisible(visible);
                invalidateOptionsMenu();
            }
        }
    }

    /** Updates the menu items based on the current state of the caching service. */
    final void updateMenuItems() {
        // Set when any item's visibility changes, so invalidateOptionsMenu runs once at most per
        // call and not at all when nothing changed.
        boolean itemsEnabledOrDisabled = false;

        if (cacheService != null && playlist != null) {
            final String currentFile = getCurrentFile();

            final AudioItem current = playlist.getItem(currentTrack);
            // Downloadable means the item allows downloading and is not cached yet. The download
            // and cancel items require it.
            final boolean isDownloadable = current != null && current.isDownloadable() &&
                                           !cacheService.isCached(currentFile);

            if (downloadItem != null) {
                final boolean oldVisible = downloadItem.isVisible();
                // canDownload further rules out files that are queued, downloading, downloaded or
                // playing.
                final boolean newVisible = isDownloadable && canDownload(currentFile);

                // Only update if the visibility changed
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    itemsEnabledOrDisabled = true;
                }
            }

            if (cancelDownloadItem != null) {
                final boolean oldVisible = cancelDownloadItem.isVisible();
                // The cancel item shows only while the cache service reports DOWNLOADING; QUEUED
                // does not count here.
                final boolean newVisible = isDownloadable &&
                    cacheService != null && cacheService.getStatus(currentFile) == CacheStatus.DOWNLOADING;

                // Only update if the visibility changed
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    itemsEnabledOrDisabled = true;
                }
            }

            if (deleteItem != null) {
                final boolean oldVisible = deleteItem.isVisible();
                // Delete needs an item that allows downloading and a file the cache service holds.
                final boolean newVisible = current != null && current.isDownloadable() &&
                    cacheService.isCached(getCurrentFile());

                // Only update if the visibility changed
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    itemsEnabledOrDisabled = true;
                }
            }
        } else {
            // No cache service or playlist; hide the menu items
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                itemsEnabledOrDisabled = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                itemsEnabledOrDisabled = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                itemsEnabledOrDisabled = true;
            }
        }

        if (itemsEnabledOrDisabled) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Updates the seekBar so that the user can check how much we've done during the loading
     * progress.
     */
    final void updateSeekBar() {
        // Unlike getSeekBar, this always looks the bar up again and replaces the kept field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Nothing is updated until the audio service is bound; its connection calls this method
        // again once it is.
        if (seekBar != null && audioService != null) {
            final boolean isCurrentPlaylist = playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean isCurrentTrack = isCurrentPlaylist &&
                audioService.getTrackIndex() == currentTrack;

            // Only set the audio player seek bar if this is the current file for the node
            if (audioService.isPrepared() && isCurrentTrack) {
                // The maximum now comes from the player's duration, replacing the one loadTrack
                // derived from the item's seconds.
                seekBar.setMax(audioService.getDuration());

                int seek = audioService.getPosition();
                // A position of 0 or below shows 0:00.
                if (seek > 0) {
                    seekBar.setProgress(seek);
                    String currentTime = TimeFormatter.formatTime(seek);
                    setCurrentTimeText(currentTime);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    String totalTime = TimeFormatter.formatTime(duration);
                    setTotalTimeText(totalTime);
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Reposting every second while playing keeps the bar moving; the loop ends on
                    // the first call that finds the player stopped or on another track.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                // When the player is on another track or not prepared, the bar shows this track's
                // cached position instead.
                AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.getUri());
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // With no cache service or no item only the bar is reset, and the time text
                    // keeps its old value.
                    seekBar.setProgress(0);
                }
            }

            // Make sure that we can seek
            seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
            // Pause shows only when the player plays this very track; another track playing shows
            // the play button.
            final boolean enabled = audioService.isPlaying() && isCurrentTrack;
            updatePlayerButtons(enabled);
        }
    }

    /** Updates the status of the file based on the cache status. */
    final void updateStatusFor(final String url) {
        // Without a cache service the status text is left as it is.
        if (cacheService != null) {
            CacheStatus cacheStatus = cacheService.getStatus(url);
            setStatus(cacheStatus);
        }
    }

    /**
     * Updates the progress display based on the cached position of the track.
     * @param url Current cached URL
     */
    final void updateProgressFor(String url) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(url);
            // A stored position of 0 leaves the bar where it is, so a previous track's position is
            // not cleared by this method.
            if (progress > 0) {
                if (getSeekBar() != null) {
                    // Display the progress
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /** Updates the status of the current URL to the new value. */
    void setStatus(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY show as an empty line; every other status shows its label.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /** Shows the given text as the status. */
    final void setStatusText(String statusString) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusString);
        }
    }

    /** Returns true if the audio service is playing this playlist. */
    private boolean isPlayingPlaylist() {
        // Any track of this playlist counts, unlike isCurrentTrack, which also requires the
        // player's track index to equal currentTrack.
        boolean playing = audioService != null &&
           playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }
    /**
     * Both the playlist and the track index must match; the same index in another playlist does
     * not count.
     */
    private boolean isCurrentTrack() {
        boolean playing = audioService != null &&
           playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.getTrackIndex() == currentTrack;
        return playing;
    }

    /**
     * Empty strings never match, so an empty URI from a broadcast or from getCurrentFile is never
     * taken as the current file.
     */
    final boolean isCurrentFile(String currentFile) {
        boolean isCurrentFile = currentFile != null && currentFile.length() > 0 &&
            currentFile.equals(getCurrentFile());
        return isCurrentFile;
    }

    /** Returns true if the given URL is neither queued, downloading, downloaded nor playing. */
    private boolean canDownload(String url) {
        // False when no cache service is bound, so download choices stay hidden until it connects.
        boolean canDownload = false;

        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(url);

            if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
                    && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
                canDownload = true;
            }

        }

        return canDownload;
    }

    /** Returns true if an item is currently being downloaded. */
    private boolean isDownloadPending(String url) {
        // False when no cache service is bound; QUEUED and DOWNLOADING both count as pending.
        boolean downloading = false;

        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(url);

            // Already in the download queue, or the download is in progress
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                downloading = true;
            }
        }

        return downloading;
    }

    @Override
    public void onBackPressed() {
        // finish is called after the hook instead of super.onBackPressed, which closes the screen
        // directly.
        ActivityHooks.onBackPressed(this);
        finish();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Only the default branch can turn this false, through the superclass.
        boolean handled = true;

        switch (id) {
            case MENU_DOWNLOAD: {
                // With the cache service bound the download is requested directly; otherwise a
                // DOWNLOAD intent starts the service with the same URI and AUTOPLAY false.
                if (cacheService != null) {
                    cacheService.downloadAudio(getCurrentFile(), false, false);
                } else {
                    Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                                    getCurrentFile());
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            case MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;
            }

            case MENU_STREAM: {
                // Streams whatever the preferred play mode is.
                playTrack(PlayMode.STREAM);
                break;
            }

            case MENU_PLAY: {
                playTrack(playMode);
                break;
            }

            case MENU_PAUSE:
                // Pause is sent only when the player is on this playlist and this track.
                if (isCurrentTrack()) {
                    pausePlayback();
                }
                break;

            case MENU_STOP: {
                // Stop is sent whenever the player is on this playlist, even when it plays another
                // of its tracks.
                if (isPlayingPlaylist()) {
                    startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            }

            case MENU_DELETE: {
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                                    getCurrentFile());
                    startService(intent);
                }
                break;
            }

            case MENU_PLAY_DOWNLOAD: {
                // Same as the download item, but with playback requested, so the cache receiver
                // starts the player once the file arrives.
                if (cacheService != null) {
                    cacheService.downloadAudio(getCurrentFile(), false, true);
                } else {
                    Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                                    getCurrentFile());
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);
                    startService(intent);

                }
                break;
            }

            case MENU_REWIND: {
                // The player is rewound whenever it is on this playlist, and the position stored
                // for the playlist's current item is zeroed; the bar resets only when that item is
                // the shown track.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            cacheService.setProgress(item.getUri(), 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        // We only need to reset the progress and time if this is the current item
                        if (isCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;
            }
            
            default: {
                // Items with other ids, such as those added by the superclass, are left to it.
                handled = super.onContextItemSelected(menuItem);
                break;
            }
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content view
        setContentView(R.layout.podcast_episode_podcast16289);
        
        final TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            try {
                // A string parseColor rejects throws IllegalArgumentException, and the text keeps
                // its layout color.
                statusText.setTextColor(ColorParser.parseColor("#bebebe"));
            } catch (IllegalArgumentException e) {
               // Not a color specifier
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // Both buttons get tap listeners and long-press context menus; the buttons area gets
            // only the menu here until updatePlayerButtons sets its tap listener.
            playButton.setOnClickListener(playClick);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClick);
            registerForContextMenu(pauseButton);
        }

        // Assign the context menu to the buttons view
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolve the index of this podcast
        if (titleResId == -1) {
            // The title index is resolved once from the playlist identifier; a negative result
            // makes the action bar show the app name.
            titleResId = ActionBarHelper.getTitleIndex(this, PODCAST_PLAYLIST_IDENTIFIER);
        }

        // Set up the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Handle the theme resolution here
            ActionBarHelper.setupActionBar(actionBar, true, themeHelper.resolveTheme(this, "classic"));
    
            if (titleResId >= 0) {
                String title = ActionBarHelper.getTitle(this, titleResId);
                ActionBarHelper.setTitle(actionBar, title);
            } else {
                ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
            }
        }
        
        final View frostingBackground= findViewById(R.id.background_frosting);
        if (frostingBackground != null) {
            frostingBackground.setBackgroundColor(0x7f333333);
        }

        if (savedInstanceState != null) {
            // Restoring currentTrack lets onStart, which runs after onCreate, load the saved track
            // once it has fetched the playlist.
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                loadTrack(currentTrack);
            }
        }

        // Load the track given by the starting intent
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast16289_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        ActivityHooks.onCreate(this);
        
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu != null) {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // With no cache service or no playlist the menu has only its header.
            if (cacheService != null && playlist != null) {
                // Determine whether to download is visible
                final AudioItem current = playlist.getItem(currentTrack);
                final boolean isDownloadable = current != null && current.isDownloadable() &&
                                         !cacheService.isCached(getCurrentFile());
                // Items that allow downloading and are not cached get download, cancel, stream,
                // pause and stop choices; other items get play, pause and stop.
                if (isDownloadable) {
                    if (downloadEnabled && canDownload(getCurrentFile())) {
                        addMenuItem(contextMenu, MENU_PLAY_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                        addMenuItem(contextMenu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }

                    // Determine whether to cancel is visible
                    if (isDownloadPending(getCurrentFile())) {
                        addMenuItem(contextMenu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }

                    // Determine whether to stream is visible
                    final String currentFile = getCurrentFile();
                    boolean showStream = false;

                    // Prevent streaming while streaming, downloading, downloaded, playing or paused
                    if (cacheService != null) {
                        CacheStatus status = cacheService.getStatus(currentFile);
                        showStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING
                                && status != CacheStatus.PAUSED;
                    }
                    if (showStream) {
                        addMenuItem(contextMenu, MENU_STREAM, R.string.audio_context_menu_stream);
                    }

                    // Only allow the pause button if we're playing the current item...
                    if (isCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(contextMenu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(contextMenu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
                    if (!isCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(contextMenu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(contextMenu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(contextMenu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else if (!isCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(contextMenu, MENU_PLAY, R.string.audio_context_menu_play);
                }

                // Only add rewind if the seekBar has moved such that it can actually rewind!
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(contextMenu, MENU_REWIND, R.string.audio_context_menu_rewind);
                }

                // Delete is offered for any cached file, whether or not the item allows
                // downloading.
                if (cacheService.isCached(getCurrentFile())) {
                    addMenuItem(contextMenu, MENU_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                // Dialog id 0 is built by DialogFactory; other ids go to the superclass.
                dialog = DialogFactory.createDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The four items are kept so updateMenuItems and updateGotoTrackItem can toggle them later
        // without the menu at hand.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Only handle the share item if the flag is set
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
    
                // Set the share intent for the share provider here
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
    
                    // Determine the title of the item being interacted with
                    String title = getTitle().toString();
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(currentTrack);
                        if (audio != null) {
                            title = audio.getTitle();
    
                            String artist = audio.getArtist();
                            String album = audio.getAlbum();
                            String date = audio.getDate();
    
                            boolean hasArtist = artist != null &&
                                                 artist.length() > 0;
                            boolean hasDate = date != null &&
                                              date.length() > 0;
                            boolean hasAlbum = album != null &&
                                               album.length() > 0;
    
                            // Artist, album and date are joined in that order inside parentheses,
                            // so title, artist and album give "Title (Artist, Album)" followed by
                            // a space and the URI; a date that does not parse is dropped, and a
                            // date alone gets no leading comma.
                            if (hasArtist || hasAlbum || hasDate) {
                                title += " (";
                                
                                if (hasArtist) {
                                    title += artist;
    
                                    if (hasAlbum) {
                                        title += ", " + album;
                                    }
    
                                    if (hasDate) {
                                        Date parsedDate = DateParser.parse(date);
                                        if (parsedDate != null) {
                                            title += ", " + DateUtils.formatDateTime(this,
                                                                                     parsedDate.getTime(),
                                                                                     DateUtils.FORMAT_SHOW_DATE |
                                                                                     DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasAlbum) {
                                    title += album;
    
                                    if (hasDate) {
                                        Date parsedDate = DateParser.parse(date);
                                        if (parsedDate != null) {
                                            title += ", " + DateUtils.formatDateTime(this,
                                                                                     parsedDate.getTime(),
                                                                                     DateUtils.FORMAT_SHOW_DATE |
                                                                                     DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }        
                                }
    
                                if (hasDate && !hasArtist && !hasAlbum) {
                                    Date parsedDate = DateParser.parse(date);
    
                                    if (parsedDate != null) {
                                        title += DateUtils.formatDateTime(this,
                                                                          parsedDate.getTime(),
                                                                          DateUtils.FORMAT_SHOW_DATE |
                                                                          DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
    
                                title += ")";
                            }
    
                            title += " ";
                            title += audio.getUri();
                        } else {
                            // With a playlist but no item at currentTrack the shared text has an
                            // empty title.
                            title = "";
                        }
                    }
    
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            // With sharing off the item is removed from the menu rather than hidden.
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.setupMenu(inflater, menu, true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        stopProgressTimer();
        super.onDestroy();
        if (frostingView != null) {
            frostingView.setImageDrawable(null);
            frostingView.setBackgroundDrawable(null);
            frostingView = null;
        }
    }

    @Override
    protected void onNewIntent(Intent incomingIntent) {
        if (incomingIntent != null) {
            setIntent(incomingIntent);
            
            Playlist newPlaylist = Podcast16289_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            final int trackIndex = incomingIntent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the default branch can turn this false, when neither the action bar helper nor the
        // superclass handles the item.
        boolean handled = true;

        switch (id) {
            case R.id.download: {
                if (cacheService != null) {
                    // Same handling as the context menu's download: direct call when bound,
                    // otherwise a DOWNLOAD intent with AUTOPLAY false.
                    cacheService.downloadAudio(getCurrentFile(), false, false);
                } else {
                    Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                                    getCurrentFile());
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;
            }

            case R.id.goto_current_track:
                if (playlist != null) {
                    // The playlist's current index is shown; -1 means nothing is current and a
                    // toast says so.
                    final int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.stop:
                // Stop is sent whenever the player is on this playlist, even on another of its
                // tracks.
                if (isPlayingPlaylist()) {
                    startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;

            case R.id.preferences:
                // playMode is read from the preferences again in onStart when the user comes back.
                startActivity(new Intent(this, PodcastPreferences.class));
                break;

            case R.id.delete: {
                // Same handling as the context menu's delete: direct call when bound, otherwise a
                // DELETE intent for the current file.
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                                    getCurrentFile());
                    startService(intent);
                }
                break;
            }

            case R.id.rewind: {
                // Same as the context menu's rewind: the player's current item is zeroed, and the
                // bar only when it is the shown track.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            cacheService.setProgress(current.getUri(), 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        // We only need to reset the progress and time if this is the current item
                        if (isCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;
            }

            default:
                // The action bar helper gets the first chance, then the superclass.
                if (!ActionBarHelper.handleMenuItem(this, item) &&
                    !super.onOptionsItemSelected(item)) {
                    handled = false;
                }
                break;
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist());
                int track = playlist.getCurrentIndex();
                // Shown when the player is on this playlist and its current index is set and
                // differs from the shown track, so shown track 2 with current index 5 shows it.
                boolean visible = playingList && track != -1 && track != currentTrack;

                gotoTrackItem.setVisible(visible);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Update the visibility of the items here
        if (downloadEnabled && cacheService != null &&
            playlist != null) {
            final String currentFile = getCurrentFile();

            final AudioItem current = playlist.getItem(currentTrack);
            final boolean isDownloadable = current != null && current.isDownloadable() &&
                                     !cacheService.isCached(currentFile);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(currentFile));
            }

            if (cancelDownloadItem != null) {
                // Here isDownloadPending is used, so both QUEUED and DOWNLOADING show the cancel
                // item.
                cancelDownloadItem.setVisible(isDownloadable && isDownloadPending(currentFile));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(current != null && current.isDownloadable() &&
                                      cacheService.isCached((getCurrentFile())));
            }
        } else {
            // Downloads turned off, no cache service or no playlist hides all three items.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Want to store the currently selected podcast in outState
        outState.putInt("Track", currentTrack);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.onStart(this);
        
        // The playlist is fetched only when none is held, so one set by onNewIntent is kept.
        if (playlist == null) {
            playlist = Podcast16289_PlaylistManager.getCurrentPlaylist();

            playlist = Podcast16289_PlaylistManager.getCurrentPlaylist();
        }

        // Precedence to the current track *and* playlist index
        if (playlist != null) {
            // currentTrack, from a previous load or a restored state, takes precedence over the
            // intent's TRACK_INDEX.
            if (currentTrack != -1) {
                loadTrack(currentTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Read in the preference of how to play back the file.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Request the audio service and cache service be started!
        if (!playerBound && !playerBindRequested) {
            // The requested flag blocks a second bind while the first is pending; the connection
            // clears it on connect or disconnect.
            playerBindRequested = true;
            Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is the value the audio receiver accepts state broadcasts for.
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheBound && !cacheBindRequested) {
            // The cache connection loads the cache file and refreshes the progress and menu once
            // this bind completes.
            cacheBindRequested = true;
            Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Make sure all receivers are registered to receiver updates
        if (audioServiceReceiver == null) {
            // Receivers are created once per start and set to null in onStop, so each start
            // registers every receiver exactly once.
            IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
            // A broadcast matches this filter only if it carries no category or just the default
            // one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast16289_Episode$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new Podcast16289_Episode$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }

        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast16289_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        // This call changes nothing until the audio service is bound; its connection calls
        // updateSeekBar again then.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the cache state
        if (cacheService != null) {
            // The file name matches the one the cache connection loads, so statuses and positions
            // carry over between visits; without a bound service a SAVE_CACHE intent asks the
            // service to save it.
            cacheService.saveCache("Podcast16289_cache.dat");
        } else {
            Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", "Podcast16289_cache.dat");
            startService(intent);
        }

        if (playerBound || playerBindRequested) {
            // Unbinding also covers a bind still pending, and the flags and service are cleared
            // here because onServiceDisconnected is not called for an unbind.
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            // Receivers are unregistered and set to null, so the next onStart registers fresh
            // ones.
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

        // Clearing the kept views makes getSeekBar and setStatus look them up again after a
        // restart.
        seekBar = null;
        statusText = null;

        ActivityHooks.onStop(this);
    }

    /** Pauses playback if this track is the one playing. */
    final void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isPlaylist && audioService.getTrackIndex() == currentTrack;
            if (isCurrentTrack) {
                // PAUSED is stored before the PAUSE intent is sent; the audio receiver shows it
                // when the state broadcast arrives.
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
                }
                startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /** Plays back the current track. */
    private void playTrack(PlayMode playMode) {
        // Requires a valid currentTrack; the player is given this playlist first, so the
        // TRACK_INDEX in the intents refers to it.
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setActive(true);
            }

            AudioItem node = playlist.getItem(currentTrack);
            if (node != null) {
                // Remote items depend on the cache service, on whether they are cached and on the
                // mode, and get no action when unavailable or not downloadable; embedded or local
                // items are played directly in the last branch.
                if (!node.isEmbedded() && !node.isLocal()) {
                    if (!node.isUnavailable() && node.isDownloadable()) {
                        if (cacheService != null) {
                            // A cached file plays from the bar's position, which is also stored as
                            // its progress.
                            if (cacheService.isCached(node.getUri())) {
                                Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioService.class);
                                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                                int seekValue = getSeekPosition();
                                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekValue);
                                cacheService.setProgress(node.getUri(), seekValue);

                                // The label reads STREAMING if the player is already streaming
                                // this file, otherwise PLAYING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) &&
                                    audioService.isStreaming()) {
                                    setStatus(CacheStatus.STREAMING);
                                } else {
                                    setStatus(CacheStatus.PLAYING);
                                }

                                startAndBindService(intent);
                            } else if (playMode == PlayMode.STREAM) {
                                Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioService.class);
                                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                                int seekValue = getSeekPosition();
                                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekValue);
                                cacheService.setProgress(node.getUri(), seekValue);

                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) &&
                                    audioService.isPlayingLocal()) {
                                    setStatus(CacheStatus.PLAYING);
                                } else {
                                    setStatus(CacheStatus.STREAMING);
                                }

                                startAndBindService(intent);
                            } else {
                                // In other modes an uncached file is downloaded with playback
                                // requested, from the stored position, if canDownload allows it
                                // and storage is available; a refused download shows a toast.
                                if (canDownload(node.getUri())) {
                                    final String url = node.getUri();
                                    if (url != null && url.length() > 0) {
                                        if (StorageChecker.isAvailable()) {
                                            cacheService.setProgress(node.getUri(), getSeekPosition());

                                            if (!cacheService.downloadAudio(url, false, true)) {
                                                Toast.makeText(this,
                                                               R.string.error_unable_to_start_download,
                                                               Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this,
                                                           R.string.error_external_storage_not_available,
                                                           Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            // A remote downloadable item cannot be played at all without the cache
                            // service.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY",
                                               null,
                                               getApplicationContext(),
                                               AudioService.class);
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                    int seekValue = getSeekPosition();
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekValue);
                    if (cacheService != null) {
                        cacheService.setProgress(node.getUri(), seekValue);
                    }

                    // Embedded and local items are always labelled PLAYING.
                    setStatus(CacheStatus.PLAYING);
                    startAndBindService(intent);
                }
            }
        }
    }

    /** Starts and binds to a service. */
    void startAndBindService(Intent intent) {
        // startService keeps the player running after this screen unbinds in onStop; it is bound
        // only if not bound yet, otherwise the seek bar is refreshed at once.
        startService(intent);
        if (!playerBound) {
            playerBindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * The view is looked up on first use; onStop does not clear it, unlike seekBar and statusText.
     */
    final void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    final void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.stop();
        }
    }

    final void startProgressTimer() {
        // The timer starts only once the time text has been found, and the text is made visible as
        // it starts.
        if (progressTimer != null && currentTimeText != null) {
            progressTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /** Resets the seek bar and the current time text. */
    final void resetProgress() {
        // The total time is left alone; only the bar and current time are reset, so the bar reads
        // 0 and the text 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
}
