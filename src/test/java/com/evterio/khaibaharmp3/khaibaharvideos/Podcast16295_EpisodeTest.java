/*
 * Opens Podcast16295_Episode on track 2 of an expanded playlist made current through
 * Podcast16295_PlaylistManager. It checks that the screen shows the episode with a nonempty date
 * and a total time. It then checks that play, seek and pause on that track, and the menu's
 * download, cancel and delete, go through the services as the EpisodeScreens helper expects. Each
 * test gets a fresh helper and screen, and tearDown closes the helper.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.EPISODE;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.showsTheEpisode;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.shown;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Podcast16295_Episode opened from its list screen's playlist. Its intents and filters now carry
 * the app's own prefix, so the services and their broadcasts reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16295_EpisodeTest
{
    private EpisodeScreens screens;
    private Podcast16295_Episode screen;

    @Before
    public void setUp() throws Exception
    {
        screens = new EpisodeScreens();
        // expand gets the manager class, the id 16295 and setCurrentPlaylist as the setter. It
        // runs before open, so the screen is created with that playlist already current.
        screens.expand(Podcast16295_PlaylistManager.class, 16295, Podcast16295_PlaylistManager::setCurrentPlaylist);
        screen = screens.open(Podcast16295_Episode.class, 2);
    }

    @After
    public void tearDown()
    {
        screens.close();
    }

    @Test
    public void showsTheEpisodeAndPlaysSeeksAndPauses() throws Exception
    {
        showsTheEpisode(screen, 16295);
        assertTrue(shown(screen, R.id.date_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        // The total time is checked before any playback, so it is set when the screen opens.
        assertEquals("1:05", text(screen, R.id.time_total));

        // Index 2 matches the TRACK_INDEX the screen was opened with in setUp.
        screens.playSeekPause(screen, 2, EPISODE, true);
    }

    @Test
    public void menuDownloadCancelAndDeleteFollowTheCache() throws Exception
    {
        screens.downloadCancelDelete(screen, EPISODE, "");
    }
}
