/*
 * Exercises Podcast16299_Episode under Robolectric with the EpisodeScreens fixture. setUp only
 * installs the 16299 playlist, so each test opens the screen itself with the track index it needs.
 * Two tests open at index 2 and run the shared play, seek and pause helper or the shared download,
 * cancel and delete helper. The third opens with -1 and no current playlist, so the screen has to
 * take its track from the player's playlist.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.EPISODE;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.showsTheEpisode;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.text;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Podcast16299_Episode opened from its list screen's playlist. Its connections, seek listener,
 * position updater and deleted-status runnable are the standalone Episode* files.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16299_EpisodeTest
{
    private EpisodeScreens screens;

    @Before
    public void setUp() throws Exception
    {
        screens = new EpisodeScreens();
        // No screen is opened here, because the no-playlist test has to clear the playlist before
        // it opens one.
        screens.expand(Podcast16299_PlaylistManager.class, 16299, Podcast16299_PlaylistManager::setCurrentPlaylist);
    }

    @After
    public void tearDown()
    {
        screens.close();
    }

    @Test
    public void showsTheEpisodeAndPlaysSeeksAndPauses() throws Exception
    {
        Podcast16299_Episode screen = screens.open(Podcast16299_Episode.class, 2);
        showsTheEpisode(screen, 16299);

        screens.playSeekPause(screen, 2, EPISODE, true);
    }

    @Test
    public void withoutAPlaylistItShowsTheTrackOfThePlayersPlaylist() throws Exception
    {
        Playlist playlist = Podcast16299_PlaylistManager.getCurrentPlaylist();
        playlist.setCurrentIndex(2);
        screens.player.setPlaylist(playlist);
        // Clearing the manager's playlist after handing it to the player leaves the player as the
        // only place the track can come from.
        Podcast16299_PlaylistManager.setCurrentPlaylist(null);

        Podcast16299_Episode screen = screens.open(Podcast16299_Episode.class, -1);
        assertEquals("Episode 1", text(screen, R.id.title_text));
        // Index 2 of the three-item playlist is shown one-based, as track 3 of 3.
        assertEquals(screen.getString(R.string.x_of_y, 3, 3), text(screen, R.id.track_text));
    }

    @Test
    public void menuDownloadCancelAndDeleteFollowTheCache() throws Exception
    {
        screens.downloadCancelDelete(screens.open(Podcast16299_Episode.class, 2), EPISODE, "");
    }
}
