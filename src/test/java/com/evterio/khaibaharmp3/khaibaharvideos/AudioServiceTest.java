/*
 * Drives AudioService through the same start intents the screens send and checks its state and its
 * STATE_CHANGED, TRACK_CHANGED and ERROR broadcasts, then runs the same kind of check on
 * SoundboardService. ShadowMediaPlayer stands in for real audio: every source reports a 10 s track
 * that is ready at once, and an exception can be set for one URI. Each test first calls bind(),
 * except the soundboard test, which builds its own service. Commands then go through send(), which
 * runs the main looper so that broadcasts arrive before the asserts. playToEnd() moves the looper
 * clock past a track's end.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService and SoundboardService driven by the intents the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix shared by the actions, extras and broadcasts checked here.
     */
    private static final String P = "com.evterio.khaibaharmp3.khaibaharvideos.";
    /** Length of every test track, in ms. */
    private static final int LENGTH = 10000;
    private static final String URI0 = "http://localhost:8765/audio/track1.mp3";
    private static final String URI1 = "http://localhost:8765/audio/track2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final AudioItem item0 = new AudioItem(URI0, "One", "", "", "", "", 10, TrackType.REMOTE);
    private final AudioItem item1 = new AudioItem(URI1, "Two", "", "", "", "", 10, TrackType.REMOTE);
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    /**
     * Each command gets the next start id, counting up from 1 across the test.
     */
    private int startId;

    @Before
    public void setUp()
    {
        // Every data source reports a LENGTH ms duration and a zero preparation delay, so a PLAY
        // reaches Playing within one idle().
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"})
        {
            filter.addAction(P + "broadcast." + name);
        }
        // Android only matches an intent if the filter lists every category the intent carries, so
        // this lets broadcasts that add CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Kept oldest first; last() searches from the end.
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Creates and binds AudioService as the screens do (START, PLAYER_TYPE 2) with a two-track playlist. */
    private void bind()
    {
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 2);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Binds with the same START intent, so its PLAYER_TYPE 2 is what the state broadcasts echo
        // back in assertPlaying.
        service = ((AudioService.AudioServiceBinder) controller.get().onBind(start)).getService();
        // Runs work the service posted while being created, before the playlist is set.
        idle();
        // Tracks 0 and 1 here are item0 and item1, the indexes the tests send.
        service.setPlaylist(new Playlist("Podcast/test", Arrays.asList(item0, item1)));
        service.refresh();
        service.setActive(true);
    }

    /**
     * A negative trackIndex leaves TRACK_INDEX out, so the service picks the track itself;
     * playWithNoTrackChosenPlaysTheFirst expects track 0.
     */
    private void send(String action, int trackIndex)
    {
        // Uses the bound service's own class, so the helper also works when the service is a
        // SoundboardService.
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0)
        {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        send(intent);
    }

    private void send(Intent intent)
    {
        controller.withIntent(intent).startCommand(0, ++startId);
        // Delivers what onStartCommand posted, including the broadcasts, before the caller
        // asserts.
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays on past the end of the current track. */
    private static void playToEnd()
    {
        // Moves the looper clock to 10100 ms, 100 past the track length, so the shadow player's
        // completion callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
    }

    private Intent last(String name)
    {
        // Returns the newest broadcast with this action, or null if none arrived.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
        {
            if ((P + "broadcast." + name).equals(broadcasts.get(i).getAction()))
            {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Checks both the service's own state and the last STATE_CHANGED broadcast, which must carry
     * the same item and PLAYER_TYPE 2.
     */
    private void assertPlaying(int index, AudioItem item)
    {
        assertTrue(service.isPlaying());
        assertEquals(index, service.getTrackIndex());
        assertTrue(item.isSameItem(service.getCurrentItem()));
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(P + "extra.STATE"));
        assertEquals(2, state.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertTrue(item.isSameItem((AudioItem) state.getParcelableExtra(P + "extra.CURRENT_ITEM")));
    }

    @Test
    public void playPlaysTheTrackFromSeekToAndBroadcastsPlaying()
    {
        bind();
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        send(play.putExtra(P + "extra.TRACK_INDEX", 0).putExtra(P + "extra.SEEK_TO", 3000));

        assertPlaying(0, item0);
        // No looper time passes after the PLAY, so the position is still exactly the SEEK_TO value
        // of 3000.
        assertEquals(3000, service.getPosition());
        assertEquals(LENGTH, service.getDuration());
        // Nothing marks URI0 as cached here, unlike in aDownloadedTrackPlaysFromTheCache, so the
        // track streams.
        assertTrue(service.isStreaming());
        assertEquals("One", service.getNowPlayingText());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void playWithNoTrackChosenPlaysTheFirst()
    {
        bind();
        send(service.getPlayAction(), -1);

        assertPlaying(0, item0);
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack()
    {
        bind();
        send(service.getPlayAction(), 0);
        // Plays 2000 ms before the pause, so the saved position is at least 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        send(service.getPauseAction(), -1);

        assertTrue(service.isPaused());
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        int position = service.getPosition();
        assertTrue(position >= 2000);

        send(service.getPlayAction(), -1);
        assertPlaying(0, item0);
        // No time passes between the pause and the resume, so the position must not change.
        assertEquals(position, service.getPosition());
    }

    @Test
    public void nextAndPreviousMoveAndBroadcastTrackChanged()
    {
        bind();
        send(service.getPlayAction(), 0);

        send(service.getNextAction(), -1);
        assertPlaying(1, item1);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));

        send(service.getPreviousAction(), -1);
        assertPlaying(0, item0);
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void stopStopsAndDropsTheTrack()
    {
        bind();
        send(service.getPlayAction(), 1);
        send(service.getStopAction(), -1);

        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals(-1, service.getTrackIndex());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode()
    {
        bind();
        send(service.getPlayAction(), 0);
        // With the default mode, the end of track 0 moves on to track 1, and the end of track 1,
        // the last, stops playback.
        playToEnd();
        assertPlaying(1, item1);
        playToEnd();
        assertTrue(service.isStopped());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        playToEnd();
        // ONE_TRACK plays track 1 again.
        assertPlaying(1, item1);

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track back to track 0.
        playToEnd();
        assertPlaying(0, item0);
    }

    @Test
    public void aTrackThatCannotBeOpenedIsDroppedWithAnError()
    {
        // setDataSource for URI1 throws this IOException, so playing track 1 ends Stopped, and the
        // ERROR message is error_message filled in with the title "Two".
        ShadowMediaPlayer.addException(DataSource.toDataSource(URI1), new IOException("gone"));
        bind();
        send(service.getPlayAction(), 1);

        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.error_message, "Two"), last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCache()
    {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setFilePath(URI0, "/sdcard/cache/track1.mp3");
        cache.setCached(URI0, true);
        // The bind to AudioCacheService returns this cache, which already holds URI0 at a local
        // path, so AudioService plays the file instead of streaming it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), new CacheBinder(cache));
        bind();
        send(service.getPlayAction(), 0);

        assertPlaying(0, item0);
        assertFalse(service.isStreaming());
        assertTrue(service.isPlayingLocal());
    }

    @Test
    public void soundboardPlaysTheUrlAndRestartsItOnASecondPlay()
    {
        // Stored in the AudioService fields, so SoundboardService shares its player API and the
        // send() helpers.
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
        idle();
        // The URL action carries the track as the intent's data URI, not as an extra.
        send(new Intent(P + "soundboard.action.URL", Uri.parse(URI0), app, SoundboardService.class));
        send(new Intent(P + "soundboard.action.PLAY", null, app, SoundboardService.class));
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(service.getPosition() >= 2000);

        send(new Intent(P + "soundboard.action.PLAY", null, app, SoundboardService.class));
        assertTrue(service.isPlaying());
        // A second PLAY while playing starts the track again from 0 and does not resume.
        assertEquals(0, service.getPosition());
    }
}
