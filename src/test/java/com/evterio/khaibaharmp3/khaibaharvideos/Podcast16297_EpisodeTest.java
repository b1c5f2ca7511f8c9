/*
 * Opens Podcast16297_Episode on track 2 of an expanded playlist made current through
 * Podcast16297_PlaylistManager. It checks the episode display with its date and total time, then
 * play, seek and pause on that track. It also checks the menu's download, cancel and delete,
 * followed by unbinding both services on stop. Each test gets a fresh EpisodeScreens helper and
 * screen, and tearDown closes the helper.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.EPISODE;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.showsTheEpisode;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.shown;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Podcast16297_Episode opened from its list screen's playlist. */
@RunWith(RobolectricTestRunner.class)
public class Podcast16297_EpisodeTest
{
    private EpisodeScreens screens;
    private Podcast16297_Episode screen;

    @Before
    public void setUp() throws Exception
    {
        screens = new EpisodeScreens();
        // expand runs before open, so the screen is created with the id 16297 playlist already
        // current.
        screens.expand(Podcast16297_PlaylistManager.class, 16297, Podcast16297_PlaylistManager::setCurrentPlaylist);
        screen = screens.open(Podcast16297_Episode.class, 2);
    }

    @After
    public void tearDown()
    {
        screens.close();
    }

    /** Pause makes the elapsed time blink (this copy started the blinking on Play). */
    @Test
    public void showsTheEpisodeAndPlaysSeeksAndPauses() throws Exception
    {
        showsTheEpisode(screen, 16297);
        assertTrue(shown(screen, R.id.date_text));
        // The total time is checked before any playback, so it is filled in when the screen opens.
        assertEquals("1:05", text(screen, R.id.time_total));

        // Index 2 is the track the screen was opened on in setUp.
        screens.playSeekPause(screen, 2, EPISODE, true);
    }

    /** Stop unbinds the cache too (its connection sets the flag onStop reads). */
    @Test
    public void menuDownloadCancelAndDeleteFollowTheCacheAndStopUnbindsIt() throws Exception
    {
        screens.downloadCancelDelete(screen, EPISODE, "");

        // stopUnbindsBoth comes last, after the menu checks have used the cache, so the flag its
        // connection sets is in place when onStop reads it.
        screens.stopUnbindsBoth();
    }
}
