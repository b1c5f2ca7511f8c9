/*
 * Opens Podcast16293_Episode on track 2 of a playlist that the EpisodeScreens helper expands and
 * makes current. It then runs the helper's shared checks: the episode display with its date, play,
 * seek and pause on that track, the menu's download, cancel and delete, and unbinding on stop.
 * setUp builds a fresh helper and screen for each test, and tearDown closes the helper.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.EPISODE;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.showsTheEpisode;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.shown;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Podcast16293_Episode opened from its list screen's playlist. Its elapsed time blinks while
 * paused (not while playing), and onStop reads the cache flag its connection sets.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16293_EpisodeTest
{
    private EpisodeScreens screens;
    private Podcast16293_Episode screen;

    @Before
    public void setUp() throws Exception
    {
        screens = new EpisodeScreens();
        // expand gets the manager class, the id 16293 and setCurrentPlaylist as the setter. It
        // runs before open, so the screen is created with that playlist already current.
        screens.expand(Podcast16293_PlaylistManager.class, 16293, Podcast16293_PlaylistManager::setCurrentPlaylist);
        screen = screens.open(Podcast16293_Episode.class, 2);
    }

    @After
    public void tearDown()
    {
        screens.close();
    }

    @Test
    public void showsTheEpisodeAndPlaysSeeksAndPauses() throws Exception
    {
        showsTheEpisode(screen, 16293);
        assertTrue(shown(screen, R.id.date_text));

        // Index 2 is the same track the screen was opened on in setUp.
        screens.playSeekPause(screen, 2, EPISODE, true);
    }

    @Test
    public void menuDownloadCancelAndDeleteFollowTheCacheAndStopUnbindsIt() throws Exception
    {
        screens.downloadCancelDelete(screen, EPISODE, "");

        // stopUnbindsBoth runs after the menu checks, so the screen has been bound to both
        // services and has used the cache before it is stopped.
        screens.stopUnbindsBoth();
    }
}
