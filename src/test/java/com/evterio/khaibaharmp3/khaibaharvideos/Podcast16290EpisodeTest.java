package com.evterio.khaibaharmp3.khaibaharvideos;

import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.P;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.remote;
import static com.evterio.khaibaharmp3.khaibaharvideos.EpisodeScreens.text;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Podcast16290_Episode: its own helpers and receivers play and pause the track (the full path
 * is in Podcast16288EpisodeTest), the time blinks while paused, and onStop unbinds both services
 * and saves this screen's cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16290EpisodeTest
{
    private EpisodeScreens screens;

    @After
    public void tearDown()
    {
        screens.close();
    }

    @Test
    public void playsAndPausesThenUnbindsBothServicesAndSavesItsCache() throws Exception
    {
        screens = new EpisodeScreens();
        Podcast16290_PlaylistManager.setCurrentPlaylist(EpisodeScreens.playlist(16290, remote("audio/track1.mp3", "First", "")));
        Podcast16290_Episode screen = screens.open(Podcast16290_Episode.class, 0);
        assertEquals("First", text(screen, R.id.title_text));

        screens.play(screen, 0);
        screens.pause(screen);

        screens.stopUnbindsBoth();
        assertEquals("Podcast16290_cache.dat", screens.sent(AudioCacheSaver.class, null).getStringExtra(P + "extra.FILENAME"));
    }
}
