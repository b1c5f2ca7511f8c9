package com.evterio.khaibaharmp3.khaibaharvideos;

import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreenDriver.remote;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreenDriver.shown;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
    private EpisodeScreenDriver driver;

    @After
    public void tearDown()
    {
        driver.close();
    }

    @Test
    public void playsAndPausesTheTrackAndBlinksOnlyWhilePaused() throws Exception
    {
        driver = new EpisodeScreenDriver();
        Podcast16289_PlaylistManager.setCurrentPlaylist(EpisodeScreenDriver.playlist("Podcast16289/podcast_playlist_538926_454869_16289",
                remote("audio/track1.mp3", "First", ""), remote("audio/track2.mp3", "Second", "")));
        Podcast16289_Episode screen = driver.open(Podcast16289_Episode.class, 1).get();
        assertEquals("Second", text(screen, R.id.title_text));
        assertEquals("2 of 2", text(screen, R.id.track_text));

        screen.findViewById(R.id.play).performClick();
        driver.pump(() -> driver.player.isPlaying());
        assertTrue(shown(screen, R.id.pause));
        assertEquals(1, driver.player.getTrackIndex());
        assertTrue(shown(screen, R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        driver.pump(() -> driver.player.isPaused());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        boolean timeShown = shown(screen, R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(timeShown, shown(screen, R.id.time_current));
    }
}
