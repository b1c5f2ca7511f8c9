package com.evterio.khaibaharmp3.khaibaharvideos;

import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreenDriver.remote;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreenDriver.shown;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreenDriver.text;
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
 * Podcast16291_Episode: the menu's download and delete reach AudioCacheService under its own
 * member names, and the played track blinks only while paused (the full path is in
 * Podcast16288EpisodeTest).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16291EpisodeTest
{
    private EpisodeScreenDriver driver;

    @After
    public void tearDown()
    {
        driver.close();
    }

    @Test
    public void downloadsDeletesAndPlaysTheTrack() throws Exception
    {
        driver = new EpisodeScreenDriver();
        AudioItem track = remote("audio/track3.mp3", "Third", "");
        Podcast16291_PlaylistManager.setCurrentPlaylist(EpisodeScreenDriver.playlist("Podcast16291/podcast_playlist_538926_454869_16291", track));
        Podcast16291_Episode screen = driver.open(Podcast16291_Episode.class, 0).get();

        shadowOf(screen).clickMenuItem(R.id.download);
        driver.pump(() -> CacheStatus.DOWNLOADED.getLabel(screen).equals(text(screen, R.id.status_text)));
        assertTrue(driver.cache.isCached(track.getUri()));
        shadowOf(screen).clickMenuItem(R.id.delete);
        driver.pump(() -> screen.getString(R.string.status_deleted).equals(text(screen, R.id.status_text)));
        assertFalse(driver.cache.isCached(track.getUri()));

        screen.findViewById(R.id.play).performClick();
        driver.pump(() -> driver.player.isPlaying());
        assertTrue(shown(screen, R.id.pause));
        assertTrue(shown(screen, R.id.time_current));
        screen.findViewById(R.id.pause).performClick();
        driver.pump(() -> driver.player.isPaused());
        assertTrue(shown(screen, R.id.play));
        boolean timeShown = shown(screen, R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(timeShown, shown(screen, R.id.time_current));
    }
}
