/*
 * Shows one episode from a shared playlist and drives its playback and download. onStart loads the
 * playlist, shows the track, binds the audio and cache services and registers three broadcast
 * receivers. onStop saves the cache file, unbinds the services and unregisters the receivers, so
 * the service fields are null while the screen is stopped. Connection callbacks and broadcasts
 * call back into the package-visible methods here, which update the seek bar, the status line, the
 * play and pause buttons and the menu items. Playback is started by PLAY intents to the audio
 * service. Downloads, cancels and deletes go to the cache service directly when it is bound;
 * downloads and deletes are sent as intents when it is not.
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

public class Podcast16293_Episode extends SherlockActivity {
    /**
     * Gates the download entries in the context menu and the download items in
     * onPrepareOptionsMenu. It is set to true in the static block.
     */
    private static boolean downloadEnabled;
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * Set by the cache connection when it connects and cleared on disconnect and in onStop.
     * Callers check it for null before use.
     */
    AudioCacheService cacheService;
    private Podcast16293_Episode$AudioCacheServiceReceiver cacheServiceReceiver;
    boolean cacheReady;
    Playlist playlist;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily by the receivers and kept here. Unlike seekBar and statusView, onStop does
     * not clear it.
     */
    ProgressBar downloadProgressBar;
    /**
     * Cached view set by getSeekBar, resetProgress and refreshSeekBar. onStop clears it, so the
     * next start looks it up again.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusView;
    private ImageView backgroundFrosting;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * True from onServiceConnected until disconnect or onStop. Together with serviceConnecting, it
     * keeps onStart from binding twice.
     */
    boolean serviceBound;
    /**
     * Covers the gap between bindService and the connection callback, so onStop unbinds a pending
     * bind as well.
     */
    private boolean serviceConnecting;
    /**
     * Playlist index of the shown track. -1 means none is shown yet; showTrack sets it, and it is
     * saved in the bundle as Track.
     */
    int currentTrack;
    AudioService audioService;
    private boolean shareEnabled;
    /**
     * Play mode used by the Play button and context item 15. It starts as STREAM and is read from
     * preferences on every onStart.
     */
    PlayMode playMode;
    /**
     * Created in the constructor, so posted tasks run on the thread that built the activity.
     */
    final Handler handler;
    private PlayClickListener4 playClickListener;
    private PauseClickListener4 pauseClickListener;
    private Podcast16293_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast16293_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Same roles as serviceBound and serviceConnecting, but for the cache service binding.
     */
    boolean cacheConnected;
    private boolean cacheConnecting;
    /**
     * Index from ActionBarHelper used for the action bar title. It stays -1 until onCreate looks
     * it up.
     */
    int podcastId;
    /**
     * Both connections are created once and reused, so unbindService in onStop receives the same
     * object that bindService used.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Blinks timeCurrentView through ProgressTickRunnable while the track is paused.
     */
    private ProgressTimer progressTimer;
    /**
     * refreshSeekBar reposts it each second while the player is playing.
     */
    Runnable positionUpdater;

    static {
        downloadEnabled = true;
    }

    /**
     * Plays the shown track in the preferred play mode.
     */
    private static class PlayClickListener4 implements View.OnClickListener {
        private final Podcast16293_Episode episode;

        PlayClickListener4(final Podcast16293_Episode episode, final byte unused) {
            this.episode = episode;
        }

        @Override
        public void onClick(final View view) {
            this.episode.startPlayback(this.episode.playMode);
        }
    }

    /**
     * Pauses only when the player is on this screen's track; pausePlayback checks that itself.
     */
    private static class PauseClickListener4 implements View.OnClickListener {
        private final Podcast16293_Episode episode;

        PauseClickListener4(final Podcast16293_Episode episode, final byte unused) {
            this.episode = episode;
        }

        @Override
        public void onClick(final View view) {
            this.episode.pausePlayback();
        }
    }

    /**
     * Keeps the bound audio service and brings the seek bar and buttons up to date once it
     * connects.
     */
    private static class AudioServiceConnection5 implements ServiceConnection {
        private final Podcast16293_Episode episode;

        AudioServiceConnection5(final Podcast16293_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            this.episode.serviceBound = true;
            this.episode.serviceConnecting = false;
            // Both services hand out a CacheBinder. Its getService result is cast to the service
            // type this connection binds.
            this.episode.audioService = (AudioService) ((CacheBinder) service).getService();
            // Refreshes at once, so the seek bar, the times and the buttons reflect the player's
            // state as soon as it is bound.
            this.episode.refreshSeekBar();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            this.episode.serviceBound = false;
            this.episode.serviceConnecting = false;
            this.episode.audioService = null;
        }
    }

    /**
     * Keeps the bound cache service and loads this screen's cache file, the one onStop saves and
     * AudioCacheServiceReceiver waits for. The saved position is shown unless the player is on this
     * track.
     */
    private static class AudioCacheConnection4 implements ServiceConnection {
        private final Podcast16293_Episode episode;

        AudioCacheConnection4(final Podcast16293_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            this.episode.cacheConnected = true;
            this.episode.cacheConnecting = false;
            this.episode.cacheService = (AudioCacheService) ((CacheBinder) service).getService();
            // AudioCacheServiceReceiver refreshes the menu on a LOADED broadcast that names this
            // same file.
            this.episode.cacheService.loadCache("Podcast16293_cache.dat");
            // When the player is on this track, refreshSeekBar shows the live position instead of
            // the saved one.
            if (!this.episode.isPlayingCurrentTrack()) {
                this.episode.updateProgressFor(this.episode.getCurrentFile());
            }
            this.episode.updateMenuItems();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            this.episode.cacheConnected = false;
            this.episode.cacheConnecting = false;
            this.episode.cacheService = null;
        }
    }

    /**
     * Blinks the current time while the track is paused.
     */
    private static class ProgressTickRunnable implements ProgressTimer.ICallback {
        private final Podcast16293_Episode episode;

        ProgressTickRunnable(final Podcast16293_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onBlink(final boolean on) {
            if (this.episode.timeCurrentView != null) {
                // on hides the text and off shows it, so alternating calls make it blink.
                // stopProgressTimer leaves it visible.
                this.episode.timeCurrentView.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Posted by refreshSeekBar once a second while playing; refreshSeekBar posts it again.
     */
    private static class PositionUpdater implements Runnable {
        private final Podcast16293_Episode episode;

        PositionUpdater(final Podcast16293_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            // refreshSeekBar posts this runnable again only while still playing, which ends the
            // loop once playback stops.
            this.episode.refreshSeekBar();
        }
    }

    /**
     * A drag by the user seeks the player when it plays this track, and is saved as the track's
     * position.
     */
    private static class SeekChangeListener2 implements SeekBar.OnSeekBarChangeListener {
        private final Podcast16293_Episode episode;

        SeekChangeListener2(final Podcast16293_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Progress set by code, as refreshSeekBar and the receivers do, returns here, so it
            // neither seeks nor saves.
            if (!fromUser) {
                return;
            }
            if (this.episode.isPlayingCurrentTrack()) {
                // isPlayingCurrentTrack guarantees a bound service on the shown track before
                // seeking.
                this.episode.audioService.seekTo(progress);
            }
            this.episode.setCurrentTimeText(TimeFormatter.formatTime(progress));
            if (this.episode.cacheService != null) {
                // The dragged position is saved even when nothing plays. A later visit shows it
                // through updateProgressFor, and Play starts from it because startPlayback reads
                // the bar.
                this.episode.cacheService.setProgress(this.episode.getCurrentFile(), progress);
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
     * Listeners, connections, the timer and the updater are made once here and reused across every
     * start and stop. -1 marks no track and no title index yet.
     */
    public Podcast16293_Episode() {
        this.currentTrack = -1;
        this.shareEnabled = false;
        this.playMode = PlayMode.STREAM;
        this.handler = new Handler();
        this.playClickListener = new PlayClickListener4(this, (byte) 0);
        this.pauseClickListener = new PauseClickListener4(this, (byte) 0);
        this.podcastId = -1;
        this.audioConnection = new AudioServiceConnection5(this);
        this.cacheConnection = new AudioCacheConnection4(this);
        this.progressTimer = new ProgressTimer(new ProgressTickRunnable(this));
        this.positionUpdater = new PositionUpdater(this);
    }

    /**
     * Returns the cached seek bar, looking it up on first use. It returns null if the layout has
     * none.
     */
    final SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Returns the cache service's status for file, or fallback when that status is NONE or the
     * service is unbound. Example: recorded DOWNLOADED with fallback PLAYING gives DOWNLOADED; an
     * unbound cache gives PLAYING.
     */
    final CacheStatus resolveStatus(final String file, final CacheStatus fallback) {
        CacheStatus status;
        if (this.cacheService != null) {
            status = this.cacheService.getStatus(file);
        } else {
            status = CacheStatus.NONE;
        }
        if (status == CacheStatus.NONE) {
            status = fallback;
        }
        return status;
    }

    /**
     * Makes the given index the shown track and fills every view from its item. It then brings
     * status, progress, menus and buttons in line with the services. It returns early, leaving
     * currentTrack unchanged, when there is no playlist or no item at that index.
     */
    void showTrack(final int currentTrack) {
        if (this.playlist == null) {
            return;
        }
        final AudioItem item = this.playlist.getItem(currentTrack);
        if (item == null) {
            return;
        }
        this.currentTrack = currentTrack;
        final String title = item.getTitle();
        final String description = item.getDescription();
        String date = "";
        // A parsable date shows relative to now at minute granularity with abbreviated month and
        // relative words. An unparsable one shows as given.
        if (item.getDate() != null && item.getDate().length() > 0) {
            final Date parsed = DateParser.parse(item.getDate());
            final Date now = new Date();
            if (parsed != null) {
                date = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } else {
                date = item.getDate();
            }
        }
        final TextView titleText = (TextView) this.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }
        final TextView trackText = (TextView) this.findViewById(R.id.track_text);
        if (this.currentTrack != -1 && this.playlist != null) {
            // The label counts from 1. Index 0 of a 12-item playlist passes 1 and 12 to the x_of_y
            // string.
            final String trackLabel = this.getString(R.string.x_of_y, this.currentTrack + 1, this.playlist.size());
            if (trackText != null) {
                trackText.setText(trackLabel);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else if (trackText != null) {
            trackText.setVisibility(View.GONE);
        }
        final TextView dateText = (TextView) this.findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else if (dateText != null) {
            dateText.setVisibility(View.GONE);
        }
        final TextView descriptionText = (TextView) this.findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no_description string instead of blank text.
            if (description != null) {
                descriptionText.setText(description);
            } else {
                descriptionText.setText(this.getString(R.string.no_description));
            }
        }
        // The artist text is always empty, so the artist views stay hidden.
        final String artist = "";
        final TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
        final View artistLine = this.findViewById(R.id.artist_line);
        final TextView artistText = (TextView) this.findViewById(R.id.artist_text);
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
        }
        else {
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
        // The status text comes from the cache service only when it is bound. Otherwise the
        // previous text stays.
        this.updateStatusFor(item.getUri());
        // The bar's max is the item's duration times 1000; a duration of 90 gives 90000. A zero
        // duration leaves the old max and total time text.
        if (item.getDuration() > 0) {
            this.setTotalTimeText(TimeFormatter.formatDuration(item.getDuration()));
            if (this.getSeekBar() != null) {
                this.seekBar.setMax(item.getDuration() * 1000);
            }
        }
        // The saved position is applied after the max, so it is not clamped to the old range.
        this.updateProgressFor(item.getUri());
        this.updateGotoMenuItem();
        this.updateMenuItems();
        // With the player bound, its state overrides the cache status just shown, following the
        // same handling AudioServiceReceiver applies to a STATE_CHANGED broadcast.
        if (this.audioService != null) {
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            final PlayerState state = this.audioService.getState();
            if (state == PlayerState.Playing) {
                this.refreshSeekBar();
                this.stopProgressTimer();
                this.updateStatusText(this.resolveStatus(this.getCurrentFile(), CacheStatus.PLAYING));
            }
            else if (state == PlayerState.Paused) {
                this.startProgressTimer();
                this.updateStatusText(CacheStatus.PAUSED);
            }
            else if (state == PlayerState.Stopped) {
                this.resetProgress();
                this.stopProgressTimer();
                this.updateStatusText(this.resolveStatus(this.getCurrentFile(), CacheStatus.STOPPED));
            }
            else if (state == PlayerState.Preparing) {
                // Buffering is shown only when the item must be fetched, meaning it is
                // downloadable and not cached, or the cache is unbound.
                this.stopProgressTimer();
                if (this.playlist != null) {
                    final AudioItem trackItem = this.playlist.getItem(this.currentTrack);
                    if (trackItem != null && trackItem.isDownloadable() && (this.cacheService == null || !this.cacheService.isCached(trackItem.getUri()))) {
                        this.setStatusMessage(this.getString(R.string.buffering));
                    }
                }
            }
        }
        new StringBuilder("Podcast (").append(ActionBarHelper.getTitle(this, this.podcastId)).append(")");
    }

    /**
     * The service is started with the intent, so it receives the action. It is then bound with the
     * same intent unless already bound. When it is already bound no connection callback will come,
     * so the seek bar is refreshed here.
     */
    void startAndBindService(final Intent intent) {
        this.startService(intent);
        if (!this.serviceBound) {
            this.serviceConnecting = true;
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            return;
        }
        this.refreshSeekBar();
    }

    /**
     * Adds the item only if no item with that id is in the menu yet, so each id appears at most
     * once.
     */
    private static void addMenuItemIfAbsent(final ContextMenu contextMenu, final int itemId, final int titleId) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    /**
     * Shows exactly one of Play and Pause. It also points the whole buttons area at the matching
     * listener, so a tap there pauses while playing and plays otherwise.
     */
    void updatePlayPauseButtons(final boolean isPlaying) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            View.OnClickListener onClickListener;
            if (isPlaying) {
                onClickListener = this.pauseClickListener;
            }
            else {
                onClickListener = this.playClickListener;
            }
            this.buttonsView.setOnClickListener(onClickListener);
        }
        if (this.playButton != null) {
            int visibility;
            if (isPlaying) {
                visibility = View.GONE;
            }
            else {
                visibility = View.VISIBLE;
            }
            this.playButton.setVisibility(visibility);
        }
        if (this.pauseButton != null) {
            int visibility;
            if (isPlaying) {
                visibility = View.VISIBLE;
            }
            else {
                visibility = View.GONE;
            }
            this.pauseButton.setVisibility(visibility);
        }
    }

    /**
     * STOPPED and READY blank the line, and every other status shows its label. The view is looked
     * up again after onStop has cleared it.
     */
    void updateStatusText(final CacheStatus status) {
        if (this.statusView == null) {
            this.statusView = (TextView) this.findViewById(R.id.status_text);
        }
        if (this.statusView != null) {
            if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
                this.statusView.setText(status.getLabel(this));
            }
            else {
                this.statusView.setText("");
            }
        }
    }

    /**
     * Starts the shown track by one of several routes. Local or embedded items play at once.
     * Downloadable items play from the cache if cached, stream in STREAM mode, or otherwise start
     * a download. Each PLAY intent carries the track index, player type 2 and the seek bar's
     * position, which is also saved as the track's progress.
     */
    private void startPlayback(final PlayMode playMode) {
        if (this.playlist != null && this.playlist.isValidIndex(this.currentTrack)) {
            // The playlist is handed to a bound service first, so the track index in the intent
            // refers to this list.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.refresh();
                this.audioService.setActive(true);
            }
            final AudioItem item = this.playlist.getItem(this.currentTrack);
            if (item != null) {
                if (item.isLocal() || item.isEmbedded()) {
                    final Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", this.currentTrack);
                    playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                    final int seekPosition = this.getSeekPosition();
                    playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekPosition);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(item.getUri(), seekPosition);
                    }
                    this.updateStatusText(CacheStatus.PLAYING);
                    this.startAndBindService(playIntent);
                }
                else if (!item.isUnavailable() && item.isDownloadable()) {
                    if (this.cacheService != null) {
                        if (this.cacheService.isCached(item.getUri())) {
                            final Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", this.currentTrack);
                            playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                            final int seekPosition = this.getSeekPosition();
                            playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekPosition);
                            this.cacheService.setProgress(item.getUri(), seekPosition);
                            // When the player is already streaming this cached item, it keeps the
                            // STREAMING label rather than PLAYING.
                            if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isStreaming()) {
                                this.updateStatusText(CacheStatus.STREAMING);
                            }
                            else {
                                this.updateStatusText(CacheStatus.PLAYING);
                            }
                            this.startAndBindService(playIntent);
                        }
                        else if (playMode == PlayMode.STREAM) {
                            final Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", this.currentTrack);
                            playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                            final int seekPosition = this.getSeekPosition();
                            playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekPosition);
                            this.cacheService.setProgress(item.getUri(), seekPosition);
                            // If the player already has this item prepared, it resumes and the
                            // label is PLAYING. Otherwise it must fetch the stream first and the
                            // label is STREAMING.
                            if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isPrepared()) {
                                this.updateStatusText(CacheStatus.PLAYING);
                            }
                            else {
                                this.updateStatusText(CacheStatus.STREAMING);
                            }
                            this.startAndBindService(playIntent);
                        }
                        else if (this.canStartDownload(item.getUri())) {
                            final String url = item.getUri();
                            if (url != null && url.length() > 0) {
                                if (StorageChecker.isAvailable()) {
                                    this.cacheService.setProgress(item.getUri(), this.getSeekPosition());
                                    // A false result from downloadAudio means the download did not
                                    // start, and the user is told with a toast.
                                    if (!this.cacheService.downloadAudio(url, false, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        // Downloadable items need the bound cache service on every route,
                        // streaming included.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns false while the cache is unbound and for QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
     * Example: NONE or PAUSED allows a download.
     */
    private boolean canStartDownload(final String file) {
        if (this.cacheService == null) {
            return false;
        }
        final CacheStatus status = this.cacheService.getStatus(file);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
    }

    /**
     * True when the player's current item belongs to this playlist, whichever track it is.
     */
    private boolean isCurrentTrackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.contains(this.audioService.getCurrentItem());
    }

    /**
     * Queued or downloading counts as pending. This decides whether the context menu offers Cancel
     * download.
     */
    private boolean isDownloadPending(final String file) {
        if (this.cacheService == null) {
            return false;
        }
        final CacheStatus status = this.cacheService.getStatus(file);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Like isCurrentTrackActive, but the player's track index must also be the shown one.
     */
    private boolean isPlayingCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.contains(this.audioService.getCurrentItem()) && this.audioService.getTrackIndex() == this.currentTrack;
    }

    /**
     * The empty string that getCurrentFile returns with no track never matches, because empty
     * names are rejected first.
     */
    final boolean isCurrentFile(final String file) {
        return file != null && file.length() > 0 && file.equals(this.getCurrentFile());
    }

    final void pausePlayback() {
        // Uses the same test as isPlayingCurrentTrack. PAUSED is recorded in the cache before the
        // PAUSE intent goes out.
        if (this.audioService != null && this.playlist != null && this.playlist.contains(this.audioService.getCurrentItem()) && this.audioService.getTrackIndex() == this.currentTrack) {
            if (this.cacheService != null) {
                this.cacheService.setStatus(this.getCurrentFile(), CacheStatus.PAUSED);
            }
            this.startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }
    }

    final void setStatusMessage(final String text) {
        if (this.statusView == null) {
            this.statusView = (TextView) this.findViewById(R.id.status_text);
        }
        if (this.statusView != null) {
            this.statusView.setText(text);
        }
    }

    /**
     * Returns the bar's progress, or 0 without a bar. Play therefore resumes from whatever the bar
     * shows, whether saved, dragged or live.
     */
    private int getSeekPosition() {
        int progress;
        if (this.getSeekBar() != null) {
            progress = this.seekBar.getProgress();
        } else {
            progress = 0;
        }
        return progress;
    }

    final void updateStatusFor(final String file) {
        if (this.cacheService != null) {
            this.updateStatusText(this.cacheService.getStatus(file));
        }
    }

    /**
     * Returns an empty string, never null, when there is no playlist or no item at currentTrack.
     * Callers check the length or compare with equals.
     */
    final String getCurrentFile() {
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(this.currentTrack);
            if (item != null) {
                return item.getUri();
            }
        }
        return "";
    }

    /**
     * Only a positive saved position is applied. A position of 0 leaves the bar and the time text
     * as they are.
     */
    final void updateProgressFor(final String file) {
        if (this.cacheService != null) {
            final int progress = this.cacheService.getProgress(file);
            if (progress > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                this.setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * The goto item shows while the player's item is in this playlist and the playlist's current
     * index differs from the shown track. The menu is invalidated only when the visibility
     * actually flips.
     */
    final void updateGotoMenuItem() {
        if (this.gotoCurrentTrackItem != null) {
            final boolean visible = this.gotoCurrentTrackItem.isVisible();
            final boolean show = this.audioService != null && this.currentTrack != -1 && this.isCurrentTrackActive() && (this.playlist == null || this.playlist.getCurrentIndex() != this.currentTrack);
            if (visible != show) {
                this.gotoCurrentTrackItem.setVisible(show);
                this.invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * changed records whether any item changed, so invalidateOptionsMenu runs at most once per
     * call.
     */
    final void updateMenuItems() {
        int changed = 0;
        if (this.cacheService != null && this.playlist != null) {
            final String currentFile = this.getCurrentFile();
            final AudioItem item = this.playlist.getItem(this.currentTrack);
            boolean downloadable;
            // Downloadable and not yet in the cache.
            if (item != null && item.isDownloadable() && !this.cacheService.isCached(currentFile)) {
                downloadable = true;
            }
            else {
                downloadable = false;
            }
            if (this.downloadItem != null) {
                final boolean visible = this.downloadItem.isVisible();
                final boolean show = downloadable && this.canStartDownload(currentFile);
                if (visible != show) {
                    this.downloadItem.setVisible(show);
                    changed = 1;
                }
            }
            if (this.cancelDownloadItem != null) {
                final boolean visible = this.cancelDownloadItem.isVisible();
                boolean show;
                if (downloadable) {
                    // Cancel shows only while DOWNLOADING here. The context menu and
                    // onPrepareOptionsMenu also count QUEUED.
                    show = (this.cacheService != null && this.cacheService.getStatus(currentFile) == CacheStatus.DOWNLOADING);
                }
                else {
                    show = false;
                }
                if (visible != show) {
                    this.cancelDownloadItem.setVisible(show);
                    changed = 1;
                }
            }
            if (this.deleteItem != null) {
                final boolean visible = this.deleteItem.isVisible();
                // Delete depends only on the item being downloadable and cached, not on its
                // download status.
                final boolean show = item != null && item.isDownloadable() && this.cacheService.isCached(this.getCurrentFile());
                if (visible != show) {
                    this.deleteItem.setVisible(show);
                    changed = 1;
                }
            }
        }
        else {
            // Without the cache service or the playlist, all three items are hidden and nothing
            // about the track is consulted.
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = 1;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = 1;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = 1;
            }
        }
        if (changed != 0) {
            this.invalidateOptionsMenu();
        }
    }

    final void setCurrentTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Looks up the bar if needed, then zeroes the bar and the time text. Used when playback stops.
     */
    final void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Draws the seek bar from the player when it is prepared on the shown track, and from the
     * saved progress otherwise. It then sets the listener and the buttons. The bar is looked up
     * anew on each call. Nothing happens without the bar or a bound audio service.
     */
    final void refreshSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            final boolean onCurrentTrack = this.playlist != null && this.playlist.contains(this.audioService.getCurrentItem()) && this.audioService.getTrackIndex() == this.currentTrack;
            AudioItem item;
            // Live values are used only when the player is prepared on this track, so another
            // track's position never lands on this bar.
            if (this.audioService.isPrepared() && onCurrentTrack) {
                this.seekBar.setMax(this.audioService.getDuration());
                final int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                final int duration = this.audioService.getDuration();
                if (duration > 0) {
                    // The total time text uses formatTime, the same format as the current time, in
                    // place of showTrack's formatDuration text.
                    this.setTotalTimeText(TimeFormatter.formatTime(duration));
                }
                else {
                    this.setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    // Schedules positionUpdater on the bar's queue after 1000 ms. Each run calls
                    // back here and posts again only while playing.
                    this.seekBar.postDelayed(this.positionUpdater, 1000L);
                }
            }
            else {
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.currentTrack);
                }
                else {
                    item = null;
                }
                if (this.cacheService != null && item != null) {
                    // The saved progress is whatever seeks, POSITION_CHANGED broadcasts or
                    // startPlayback last wrote for this file.
                    final int progress = this.cacheService.getProgress(item.getUri());
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                else {
                    // Without a bound cache or an item, only the bar is zeroed and the time text
                    // keeps its old value.
                    this.seekBar.setProgress(0);
                }
            }
            // A new listener is set on each call and replaces the previous one on the bar.
            this.seekBar.setOnSeekBarChangeListener(new SeekChangeListener2(this));
            boolean playing = true;
            // Pause shows only while the player is playing this very track.
            if (!this.audioService.isPlaying() || !onCurrentTrack) {
                playing = false;
            }
            this.updatePlayPauseButtons(playing);
        }
    }

    /**
     * While paused, the current time blinks.
     */
    final void startProgressTimer() {
        if (this.progressTimer != null) {
            this.progressTimer.start();
        }
    }

    final void stopProgressTimer() {
        // The blinking is stopped, and the current time shown once timeCurrentView has been looked
        // up, by setCurrentTimeText or resetProgress.
        if (this.progressTimer != null) {
            this.progressTimer.stop();
            if (this.timeCurrentView != null) {
                this.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // finish runs after the hook and ends this screen without calling the superclass's back
        // handling.
        ActivityHooks.onBackPressed(this);
        this.finish();
    }

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem menuItem) {
        boolean handled = true;
        // Ids 11 to 19 are the ones onCreateContextMenu adds. Any other id goes to the superclass.
        switch (menuItem.getItemId()) {
            default: {
                handled = super.onContextItemSelected(menuItem);
                return handled;
            }
            // 14 always streams, whatever the preferred mode; 15 uses playMode.
            case 14: {
                this.startPlayback(PlayMode.STREAM);
                break;
            }
            case 15: {
                this.startPlayback(this.playMode);
                break;
            }
            case 16: {
                if (this.isPlayingCurrentTrack()) {
                    this.pausePlayback();
                }
                break;
            }
            case 17: {
                // 17 stops the player when its item is in this playlist, even if it is on another
                // track.
                if (this.isCurrentTrackActive()) {
                    this.startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }
                break;
            }
            // 11 is download and play. With the cache bound it calls downloadAudio directly;
            // otherwise the cache service is started with a DOWNLOAD intent carrying the file and
            // AUTOPLAY true.
            case 11: {
                if (this.cacheService != null) {
                    this.cacheService.downloadAudio(this.getCurrentFile(), false, true);
                    return handled;
                }
                final Intent downloadIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", this.getCurrentFile());
                downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);
                this.startService(downloadIntent);
                break;
            }
            // 12 is the same download with the third argument false, or AUTOPLAY false on the
            // intent.
            case 12: {
                if (this.cacheService != null) {
                    this.cacheService.downloadAudio(this.getCurrentFile(), false, false);
                    return handled;
                }
                final Intent downloadIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", this.getCurrentFile());
                downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                break;
            }
            case 13: {
                // 13 cancels only through a bound cache service. While it is unbound, nothing is
                // sent.
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFile());
                }
                break;
            }
            // 18 rewinds the player's current item, which may be another track than the shown one.
            // The bar is zeroed only when the player is on the shown track.
            case 18: {
                if (this.isCurrentTrackActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        final AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.getUri(), 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                break;
            }
            // 19 deletes the cached file, directly or through a DELETE intent when the cache is
            // unbound.
            case 19: {
                if (this.cacheService != null) {
                    this.cacheService.deleteItem(this.getCurrentFile());
                    return handled;
                }
                final Intent deleteIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", this.getCurrentFile());
                this.startService(deleteIntent);
                break;
            }
        }
        return handled;
    }

    /**
     * Sets up the layout, buttons, context menus and action bar, and restores the saved track
     * index. Services and receivers are attached later, in onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.podcast_episode_podcast16293);
        final TextView statusView = (TextView) this.findViewById(R.id.status_text);
        if (statusView != null) {
            try {
                // A bad color string throws IllegalArgumentException. It is caught, so the view
                // keeps its default color.
                statusView.setTextColor(ColorParser.parseColor("#bebebe"));
            }
            catch (IllegalArgumentException ex) {}
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Long-pressing the play, pause or buttons views opens the menu built in
            // onCreateContextMenu.
            this.registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }
        if (this.podcastId == -1) {
            // The title index is looked up once by this screen's key and kept for the activity's
            // life.
            this.podcastId = ActionBarHelper.getTitleIndex(this, "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16293");
        }
        final ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            ActionBarHelper.setupActionBar(supportActionBar, true, themeHelper.resolveTheme(this, "classic"));
            if (this.podcastId >= 0) {
                ActionBarHelper.setTitle(supportActionBar, ActionBarHelper.getTitle(this, this.podcastId));
            }
            else {
                ActionBarHelper.setTitle(supportActionBar, this.getString(R.string.app_name));
            }
        }
        final View frosting = this.findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(2134061875);
        }
        if (bundle != null) {
            // Restores the index saved in onSaveInstanceState. On a new instance playlist is still
            // null here, so showing the track is left to onStart.
            this.currentTrack = bundle.getInt("Track");
            if (this.playlist != null && this.currentTrack != -1) {
                this.showTrack(this.currentTrack);
            }
        }
        if (this.playlist != null && this.currentTrack == -1) {
            final Intent intent = this.getIntent();
            if (intent != null) {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast16293_PlaylistManager.getCurrentPlaylist();
                this.showTrack(trackIndex);
            }
        }
        ActivityHooks.onCreate(this);
        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        // Builds the menu from the shown track's download and playback state. Without the cache
        // service or the playlist, only the header title is set.
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.cacheService == null || this.playlist == null) {
            return;
        }
        final AudioItem item = this.playlist.getItem(this.currentTrack);
        // Branch for downloadable tracks not cached yet. Download, cancel, stream, pause and stop
        // entries are added as their states allow.
        if (item != null && item.isDownloadable() && !this.cacheService.isCached(this.getCurrentFile())) {
            if (Podcast16293_Episode.downloadEnabled && this.canStartDownload(this.getCurrentFile())) {
                addMenuItemIfAbsent(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(contextMenu, 12, R.string.audio_context_menu_download);
            }
            if (this.isDownloadPending(this.getCurrentFile())) {
                addMenuItemIfAbsent(contextMenu, 13, R.string.audio_context_menu_cancel_download);
            }
            boolean streamable = false;
            if (this.cacheService != null) {
                final CacheStatus status = this.cacheService.getStatus(this.getCurrentFile());
                // Stream is offered when the status is none of STREAMING, DOWNLOADING, DOWNLOADED,
                // PLAYING or PAUSED. Example: a QUEUED or NONE track can still stream.
                streamable = (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED);
            }
            if (streamable) {
                addMenuItemIfAbsent(contextMenu, 14, R.string.audio_context_menu_stream);
            }
            if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
            }
            if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
            }
        }
        else if (this.audioService != null) {
            if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
            }
            if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                addMenuItemIfAbsent(contextMenu, 16, R.string.audio_context_menu_pause);
            }
            if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                addMenuItemIfAbsent(contextMenu, 17, R.string.audio_context_menu_stop);
            }
        }
        else if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
            addMenuItemIfAbsent(contextMenu, 15, R.string.audio_context_menu_play);
        }
        // Rewind needs a bar past 0. This reads the field directly, which stays null until some
        // lookup has set it.
        if (this.seekBar != null && this.seekBar.getProgress() > 0) {
            addMenuItemIfAbsent(contextMenu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered for any cached file, whether or not it is downloadable.
        if (this.cacheService.isCached(this.getCurrentFile())) {
            addMenuItemIfAbsent(contextMenu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        // Dialog id 0 comes from DialogFactory. Other ids go to the superclass.
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                return dialog;
            }
            case 0: {
                dialog = DialogFactory.createDialog(this);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Keeps references to the goto, download, cancel and delete items for updateMenuItems and
        // onPrepareOptionsMenu, and builds the share intent when sharing is on.
        final MenuInflater supportMenuInflater = this.getSupportMenuInflater();
        supportMenuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                final ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    String shareText = "";
                    final String activityTitle = this.getTitle().toString();
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(this.currentTrack);
                        if (audioItem != null) {
                            final String title = audioItem.getTitle();
                            final String artist = audioItem.getArtist();
                            final String album = audioItem.getAlbum();
                            final String date = audioItem.getDate();
                            final boolean haveArtist = artist != null && artist.length() > 0;
                            final boolean haveAlbum = album != null && album.length() > 0;
                            final boolean haveDate = date != null && date.length() > 0;
                            String heading;
                            // The heading is the title followed by artist, album and date in
                            // parentheses, separated by commas. Example: title T, artist A, no
                            // album and a parsable date give T (A, date).
                            if (haveArtist || haveAlbum || haveDate) {
                                String subHeading = title + " (";
                                if (haveArtist) {
                                    subHeading = subHeading + artist;
                                    if (haveAlbum) {
                                        subHeading = subHeading + ", " + album;
                                    }
                                    if (haveDate) {
                                        final Date parsed = DateParser.parse(date);
                                        if (parsed != null) {
                                            subHeading = subHeading + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                                else if (haveAlbum) {
                                    subHeading = subHeading + album;
                                    if (haveDate) {
                                        final Date parsed = DateParser.parse(date);
                                        if (parsed != null) {
                                            subHeading = subHeading + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                                // A date alone gets no leading comma: T (date).
                                if (haveDate && !haveArtist && !haveAlbum) {
                                    final Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        subHeading = subHeading + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                heading = subHeading + ")";
                            }
                            else {
                                heading = title;
                            }
                            shareText = heading + " " + audioItem.getUri();
                        }
                    }
                    else {
                        // Without a playlist, the activity title is shared instead.
                        shareText = activityTitle;
                    }
                    final Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    // The shared text is placed in the listening_to format string.
                    intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, shareText));
                    shareActionProvider.setShareIntent(intent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.setupMenu(supportMenuInflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        // The blink timer is stopped before the activity is torn down, leaving the time text
        // visible.
        this.stopProgressTimer();
        super.onDestroy();
        if (this.backgroundFrosting != null) {
            this.backgroundFrosting.setImageDrawable(null);
            this.backgroundFrosting.setBackgroundDrawable(null);
            this.backgroundFrosting = null;
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // A reused screen takes the latest shared playlist, keeping the old one when none is
        // returned. It then shows the new intent's track when the intent carries an index.
        if (intent != null) {
            this.setIntent(intent);
            final Playlist currentPlaylist = Podcast16293_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }
            // -1 when the new intent has no index, which leaves the shown track as it is.
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                this.showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        // These items repeat the context menu's actions for the action bar. A download started
        // here never asks for autoplay.
        switch (menuItem.getItemId()) {
            // STOP is sent only when the player's item belongs to this playlist.
            case R.id.stop: {
                if (this.isCurrentTrackActive()) {
                    this.startService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                    break;
                }
                break;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }
            case R.id.download: {
                if (this.cacheService != null) {
                    this.cacheService.downloadAudio(this.getCurrentFile(), false, false);
                    break;
                }
                final Intent downloadIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", this.getCurrentFile());
                downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                break;
            }
            case R.id.cancel_download: {
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFile());
                    break;
                }
                break;
            }
            case R.id.goto_current_track: {
                if (this.playlist != null) {
                    // Shows the playlist's current index, the track the goto item points to. -1
                    // means no current track and shows a toast instead.
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.showTrack(currentIndex);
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
            // The same rewind as context item 18.
            case R.id.rewind: {
                if (this.isCurrentTrackActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        final AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.getUri(), 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    break;
                }
                break;
            }
            case R.id.delete: {
                if (this.cacheService != null) {
                    this.cacheService.deleteItem(this.getCurrentFile());
                    break;
                }
                final Intent deleteIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", this.getCurrentFile());
                this.startService(deleteIntent);
                break;
            }
            default: {
                // Unhandled items go to ActionBarHelper first, then to the superclass. The result
                // is false only if neither handles the item.
                if (!ActionBarHelper.handleMenuItem(this, menuItem) && !super.onOptionsItemSelected(menuItem)) {
                    handled = false;
                }
                return handled;
            }
        }
        handled = true;
        return handled;
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Visibility is set from scratch on each preparation, while updateMenuItems toggles only
        // the items that changed and then invalidates.
        if (this.gotoCurrentTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                final boolean containsItem = this.playlist.contains(this.audioService.getCurrentItem());
                final int currentIndex = this.playlist.getCurrentIndex();
                // Goto shows when the player's item is in this playlist and the playlist's current
                // index is a track other than the shown one.
                this.gotoCurrentTrackItem.setVisible(containsItem && currentIndex != -1 && currentIndex != this.currentTrack);
            }
            else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Here the download items also require downloadEnabled.
        if (Podcast16293_Episode.downloadEnabled && this.cacheService != null && this.playlist != null) {
            final String currentFile = this.getCurrentFile();
            final AudioItem item = this.playlist.getItem(this.currentTrack);
            final boolean downloadable = item != null && item.isDownloadable() && !this.cacheService.isCached(currentFile);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(downloadable && this.canStartDownload(currentFile));
            }
            if (this.cancelDownloadItem != null) {
                // Cancel counts QUEUED as well as DOWNLOADING here.
                this.cancelDownloadItem.setVisible(downloadable && this.isDownloadPending(currentFile));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(item != null && item.isDownloadable() && this.cacheService.isCached(this.getCurrentFile()));
            }
        }
        else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved under Track and read back in onCreate when the activity is recreated.
        bundle.putInt("Track", this.currentTrack);
    }

    @Override
    protected void onStart() {
        // Attaches everything onStop detaches: the playlist, the shown track, the play mode, both
        // service bindings and the three receivers. It then refreshes the seek bar.
        super.onStart();
        ActivityHooks.onStart(this);
        if (this.playlist == null) {
            this.playlist = Podcast16293_PlaylistManager.getCurrentPlaylist();
            this.playlist = Podcast16293_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            // A kept or restored currentTrack wins over the intent's TRACK_INDEX.
            if (this.currentTrack != -1) {
                this.showTrack(this.currentTrack);
            }
            else {
                final Intent intent = this.getIntent();
                if (intent != null) {
                    final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        this.showTrack(trackIndex);
                    }
                }
            }
        }
        // The preferred mode is read on every start, so a change made in the preferences screen
        // applies on return.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The flags prevent a second bind while a connection is pending. onStop resets them.
        if (!this.serviceBound && !this.serviceConnecting) {
            this.serviceConnecting = true;
            final Intent audioIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            // The bind uses the START action with player type 2. The connection callback fills
            // audioService.
            audioIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, this.audioConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheConnected && !this.cacheConnecting) {
            this.cacheConnecting = true;
            this.bindService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Podcast16293_Episode$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new Podcast16293_Episode$FileDownloaderReceiver(this);
            if (this.fileDownloaderReceiver != null) {
                this.registerReceiver(this.fileDownloaderReceiver, downloaderFilter);
            }
        }
        if (this.cacheServiceReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = new Podcast16293_Episode$AudioCacheServiceReceiver(this);
            if (this.cacheServiceReceiver != null) {
                this.registerReceiver(this.cacheServiceReceiver, cacheFilter);
            }
        }
        // The bar is drawn only once audioService is set, which the audio connection's callback
        // does after this method returns and then refreshes the bar itself.
        this.refreshSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves the cache, then releases every binding and receiver and clears two cached views,
        // so the next onStart begins fresh.
        super.onStop();
        if (this.cacheService != null) {
            // Uses the same file name that loadCache reads on connect. When the cache is unbound,
            // a SAVE_CACHE intent asks the service to save it.
            this.cacheService.saveCache("Podcast16293_cache.dat");
        }
        else {
            final Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", "Podcast16293_cache.dat");
            this.startService(intent);
        }
        if (this.serviceBound || this.serviceConnecting) {
            // Unbinding also covers a pending bind. The flags and the service field are reset here
            // because an unbind does not trigger onServiceDisconnected.
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceConnecting = false;
            this.audioService = null;
        }
        if (this.cacheConnected || this.cacheConnecting) {
            this.unbindService(this.cacheConnection);
            this.cacheConnected = false;
            this.cacheConnecting = false;
            this.cacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            // Receivers are unregistered and nulled, so onStart registers fresh ones and no
            // broadcast reaches this screen while it is stopped.
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.cacheServiceReceiver != null) {
            this.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        // Cleared so these views are looked up again after restart. downloadProgressBar and the
        // other cached views are kept.
        this.statusView = null;
        this.seekBar = null;
        ActivityHooks.onStop(this);
    }
}
