package com.evterio.khaibaharmp3.khaibaharvideos;

import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreenDriver.P;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreenDriver.drag;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreenDriver.remote;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreenDriver.shown;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/**
 * The full path of an episode screen, on Podcast16288_Episode: opened by the list's hand-over,
 * played, paused and sought through AudioService, and downloaded, cancelled and deleted through
 * AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16288EpisodeTest
{
    private final AudioItem first = remote("audio/track1.mp3", "First", "Mon, 01 Jan 2024 10:00:00 GMT");
    private final AudioItem second = remote("audio/track2.mp3", "Second", "Tue, 02 Jan 2024 10:00:00 GMT");
    private final AudioItem live = remote("live.mp3", "Live", "");
    private EpisodeScreenDriver driver;

    @Before
    public void setUp() throws Exception
    {
        driver = new EpisodeScreenDriver();
        Podcast16288_PlaylistManager.setLoadedPlaylist(EpisodeScreenDriver.playlist(
                "Podcast16288/podcast_playlist_538926_454869_16288", first, second, live));
    }

    @After
    public void tearDown()
    {
        driver.close();
    }

    private String status(Podcast16288_Episode screen)
    {
        return text(screen, R.id.status_text);
    }

    @Test
    public void showsTheTrackAndPlaysPausesAndSeeksIt() throws Exception
    {
        // The second track: the Playing broadcast must match the playlist's current item.
        Podcast16288_Episode screen = driver.open(Podcast16288_Episode.class, 1).get();
        assertEquals("Second", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertTrue(text(screen, R.id.date_text).contains("2024"));
        assertEquals("Second notes", text(screen, R.id.description_text));

        screen.findViewById(R.id.play).performClick();
        driver.pump(() -> driver.player.isPlaying());
        List<Intent> plays = driver.startedFor(AudioService.class);
        Intent play = plays.get(plays.size() - 1);
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(2, play.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals(0, play.getIntExtra(P + "extra.SEEK_TO", -1));
        assertFalse(shown(screen, R.id.play));
        assertTrue(shown(screen, R.id.pause));
        assertEquals(CacheStatus.PLAYING.getLabel(screen), status(screen));

        drag(screen, 30000);
        assertEquals("0:30", text(screen, R.id.time_current));
        assertEquals(30000, driver.cache.getProgress(second.getUri()));
        driver.pump(() -> true);
        assertTrue(driver.player.getPosition() >= 30000);

        screen.findViewById(R.id.pause).performClick();
        driver.pump(() -> driver.player.isPaused());
        assertTrue(shown(screen, R.id.play));
        assertEquals(CacheStatus.PAUSED.getLabel(screen), status(screen));
        // While paused the elapsed time blinks.
        boolean timeShown = shown(screen, R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(timeShown, shown(screen, R.id.time_current));
    }

    @Test
    public void menuDownloadCancelAndDeleteReachTheCacheAndTheStatusFollows() throws Exception
    {
        ActivityController<Podcast16288_Episode> controller = driver.open(Podcast16288_Episode.class, 0);
        Podcast16288_Episode screen = controller.get();
        String downloaded = CacheStatus.DOWNLOADED.getLabel(screen);

        shadowOf(screen).clickMenuItem(R.id.download);
        driver.pump(() -> downloaded.equals(status(screen)));
        assertTrue(driver.cache.isCached(first.getUri()));

        shadowOf(screen).clickMenuItem(R.id.delete);
        driver.pump(() -> screen.getString(R.string.status_deleted).equals(status(screen)));
        assertFalse(driver.cache.isCached(first.getUri()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals("", status(screen));

        // The live stream never ends, so its download is still running when it is cancelled.
        controller.newIntent(new Intent(driver.app, Podcast16288_Episode.class).putExtra("TRACK_INDEX", 2));
        assertEquals("Live", text(screen, R.id.title_text));
        shadowOf(screen).clickMenuItem(R.id.download);
        driver.pump(() -> driver.cache.getStatus(live.getUri()) == CacheStatus.DOWNLOADING);
        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        driver.pump(() -> CacheStatus.CANCELLED.getLabel(screen).equals(status(screen)));
        assertFalse(driver.cache.isCached(live.getUri()));
    }
}
