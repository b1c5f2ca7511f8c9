package com.evterio.khaibaharmp3.khaibaharvideos;

import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.EPISODE;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.showsTheEpisode;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Podcast16292_Episode opened from its list screen's playlist. Its actions and extras had a
 * foreign prefix: with the app's own, its title is its section's, its intents reach the services
 * and their broadcasts reach its nested receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16292_EpisodeTest
{
    private EpisodeScreens screens;
    private Podcast16292_Episode screen;

    @Before
    public void setUp() throws Exception
    {
        screens = new EpisodeScreens();
        screens.expand(Podcast16292_PlaylistManager.class, 16292, Podcast16292_PlaylistManager::setCurrentPlaylist);
        screen = screens.open(Podcast16292_Episode.class, 2);
    }

    @After
    public void tearDown()
    {
        screens.close();
    }

    @Test
    public void showsTheEpisodeAndPlaysSeeksAndPauses() throws Exception
    {
        assertEquals(screen.getString(R.string.Podcast16292_activity_title), screen.getSupportActionBar().getTitle());
        showsTheEpisode(screen, 16292);
        assertTrue(shown(screen, R.id.date_text));

        screens.playSeekPause(screen, 2, EPISODE, true);
    }

    @Test
    public void menuDownloadCancelAndDeleteFollowTheCache() throws Exception
    {
        screens.downloadCancelDelete(screen, EPISODE, "");
    }
}
