/*
 * Drives the Podcast16291 list screen through a ListScreens helper, with the stub host started
 * before each test and stopped after it. The list shows three titles. The Rewind entry in row 0's
 * context menu resets the saved progress of intro.mp3, and the Play entry then starts AudioService
 * with a PLAY intent for that row.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubhost.StubHost;

/** Podcast16291 from the launcher: the bundled track, which plays without the cache. */
@RunWith(RobolectricTestRunner.class)
public class Podcast16291Test
{
    private static final String P = ListScreens.P;
    private static final String INTRO = "intro.mp3";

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
    public void rewindsTheBundledTrackAndPlaysItFromItsSavedPosition()
    {
        ListScreens screens = new ListScreens();
        Podcast16291 screen = screens.open(Podcast16291.class);
        ListView list = screen.getListView();
        assertEquals(Arrays.asList("Introduction", "Track 1", "Episode 1"), ListScreens.titles(list));

        // Progress 5000 is stored first so that Rewind has a nonzero value to clear; without it,
        // the check for 0 below would pass even if Rewind did nothing.
        screens.cache.setProgress(INTRO, 5000);
        screens.contextMenu(list, 0, R.string.audio_context_menu_rewind);
        assertEquals(0, screens.cache.getProgress(INTRO));

        screens.contextMenu(list, 0, R.string.audio_context_menu_play);
        Intent play = screens.lastStarted(AudioService.class);
        assertEquals(P + "audio.action.PLAY", play.getAction());
        // Both extras default to -1, so a missing extra fails instead of reading as 0. Track index
        // 0 is the Introduction row, and a seek of 0 is the progress that Rewind just stored.
        assertEquals(0, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(0, play.getIntExtra(P + "extra.SEEK_TO", -1));
    }
}
