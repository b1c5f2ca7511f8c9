package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubhost.StubHost;

/**
 * Podcast16292 from the launcher. Its actions, extras and broadcasts carried a foreign prefix;
 * now the playlist manager and the services understand them and its receivers hear theirs.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast16292Test
{
    private static final String P = ListScreens.P;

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
    public void theManagerAndServicesUnderstandItsIntentsAndItsReceiversHearThem()
    {
        ListScreens screens = new ListScreens();
        Podcast16292 screen = screens.open(Podcast16292.class);
        ListView list = screen.getListView();
        // LOAD finds no saved playlist, so the screen has it expanded with the feed.
        assertEquals(Arrays.asList("Introduction", "Track 1", "Episode 1"), ListScreens.titles(list));
        assertEquals("Podcast16292_cache.dat",
                screens.lastStarted(AudioCacheLoader.class).getStringExtra(P + "extra.FILENAME"));

        shadowOf(list).performItemClick(2);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast16292_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

        screens.contextMenu(list, 1, R.string.audio_context_menu_stream);
        Intent play = screens.lastStarted(AudioService.class);
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));

        // A download that asks for autoplay plays its track once the cache says it is there.
        screen.sendBroadcast(new Intent(P + "AudioCache.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FROM_URI", "http://localhost:8765/audio/track2.mp3")
                .putExtra(P + "extra.AUTOPLAY", true));
        play = screens.lastStarted(AudioService.class);
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(2, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
    }
}
