package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubhost.StubHost;

/** Podcast16299 from the launcher: loading its own cache file runs CacheRefreshTask. */
@RunWith(RobolectricTestRunner.class)
public class Podcast16299Test
{
    private static final String P = ListScreens.P;
    private static final String TRACK_1 = "http://localhost:8765/audio/track1.mp3";

    @Before
    public void setUp() throws Exception
    {
        StubHost.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown()
    {
        StubHost.stop();
    }

    /** Runs the last start of this cache helper as its worker thread would. */
    private static void run(ListScreens screens, Class<? extends android.app.IntentService> type)
    {
        Robolectric.buildIntentService(type, screens.lastStarted(type)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cacheLoadDropsTheDownloadedFlagOfAMissingFile()
    {
        ListScreens screens = new ListScreens();
        // A saved cache still marks Track 1 downloaded, but its file is gone.
        screens.cache.setCached(TRACK_1, true);
        screens.cache.setFilePath(TRACK_1, new File(screens.app.getCacheDir(), "gone.mp3").getPath());
        screens.cache.saveCache("Podcast16299_cache.dat");
        run(screens, AudioCacheSaver.class);

        Podcast16299 screen = screens.open(Podcast16299.class);
        ListView list = screen.getListView();
        assertEquals(Arrays.asList("Introduction", "Track 1", "Episode 1"), ListScreens.titles(list));
        shadowOf(list).performItemClick(2);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast16299_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

        // The screen asks for its own cache file; once it is loaded, the refresh drops the flag.
        run(screens, AudioCacheLoader.class);
        assertEquals("Podcast16299_cache.dat", screens.cache.cacheFileName);
        assertFalse(screens.cache.isCached(TRACK_1));
    }
}
