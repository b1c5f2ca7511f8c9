/*
 * Opens Podcast16296 the way a user would: from MainActivity's list entry at position 8, under an
 * ActivityController so the test can stop it later. It checks the titles, the cache file name, and
 * that row 2 opens its episode screen. It then checks that the Download entry on row 2 starts
 * FileDownloader for the episode's URI and marks the row QUEUED. Finally it deletes the playlist
 * file, stops the activity and runs the services, to show that onStop writes
 * Podcast16296_playlist.json again.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubhost.StubHost;

/** Podcast16296 from the launcher: a download is queued, and the playlist is saved on stop. */
@RunWith(RobolectricTestRunner.class)
public class Podcast16296Test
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
    public void queuesADownloadAndSavesThePlaylistOnStop()
    {
        ListScreens screens = new ListScreens();
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The intent the launcher started is passed to buildActivity, so the screen gets the same
        // extras a launch would give it. setup takes the activity through create, start and
        // resume.
        shadowOf(launcher.getListView()).performItemClick(8);
        ActivityController<Podcast16296> controller =
                Robolectric.buildActivity(Podcast16296.class, shadowOf(launcher).getNextStartedActivity()).setup();
        // runServices lets the services started while the screen opened finish before the list is
        // read.
        screens.runServices();
        Podcast16296 screen = controller.get();
        ListView list = screen.getListView();
        assertEquals(Arrays.asList("Introduction", "Track 1", "Episode 1"), ListScreens.titles(list));
        assertEquals("Podcast16296_cache.dat",
                screens.lastStarted(AudioCacheLoader.class).getStringExtra(P + "extra.FILENAME"));
        shadowOf(list).performItemClick(2);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast16296_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

        screens.contextMenu(list, 2, R.string.audio_context_menu_download);
        assertEquals(EPISODE_1, screens.lastStarted(FileDownloader.class).getStringExtra(P + "extra.FROM_URI"));
        // A fresh row view is asked of the adapter, so the status shows the adapter's data after
        // the download was queued.
        TextView status = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.status);
        assertEquals(CacheStatus.QUEUED.getLabel(screen), status.getText().toString());

        // onStop saves the expanded playlist unless the manager is saving it already.
        assertTrue(screen.deleteFile("Podcast16296_playlist.json"));
        // deleteFile returning true proves the file existed. After stop, runServices lets the save
        // run, so the file is there again.
        controller.stop();
        screens.runServices();
        assertTrue(screen.getFileStreamPath("Podcast16296_playlist.json").exists());
    }
}
