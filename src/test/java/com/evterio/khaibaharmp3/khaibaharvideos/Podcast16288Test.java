/*
 * Opens Podcast16288 through ListScreens with the stub host serving its feed, then drives the list
 * screen from outside: item clicks, context menu entries, options menu items and the transport
 * buttons. Each action is checked by the intent it starts for a service or activity, or by the
 * state of the player the screen shares. The first test follows one screen from loading through
 * opening an episode, streaming, downloading, changing repeat mode and refreshing; the second
 * pairs each transport button with the action it must send.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubhost.StubHost;

/** Podcast16288 from the launcher, with the stub host serving its feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast16288Test
{
    /**
     * Shares ListScreens' prefix, so the action and extra names here match those the screens
     * build.
     */
    private static final String P = ListScreens.P;
    private static final String TRACK_1 = "http://localhost:8765/audio/track1.mp3";

    @Before
    public void setUp() throws Exception
    {
        StubHost.start();
    }

    @After
    public void tearDown()
    {
        StubHost.stop();
    }

    @Test
    public void listsTheFeedThenOpensStreamsDownloadsRepeatsAndRefreshes()
    {
        ListScreens screens = new ListScreens();
        Podcast16288 screen = screens.open(Podcast16288.class);
        ListView list = screen.getListView();
        // The saved playlist is missing, so the manager expands the arrays and the feed.
        assertEquals(Arrays.asList("Introduction", "Track 1", "Episode 1"), ListScreens.titles(list));
        // The screen and the player hold the same playlist object, not a copy.
        assertSame(screen.playlist, screens.player.getPlaylist());
        // Nothing else loads this screen's cache file.
        assertEquals("Podcast16288_cache.dat",
                screens.lastStarted(AudioCacheLoader.class).getStringExtra(P + "extra.FILENAME"));

        shadowOf(list).performItemClick(2);
        // An item click starts the episode screen with that row's index and publishes the screen's
        // playlist as the manager's loaded one.
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast16288_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
        assertSame(screen.playlist, Podcast16288_PlaylistManager.getLoadedPlaylist());

        screens.contextMenu(list, 1, R.string.audio_context_menu_stream);
        // Streaming from the context menu sends PLAY to AudioService with the row's index, 1 here.
        Intent play = screens.lastStarted(AudioService.class);
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));

        screens.contextMenu(list, 1, R.string.audio_context_menu_download);
        // Downloading sends the track's URI to FileDownloader, and the row's status view then
        // reads the QUEUED label.
        assertEquals(TRACK_1, screens.lastStarted(FileDownloader.class).getStringExtra(P + "extra.FROM_URI"));
        TextView status = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.status);
        assertEquals(CacheStatus.QUEUED.getLabel(screen), status.getText().toString());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, screens.player.getRepeatMode());
        // The chosen repeat mode is stored by name under REPEAT_MODE in the SoundBoardActivity
        // preferences, as well as set on the player.
        assertEquals("ONE_TRACK", screen.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, screens.player.getRepeatMode());

        Playlist before = screen.playlist;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh only starts services; runServices lets them finish, after which the screen holds
        // a new playlist object with the same three titles.
        screens.runServices();
        assertNotSame(before, screen.playlist);
        assertEquals(Arrays.asList("Introduction", "Track 1", "Episode 1"), ListScreens.titles(list));
    }

    @Test
    public void transportButtonsSendTheirActionsToThePlayer()
    {
        ListScreens screens = new ListScreens();
        Podcast16288 screen = screens.open(Podcast16288.class);
        // The two arrays are paired by index, so each button is checked against the action at the
        // same position.
        String[] actions = {"audio.action.PLAY", "audio.action.PAUSE", "audio.action.SKIP", "audio.action.PREVIOUS", "audio.action.STOP"};
        int[] buttons = {R.id.play, R.id.pause, R.id.next, R.id.prev, R.id.stop};
        for (int i = 0; i < buttons.length; i++)
        {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(P + actions[i], screens.lastStarted(AudioService.class).getAction());
        }
        screen.findViewById(R.id.indicator_repeat_box).performClick();
        // The repeat box steps the mode on from OFF to ONE_TRACK.
        assertEquals(RepeatMode.ONE_TRACK, screens.player.getRepeatMode());
    }
}
