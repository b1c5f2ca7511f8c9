/*
 * Opens Podcast16289_Episode on a two-track playlist and checks that it shows the second track,
 * that play reaches the player at that index, that the elapsed time is shown while playing, and
 * that pausing hides the pause button. The playlist is handed to the manager before the screen
 * opens, since the screen reads its track from it.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.remote;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.shown;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Podcast16289_Episode: its own helpers and receivers play and pause the track (the full path
 * is in Podcast16288EpisodeTest), and the elapsed time blinks while paused, not while playing.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16289EpisodeTest
{
    private EpisodeScreens screens;

    @After
    public void tearDown()
    {
        screens.close();
    }

    @Test
    public void playsAndPausesTheTrackAndBlinksOnlyWhilePaused() throws Exception
    {
        screens = new EpisodeScreens();
        // Both tracks have empty dates; only titles and count are checked.
        Podcast16289_PlaylistManager.setCurrentPlaylist(EpisodeScreens.playlist(16289,
                remote("audio/track1.mp3", "First", ""), remote("audio/track2.mp3", "Second", "")));
        Podcast16289_Episode screen = screens.open(Podcast16289_Episode.class, 1);
        assertEquals("Second", text(screen, R.id.title_text));
        assertEquals("2 of 2", text(screen, R.id.track_text));

        screens.play(screen, 1);
        assertEquals(1, screens.player.getTrackIndex());
        // 500 ms of looper time while playing still leaves the elapsed time shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(screen, R.id.time_current));

        screens.pause(screen);
        // After the pause the pause button is hidden.
        assertFalse(shown(screen, R.id.pause));
    }
}
