/*
 * Drives Podcast16294 through a ListScreens helper against the stub host. It first checks the
 * three titles, the cache file name, and that row 2 opens Podcast16294_Episode with TRACK_INDEX 2.
 * It then builds the options menu by hand into a RoboMenu and selects its entries directly. The
 * repeat entries set the player's RepeatMode and store it in preferences. Refresh puts an action
 * view on its item until the services finish, and a new playlist then replaces the old one.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import stubhost.StubHost;

/** Podcast16294 from the launcher: its repeat entries (a RepeatMode, once a PlayMode) and Refresh. */
@RunWith(RobolectricTestRunner.class)
public class Podcast16294Test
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
    public void repeatsAndRefreshesWithTheSpinnerWhileExpanding()
    {
        ListScreens screens = new ListScreens();
        Podcast16294 screen = screens.open(Podcast16294.class);
        ListView list = screen.getListView();
        assertEquals(Arrays.asList("Introduction", "Track 1", "Episode 1"), ListScreens.titles(list));
        assertEquals("Podcast16294_cache.dat",
                screens.lastStarted(AudioCacheLoader.class).getStringExtra(P + "extra.FILENAME"));
        shadowOf(list).performItemClick(2);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast16294_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

        // The menu is built through onCreatePanelMenu into one RoboMenu, and every entry is
        // selected from that same instance. This way the refresh item whose action view is checked
        // is the one the screen changed.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.repeat_mode_all));
        // ALL_TRACKS is also written by name under REPEAT_MODE. The following OFF entry shows that
        // the mode can be turned back.
        assertEquals(RepeatMode.ALL_TRACKS, screens.player.getRepeatMode());
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.repeat_mode_off));
        assertEquals(RepeatMode.OFF, screens.player.getRepeatMode());

        // The old playlist is kept so that Refresh can be proved to swap it by identity. The
        // titles are the same before and after, so a content check could not tell the two apart.
        Playlist before = screen.playlist;
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.refresh));
        // The action view is there only while the refresh runs. runServices completes it, and the
        // view is then null.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        screens.runServices();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertNotSame(before, screen.playlist);
        assertEquals(Arrays.asList("Introduction", "Track 1", "Episode 1"), ListScreens.titles(list));
    }
}
