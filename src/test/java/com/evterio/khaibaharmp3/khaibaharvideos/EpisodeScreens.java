package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import stubhost.StubHost;

/**
 * Opens an episode screen as its list screen does (the manager's playlist in its static slot,
 * TRACK_INDEX in the intent) with the real AudioService and AudioCacheService bound, and runs the
 * services the screen starts. Used by the Podcast162NN episode tests.
 */
final class EpisodeScreens
{
    static final String P = "com.evterio.khaibaharmp3.khaibaharvideos.";
    /** The feed item the stub host serves for every podcast: third track after expanding. */
    static final String EPISODE = StubHost.URL + "audio/track2.mp3";

    final Application app = RuntimeEnvironment.getApplication();
    private final HashMap<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    final AudioService player;
    final AudioCacheService cache;
    private int startId;
    /** The screen last opened. */
    ActivityController<? extends Activity> screenController;
    /** The cache files AudioCacheService has loaded. */
    private final List<String> loaded = new ArrayList<>();

    EpisodeScreens() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StubHost.start();
        // MediaPlayer plays nothing here: every data source is a 65 s track, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new MediaInfo(65000, 0));
        player = (AudioService) bindable(AudioService.class, P + "audio.action.START");
        cache = (AudioCacheService) bindable(AudioCacheService.class, P + "AudioCache.action.START");
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                loaded.add(intent.getStringExtra(P + "extra.FILENAME"));
            }
        }, filter(P + "AudioCache.broadcast.LOADED"));
    }

    private static IntentFilter filter(String action)
    {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    void close()
    {
        StubHost.stop();
    }

    /** A running service that the screen's bindService with this action is connected to. */
    private Service bindable(Class<? extends Service> type, String action)
    {
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type, controller);
        // As the screens' START intents: player type 2, which the player's broadcasts echo.
        Intent intent = new Intent(action, null, app, type).putExtra(P + "extra.PLAYER_TYPE", 2);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), controller.get().onBind(intent));
        return controller.get();
    }

    /**
     * The list screen's playlist: its manager expands the podcast's tracks with the stub feed and
     * keeps the result in its static slot (intro, track 1, then the feed's episode).
     */
    <M extends IntentService> void expand(Class<M> manager, int n, Consumer<Playlist> slot)
    {
        slot.accept(new PlaylistExpander(app).setFolder("Podcast" + n + "/podcast_playlist_538926_454869_" + n).build());
        String extra = P + "PlaylistManager.extra.";
        Intent intent = new Intent(P + "Podcast" + n + ".PlaylistManager.action.EXPAND", null, app, manager)
                .putExtra(extra + "FILENAME", "Podcast" + n + "_playlist.json")
                .putExtra(extra + "FILES_RES_ID", res("Podcast" + n + "_track_files"))
                .putExtra(extra + "TITLES_RES_ID", res("Podcast" + n + "_track_titles"))
                .putExtra(extra + "DESCRIPTIONS_RES_ID", res("Podcast" + n + "_track_descriptions"))
                .putExtra(extra + "TRACK_TYPES_RES_ID", res("Podcast" + n + "_track_types"));
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        idle();
    }

    /** A playlist of the given tracks in podcast n's folder, as a list screen hands it over. */
    static Playlist playlist(int n, AudioItem... tracks)
    {
        return new Playlist("Podcast" + n + "/podcast_playlist_538926_454869_" + n, Arrays.asList(tracks));
    }

    /** A track of the stub host's at path. */
    static AudioItem remote(String path, String title, String date)
    {
        return new AudioItem(StubHost.URL + path, title, title + " notes", "", "", date, 60, TrackType.REMOTE);
    }

    private int res(String name)
    {
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    /**
     * Starts the episode screen with TRACK_INDEX, as the list screen's click does, and waits for
     * the cache file its cache connection asks for.
     */
    <A extends Activity> A open(Class<A> screen, int track) throws Exception
    {
        Intent intent = new Intent(app, screen).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("TRACK_INDEX", track);
        screenController = Robolectric.buildActivity(screen, intent).setup();
        A activity = screen.cast(screenController.get());
        pump(() -> loaded.size() > 0);
        return activity;
    }

    /** The screen shows the feed's episode of podcast n, the third of three tracks. */
    static void showsTheEpisode(Activity screen, int n)
    {
        assertEquals("Episode 1", text(screen, R.id.title_text));
        assertEquals(screen.getString(R.string.x_of_y, 3, 3), text(screen, R.id.track_text));
        assertEquals("First episode of podcast " + n, text(screen, R.id.description_text));
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service intent sent, still to run: it must be for service, with action. */
    Intent sent(Class<? extends Service> service, String action)
    {
        Intent intent = shadowOf(app).peekNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** Drops the next service intent sent, so that it never runs. */
    void drop()
    {
        shadowOf(app).getNextStartedService();
    }

    /** Runs the started services and the main looper until done holds. */
    void pump(BooleanSupplier done) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null)
                {
                    controller = Robolectric.buildService(type).create();
                    services.put(type, controller);
                }
                controller.withIntent(started).startCommand(0, ++startId);
            }
            idle();
            Thread.sleep(10);
        }
    }

    static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A drag of the seek bar by the user to ms: touch, move, release. */
    static void drag(Activity activity, int ms)
    {
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(ms);
        listener.onProgressChanged(bar, ms, true);
        listener.onStopTrackingTouch(bar);
    }

    /** The options menu as it is shown: created, then prepared. */
    static RoboMenu menu(Activity activity)
    {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Picks a visible options menu item. */
    static void pick(Activity activity, int id)
    {
        RoboMenu menu = menu(activity);
        assertTrue(menu.findItem(id).isVisible());
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    /** What FileDownloader broadcasts when the transfer of uri starts (name DOWNLOADING) or ends. */
    void downloader(String name, String uri)
    {
        app.sendBroadcast(new Intent(P + "FileDownloader.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TO_PATH", cache.getFilePath(uri)));
        idle();
    }

    String label(CacheStatus status)
    {
        return status.getLabel(app);
    }

    /**
     * Play sends AudioService PLAY for the shown track, and the Playing broadcast shows Pause; a
     * drag moves the player and the time text (and the saved position, where the screen saves a
     * drag while playing); Pause sends PAUSE, and the
     * Paused broadcast shows Play and makes the elapsed time blink.
     */
    void playSeekPause(Activity screen, int track, String uri, boolean savesDrag) throws Exception
    {
        play(screen, track);
        drag(screen, 30000);
        assertEquals("0:30", text(screen, R.id.time_current));
        if (savesDrag)
        {
            assertEquals(30000, cache.getProgress(uri));
        }
        idle();
        assertEquals(30, player.getPosition() / 1000);
        pause(screen);
    }

    /** Play sends AudioService PLAY (returned) for track; the Playing broadcast shows Pause. */
    Intent play(Activity screen, int track) throws Exception
    {
        screen.findViewById(R.id.play).performClick();
        Intent play = sent(AudioService.class, P + "audio.action.PLAY");
        assertEquals(track, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        pump(() -> player.isPlaying());
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertTrue(shown(screen, R.id.time_current));
        return play;
    }

    /** Pause sends PAUSE; the Paused broadcast shows Play and makes the elapsed time blink. */
    void pause(Activity screen) throws Exception
    {
        screen.findViewById(R.id.pause).performClick();
        sent(AudioService.class, P + "audio.action.PAUSE");
        pump(() -> player.isPaused());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(screen, R.id.time_current));
    }

    /**
     * Download reaches AudioCacheService, which queues the file for FileDownloader, and the status
     * follows the transfer; Cancel download stops it; a second download lands in the cache and the
     * options menu offers Delete; the long-press menu's Delete removes it, and its notice gives way
     * after 4.5 s.
     */
    void downloadCancelDelete(Activity screen, String uri, String statusAfterDelete) throws Exception
    {
        pick(screen, R.id.download);
        sent(FileDownloader.class, null);
        drop();
        assertEquals(CacheStatus.QUEUED, cache.getStatus(uri));
        downloader("DOWNLOADING", uri);
        assertEquals(label(CacheStatus.DOWNLOADING), text(screen, R.id.status_text));

        pick(screen, R.id.cancel_download);
        sent(FileDownloader.class, P + "FileDownloader.action.CANCEL");
        drop();
        downloader("CANCELLED", uri);
        assertEquals(label(CacheStatus.CANCELLED), text(screen, R.id.status_text));

        pick(screen, R.id.download);
        pump(() -> cache.isCached(uri));
        idle();
        assertEquals(label(CacheStatus.DOWNLOADED), text(screen, R.id.status_text));
        assertTrue(menu(screen).findItem(R.id.delete).isVisible());

        assertTrue(screen.onContextItemSelected(new RoboMenuItem(19)));
        pump(() -> text(screen, R.id.status_text).equals(app.getString(R.string.status_deleted)));
        assertFalse(cache.isCached(uri));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals(statusAfterDelete, text(screen, R.id.status_text));
    }

    /**
     * The options menu's Download lands the shown track's file in the cache and the status says
     * so; its Delete removes the file.
     */
    void downloadDelete(Activity screen, String uri) throws Exception
    {
        shadowOf(screen).clickMenuItem(R.id.download);
        pump(() -> label(CacheStatus.DOWNLOADED).equals(text(screen, R.id.status_text)));
        assertTrue(cache.isCached(uri));
        pick(screen, R.id.delete);
        pump(() -> app.getString(R.string.status_deleted).equals(text(screen, R.id.status_text)));
        assertFalse(cache.isCached(uri));
    }

    /** Stopping the screen unbinds both services. */
    void stopUnbindsBoth()
    {
        screenController.pause().stop();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }
}
