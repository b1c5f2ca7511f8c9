/*
 * Opens Podcast16290 with the stub host serving its feed, then sends cache-loaded broadcasts to
 * check that the screen acts only on its own cache file. After its own file is reported loaded, an
 * entry whose recorded file no longer exists is dropped from the cache, while one whose file
 * exists is kept.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubhost.StubHost;

/** Podcast16290 from the launcher: its cache file, once loaded, is checked against the disk. */
@RunWith(RobolectricTestRunner.class)
public class Podcast16290Test
{
    private static final String TRACK_1 = "http://localhost:8765/audio/track1.mp3";
    private static final String EPISODE_1 = "http://localhost:8765/audio/track2.mp3";

    @Before
    public void setUp() throws Exception
    {
        StubHost.start();
        // AsyncTasks run on the calling thread, so work started by the broadcasts finishes within
        // runServices.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown()
    {
        StubHost.stop();
    }

    @Test
    public void loadedCacheDropsADownloadWhoseFileIsGone() throws Exception
    {
        ListScreens screens = new ListScreens();
        Podcast16290 screen = screens.open(Podcast16290.class);
        assertEquals(Arrays.asList("Introduction", "Track 1", "Episode 1"), ListScreens.titles(screen.getListView()));

        // One cached entry points at a real file and the other at a path that is never created.
        File kept = new File(screen.getCacheDir(), "track2.mp3");
        kept.createNewFile();
        screens.cache.setFilePath(EPISODE_1, kept.getPath());
        screens.cache.setCached(EPISODE_1, true);
        screens.cache.setFilePath(TRACK_1, new File(screen.getCacheDir(), "gone.mp3").getPath());
        screens.cache.setCached(TRACK_1, true);

        // A load reported for another screen's cache file leaves the missing-file entry cached.
        screens.cache.broadcastLoaded("Podcast16289_cache.dat");
        screens.runServices();
        assertTrue(screens.cache.isCached(TRACK_1));

        // Once this screen's own file is reported loaded, the entry without a file is dropped and
        // the one with a file remains.
        screens.cache.broadcastLoaded("Podcast16290_cache.dat");
        screens.runServices();
        assertFalse(screens.cache.isCached(TRACK_1));
        assertTrue(screens.cache.isCached(EPISODE_1));
    }
}
