/*
 * Checks that Podcast16293 ignores the shuffle mode of a saved playlist and that its repeat menu
 * entries reach the player. The test builds a shuffled playlist from the screen's own resource
 * arrays, makes it current and handles the manager's SAVE intent, so a playlist file exists before
 * the screen opens. The screen then shows the loaded list in SEQUENTIAL order. The repeat entries
 * set the player's mode and store its name in preferences, and Refresh reloads the feed while the
 * order stays sequential.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubhost.StubHost;

/**
 * Podcast16293 from the launcher, where the shuffle and repeat modes went by other types: a loaded
 * or expanded playlist plays in order, and the repeat entries set the player's mode.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16293Test
{
    private static final String P = ListScreens.P;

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
    public void playsTheLoadedListInOrderAndSetsTheRepeatMode()
    {
        ListScreens screens = new ListScreens();
        // The folder and the four resource arrays are the screen's own, so the saved list matches
        // what the screen would expand. SHUFFLE is set so that a SEQUENTIAL result below can only
        // come from the screen.
        Playlist saved = new PlaylistExpander(screens.app).setFolder("Podcast16293/podcast_playlist_538926_454869_16293")
                .setTracks(screens.app, R.array.Podcast16293_track_files, R.array.Podcast16293_track_titles,
                        R.array.Podcast16293_track_descriptions, R.array.Podcast16293_track_types)
                .setShuffleMode(ShuffleMode.SHUFFLE).build();
        // The playlist is made current before SAVE is handled, so the manager has a list to write
        // to Podcast16293_playlist.json when the screen opens.
        Podcast16293_PlaylistManager.setCurrentPlaylist(saved);
        Robolectric.buildIntentService(Podcast16293_PlaylistManager.class,
                new Intent(P + "Podcast16293.PlaylistManager.action.SAVE", null, screens.app, Podcast16293_PlaylistManager.class)
                        .putExtra(P + "PlaylistManager.extra.FILENAME", "Podcast16293_playlist.json")).create().handleIntent();

        Podcast16293 screen = screens.open(Podcast16293.class);
        ListView list = screen.getListView();
        // The saved list shuffled; the screen plays it in order.
        assertEquals(Arrays.asList("Introduction", "Track 1", "Podcast feed"), ListScreens.titles(list));
        // The last title reads Podcast feed here and Episode 1 after Refresh, which shows that the
        // first list came from the saved file.
        assertEquals(ShuffleMode.SEQUENTIAL, screen.playlist.getShuffleMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, screens.player.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, screens.player.getRepeatMode());
        // The chosen mode is also kept by its enum name under REPEAT_MODE in the
        // SoundBoardActivity preferences.
        assertEquals("ONE_TRACK", screen.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh only starts the work; runServices lets it finish before the titles and the
        // shuffle mode are read again.
        screens.runServices();
        assertEquals(Arrays.asList("Introduction", "Track 1", "Episode 1"), ListScreens.titles(list));
        assertEquals(ShuffleMode.SEQUENTIAL, screen.playlist.getShuffleMode());
    }
}
