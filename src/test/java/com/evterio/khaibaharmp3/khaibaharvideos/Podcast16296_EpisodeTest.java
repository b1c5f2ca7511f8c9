/*
 * Opens Podcast16296_Episode on track 2 of an expanded playlist and checks its display, play, seek
 * and pause, and the menu's download, cancel and delete. It also checks the case with no external
 * storage. With the storage unmounted, a click on Play starts no service and only shows the
 * storage error toast, and stopping the screen then unbinds both services. Each test gets a fresh
 * EpisodeScreens helper and screen, and tearDown closes the helper.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.EPISODE;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.showsTheEpisode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Podcast16296_Episode opened from its list screen's playlist. Its own play listener checks the
 * storage first, and its seek listener seeks on release.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16296_EpisodeTest
{
    private EpisodeScreens screens;
    private Podcast16296_Episode screen;

    @Before
    public void setUp() throws Exception
    {
        screens = new EpisodeScreens();
        // expand runs before open, so the screen is created with the id 16296 playlist already
        // current through setCurrentPlaylist.
        screens.expand(Podcast16296_PlaylistManager.class, 16296, Podcast16296_PlaylistManager::setCurrentPlaylist);
        screen = screens.open(Podcast16296_Episode.class, 2);
    }

    @After
    public void tearDown()
    {
        screens.close();
    }

    @Test
    public void showsTheEpisodeAndPlaysSeeksAndPauses() throws Exception
    {
        showsTheEpisode(screen, 16296);

        // Unlike the other episode tests, this one passes false as the last argument, and it does
        // not assert that the date is shown.
        screens.playSeekPause(screen, 2, EPISODE, false);
    }

    @Test
    public void playWithoutStorageOnlyToastsAndStopUnbindsTheCache()
    {
        // The storage state is set before the click, because the screen's play listener checks the
        // storage before it does anything else.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen.findViewById(R.id.play).performClick();
        // peekNextStartedService is null, so the click did not start any service at all, not only
        // the player.
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
        assertEquals(screen.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());

        // onStop tests the flag the cache connection sets, so both services are unbound.
        screens.stopUnbindsBoth();
    }

    @Test
    public void menuDownloadCancelAndDeleteFollowTheCache() throws Exception
    {
        screens.downloadCancelDelete(screen, EPISODE, "");
    }
}
