package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubhost.StubHost;

/**
 * The list screens Podcast16294 to Podcast16297, opened from the launcher with the stub host
 * serving their feeds: each is its own copy of the list screen, so each is driven once.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastLists16294To16297Test
{
    private static final String P = "com.evterio.khaibaharmp3.khaibaharvideos.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> toPlayer = new ArrayList<Intent>();
    private final List<Intent> toManager = new ArrayList<Intent>();
    private final List<Intent> toDownloader = new ArrayList<Intent>();
    private AudioService player;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<? extends SherlockListActivity> controller;

    @Before
    public void setUp() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StubHost.start();
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        Intent toPlayer = new Intent(P + "audio.action.START", null, app, AudioService.class);
        bindable(toPlayer, player.onBind(toPlayer.putExtra(P + "extra.PLAYER_TYPE", 2)));
        Intent toCache = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        bindable(toCache, cache.get().onBind(toCache));
    }

    @After
    public void tearDown()
    {
        StubHost.stop();
    }

    private void bindable(Intent intent, android.os.IBinder binder)
    {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /**
     * Runs what the screen starts, as Android would: the playlist manager's worker, the cache
     * service and its loader and saver. What goes to the player and the downloader is kept.
     */
    private void pump() throws Exception
    {
        for (int round = 0; round < 50; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null)
            {
                Thread.sleep(20);
                continue;
            }
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioService.class)
            {
                toPlayer.add(started);
            }
            else if (type == FileDownloader.class)
            {
                toDownloader.add(started);
            }
            else if (type == AudioCacheService.class)
            {
                cache.withIntent(started).startCommand(0, round);
            }
            else if (IntentService.class.isAssignableFrom(type))
            {
                if (type.getSimpleName().endsWith("_PlaylistManager"))
                {
                    toManager.add(started);
                }
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent();
            }
            else
            {
                Robolectric.buildService(type, started).create().startCommand(0, round);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SherlockListActivity openFromLauncher(int section) throws Exception
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getListView().performItemClick(null, section, section);
        Intent started = shadowOf(main).getNextStartedActivity();
        Class<? extends SherlockListActivity> type = Class.forName(started.getComponent().getClassName())
                .asSubclass(SherlockListActivity.class);
        controller = Robolectric.buildActivity(type, started).setup();
        pump();
        return controller.get();
    }

    private static String rowText(ListView list, int position, int id)
    {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks an entry of the context menu that comes up. */
    private void contextMenu(ListView list, int position, String entry) throws Exception
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(position).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = dialog.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
        {
            if (entry.equals(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString()))
            {
                shadowOf(dialog).clickOnItem(i);
                pump();
                return;
            }
        }
        throw new AssertionError(entry + " not offered");
    }

    private static void option(SherlockListActivity screen, RoboMenu menu, int id)
    {
        assertTrue(screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id)));
    }

    /**
     * The path every copy must take: the expanded playlist is listed, a tap opens the episode
     * screen, the context menu streams and downloads, the repeat entries set the player's mode
     * and Refresh expands the playlist again.
     */
    private void drive(int section) throws Exception
    {
        SherlockListActivity screen = openFromLauncher(section);
        String name = screen.getClass().getSimpleName();
        ListView list = screen.getListView();

        // Load finds no saved playlist, so the manager expands the arrays and the stub feed.
        assertEquals(P + name + ".PlaylistManager.action.LOAD", toManager.get(0).getAction());
        assertEquals(P + name + ".PlaylistManager.action.EXPAND", toManager.get(1).getAction());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Introduction", rowText(list, 0, R.id.title));
        assertEquals("Track 1", rowText(list, 1, R.id.title));
        assertEquals("Episode 1", rowText(list, 2, R.id.title));
        // The cache connection asked for this screen's own cache file.
        assertEquals(name + "_cache.dat", cache.get().cacheFileName);

        shadowOf(list).performItemClick(2);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(P + name + "_Episode", opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("TRACK_INDEX", -1));

        contextMenu(list, 1, "Stream");
        Intent play = toPlayer.get(toPlayer.size() - 1);
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));

        String episodeUri = StubHost.URL + "audio/track2.mp3";
        contextMenu(list, 2, "Download");
        assertEquals(episodeUri, toDownloader.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheStatus.QUEUED, cache.get().getStatus(episodeUri));

        RoboMenu menu = new RoboMenu(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        option(screen, menu, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, player.getRepeatMode());
        option(screen, menu, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, player.getRepeatMode());
        option(screen, menu, R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, player.getRepeatMode());

        int expands = toManager.size();
        option(screen, menu, R.id.refresh);
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        pump();
        assertEquals(P + name + ".PlaylistManager.action.EXPAND", toManager.get(expands).getAction());
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void podcast16294() throws Exception
    {
        drive(6);
    }

    @Test
    public void podcast16295() throws Exception
    {
        drive(7);
    }

    @Test
    public void podcast16296() throws Exception
    {
        drive(8);
        // On stop the expanded playlist is saved unless the manager is saving it already.
        controller.stop();
        pump();
        assertEquals(P + "Podcast16296.PlaylistManager.action.SAVE", toManager.get(toManager.size() - 1).getAction());
    }

    @Test
    public void podcast16297() throws Exception
    {
        drive(9);
    }
}
