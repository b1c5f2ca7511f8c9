package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.Collections;

/**
 * Plays the current Playlist with a MediaPlayer. The screens bind it (START, with PLAYER_TYPE),
 * hand it their playlist (setPlaylist, refresh, setActive) and drive it with intents: PLAY
 * (TRACK_INDEX, SEEK_TO, PLAYER_TYPE), PAUSE, STOP, next, previous and rewind. It tells them what
 * it does with the broadcasts STATE_CHANGED (STATE, PLAYER_TYPE, CURRENT_ITEM), POSITION_CHANGED
 * (SEEK_POSITION, FILE), TRACK_CHANGED (TRACK_INDEX), NOW_PLAYING_TEXT_CHANGED and ERROR
 * (ERROR_MESSAGE). Bundled tracks play from the assets, downloaded ones from the cache that
 * AudioCacheService keeps, the others from their location. A
 * notification shows while a track plays, and the audio focus is requested before it plays. At
 * the end of a track the playlist moves on under its repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    private static final String ACTION = "com.evterio.khaibaharmp3.khaibaharvideos.audio.action.";
    private static final String BROADCAST = "com.evterio.khaibaharmp3.khaibaharvideos.broadcast.";
    private static final String EXTRA = "com.evterio.khaibaharmp3.khaibaharvideos.extra.";
    private static final String CHANNEL_ID = "playback";
    /** Interval of the POSITION_CHANGED broadcasts while playing, in ms. */
    private static final int PROGRESS_INTERVAL = 1000;
    /** Volume while another app lets this one play on, quieter. */
    private static final float DUCK_VOLUME = 0.1f;

    PlayerState playerState = PlayerState.Stopped;
    AudioFocusState audioFocusState = AudioFocusState.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    /** Null while no MediaPlayer exists. */
    MediaControls mediaControls;

    private final Handler handler = new Handler();
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    /** The track loaded in the player, AudioItem.empty() when none. */
    private AudioItem currentItem = AudioItem.empty();
    /** Its index in the playlist; -1 when none. */
    private int trackIndex = -1;
    /** The PLAYER_TYPE last received; echoed in STATE_CHANGED. */
    private int playerType;
    /** Whether a prepared track starts playing at once. */
    private boolean active = true;
    /** Whether the loaded track comes over the network. */
    private boolean streaming;
    /** Position to seek to once the track is prepared; -1 for none. */
    private int pendingSeek = -1;
    private RepeatMode repeatMode = RepeatMode.OFF;

    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (playerState == PlayerState.Playing)
            {
                broadcastPosition();
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    /** The cache, bound at onCreate: a downloaded track plays from its file. Null until bound. */
    private AudioCacheService cacheService;
    /** True until the cache binding answers; a PLAY that comes meanwhile waits in pendingPlay. */
    private boolean cacheBinding;
    private Intent pendingPlay;

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            if (binder instanceof CacheBinder)
            {
                cacheService = (AudioCacheService) ((CacheBinder) binder).getService();
            }
            cacheBinding = false;
            if (pendingPlay != null)
            {
                Intent intent = pendingPlay;
                pendingPlay = null;
                play(intent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };

    /** The binder the screens get: a CacheBinder whose getService() is this AudioService. */
    public static class AudioServiceBinder extends CacheBinder
    {
        AudioServiceBinder(AudioService service)
        {
            super(service);
        }

        @Override
        public AudioService getService()
        {
            return (AudioService) super.getService();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Actions, notification ids and hooks that SoundboardService replaces
    //////////////////////////////////////////////////////////////////////////////////////////////
    int getNotificationId()
    {
        return 1;
    }

    int getErrorNotificationId()
    {
        return 2;
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getNextAction()
    {
        return ACTION + "SKIP";
    }

    public String getPreviousAction()
    {
        return ACTION + "PREVIOUS";
    }

    public String getRewindAction()
    {
        return ACTION + "REWIND";
    }

    /** A new track is loading: the screens move to its index. */
    protected void onTrackChanged(String trackTitle, long trackDurationMs)
    {
        Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        broadcast(intent);
    }

    /** The track now plays, so the now-playing text is its title. */
    protected void onTrackChanged(String trackTitle)
    {
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
    }

    /** The notification shows while a track plays. */
    protected void onPlayed()
    {
        showNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    protected void onPaused()
    {
        stopForeground(true);
    }

    /** Nothing is left to play, so the service may end once the screens unbind. */
    protected void onPlaybackStopped()
    {
        stopSelf();
    }

    /** The playlist moves on under its repeat and shuffle modes; past its end playback stops. */
    protected void onCompleted()
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
            playlist.next(AdvanceMode.AUTOMATIC);
            if (playlist.isValidIndex(playlist.getCurrentIndex()))
            {
                loadTrack(playlist.getCurrentIndex(), -1);
                return;
            }
        }
        stop();
    }

    /** The focus is marked held only once the request for the music stream succeeds. */
    void requestAudioFocus()
    {
        if (audioFocusState != AudioFocusState.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))
        {
            audioFocusState = AudioFocusState.Focused;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Commands
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Plays the track TRACK_INDEX of the playlist (without it, the current one, or the first when
     * none is current) from SEEK_TO. The track already in the player goes on, or resumes when paused.
     */
    void play(Intent intent)
    {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (playlist == null)
        {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (index == -1)
        {
            index = (playerState != PlayerState.Stopped) ? trackIndex : Math.max(playlist.getCurrentIndex(), 0);
        }
        if (playerState != PlayerState.Stopped && index == trackIndex
                && currentItem.isSameItem(playlist.getItem(index)))
        {
            if (playerState != PlayerState.Preparing)
            {
                requestAudioFocus();
                setPlayerState(PlayerState.Playing);
                startProgressUpdates();
                onPlayed();
            }
        }
        else if (playlist.isValidIndex(index))
        {
            loadTrack(index, intent.getIntExtra(EXTRA + "SEEK_TO", -1));
        }
    }

    /** abandonFocus: give the audio focus back, as a pause the user asked for does. */
    void pause(boolean abandonFocus)
    {
        if (playerState == PlayerState.Playing)
        {
            mediaPlayer.pause();
            stopProgressUpdates();
            if (abandonFocus)
            {
                giveUpAudioFocus();
            }
            setPlayerState(PlayerState.Paused);
            broadcastPosition();
            onPaused();
        }
    }

    /** pause does nothing unless a track plays. */
    void pauseIfPlaying()
    {
        pause(true);
    }

    void playIfPaused(Intent intent)
    {
        if (playerState == PlayerState.Paused)
        {
            play(intent);
        }
    }

    void stop()
    {
        relaxResources();
        giveUpAudioFocus();
        setPlayerState(PlayerState.Stopped);
        onPlaybackStopped();
    }

    /** Plays the next track of the playlist. */
    void skip()
    {
        if (playlist != null && playlist.size() > 0)
        {
            if (trackIndex != -1)
            {
                playlist.setCurrentIndex(trackIndex);
            }
            playlist.next(AdvanceMode.MANUAL);
            loadTrack(playlist.getCurrentIndex(), -1);
        }
    }

    /** Plays the previous track of the playlist. */
    void previous()
    {
        if (playlist != null && playlist.size() > 0)
        {
            if (trackIndex != -1)
            {
                playlist.setCurrentIndex(trackIndex);
            }
            playlist.previous();
            loadTrack(playlist.getCurrentIndex(), -1);
        }
    }

    /** Restarts the current track. */
    void rewind()
    {
        seekTo(0);
    }

    /**
     * Makes the sound at the intent's data uri the one PLAY plays: a one-track playlist. An http
     * uri is streamed, anything else is a file on the device.
     */
    void handleUrl(Intent intent)
    {
        String url = intent.getDataString();
        if (url != null)
        {
            TrackType type = url.startsWith("http") ? TrackType.STREAM : TrackType.LOCAL;
            AudioItem item = new AudioItem(url, Uri.parse(url).getLastPathSegment(), "", "", "", "", 0, type);
            Playlist sound = new Playlist(url, Collections.singletonList(item));
            sound.setCurrentIndex(0);
            setPlaylist(sound);
            refresh();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // What the screens call
    //////////////////////////////////////////////////////////////////////////////////////////////

    /** May be null. */
    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null)
        {
            playlist.setRepeatMode(repeatMode);
        }
    }

    /**
     * Takes over the current index of the playlist given by setPlaylist. When that names another
     * track than the one in the player, the player's track is dropped, so the next PLAY's
     * TRACK_INDEX refers to this playlist.
     */
    public void refresh()
    {
        AudioItem item = (playlist != null) ? playlist.getCurrentItem() : null;
        if (item != null && item.isSameItem(currentItem))
        {
            trackIndex = playlist.getCurrentIndex();
        }
        else if (playerState != PlayerState.Stopped)
        {
            relaxResources();
            setPlayerState(PlayerState.Stopped);
        }
    }

    /** Whether a prepared track starts playing at once (the user asked for it). */
    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean isPlaying()
    {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return playerState == PlayerState.Stopped;
    }

    /** The player holds a prepared track, so its duration and position are valid. */
    public boolean isPrepared()
    {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    /** A track is loaded, so getNowPlayingText names it. */
    public boolean isActive()
    {
        return playerState != PlayerState.Stopped;
    }

    /** The loaded track comes over the network. */
    public boolean isStreaming()
    {
        return playerState != PlayerState.Stopped && streaming;
    }

    /** The loaded track plays from the device (the assets, a file or the cache). */
    public boolean isPlayingLocal()
    {
        return playerState != PlayerState.Stopped && !streaming;
    }

    public PlayerState getState()
    {
        return playerState;
    }

    /** Never null: AudioItem.empty() when no track is loaded. */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /** Index of the loaded track in the playlist; -1 when none. */
    public int getTrackIndex()
    {
        return trackIndex;
    }

    /** The PLAYER_TYPE last received. */
    public int getSourceType()
    {
        return playerType;
    }

    /** In ms; 0 unless a track is prepared. */
    public int getPosition()
    {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** In ms; 0 unless a track is prepared. */
    public int getDuration()
    {
        return isPrepared() ? mediaPlayer.getDuration() : 0;
    }

    /** Position in ms; ignored unless the track allows seeking. */
    public void seekTo(int position)
    {
        if (mediaControls != null && mediaControls.supports(MediaAction.SEEK_TO))
        {
            mediaControls.seekTo(position);
        }
    }

    /** The title of the loaded track, or the no_track text. */
    public String getNowPlayingText()
    {
        if (playerState == PlayerState.Stopped || currentItem == AudioItem.empty())
        {
            return getString(R.string.no_track);
        }
        return currentItem.getTitle();
    }

    public ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }

    public RepeatMode getRepeatMode()
    {
        return repeatMode;
    }

    /** Also set on the playlist, which moves on under it at the end of a track. */
    public void setRepeatMode(RepeatMode repeatMode)
    {
        this.repeatMode = repeatMode;
        if (playlist != null)
        {
            playlist.setRepeatMode(repeatMode);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Player
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sets the state, which the playlist keeps too, and broadcasts it. Playing starts the prepared
     * player.
     */
    void setPlayerState(PlayerState state)
    {
        playerState = state;
        if (state == PlayerState.Playing && !mediaPlayer.isPlaying())
        {
            float volume = (audioFocusState == AudioFocusState.NoFocusCanDuck) ? DUCK_VOLUME : 1.0f;
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.start();
        }
        if (playlist != null)
        {
            playlist.setPlayerState(state);
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    /** Loads the track at index into the player, which plays it once prepared when active. */
    private void loadTrack(int index, int seekTo)
    {
        AudioItem item = playlist.getItem(index);
        if (item == null)
        {
            stop();
            return;
        }
        relaxResources();
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        pendingSeek = seekTo;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaControls = new MediaControls(this, mediaPlayer);
        try
        {
            setDataSource(item);
        }
        catch (IOException e)
        {
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        requestAudioFocus();
        setPlayerState(PlayerState.Preparing);
        onTrackChanged(item.getTitle(), item.getDuration() * 1000L);
        mediaPlayer.prepareAsync();
    }

    /**
     * Bundled tracks play from the playlist's asset folder, downloaded ones from their cache file,
     * the others from their uri.
     */
    private void setDataSource(AudioItem item) throws IOException
    {
        String uri = item.getUri();
        streaming = false;
        if (item.isAsset())
        {
            AssetFileDescriptor fd = getAssets().openFd(playlist.getFolder() + "/" + uri);
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
        }
        else if (cacheService != null && cacheService.isCached(uri))
        {
            mediaPlayer.setDataSource(cacheService.getFilePath(uri));
        }
        else if (item.isLocal())
        {
            mediaPlayer.setDataSource(this, Uri.parse(uri));
        }
        else
        {
            streaming = true;
            mediaPlayer.setDataSource(uri);
        }
    }

    /** Stops the progress updates and the notification and releases the player. */
    private void relaxResources()
    {
        stopProgressUpdates();
        stopForeground(true);
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
            mediaControls = null;
        }
        currentItem = AudioItem.empty();
        trackIndex = -1;
        pendingSeek = -1;
    }

    private void giveUpAudioFocus()
    {
        if (audioFocusState == AudioFocusState.Focused && audioFocusHelper != null
                && audioFocusHelper.abandonFocus())
        {
            audioFocusState = AudioFocusState.NoFocusNoDuck;
        }
    }

    void onGainedAudioFocus()
    {
        audioFocusState = AudioFocusState.Focused;
        if (playerState == PlayerState.Playing)
        {
            mediaPlayer.setVolume(1.0f, 1.0f);
        }
    }

    /** canDuck: the track may go on, quieter; otherwise it pauses. */
    void onLostAudioFocus(boolean canDuck)
    {
        audioFocusState = canDuck ? AudioFocusState.NoFocusCanDuck : AudioFocusState.NoFocusNoDuck;
        if (canDuck && playerState == PlayerState.Playing)
        {
            mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        }
        else if (!canDuck)
        {
            pause(false);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        if (pendingSeek > 0 && mediaPlayer.getDuration() > 0)
        {
            mediaPlayer.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        if (active)
        {
            setPlayerState(PlayerState.Playing);
            startProgressUpdates();
            onPlayed();
        }
        else
        {
            setPlayerState(PlayerState.Paused);
        }
        onTrackChanged(currentItem.getTitle());
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer)
    {
        // The new position is known once the seek has finished.
        broadcastPosition();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        stopProgressUpdates();
        onCompleted();
    }

    /** The track is dropped; the screens get the ERROR broadcast and an error notification shows. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        String message = getString(R.string.error_message, currentItem.getTitle());
        relaxResources();
        setPlayerState(PlayerState.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
        showErrorNotification(message);
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Broadcasts and notifications
    //////////////////////////////////////////////////////////////////////////////////////////////

    /** POSITION_CHANGED every second while a track plays. */
    void startProgressUpdates()
    {
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    private void stopProgressUpdates()
    {
        handler.removeCallbacks(progressUpdater);
    }

    private void broadcastPosition()
    {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
        intent.putExtra(EXTRA + "FILE", currentItem.getUri());
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /** The ongoing notification of the playing track; it keeps the service in the foreground. */
    void showNotification(String text)
    {
        startForeground(getNotificationId(), buildNotification(text, true));
    }

    void showErrorNotification(String text)
    {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(getErrorNotificationId(), buildNotification(text, false));
    }

    private Notification buildNotification(String text, boolean ongoing)
    {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
            return new Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.indicator_playing)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(text)
                    .setContentIntent(contentIntent)
                    .setOngoing(ongoing)
                    .build();
        }
        // Before channels, the support library's builder serves every version the app runs on.
        return new NotificationCompat.Builder(this).setSmallIcon(R.drawable.indicator_playing)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(ongoing)
                .getNotification();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Service methods
    //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate()
    {
        // The audio focus exists from Android 2.2 (API 8) on.
        if (Build.VERSION.SDK_INT >= 8)
        {
            audioFocusHelper = new AudioFocusHelper(this);
        }
        cacheBinding = bindService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    /** START binds with the PLAYER_TYPE that the broadcasts echo. */
    @Override
    public IBinder onBind(Intent intent)
    {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new AudioServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /** Null intents and unknown actions are ignored. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (getPlayAction().equals(action) && cacheBinding)
            {
                pendingPlay = intent;
            }
            else if (getPlayAction().equals(action))
            {
                play(intent);
            }
            else if (getPauseAction().equals(action))
            {
                pause(true);
            }
            else if (getStopAction().equals(action))
            {
                stop();
            }
            else if (getNextAction().equals(action))
            {
                skip();
            }
            else if (getPreviousAction().equals(action))
            {
                previous();
            }
            else if (getRewindAction().equals(action))
            {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        relaxResources();
        giveUpAudioFocus();
        unbindService(cacheConnection);
    }
}
