/*
 * Robolectric tests that drive AudioCacheService through the intents and calls the screens use,
 * and check it by the broadcasts it sends and by its query methods. setUp mounts the fake external
 * storage, starts the stub host and creates the service, then records every cache broadcast in
 * arrival order. Each test sends an action, and await pumps queued service starts and the main
 * looper until the wanted broadcast appears. Any service started along the way is created once and
 * reused for later intents.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import stubhost.StubHost;

/** AudioCacheService driven by the screens' intents, against the stub host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String P = "com.evterio.khaibaharmp3.khaibaharvideos.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** One running instance per service class, as Android keeps them. */
    private final HashMap<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every recorded broadcast since setUp or the last clear, in arrival order; await returns the
     * first one that matches.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService service;
    /**
     * Counted up across all services, so each delivered intent gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception
    {
        // Downloads need mounted, writable external storage, so it is set before the service is
        // created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StubHost.start();
        // Created but not started: intents reach it only when pump delivers them.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, controller);
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        // Only these broadcast actions are recorded; a test that awaits any other action would
        // time out.
        for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"})
        {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        StubHost.stop();
    }

    /** Sends an intent to AudioCacheService as the screens do. */
    private void send(String action, String uri)
    {
        // Robolectric only queues this start; nothing runs until pump hands the intent to the
        // service's controller.
        Intent intent = new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra.FROM_URI", uri);
        app.startService(intent);
    }

    /**
     * Runs the started services and the main looper until the cache broadcasts the given action,
     * and returns that broadcast.
     */
    private Intent await(String name) throws Exception
    {
        String action = P + "AudioCache.broadcast." + name;
        // Earlier broadcasts also match, so tests clear the list before awaiting an action a
        // second time.
        pump(() -> broadcasts.stream().anyMatch(i -> action.equals(i.getAction())));
        return broadcasts.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }

    private void pump(BooleanSupplier done) throws Exception
    {
        // Ten seconds for the whole wait; once it passes, the assert fails the test with "timed
        // out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains every queued startService intent, including ones the cache itself sends to
            // other services.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> controller = services.get(type);
                // A service class not seen before gets one controller, kept in the map so later
                // intents reach the same instance.
                if (controller == null)
                {
                    controller = Robolectric.buildService(type).create();
                    services.put(type, controller);
                }
                controller.withIntent(started).startCommand(0, ++startId);
            }
            // Runs what was posted to the main thread, such as results handed back from worker
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
            // A short sleep lets background work, like a running download, progress between
            // checks.
            Thread.sleep(10);
        }
    }

    private Intent download(String uri) throws Exception
    {
        send("DOWNLOAD", uri);
        return await("DOWNLOADED");
    }

    @Test
    public void downloadLandsInTheCacheAndIsThenAnsweredFromIt() throws Exception
    {
        String uri = StubHost.URL + "audio/track1.mp3";
        Intent downloaded = download(uri);

        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        // The cached file must match, byte for byte, the file the stub host serves from
        // stubs/files.
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/audio/track1.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), service.getFilePath(uri));
        assertTrue(service.isCached(uri));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));

        // A second DOWNLOAD of a cached uri with AUTOPLAY must not fetch again: it answers
        // ALREADY_IN_CACHE with the same path, passes the flag back and sets READY.
        Intent autoplay = new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action.DOWNLOAD");
        app.startService(autoplay.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true));
        Intent answer = await("ALREADY_IN_CACHE");
        assertEquals(file.getPath(), answer.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(answer.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertEquals(CacheStatus.READY, service.getStatus(uri));
    }

    @Test
    public void aWebPageIsRefusedWithAnError() throws Exception
    {
        // A web page is not audio: the error must name its text/html content type, and no cached
        // entry or file may remain.
        String uri = StubHost.URL + "page.html";
        send("DOWNLOAD", uri);
        Intent error = await("ERROR");

        assertEquals(uri, error.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheStatus.ERROR, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        // The test needs this uri to still be transferring when DOWNLOADING arrives, so the cancel
        // hits a running download.
        String uri = StubHost.URL + "live.mp3";
        send("DOWNLOAD", uri);
        await("DOWNLOADING");
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus(uri));

        // Cancel is a direct call, not an intent, and no broadcast is awaited for it; pump polls
        // the status instead.
        service.cancelDownload(uri);
        pump(() -> service.getStatus(uri) == CacheStatus.CANCELLED);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheEntry() throws Exception
    {
        String uri = StubHost.URL + "audio/track2.mp3";
        File file = new File(download(uri).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(file.exists());

        // DELETE must remove both the file on disk and the cache entry, and echo the uri in
        // DELETED.
        send("DELETE", uri);
        Intent deleted = await("DELETED");
        assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void aSavedCacheLoadsBackAndAMissingFileLoadsEmpty() throws Exception
    {
        String uri = StubHost.URL + "audio/track3.mp3";
        String path = download(uri).getStringExtra(P + "extra.TO_PATH");
        // Progress 1234 ms and PAUSED are set before saving, so the reload can show that both
        // survive the file.
        service.setProgressStatus(uri, 1234, CacheStatus.PAUSED);
        Intent save = new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action.SAVE_CACHE");
        app.startService(save.putExtra(P + "extra.FILENAME", "Podcast16288_cache.dat"));
        assertEquals("Podcast16288_cache.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));

        // A new service starts with nothing: a file never saved loads as an empty cache.
        services.remove(AudioCacheService.class).destroy();
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, controller);
        service = controller.get();
        broadcasts.clear();
        // Podcast16289_cache.dat was never saved, yet loading it must still broadcast LOADED with
        // an empty cache.
        service.requestCache("Podcast16289_cache.dat");
        assertEquals("Podcast16289_cache.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertFalse(service.contains(uri));

        // Switching files saves the current one, then loads the other.
        broadcasts.clear();
        service.requestCache("Podcast16288_cache.dat");
        assertEquals("Podcast16288_cache.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        // The entry comes back with the same file path, progress and status it was saved with.
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getFilePath(uri));
        assertEquals(1234, service.getProgress(uri));
        assertEquals(CacheStatus.PAUSED, service.getStatus(uri));
    }
}
