/*
 * Drives Podcast16298_Episode under Robolectric through the shared EpisodeScreens fixture. setUp
 * installs the 16298 playlist through Podcast16298_PlaylistManager.setCurrentPlaylist, then opens
 * the episode screen at index 2, and tearDown closes the fixture after every test. The tests check
 * the texts and views the screen shows, and pass the play, seek, pause and download flows to
 * fixture helpers, with EPISODE as the expected item.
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

/** Podcast16298_Episode opened from its list screen's playlist. */
@RunWith(RobolectricTestRunner.class)
public class Podcast16298_EpisodeTest
{
    private EpisodeScreens screens;
    private Podcast16298_Episode screen;

    @Before
    public void setUp() throws Exception
    {
        screens = new EpisodeScreens();
        // The playlist is set up before the screen is opened at track index 2; the setter is
        // passed as a method reference, so expand decides when it is called.
        screens.expand(Podcast16298_PlaylistManager.class, 16298, Podcast16298_PlaylistManager::setCurrentPlaylist);
        screen = screens.open(Podcast16298_Episode.class, 2);
    }

    @After
    public void tearDown()
    {
        // JUnit runs this after each test, even a failing one, so whatever expand and open set up
        // is released every time.
        screens.close();
    }

    /**
     * Pause makes the elapsed time blink (this copy started the blinking on Play); Play again on
     * the paused stream says Streaming (this copy asked isActive() where isPlayingLocal() is meant).
     */
    @Test
    public void showsTheEpisodeAndPlaysSeeksAndPauses() throws Exception
    {
        showsTheEpisode(screen, 16298);
        assertTrue(shown(screen, R.id.date_text));
        // 1:05 is 65 seconds, shown as minutes:seconds.
        assertEquals("1:05", text(screen, R.id.time_total));

        screens.playSeekPause(screen, 2, EPISODE, true);
        screen.findViewById(R.id.play).performClick();
        // The expected status comes from the fixture's own label for CacheStatus.STREAMING, so the
        // test does not hard-code the string.
        assertEquals(screens.label(CacheStatus.STREAMING), text(screen, R.id.status_text));
    }

    @Test
    public void menuDownloadCancelAndDeleteFollowTheCache() throws Exception
    {
        // The whole menu flow is in the fixture; this test only supplies the screen and the
        // expected item.
        screens.downloadCancelDelete(screen, EPISODE, "");
    }
}
