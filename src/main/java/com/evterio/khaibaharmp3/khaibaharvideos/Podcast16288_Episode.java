/*
 * Shows one episode of a playlist and lets the user play, pause, seek, download, cancel and delete
 * it. onStart binds AudioService and AudioCacheService and registers three broadcast receivers.
 * onStop saves the cache file, unbinds both services and unregisters the receivers, so every field
 * that depends on a service is set only between those two calls. currentTrack is the index on
 * screen, and getCurrentUrl turns it into the URL used by every cache call and every receiver
 * match. loadTrack fills the views for an index; refreshSeekBar, setStatus and updateMenuItems are
 * rerun by the receivers as playback and cache state change, while playTrack chooses local,
 * cached, streamed or download-first playback.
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

public class Podcast16288_Episode extends SherlockActivity {

    boolean cacheFlag;
    /**
     * The bound cache service. It is null until CacheConnection connects and again after onStop,
     * so every use checks it first.
     */
    AudioCacheService audioCache;
    boolean cacheBound;
    /**
     * Shared with both download receivers, which look it up lazily.
     */
    ProgressBar downloadProgress;
    /**
     * serviceBinding and cacheBinding mark a bind in progress, so onStart does not bind twice.
     * onStop unbinds when either a binding flag or its bound flag is set.
     */
    private boolean serviceBinding;
    private boolean cacheBinding;
    /**
     * -1 until onCreate resolves it. A negative result makes the action bar show the app name.
     */
    int titleIndex = -1;
    /**
     * -1 means no track is shown. loadTrack sets it only after the playlist yields an item, and
     * onSaveInstanceState stores it under Track.
     */
    int currentTrack = -1;
    /**
     * These options items are found in onCreateOptionsMenu and stay null until the menu is built,
     * which updateGoToTrackItem and updateMenuItems check.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    /**
     * Gates the download context items and, in onPrepareOptionsMenu, all three download options
     * items.
     */
    private static boolean downloadsEnabled = true;
    private ImageView frostingView;
    /**
     * When false, the share item is removed from the options menu.
     */
    private boolean shareEnabled = false;
    /**
     * onStart overwrites this from the preferences. Play clicks and context item 15 use it.
     */
    PlayMode playMode = PlayMode.STREAM;
    Playlist playlist;
    /**
     * Created together with the activity on the main thread, so ResetStatusTask and other posted
     * tasks run there.
     */
    final Handler handler = new Handler();
    AudioService audioService;
    boolean serviceBound;
    /**
     * Cleared in onStop and looked up again by getSeekBar or refreshSeekBar.
     */
    SeekBar seekBar;
    TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    private Podcast16288_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast16288_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast16288_Episode$AudioCacheServiceReceiver cacheReceiver;
    private static ThemeHelper themeManager = new ThemeHelper();

    /**
     * Both listener constructors ignore the byte argument.
     */
    private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);
    
    private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);

    private ServiceConnection audioConnection = new AudioConnection(this);
    
    private ServiceConnection cacheConnection = new CacheConnection(this);
    
    /**
     * The timer's callback blinks the elapsed-time text. It is started on Paused and stopped for
     * the other states.
     */
    private ProgressTimer progressTimer = new ProgressTimer(new TimerCallback(this));
    
    /**
     * One shared instance, so each postDelayed schedules the same runnable.
     */
    Runnable seekUpdater = new SeekUpdater(this);

    /**
     * Plays the shown track in the preferred mode.
     */
    private static class PlayClickListener implements View.OnClickListener {
        private final Podcast16288_Episode episode;

        PlayClickListener(Podcast16288_Episode episode, byte unused) {
            this.episode = episode;
        }

        @Override
        public void onClick(View v) {
            episode.playTrack(episode.playMode);
        }
    }

    private static class PauseClickListener implements View.OnClickListener {
        private final Podcast16288_Episode episode;

        PauseClickListener(Podcast16288_Episode episode, byte unused) {
            this.episode = episode;
        }

        @Override
        public void onClick(View v) {
            episode.pausePlayback();
        }
    }

    /**
     * Keeps the bound AudioService and brings the seek bar and buttons up to date once it connects.
     */
    private static class AudioConnection implements ServiceConnection {
        private final Podcast16288_Episode episode;

        AudioConnection(Podcast16288_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to CacheBinder for both services, so each service must return
            // that binder type.
            episode.serviceBound = true;
            episode.serviceBinding = false;
            episode.audioService = (AudioService)((CacheBinder)service).getService();
            // Refreshing here lets a screen opened during playback show the live position as soon
            // as the service is known.
            episode.refreshSeekBar();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.serviceBound = false;
            episode.serviceBinding = false;
            episode.audioService = null;
        }
    }

    /**
     * Keeps the bound AudioCacheService and loads this screen's cache file, the one onStop saves
     * and AudioCacheServiceReceiver waits for. The saved position is shown unless the player is on
     * this track.
     */
    private static class CacheConnection implements ServiceConnection {
        private final Podcast16288_Episode episode;

        CacheConnection(Podcast16288_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            episode.cacheBound = true;
            episode.cacheBinding = false;
            episode.audioCache = (AudioCacheService)((CacheBinder)service).getService();
            if (episode.audioCache != null) {
                // Loads the cache file for this screen. Its LOADED broadcast makes
                // AudioCacheServiceReceiver refresh the menu again.
                episode.audioCache.loadCache("Podcast16288_cache.dat");
                AudioItem item = episode.playlist != null
                    ? episode.playlist.getItem(episode.currentTrack) : null;
                if (item != null && !episode.isCurrentTrackPlaying())
                    episode.updateSeekFromCache(item.getUri());
                episode.updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.cacheBound = false;
            episode.cacheBinding = false;
            episode.audioCache = null;
        }
    }

    /**
     * Blinks the elapsed time while the track is paused.
     */
    private static class TimerCallback implements ProgressTimer.ICallback {
        private final Podcast16288_Episode episode;

        TimerCallback(Podcast16288_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onBlink(boolean on) {
            // on hides the text and off shows it. INVISIBLE keeps the text's space, so the layout
            // does not shift while blinking.
            if (episode.currentTimeText != null)
                episode.currentTimeText.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Posted by refreshSeekBar once a second while playing; refreshSeekBar posts it again.
     */
    private static class SeekUpdater implements Runnable {
        private final Podcast16288_Episode episode;

        SeekUpdater(Podcast16288_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            episode.refreshSeekBar();
        }
    }

    /**
     * A user drag seeks the player when it is on this track, and is saved as the track's position.
     */
    private static class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        private final Podcast16288_Episode episode;

        SeekBarChangeListener(Podcast16288_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress calls from refreshSeekBar and the receivers also reach this method, so
            // only user drags get past this check.
            if (!fromUser)
                return;
            // isCurrentTrackPlaying is true only with a bound service, so audioService is non-null
            // for the seek.
            if (episode.isCurrentTrackPlaying())
                episode.audioService.seekTo(progress);
            episode.setCurrentTimeText(TimeFormatter.formatTime(progress));
            // The drag is saved even when nothing is playing, so the next play starts from it
            // through getSeekProgress.
            if (episode.audioCache != null)
                episode.audioCache.setProgress(episode.getCurrentUrl(), progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Finds the bar lazily and keeps it in seekBar. Callers then use the field directly after a
     * non-null check.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * With no cache, or a NONE entry, the given status is returned. Otherwise the cached status
     * wins; for example, a cached DOWNLOADED is returned in place of PLAYING.
     */
    final CacheStatus resolveState(String url, CacheStatus status) {
        CacheStatus cacheStatus = audioCache != null 
            ? audioCache.getStatus(url) : CacheStatus.NONE;
        
        return cacheStatus == CacheStatus.NONE ? status : cacheStatus;
    }

    /**
     * Nothing changes, not even currentTrack, when the playlist is missing or has no item at
     * index. Every view is looked up and null-checked, so a layout without one of them still
     * loads.
     */
    void loadTrack(int index) {

        if (playlist == null)
            return;

        final AudioItem currentItem = playlist.getItem(index);
        
        if (currentItem == null) {
            return;
        }

        currentTrack = index;

        final String title = currentItem.getTitle();
        final String description = currentItem.getDescription();
        String date;
        // A date string that DateParser cannot parse is shown as it is. A parseable one becomes an
        // abbreviated relative span measured against now, with minute resolution.
        if (currentItem.getDate() != null && currentItem.getDate().length() > 0) {
            Date parsedDate = DateParser.parse(currentItem.getDate());
            Date nowDate = new Date();
            if (parsedDate != null) {
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), 
                        nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, 
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = currentItem.getDate();
            }
        } else {
            date = "";
        }
        final String artist = "";
        
        // Title
        TextView titleView = (TextView)findViewById(R.id.title_text);
        if (titleView != null)
            titleView.setText(title);

        // Track of Total
        TextView trackText = (TextView)findViewById(R.id.track_text);
        
        // Example: currentTrack 0 in a playlist of 12 is formatted with x_of_y as 1 and 12.
        if (currentTrack != -1 && playlist != null) {
            String status = 
                getString(R.string.x_of_y, currentTrack + 1, 
                        playlist.size());
            
            if (trackText != null) {
                trackText.setText(status);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null)
                trackText.setVisibility(View.GONE);
        }

        // Date
        TextView dateView = (TextView)findViewById(R.id.date_text);
        
        if (date == null || date.length() == 0) {
            if (dateView != null)
                dateView.setVisibility(View.GONE);
        } else {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        }

        // Description
        TextView descriptionView = (TextView)findViewById(R.id.description_text);

        if (descriptionView != null) {
            // A null description shows the no_description text; an empty description is shown as
            // empty.
            if (description != null) {
                descriptionView.setText(description);
            } else {
                descriptionView.setText(getString(R.string.no_description));
            }
        }

        // Artist
        TextView artistHeading = 
            (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);

        if (artist.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);

            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);

            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // The item's URI is the key for its cache status and its saved position.
        final String filename = currentItem.getUri();
        
        // Cache Status
        updateCacheStatus(filename);

        // Total Time
        if (currentItem.getDuration() > 0) {
            // The bar's maximum is the item duration times 1000; a duration of 90 gives 90000. A
            // duration of 0 or less keeps the previous maximum and total text.
            setTotalTimeText(TimeFormatter.formatDuration(currentItem.getDuration()));
            if (getSeekBar() != null)
                seekBar.setMax(currentItem.getDuration() * 1000);
        }

        // Seek Bar Position
        updateSeekFromCache(filename);

        
        // Called after currentTrack changes, because go-to-track visibility depends on whether the
        // shown index is the playing one.
        updateGoToTrackItem();

        updateMenuItems();

        // With a bound service, the same state handling as AudioServiceReceiver is applied from
        // the service's current state. A freshly loaded track therefore shows play/pause and
        // status without waiting for a broadcast.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            PlayerState serviceState = audioService.getState();
            if (serviceState == PlayerState.Playing) {
                refreshSeekBar();
                stopProgressAnimation();
                setStatus(resolveState(getCurrentUrl(), 
                        CacheStatus.PLAYING));

            } else if (serviceState == PlayerState.Paused) {
                startProgressAnimation();
                setStatus(CacheStatus.PAUSED);

            } else if (serviceState == PlayerState.Stopped) {
                resetProgress();
                stopProgressAnimation();
                setStatus(resolveState(getCurrentUrl(), 
                        CacheStatus.STOPPED));

            } else if (serviceState == PlayerState.Preparing) {
                stopProgressAnimation();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (audioCache == null || 
                                !audioCache.isCached(audioItem.getUri()))
                            setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }

        final String screenName = "Podcast (" + 
            ActionBarHelper.getTitle(this, titleIndex) + ")";
    }

    /**
     * Starts the service first so that it keeps running after an unbind, then binds only when not
     * yet bound. An already bound service just has its seek bar refreshed.
     */
    void startAndBind(Intent serviceIntent) {
        startService(serviceIntent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(serviceIntent, audioConnection, 
                    Context.BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }
    
    /**
     * Adds the item only if no item with that id exists, so adding the same id twice leaves one
     * entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        android.view.MenuItem menuItem = menu.findItem(itemId);

        if (menuItem == null)
            menu.add(0, itemId, 0, stringId);
    }
    
    /**
     * STOPPED and READY clear the line. Any other status shows the label from getLabel.
     */
    void setStatus(CacheStatus status) {
 
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Does nothing unless currentTrack is a valid index. The service is handed the playlist and
     * refreshed before the new play request. Every play request carries the seek bar position and
     * stores it in the cache, so playback resumes where the bar shows.
     */
    private void playTrack(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            if (audioService != null) {
                // Handing the playlist to the service before the PLAY intent lets it resolve
                // TRACK_INDEX against this screen's list.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(currentTrack);
            if (audioItem != null) {
                
                // Local and embedded items play directly, starting from the bar's position.
                if (audioItem.isLocal() || audioItem.isEmbedded()) {
                    Intent serviceIntent = 
                        new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, 
                                getApplicationContext(), 
                                AudioService.class);

                    serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);
                    serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);

                    int progress = getSeekProgress();
                    
                    serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", progress);
                    if (audioCache != null)
                        audioCache.setProgress(audioItem.getUri(), progress);
                    setStatus(CacheStatus.PLAYING);
                    startAndBind(serviceIntent);
                    
                } else if (audioItem.isUnavailable()) {
                    // Unavailable items are not played from here
                } else if (audioItem.isDownloadable()) {

                    // Downloadable items need the bound cache. Without it, a toast reports that
                    // the cache cannot be accessed.
                    if (audioCache != null) {

                        if (audioCache.isCached(audioItem.getUri())) {
                            Intent serviceIntent = 
                                new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, 
                                        getApplicationContext(), AudioService.class);

                            serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);
                            serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);

                            int progress = getSeekProgress();
                            
                            serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", progress);
                            audioCache.setProgress(audioItem.getUri(), progress);

                            // If the service is already on this track, its streaming flag picks
                            // STREAMING or PLAYING. Otherwise PLAYING is shown.
                            if (audioService != null && 
                                    isCurrentTrack(audioService.getCurrentItem().getUri())) {

                                if (audioService.isStreaming()) {
                                    setStatus(CacheStatus.STREAMING);
                                } else {
                                    setStatus(CacheStatus.PLAYING);
                                }
                            } else {
                                setStatus(CacheStatus.PLAYING);
                            }
                            startAndBind(serviceIntent);
                            
                        } else {
                            // For an item that is not cached, STREAM mode plays over the network
                            // and any other mode downloads first.
                            if (mode == PlayMode.STREAM) {
                                Intent serviceIntent = 
                                    new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, 
                                            getApplicationContext(), AudioService.class);

                                serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", currentTrack);
                                serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);

                                int progress = getSeekProgress();
                                
                                serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", progress);
                                audioCache.setProgress(audioItem.getUri(), progress);
                                
                                if (audioService != null && 
                                        isCurrentTrack(audioService.getCurrentItem().getUri())) {

                                    // Stream mode shows STREAMING unless the service is on this
                                    // track and reports local playback.
                                    if (audioService.isPlayingLocal()) {
                                        setStatus(CacheStatus.PLAYING);
                                    } else {
                                        setStatus(CacheStatus.STREAMING);
                                    }
                                } else {
                                    setStatus(CacheStatus.STREAMING);
                                }
                                startAndBind(serviceIntent);
                                
                            } else {
                                
                                // canDownload refuses while the item is queued, downloading,
                                // downloaded or playing, so a second press does not start a
                                // duplicate download.
                                if (canDownload(audioItem.getUri())) {

                                    final String url = audioItem.getUri();

                                    if (url != null && url.length() > 0) {

                                        if (StorageChecker.isAvailable()) {
                                            // Stores the bar position under the URL before
                                            // downloading. The downloadAudio arguments match those
                                            // of the download-and-play context item, 11; plain
                                            // download, item 12, passes false as the last
                                            // argument.
                                            audioCache.setProgress(audioItem.getUri(), 
                                                    getSeekProgress());
                                            
                                            boolean started = audioCache.downloadAudio(
                                                    url, 
                                                    false, 
                                                    true);
                                            
                                            // A false result from downloadAudio is reported with a
                                            // toast, and nothing else changes.
                                            if (!started) {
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
                        }
                    } else {
                        Toast.makeText(this, 
                                R.string.error_unable_to_access_cache, 
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
   }

    /**
     * Swaps which of play and pause is visible and points the whole buttons area at the matching
     * listener, so a tap anywhere in the area toggles playback.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
    
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
    
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(
                    isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false when no cache is bound. Any status other than QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING allows a download, for example NONE, CANCELLED or ERROR.
     */
    private boolean canDownload(final String url) {
        
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(url);
    
            return (status != CacheStatus.QUEUED && 
                    status != CacheStatus.DOWNLOADING && 
                    status != CacheStatus.DOWNLOADED && 
                    status != CacheStatus.PLAYING); 
        }
        
        return false;
    }
  
    /**
     * True when the service's item is anywhere in this playlist, even if it is not the track
     * shown.
     */
    private boolean isPlaylistPlaying() {

        if (audioService == null || playlist == null)
            return false;

        return playlist.contains(audioService.getCurrentItem());
    }
    
    /**
     * False when no cache is bound, so the cancel choices stay hidden then.
     */
    private boolean isQueuedOrDownloading(String url) {
        
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(url);
            
            return status == CacheStatus.QUEUED || 
                status == CacheStatus.DOWNLOADING;
        }
        
        return false;
    }
    
    /**
     * Needs the service's item to be in this playlist and its track index to equal currentTrack.
     * Only item and index are compared, so this is also true while paused or stopped on this
     * track.
     */
    private boolean isCurrentTrackPlaying() {

        if (audioService == null || playlist == null)
            return false;

        return playlist.contains(audioService.getCurrentItem()) && 
            audioService.getTrackIndex() == currentTrack;
    }

    /**
     * Null, empty, or any URL other than getCurrentUrl gives false. When there is no current item,
     * getCurrentUrl is empty, so nothing matches.
     */
    final boolean isCurrentTrack(String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentUrl());
    }

    /**
     * Marks the track PAUSED in the cache first, then sends the PAUSE action as a start command.
     * Nothing happens unless the service is on this track.
     */
    final void pausePlayback() {
        if (isCurrentTrackPlaying()) {
            if (audioCache != null)
                audioCache.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
            
            startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PAUSE", null, 
                        getApplicationContext(), 
                        AudioService.class));
        }
    }
    
    final void setStatusText(String text) {
 
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
 
        if (statusText != null) 
            statusText.setText(text);
    }
    
    /**
     * Returns 0 when the bar is missing, so playback starts from the beginning.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }
  
    /**
     * Without a bound cache, the status line is left unchanged.
     */
    final void updateCacheStatus(String url) {

        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(url);
            
            setStatus(status);
        }
    }
    /**
     * Returns an empty string when there is no playlist or no item at currentTrack. Callers test
     * the length to tell this case apart.
     */
    final String getCurrentUrl() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
        return item != null ? item.getUri() : "";
    }
    /**
     * A saved position of 0 or less leaves the bar where it is rather than resetting it.
     */
    final void updateSeekFromCache(String url) {
        if (audioCache != null) {
            int progress = audioCache.getProgress(url);

            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
        }
    }
    /**
     * The item shows when the service is on another item of this playlist; for example, playing
     * index 3 while showing 5 makes it visible. The menu is rebuilt only when the visibility
     * actually flips.
     */
    final void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            boolean isVisible = goToTrackItem.isVisible();
    
            boolean goToTrack = audioService != null && currentTrack != -1 && 
                isPlaylistPlaying() &&
                 !(playlist != null && playlist.getCurrentIndex() == currentTrack);
            
            if (isVisible != goToTrack) {
                goToTrackItem.setVisible(goToTrack);
    
                invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(timeStr);
    }

    /**
     * Sets the visibility of each download item and rebuilds the menu only if one changed, so
     * frequent calls from the receivers stay cheap.
     */
    final void updateMenuItems() {
        boolean dirty = false;

        if (audioCache != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(currentTrack);
            // Download and cancel require a downloadable item that is not yet cached.
            boolean isDownloadable = item != null && item.isDownloadable() &&
                    !audioCache.isCached(url);
            
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                // Download also needs canDownload, so a queued or downloading item shows cancel
                // instead.
                boolean download = isDownloadable && canDownload(url);
                if (isVisible != download) {
                    downloadItem.setVisible(download);
                    dirty = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Here only a DOWNLOADING status shows cancel; onPrepareOptionsMenu also shows it
                // for QUEUED when the menu is rebuilt.
                boolean cancelDownload = isDownloadable && audioCache != null && 
                        audioCache.getStatus(url) == CacheStatus.DOWNLOADING;
                
                if (isVisible != cancelDownload) {
                    cancelDownloadItem.setVisible(cancelDownload);
                    dirty = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                // Delete needs the item to be downloadable and already cached.
                boolean delete = item != null && item.isDownloadable() && 
                    audioCache.isCached(getCurrentUrl());
                
                if (isVisible != delete) {
                    deleteItem.setVisible(delete);
                    dirty = true;
                }
            }
        } else {
            // With no cache or no playlist, all three items are hidden.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    dirty = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    dirty = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    dirty = true;
                }
            }
        }

        // invalidateOptionsMenu leads to onPrepareOptionsMenu, which recomputes these items again.
        if (dirty)
            invalidateOptionsMenu();
    }
    final void setCurrentTimeText(String timeStr) {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(timeStr);
    }
    final void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
    
        if (seekBar != null)
            seekBar.setProgress(0);
    
        setCurrentTimeText("0:00");
    }
    /**
     * Always looks the bar up again, unlike getSeekBar. With the service prepared on this track,
     * the bar takes the live duration and position and reschedules itself every second while
     * playing. Otherwise it shows the cached position for the item on screen, or 0.
     */
    final void refreshSeekBar() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isCurrentTrack = 
                playlist != null && playlist.contains(audioService.getCurrentItem()) && 
                audioService.getTrackIndex() == currentTrack;

            if (audioService.isPrepared() && isCurrentTrack) {
                
                // The live duration replaces the maximum that loadTrack set from the item.
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalTime = audioService.getDuration();
                if (totalTime > 0) {
                    setTotalTimeText(TimeFormatter.formatTime(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }

                // Each run posts seekUpdater again only while playing, so the one-second loop ends
                // once playback stops.
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekUpdater, 1000);

            } else {
                AudioItem currentItem = playlist != null 
                    ? playlist.getItem(currentTrack) : null;
    
                if (audioCache != null && currentItem != null) {
                    int progress = audioCache.getProgress(currentItem.getUri());
    
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener is attached on each refresh, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));

            // Pause shows only when the service is playing this track.
            updatePlayPauseButtons((audioService.isPlaying() && isCurrentTrack));
        }
    }
    final void startProgressAnimation() {
        if (progressTimer != null) {
            progressTimer.start();
        }
    }
    /**
     * Stops the timer, and makes currentTimeText visible again when it has been looked up.
     */
    final void stopProgressAnimation() {
        if (progressTimer != null) {
            progressTimer.stop();
            if (currentTimeText != null)
                currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(this);
        finish();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        // Ids 11 to 19 match the items that onCreateContextMenu adds.
        switch (item.getItemId()) {
        // Item 11 downloads, then plays. It goes through the bound cache, or, when the cache is
        // unbound, through a DOWNLOAD intent with AUTOPLAY that AudioCacheServiceReceiver later
        // turns into a PLAY.
        case 11:
            if (audioCache != null)
                audioCache.downloadAudio(getCurrentUrl(), 
                        false, true);
            else {
                Intent intent = 
                    new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", 
                            null, getApplicationContext(), 
                            AudioCacheService.class);
                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", 
                        getCurrentUrl());
                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);
                startService(intent);
            }
            break;
        // Item 12 is the same download without autoplay.
        case 12:
            if (audioCache != null)
                audioCache.downloadAudio(getCurrentUrl(), 
                        false, false);
            else {
                Intent intent = 
                    new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", 
                            null, getApplicationContext(), 
                            AudioCacheService.class);
                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", 
                        getCurrentUrl());
                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
                startService(intent);
            }
            break;
        // Cancel is only possible while the cache is bound; otherwise the tap is consumed with no
        // effect.
        case 13:
            if (audioCache != null)
                audioCache.cancelDownload(getCurrentUrl());
            break;
        // Item 14 streams regardless of the preferred mode, while item 15 uses that mode.
        case 14:
            playTrack(PlayMode.STREAM);
            break;
        case 15:
            playTrack(playMode);
            break;
        case 16:
            if (isCurrentTrackPlaying())
                pausePlayback();
            break;
        // Stop is sent whenever the service is on any item of this playlist, not only the track on
        // screen.
        case 17:
            if (isPlaylistPlaying()) {
                startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, 
                            getApplicationContext(), 
                            AudioService.class));
            }
            break;
        // Rewind seeks the service to 0 and clears the saved position of the playlist's current
        // item. The seek bar is reset only when this screen shows the playing track.
        case 18:
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (audioCache != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null)
                        audioCache.setProgress(currentItem.getUri(), 0);
                }
                if (getSeekBar() != null) {
                    if (isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }
            break;
        // Delete goes through the bound cache, or through a DELETE intent when the cache is
        // unbound.
        case 19:
            if (audioCache != null)
                audioCache.deleteItem(getCurrentUrl());
            else {
                Intent intent = 
                    new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", 
                            null, getApplicationContext(), 
                            AudioCacheService.class);
                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", 
                        getCurrentUrl());
                startService(intent);
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast16288);
        
        // Status
        final TextView statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null) {
            try {
                // If parseColor rejects the string with IllegalArgumentException, the layout's own
                // color is kept.
                statusView.setTextColor(ColorParser.parseColor("#bebebe"));
            } catch (IllegalArgumentException e) { }
        } 

        // Play
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        // Pause
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // titleIndex is resolved only once per instance.
        if (titleIndex == -1)
            titleIndex = ActionBarHelper.getTitleIndex(this, 
                    "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288");
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, true, 
                    themeManager.resolveTheme(this, "classic"));
            if (titleIndex >= 0)
                ActionBarHelper.setTitle(actionBar, 
                        ActionBarHelper.getTitle(this, titleIndex));
            else
                ActionBarHelper.setTitle(actionBar, 
                        getString(R.string.app_name));
        }

        final View frosting = findViewById(R.id.background_frosting);

        if (frosting != null) {
            frosting.setBackgroundColor(
                    2134061875);
        }

        // Restores the shown index saved as Track. onStart loads currentTrack once it has fetched
        // the playlist.
        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1)
                loadTrack(currentTrack);
        }

        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = 
                    Podcast16288_PlaylistManager.getLoadedPlaylist();
                loadTrack(trackIndex);
            }
        }

        ActivityHooks.onCreate(this);

        // The hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    /**
     * Only the header is set when the cache or playlist is missing. A downloadable item that is
     * not cached gets download, cancel and stream choices. Any other item gets play. Rewind and
     * delete are then added from the bar position and the cache state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, 
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCache == null || playlist == null)
                return;

            AudioItem currentItem = playlist.getItem(currentTrack);
            if (currentItem != null && currentItem.isDownloadable() &&
                    !audioCache.isCached(getCurrentUrl())) {

                if (downloadsEnabled && 
                        canDownload(getCurrentUrl())) {

                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String url = getCurrentUrl();
                CacheStatus status = audioCache != null ? 
                    audioCache.getStatus(url) : CacheStatus.NONE;

                // Stream is offered only when the cache shows no stream, download or playback,
                // active or completed, for the URL.
                if (status == CacheStatus.STREAMING || 
                        status == CacheStatus.DOWNLOADING || 
                        status == CacheStatus.DOWNLOADED || 
                        status == CacheStatus.PLAYING ||
                        status == CacheStatus.PAUSED) {
                    
                } else {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // isCurrentTrackPlaying is true only with a bound service, so audioService is
                // non-null in these calls.
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && 
                        (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } else { 
                if (audioService != null) {
                    if (!isCurrentTrackPlaying() || 
                            !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);

                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if (isCurrentTrackPlaying() && 
                            (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                } else {
                    // With no service, isCurrentTrackPlaying is false, so the || short-circuits
                    // before audioService is dereferenced and play is always added.
                    if (!isCurrentTrackPlaying() || 
                            !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            // Rewind needs a bar moved past 0. seekBar may be null after onStop until it is looked
            // up again.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0)
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // audioCache is non-null here because of the earlier return.
            if (audioCache.isCached(getCurrentUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
    
        // Dialog id 0 comes from DialogFactory; other ids go to the superclass.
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
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These references are kept so updateMenuItems and updateGoToTrackItem can change
        // visibility later without a menu argument.
        goToTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = 
                    (ShareActionProvider)shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    
                    String shareTitle = "";
                    String activityTitle = getTitle().toString();
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentTrack);
                        if (audioItem != null) {
                            String title = audioItem.getTitle();
                            String date = audioItem.getDate();
                            String artist = audioItem.getArtist();
                            String album = audioItem.getAlbum();
                            boolean hasArtist = artist != null && artist.length() > 0;
                            boolean hasAlbum = album != null && album.length() > 0;
                            boolean hasDate = date != null && date.length() > 0;
                            
                            // A suffix in parentheses is built from the artist, album and parsed
                            // date that are present. For example, title Ep with artist Ann, no
                            // album and a parseable date gives Ep (Ann, date), and a date alone
                            // gives Ep (date).
                            if (hasArtist || hasAlbum || hasDate) {
                                StringBuilder sb = new StringBuilder(title).append(" (");
                                if (hasArtist) {
                                    sb.append(artist);
                                    
                                    if (hasAlbum)
                                        sb.append(", ").append(album);
                                    
                                    if (hasDate) {
                                        Date shareDate = DateParser.parse(date);
                                        if (shareDate != null)
                                            sb.append(", ").append(DateUtils.formatDateTime(this, shareDate.getTime(), 
                                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                } else if (hasAlbum) {
                                    sb.append(album);
                                    
                                    if (hasDate) {
                                        Date shareDate = DateParser.parse(date);
                                        if (shareDate != null)
                                            sb.append(", ").append(DateUtils.formatDateTime(this, shareDate.getTime(), 
                                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                                if (hasDate && !hasArtist && !hasAlbum) {
                                    Date shareDate = DateParser.parse(date);
                                    if (shareDate != null)
                                        sb.append(DateUtils.formatDateTime(this, shareDate.getTime(), 
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                }
                                sb.append(')');
                                title = sb.toString();
                            }
                            // The share text is the title and the item URI, separated by a space.
                            // With no playlist it is the activity title, and with no item it stays
                            // empty.
                            shareTitle = new StringBuilder(title).append(" ").append(audioItem.getUri()).toString();
                        }
                    } else {
                        shareTitle = activityTitle;
                    }
                    
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, 
                            getString(R.string.listening_to, shareTitle));
                    
                    shareActionProvider.setShareIntent(sendIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        ActionBarHelper.setupMenu(inflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        // Stopping the timer here ends its callbacks before the views go away.
        stopProgressAnimation();
        super.onDestroy();
        if (frostingView != null) {
            frostingView.setImageDrawable(null);
            frostingView.setBackgroundDrawable(null);
            frostingView = null;
        }
    }
    /**
     * A reused activity takes the newly loaded playlist when one exists and shows TRACK_INDEX. A
     * value of -1 or a missing extra keeps the current track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist loadedPlaylist = 
                Podcast16288_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null)
                playlist = loadedPlaylist;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }

    /**
     * The options actions repeat the context ones. Download here never autoplays, and cancel needs
     * a bound cache.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.stop:
            if (isPlaylistPlaying()) {
                startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, 
                            getApplicationContext(), 
                            AudioService.class));
            }
            break;
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            break;
        case R.id.download:
            
            if (audioCache != null)
                audioCache.downloadAudio(getCurrentUrl(), 
                        false, false);
            else {
                Intent intent = 
                    new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", 
                            null, getApplicationContext(), 
                            AudioCacheService.class);
                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", 
                        getCurrentUrl());
                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
                startService(intent);
            }
            break;
        case R.id.cancel_download:
            if (audioCache != null)
                audioCache.cancelDownload(getCurrentUrl());
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                int playingIndex = playlist.getCurrentIndex();
                // -1 means the playlist has nothing playing, which is reported with a toast.
                if (playingIndex != -1) {
                    loadTrack(playingIndex);
                } else {
                    Toast.makeText(this, R.string.no_current_track, 
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.rewind:
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (audioCache != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null)
                        audioCache.setProgress(currentItem.getUri(), 0);
                }
                
                if (getSeekBar() != null) {
                    if (isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }
            break;
        case R.id.delete:
            if (audioCache != null)
                audioCache.deleteItem(getCurrentUrl());
            else {
                Intent intent = 
                    new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", 
                            null, getApplicationContext(), 
                            AudioCacheService.class);
                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", 
                        getCurrentUrl());
                startService(intent);
            }
            break;
        default:
            // Items that ActionBarHelper does not handle go to the superclass.
            if (!ActionBarHelper.handleMenuItem(this, item))
                return super.onOptionsItemSelected(item);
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
    /**
     * Recomputes visibility every time the menu is shown. Go-to-track shows when the service's
     * item is in this playlist and the playing index is set and differs from the one on screen.
     * The download items follow updateMenuItems, but are also gated by downloadsEnabled, and
     * cancel also shows for QUEUED.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isInPlaylist = 
                    playlist.contains(audioService.getCurrentItem());
                int playingIndex = playlist.getCurrentIndex();

                goToTrackItem.setVisible(isInPlaylist && playingIndex != -1 && 
                        playingIndex != currentTrack);
            } else {
                goToTrackItem.setVisible(false);
            }
        }
        if (downloadsEnabled && audioCache != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(currentTrack);
            boolean isDownloadable = item != null && item.isDownloadable() &&
                    !audioCache.isCached(url);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && 
                    audioCache.isCached(getCurrentUrl()));
            }
        } else {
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
        // Restored in onCreate and loaded again by onStart.
        outState.putInt("Track", currentTrack);
    }
    
    /**
     * Fetches the playlist, shows currentTrack or the intent's TRACK_INDEX, and reads the play
     * mode. It then binds both services and registers the three receivers only where not already
     * done, so repeated starts without a stop add nothing. It ends with refreshSeekBar, which does
     * nothing until the service is bound; AudioConnection refreshes again on connect.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.onStart(this);

        if (playlist == null) {
            playlist = 
                Podcast16288_PlaylistManager.getLoadedPlaylist();
            playlist = 
                Podcast16288_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            if (currentTrack != -1) {
                loadTrack(currentTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding is set before bindService, so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = 
                new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, 
                        getApplicationContext(), AudioService.class);
            // PLAYER_TYPE 2 is the value AudioServiceReceiver filters state changes by.
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            final Intent intent = 
                new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null, 
                        getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter receiveFilter = 
                    new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
                receiveFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
                receiveFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
                receiveFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
                receiveFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
                // CATEGORY_DEFAULT is added to each filter. A broadcast must carry no category, or
                // only this one, to match.
                receiveFilter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new Podcast16288_Episode$AudioServiceReceiver(this);
                if (audioServiceReceiver != null)
                    registerReceiver(audioServiceReceiver, receiveFilter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter downloadFilter = 
                new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new Podcast16288_Episode$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null)
                registerReceiver(fileDownloaderReceiver, downloadFilter);
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = 
                new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast16288_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, cacheFilter);
        }

        refreshSeekBar();
    }

    /**
     * Saves the cache under the file name CacheConnection loads, through the bound service or,
     * when unbound, through a SAVE_CACHE start command. Unbinding clears the service fields, and
     * the receivers are unregistered so none fire while the activity is stopped. statusText and
     * seekBar are dropped so they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (audioCache != null) {
            audioCache.saveCache("Podcast16288_cache.dat");
        } else {
            final Intent intent = 
                new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.SAVE_CACHE", 
                        null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", "Podcast16288_cache.dat");
            startService(intent);
        }

        // Unbinds even while a bind is still pending, because bindService was already called with
        // this connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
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

        statusText = null;
        seekBar = null;
        
        ActivityHooks.onStop(this);
    }
}
