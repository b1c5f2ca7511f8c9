package com.evterio.khaibaharmp3.khaibaharvideos;

import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.remote;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Podcast16291_Episode: the menu's download and delete reach AudioCacheService under its own
 * member names, and the played track blinks only while paused (the full path is in
 * Podcast16288EpisodeTest).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16291EpisodeTest
{
    private EpisodeScreens screens;

    @After
    public void tearDown()
    {
        screens.close();
    }

    @Test
    public void downloadsDeletesAndPlaysTheTrack() throws Exception
    {
        screens = new EpisodeScreens();
        AudioItem track = remote("audio/track3.mp3", "Third", "");
        Podcast16291_PlaylistManager.setCurrentPlaylist(EpisodeScreens.playlist(16291, track));
        Podcast16291_Episode screen = screens.open(Podcast16291_Episode.class, 0);

        screens.downloadDelete(screen, track.getUri());

        screens.play(screen, 0);
        screens.pause(screen);
    }
}
