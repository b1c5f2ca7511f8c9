/*
 * Opens Podcast16289 with the stub host serving its feed and checks the two context menu entries
 * that act on a track's download: cancelling one in progress and deleting one already kept. The
 * test puts the cache into each state directly instead of running a real download, then checks the
 * intent sent to FileDownloader or the file left on disk.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubhost.StubHost;

/** Podcast16289 from the launcher: the download entries for a track being fetched or kept. */
@RunWith(RobolectricTestRunner.class)
public class Podcast16289Test
{
    private static final String P = ListScreens.P;
    private static final String TRACK_1 = "http://localhost:8765/audio/track1.mp3";
    private static final String EPISODE_1 = "http://localhost:8765/audio/track2.mp3";

    @Before
    public void setUp() throws Exception
    {
        StubHost.start();
        // AsyncTasks run on the calling thread, so the delete has finished before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown()
    {
        StubHost.stop();
    }

    @Test
    public void cancelsADownloadAndDeletesADownloadedTrack() throws Exception
    {
        ListScreens screens = new ListScreens();
        Podcast16289 screen = screens.open(Podcast16289.class);
        ListView list = screen.getListView();
        assertEquals(Arrays.asList("Introduction", "Track 1", "Episode 1"), ListScreens.titles(list));

        // Marking the episode as downloading is what makes the cancel entry the one chosen here.
        screens.cache.setStatus(EPISODE_1, CacheStatus.DOWNLOADING);
        screens.contextMenu(list, 2, R.string.audio_context_menu_cancel_download);
        Intent cancel = screens.lastStarted(FileDownloader.class);
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel goes to FileDownloader as its CANCEL action with the episode's URI.
        assertEquals(EPISODE_1, cancel.getStringExtra(P + "extra.FROM_URI"));

        // A real file is created and recorded as the track's cached path, so the delete has
        // something to remove.
        File file = new File(screen.getCacheDir(), "track1.mp3");
        file.createNewFile();
        screens.cache.setFilePath(TRACK_1, file.getPath());
        screens.cache.setCached(TRACK_1, true);
        screens.contextMenu(list, 1, R.string.audio_context_menu_delete);
        assertFalse(file.exists());
        // The delete removes the file and confirms with a toast.
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }
}
