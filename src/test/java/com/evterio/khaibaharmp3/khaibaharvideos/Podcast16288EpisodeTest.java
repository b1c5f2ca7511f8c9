/*
 * Runs Podcast16288_Episode through EpisodeScreens, which opens the screen at a track index,
 * drives play, pause, seek and menu clicks, and keeps the player and cache state that the tests
 * read. setUp hands the manager a three-item playlist of remote tracks as its loaded playlist
 * before any screen opens, since each screen takes its track from that playlist by index. The
 * tests cover showing and playing a track, opening with no index, and the download, cancel and
 * delete menu path reaching the cache.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.P;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.remote;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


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
    /**
     * An empty date string, unlike the two dated tracks.
     */
    private final AudioItem live = remote("live.mp3", "Live", "");
    private EpisodeScreens screens;

    @Before
    public void setUp() throws Exception
    {
        screens = new EpisodeScreens();
        // Set before any screen opens, so open finds these three tracks.
        Podcast16288_PlaylistManager.setLoadedPlaylist(EpisodeScreens.playlist(16288, first, second, live));
    }

    @After
    public void tearDown()
    {
        screens.close();
    }

    private String status(Podcast16288_Episode screen)
    {
        return text(screen, R.id.status_text);
    }

    @Test
    public void showsTheTrackAndPlaysPausesAndSeeksIt() throws Exception
    {
        // The second track: the Playing broadcast must match the playlist's current item.
        Podcast16288_Episode screen = screens.open(Podcast16288_Episode.class, 1);
        // The counter is the index plus one over the playlist size: index 1 of three shows "2 of
        // 3".
        assertEquals("Second", text(screen, R.id.title_text));
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertTrue(text(screen, R.id.date_text).contains("2024"));
        assertEquals("Second notes", text(screen, R.id.description_text));

        Intent play = screens.play(screen, 1);
        assertEquals(2, play.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        // The play intent starts this track from position 0.
        assertEquals(0, play.getIntExtra(P + "extra.SEEK_TO", -1));
        assertEquals(screens.label(CacheStatus.PLAYING), status(screen));

        // A drag to 30000 ms shows "0:30" and stores that progress in the cache under the track's
        // URI; after idling, the player has sought at least that far.
        EpisodeScreens.drag(screen, 30000);
        assertEquals("0:30", text(screen, R.id.time_current));
        assertEquals(30000, screens.cache.getProgress(second.getUri()));
        EpisodeScreens.idle();
        assertTrue(screens.player.getPosition() >= 30000);

        screens.pause(screen);
        // Pausing switches the status text to the PAUSED label.
        assertEquals(screens.label(CacheStatus.PAUSED), status(screen));
    }

    @Test
    public void opensWithoutATrackIndex() throws Exception
    {
        Podcast16288_Episode screen = screens.open(Podcast16288_Episode.class, -1);
        // With index -1 there is no track, so the delete item stays hidden.
        assertFalse(EpisodeScreens.menu(screen).findItem(R.id.delete).isVisible());
    }

    @Test
    public void menuDownloadCancelAndDeleteReachTheCacheAndTheStatusFollows() throws Exception
    {
        Podcast16288_Episode screen = screens.open(Podcast16288_Episode.class, 0);
        screens.downloadDelete(screen, first.getUri());
        // After the download and delete have had 4500 ms of looper time the status text is empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals("", status(screen));

        // The live stream never ends, so its download is still running when it is cancelled.
        screens.screenController.newIntent(new Intent(screens.app, Podcast16288_Episode.class).putExtra("TRACK_INDEX", 2));
        assertEquals("Live", text(screen, R.id.title_text));
        shadowOf(screen).clickMenuItem(R.id.download);
        // pump keeps running work until the condition holds, here until the cache reports the live
        // download as running.
        screens.pump(() -> screens.cache.getStatus(live.getUri()) == CacheStatus.DOWNLOADING);
        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        screens.pump(() -> screens.label(CacheStatus.CANCELLED).equals(status(screen)));
        // A cancelled download leaves the track uncached.
        assertFalse(screens.cache.isCached(live.getUri()));
    }
}
