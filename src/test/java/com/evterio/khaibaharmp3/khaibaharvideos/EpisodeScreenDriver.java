package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubhost.StubHost;

/**
 * Opens an episode screen as its list screen does (the playlist in the manager's static slot,
 * TRACK_INDEX in the intent) with the real AudioService and AudioCacheService bound to it, and
 * runs the services the screen starts, against the stub host.
 */
final class EpisodeScreenDriver
{
    static final String P = "com.evterio.khaibaharmp3.khaibaharvideos.";
    /** Length of every track the player prepares, in ms. */
    static final int LENGTH = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    /** Every intent the screen (or a service) started, in order. */
    final List<Intent> started = new ArrayList<>();
    final AudioCacheService cache;
    final AudioService player;
    private final HashMap<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    EpisodeScreenDriver() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        startStubHost();
        cache = create(AudioCacheService.class);
        bindTo(cache, P + "AudioCache.action.START");
        player = create(AudioService.class);
        bindTo(player, P + "audio.action.START");
    }

    /** The port may be held a while by another run on this machine: wait for it. */
    private static void startStubHost() throws Exception
    {
        for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(500))
        {
            try
            {
                StubHost.start();
                return;
            }
            catch (java.net.BindException e)
            {
                if (System.currentTimeMillis() > end)
                {
                    throw e;
                }
            }
        }
    }

    void close()
    {
        StubHost.stop();
    }

    private <S extends Service> S create(Class<S> type)
    {
        ServiceController<S> controller = Robolectric.buildService(type).create();
        services.put(type, controller);
        return controller.get();
    }

    /** Binds made with the START intent of the service reach this instance. */
    private void bindTo(Service service, String action)
    {
        Intent start = new Intent(action, null, app, service.getClass());
        start.putExtra(P + "extra.PLAYER_TYPE", 2);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, service.getClass()), service.onBind(start));
    }

    /** A playlist of the given tracks, as the list screen hands it over. */
    static Playlist playlist(String folder, AudioItem... tracks)
    {
        return new Playlist(folder, java.util.Arrays.asList(tracks));
    }

    static AudioItem remote(String path, String title, String date)
    {
        return new AudioItem(StubHost.URL + path, title, title + " notes", "", "", date, 60, TrackType.REMOTE);
    }

    /**
     * Starts the screen with TRACK_INDEX and runs it until the services are bound and the cache
     * has loaded the screen's own file (PodcastNNNNN_cache.dat).
     */
    <T extends Activity> ActivityController<T> open(Class<T> screen, int trackIndex) throws Exception
    {
        Intent intent = new Intent(app, screen);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        String file = screen.getSimpleName().replace("_Episode", "_cache.dat");
        pump(() -> file.equals(cache.cacheFileName));
        return controller;
    }

    /** The intents started for the given service so far. */
    List<Intent> startedFor(Class<?> type)
    {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : started)
        {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
            {
                list.add(intent);
            }
        }
        return list;
    }

    /**
     * Runs the started services and the main looper until done holds and nothing is left to run.
     */
    void pump(BooleanSupplier done) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        boolean ran = true;
        while (ran || !done.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ran = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            {
                ran = true;
                started.add(intent);
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null)
                {
                    controller = Robolectric.buildService(type).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity screen, int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Drags the seek bar to progress, as a user does. */
    static void drag(Activity screen, int progress)
    {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }
}
