/*
 * Streams track 1 from the Podcast16295 list, then pauses and stops it from the same row's context
 * menu. Every media source gets a 10000 ms duration through ShadowMediaPlayer. The PLAY intent
 * that the menu starts is handed to the player's onStartCommand, and the main looper is idled
 * until the player is playing. While it plays, the row's Pause and Stop entries each start
 * AudioService with the matching action.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubhost.StubHost;

/** Podcast16295 from the launcher: the track it streams gets pause and stop from its row. */
@RunWith(RobolectricTestRunner.class)
public class Podcast16295Test
{
    private static final String P = ListScreens.P;

    @Before
    public void setUp() throws Exception
    {
        StubHost.start();
        // Without a media info provider, the shadow player has no duration for a source. 10000 ms
        // with no preparation delay lets playback start once the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @After
    public void tearDown()
    {
        StubHost.stop();
    }

    @Test
    public void streamsATrackThenPausesAndStopsIt()
    {
        ListScreens screens = new ListScreens();
        Podcast16295 screen = screens.open(Podcast16295.class);
        ListView list = screen.getListView();
        assertEquals(Arrays.asList("Introduction", "Track 1", "Episode 1"), ListScreens.titles(list));
        assertEquals("Podcast16295_cache.dat",
                screens.lastStarted(AudioCacheLoader.class).getStringExtra(P + "extra.FILENAME"));
        shadowOf(list).performItemClick(2);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast16295_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

        screens.contextMenu(list, 1, R.string.audio_context_menu_stream);
        Intent play = screens.lastStarted(AudioService.class);
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        // The recorded intent is delivered to the player by hand, and idle runs the work it posts
        // on the main looper, so isPlaying can become true.
        screens.player.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screens.player.isPlaying());

        // Pause and Stop are asked of row 1 while it plays. Each check reads the most recent
        // AudioService intent, so the order of the two entries matters.
        screens.contextMenu(list, 1, R.string.audio_context_menu_pause);
        assertEquals(P + "audio.action.PAUSE", screens.lastStarted(AudioService.class).getAction());
        screens.contextMenu(list, 1, R.string.audio_context_menu_stop);
        assertEquals(P + "audio.action.STOP", screens.lastStarted(AudioService.class).getAction());
    }
}
