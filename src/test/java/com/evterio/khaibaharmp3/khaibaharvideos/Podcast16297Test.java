/*
 * Checks the download-and-play path of Podcast16297. After the usual checks of the titles, the
 * cache file name and that row 2 opens the episode screen, the Download and play entry on row 2
 * starts FileDownloader with the episode's URI. The test then has the cache broadcast the download
 * as done, passing on the target path and the AUTOPLAY flag from that same intent. The screen
 * responds by starting AudioService to play track 2.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubhost.StubHost;

/** Podcast16297 from the launcher: a track downloaded to play is played once it is in. */
@RunWith(RobolectricTestRunner.class)
public class Podcast16297Test
{
    private static final String P = ListScreens.P;
    private static final String EPISODE_1 = "http://localhost:8765/audio/track2.mp3";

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
    public void playsATrackDownloadedToPlay()
    {
        ListScreens screens = new ListScreens();
        Podcast16297 screen = screens.open(Podcast16297.class);
        ListView list = screen.getListView();
        assertEquals(Arrays.asList("Introduction", "Track 1", "Episode 1"), ListScreens.titles(list));
        assertEquals("Podcast16297_cache.dat",
                screens.lastStarted(AudioCacheLoader.class).getStringExtra(P + "extra.FILENAME"));
        shadowOf(list).performItemClick(2);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast16297_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

        screens.contextMenu(list, 2, R.string.audio_context_menu_download_and_play);
        Intent download = screens.lastStarted(FileDownloader.class);
        // The download is for row 2's remote URI, which is the Episode 1 track on the stub host.
        assertEquals(EPISODE_1, download.getStringExtra(P + "extra.FROM_URI"));
        // The cache reports the file in, with the AUTOPLAY it was asked for.
        screens.cache.broadcastDownloaded(EPISODE_1, download.getStringExtra(P + "extra.TO_PATH"),
                download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        // AUTOPLAY is read back with a default of false, so a download intent without the flag
        // would not play, and this PLAY check would then fail.
        Intent play = screens.lastStarted(AudioService.class);
        assertEquals(P + "audio.action.PLAY", play.getAction());
        // Index 2 matches the row whose URI was broadcast as downloaded.
        assertEquals(2, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
    }
}
