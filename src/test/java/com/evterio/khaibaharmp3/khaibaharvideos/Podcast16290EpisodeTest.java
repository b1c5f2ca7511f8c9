package com.evterio.khaibaharmp3.khaibaharvideos;

import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreenDriver.P;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreenDriver.remote;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreenDriver.shown;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Podcast16290_Episode: its own helpers and receivers play and pause the track (the full path
 * is in Podcast16288EpisodeTest), the time blinks while paused, and onStop unbinds both services
 * and saves this screen's cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16290EpisodeTest
{
    private EpisodeScreenDriver driver;

    @After
    public void tearDown()
    {
        driver.close();
    }

    @Test
    public void playsAndPausesThenUnbindsBothServicesAndSavesItsCache() throws Exception
    {
        driver = new EpisodeScreenDriver();
        Podcast16290_PlaylistManager.setCurrentPlaylist(EpisodeScreenDriver.playlist("Podcast16290/podcast_playlist_538926_454869_16290",
                remote("audio/track1.mp3", "First", "")));
        ActivityController<Podcast16290_Episode> controller = driver.open(Podcast16290_Episode.class, 0);
        Podcast16290_Episode screen = controller.get();
        assertEquals("First", text(screen, R.id.title_text));

        screen.findViewById(R.id.play).performClick();
        driver.pump(() -> driver.player.isPlaying());
        assertTrue(shown(screen, R.id.pause));

        screen.findViewById(R.id.pause).performClick();
        driver.pump(() -> driver.player.isPaused());
        assertTrue(shown(screen, R.id.play));
        boolean timeShown = shown(screen, R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(timeShown, shown(screen, R.id.time_current));

        controller.pause().stop();
        driver.pump(() -> true);
        assertEquals(2, shadowOf(driver.app).getUnboundServiceConnections().size());
        List<android.content.Intent> saves = driver.startedFor(AudioCacheSaver.class);
        assertEquals("Podcast16290_cache.dat", saves.get(saves.size() - 1).getStringExtra(P + "extra.FILENAME"));
    }
}
