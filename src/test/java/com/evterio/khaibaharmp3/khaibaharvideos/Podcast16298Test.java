/*
 * Checks that Refresh on Podcast16298 carries playback over to the new playlist. The test streams
 * track 1 from its row, delivers the PLAY intent to the player, and idles the main looper until it
 * plays, with every source given a 10000 ms duration. Refresh and runServices then replace the
 * screen's playlist. The new list has current index 1 and state Playing, and it is the same object
 * the player holds.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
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

/** Podcast16298 from the launcher: a refreshed list takes over the track the service plays. */
@RunWith(RobolectricTestRunner.class)
public class Podcast16298Test
{
    private static final String P = ListScreens.P;

    @Before
    public void setUp() throws Exception
    {
        StubHost.start();
        // Each source gets 10000 ms with no preparation delay, so the shadow player can start once
        // the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @After
    public void tearDown()
    {
        StubHost.stop();
    }

    @Test
    public void refreshCarriesThePlayingTrackAndPlayerStateOver()
    {
        ListScreens screens = new ListScreens();
        Podcast16298 screen = screens.open(Podcast16298.class);
        ListView list = screen.getListView();
        assertEquals(Arrays.asList("Introduction", "Track 1", "Episode 1"), ListScreens.titles(list));
        assertEquals("Podcast16298_cache.dat",
                screens.lastStarted(AudioCacheLoader.class).getStringExtra(P + "extra.FILENAME"));
        shadowOf(list).performItemClick(2);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast16298_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

        screens.contextMenu(list, 1, R.string.audio_context_menu_stream);
        // The recorded PLAY intent is handed to the player by hand, and idle runs what it posts on
        // the main looper.
        screens.player.onStartCommand(screens.lastStarted(AudioService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screens.player.isPlaying());

        // The new list gets the service's track and the player's state, so its row stays marked
        // as playing.
        Playlist before = screen.playlist;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        screens.runServices();
        // assertNotSame here and assertSame below together prove that the player was handed the
        // new list itself; a list only equal in content would fail the second check.
        assertNotSame(before, screen.playlist);
        // Index 1 is the row streamed above, carried from the service into the refreshed list.
        assertEquals(1, screen.playlist.getCurrentIndex());
        assertEquals(PlayerState.Playing, screen.playlist.getPlayerState());
        assertSame(screen.playlist, screens.player.getPlaylist());
    }
}
