/*
 * An audio service variant that takes commands as intents on soundboard-specific action strings
 * and hands each to the playback methods it inherits. A play request while already playing seeks
 * back to 0 before the inherited play path runs. The track and playback callbacks are left empty,
 * and audio focus is marked only after a successful request for the music stream. Binding returns
 * a CacheBinder wrapping this service, and starts return START_NOT_STICKY.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {


    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getErrorNotificationId() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        // The action strings returned by these getters must stay equal to the ones matched in
        // onStartCommand.
        return "com.evterio.khaibaharmp3.khaibaharvideos.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.evterio.khaibaharmp3.khaibaharvideos.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.evterio.khaibaharmp3.khaibaharvideos.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        // The next action is the SKIP string, which onStartCommand routes to skip.
        return "com.evterio.khaibaharmp3.khaibaharvideos.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.evterio.khaibaharmp3.khaibaharvideos.soundboard.action.REWIND";
    }

    @Override
    final void play(Intent intent)
    {
        // restart the sound from the beginning if it is already playing
        if (playerState == PlayerState.Playing)
        {
            // Without controls, or when they lack SEEK_TO, play goes on without returning to the
            // start.
            if ((mediaControls != null) && (mediaControls.supports(MediaAction.SEEK_TO)))
            {
                mediaControls.seekTo(0);
            }
        }

        // chain to super classes
        super.play(intent);
    }

    @Override
    protected final void onTrackChanged(String trackTitle) {

    }

    @Override
    protected final void onTrackChanged(String trackTitle, long trackDurationMs) {

    }

    @Override
    protected final void onPlayed() {

    }

    @Override
    protected final void onPaused() {

    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onCompleted() {
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Function Called At Specific Points In Control Process
    //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    final void requestAudioFocus() {
        // only mark as focused once the focus request for the music stream succeeds
        if (audioFocusState != AudioFocusState.Focused && audioFocusHelper != null &&
                audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocusState = AudioFocusState.Focused;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Service methods
    //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new CacheBinder around this service.
        return new CacheBinder(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set to Playing before the notification and progress updates start; play
        // relies on this state for its restart check.
        setPlayerState(PlayerState.Playing);

        // The text is the now-playing text followed by the playing label in parentheses.
        showNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startProgressUpdates();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // PLAY, URL and PLAY_IF_PAUSED pass the intent on while the other commands take none; an
        // unknown or missing action does nothing, and the superclass onStartCommand is not called.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.evterio.khaibaharmp3.khaibaharvideos.soundboard.action.PLAY".equals(action)) {
                this.play(intent);
            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.soundboard.action.PAUSE".equals(action)) {
                this.pause(true);
            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.soundboard.action.SKIP".equals(action)) {
                this.skip();
            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.soundboard.action.STOP".equals(action)) {
                this.stop();
            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.soundboard.action.REWIND".equals(action)) {
                this.rewind();
            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.soundboard.action.URL".equals(action)) {
                this.handleUrl(intent);
            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means that if the process is killed, the service is not recreated until
        // a new start intent arrives.
        return START_NOT_STICKY;
    }
}
