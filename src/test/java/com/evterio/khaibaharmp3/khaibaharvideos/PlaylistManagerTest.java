/*
 * Drives the per-podcast playlist manager services with action intents and checks the broadcasts
 * they answer with, the playlist they leave as current and the files they write. setUp starts the
 * stub host and registers one receiver for the broadcast names of podcasts 16288 to 16299; the
 * receiver records each broadcast's last name segment and its STATUS extra. send addresses an
 * action intent to a manager class, runs it through Robolectric's IntentService controller, then
 * idles the main looper so the manager's broadcasts arrive before the assertions. Each test sets
 * or clears the manager's current playlist before sending, since EXPAND and SAVE work on it.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubhost.StubHost;

/** The playlist managers driven by the intents their list screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Package prefix shared by every action, broadcast and extra name built in this class.
     */
    private static final String P = "com.evterio.khaibaharmp3.khaibaharvideos.";
    /**
     * Extra keys are this prefix plus a key name, for example EXTRA + "FILENAME" or EXTRA +
     * "STATUS".
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast names in arrival order, so a test can compare both which broadcasts came and their
     * order through one toString, such as "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]".
     */
    private final List<String> broadcasts = new ArrayList<String>();
    /**
     * STATUS extra of the latest broadcast only; each delivery overwrites it, and a broadcast
     * without that extra sets it to null.
     */
    private String status;

    @Before
    public void setUp() throws Exception
    {
        // Started before each test so feed fetches succeed; the failure test stops it itself
        // before sending.
        StubHost.start();
        IntentFilter filter = new IntentFilter();
        // Podcasts 16288 through 16299 inclusive, twelve numbers times five names, so whichever
        // manager a test uses is heard.
        for (int n = 16288; n <= 16299; n++)
        {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            {
                filter.addAction(P + "Podcast" + n + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // Keeps only the text after the last dot, so an action ending in
                // ".broadcast.PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED".
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
                status = intent.getStringExtra(EXTRA + "STATUS");
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        StubHost.stop();
    }

    /** Runs one intent through the manager as the IntentService worker does. */
    private <T extends IntentService> void send(Class<T> manager, int n, String action, Intent extras)
    {
        // Same pattern as the broadcasts with "action." in their place: n 16290 and action
        // "EXPAND" give P + "Podcast16290.PlaylistManager.action.EXPAND".
        Intent intent = new Intent(P + "Podcast" + n + ".PlaylistManager.action." + action, null, app, manager);
        if (extras != null)
        {
            // Copies the extras onto the intent, so the manager sees the keys that file and
            // putExtra placed.
            intent.putExtras(extras);
        }
        // handleIntent runs the work synchronously on the test thread; idling the main looper
        // afterwards lets queued broadcasts reach the receiver, without which broadcasts would
        // still be empty at the assertions.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Intent file(String name)
    {
        // A bare intent that only carries extras; callers chain further putExtra calls onto it
        // before send copies them.
        return new Intent().putExtra(EXTRA + "FILENAME", name);
    }

    private static Playlist shell(String folder)
    {
        // A playlist with a folder id and no tracks, so an EXPAND has only the resource arrays and
        // the feed to fill it from.
        return new PlaylistExpander(RuntimeEnvironment.getApplication()).setFolder(folder)
                .setExpandMode(ExpandMode.MANUAL).setShuffleMode(ShuffleMode.SEQUENTIAL)
                .setRepeatMode(RepeatMode.OFF).build();
    }

    @Test
    public void expandAddsTheFeedItemsToTheArrayTracksThenSaves() throws Exception
    {
        // EXPAND works on the manager's current playlist, so it must be set first; the id
        // assertion below shows the expanded playlist keeps this folder.
        Podcast16290_PlaylistManager.setCurrentPlaylist(shell("Podcast16290/podcast_playlist_538926_454869_16290"));
        Intent extras = file("Podcast16290_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast16290_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast16290_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast16290_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast16290_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes the manager save right after expanding, which is why two
        // broadcasts are expected in that order.
        send(Podcast16290_PlaylistManager.class, 16290, "EXPAND", extras);

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        Playlist playlist = Podcast16290_PlaylistManager.getCurrentPlaylist();
        assertEquals("Podcast16290/podcast_playlist_538926_454869_16290", playlist.getId());
        // Three items: an asset from the arrays, a remote track from the arrays, and the episode
        // read from the feed.
        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("http://localhost:8765/audio/track1.mp3", playlist.getItem(1).getUri());
        AudioItem episode = playlist.getItem(2);
        assertEquals("http://localhost:8765/audio/track2.mp3", episode.getUri());
        assertEquals("Episode 1", episode.getTitle());
        assertEquals("First episode of podcast 16290", episode.getDescription());
        // The feed episode carries its own title, description, duration in seconds and a date that
        // DateParser can read.
        assertEquals(65, episode.getDuration());
        assertNotNull(DateParser.parse(episode.getDate()));
        assertTrue(episode.isDownloadable());
        // The save leaves both a stored SAVED status and the named file in the app's files
        // directory.
        assertEquals(PlaylistStatus.SAVED, Podcast16290_PlaylistManager.getStoredStatus(app));
        assertTrue(app.getFileStreamPath("Podcast16290_playlist.json").isFile());
    }

    @Test
    public void expandFailsWhenTheFeedCannotBeFetched()
    {
        // With the host down the feed fetch fails, giving a single ERROR with ERROR_EXPANDING and
        // no PLAYLIST_SAVED.
        StubHost.stop();
        Podcast16293_PlaylistManager.setCurrentPlaylist(shell("Podcast16293/podcast_playlist_538926_454869_16293"));
        Intent extras = file("Podcast16293_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast16293_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast16293_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast16293_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast16293_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        send(Podcast16293_PlaylistManager.class, 16293, "EXPAND", extras);

        assertEquals("[ERROR]", broadcasts.toString());
        assertEquals("ERROR_EXPANDING", status);
    }

    @Test
    public void expandAfterCancelIsReportedCancelledOnce()
    {
        Podcast16290_PlaylistManager.setCurrentPlaylist(shell("Podcast16290/podcast_playlist_538926_454869_16290"));
        Intent expand = new Intent(P + "Podcast16290.PlaylistManager.action.EXPAND", null, app, Podcast16290_PlaylistManager.class)
                .putExtras(file("Podcast16290_playlist.json"));
        // create only builds the service, so the CANCEL below reaches onStartCommand before the
        // EXPAND is handled.
        IntentServiceController<Podcast16290_PlaylistManager> manager = Robolectric.buildIntentService(Podcast16290_PlaylistManager.class, expand).create();
        manager.get().onStartCommand(new Intent(P + "Podcast16290.PlaylistManager.action.CANCEL"), 0, 1);
        // The EXPAND now runs after the cancel and is reported once, as ERROR with
        // CANCELLED_EXPANDING.
        manager.handleIntent();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("[ERROR]", broadcasts.toString());
        assertEquals("CANCELLED_EXPANDING", status);
    }

    @Test
    public void saveWritesAFileThatLoadReadsBack() throws Exception
    {
        // Sets shuffle, repeat, an episode activity and a current index, so the JSON comparison
        // below covers more than the default values.
        Playlist saved = new PlaylistExpander(app).setFolder("Podcast16299/podcast_playlist_538926_454869_16299")
                .setTracks(app, R.array.Podcast16299_track_files, R.array.Podcast16299_track_titles,
                        R.array.Podcast16299_track_descriptions, R.array.Podcast16299_track_types)
                .setExpandMode(ExpandMode.MANUAL).setShuffleMode(ShuffleMode.SHUFFLE)
                .setRepeatMode(RepeatMode.ALL_TRACKS)
                .setEpisodeActivity(P + "Podcast16299_Episode").build();
        saved.setCurrentIndex(1);
        Podcast16299_PlaylistManager.setCurrentPlaylist(saved);
        send(Podcast16299_PlaylistManager.class, 16299, "SAVE", file("Podcast16299_playlist.json"));
        // Clearing the current playlist means LOAD can only pass the comparison by rebuilding it
        // from the file.
        Podcast16299_PlaylistManager.setCurrentPlaylist(null);

        send(Podcast16299_PlaylistManager.class, 16299, "LOAD", file("Podcast16299_playlist.json"));

        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED]", broadcasts.toString());
        Playlist loaded = Podcast16299_PlaylistManager.getCurrentPlaylist();
        // Equal JSON text shows every field that toJson writes came back from the saved file.
        assertEquals(saved.toJson().toString(), loaded.toJson().toString());
        // A file written moments ago is loaded with status FRESH, unlike the older file in the
        // stale test.
        assertEquals(PlaylistStatus.FRESH, Podcast16299_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadWithoutAFileIsNotFound()
    {
        // No file of this name is written in this test, so LOAD answers PLAYLIST_NOT_LOADED with
        // NOT_FOUND.
        send(Podcast16288_PlaylistManager.class, 16288, "LOAD", file("Podcast16288_playlist.json"));

        assertEquals("[PLAYLIST_NOT_LOADED]", broadcasts.toString());
        assertEquals("NOT_FOUND", status);
    }

    @Test
    public void loadOfAnOldFileIsStale() throws Exception
    {
        // Writes the saved-file layout by hand: a JSON object holding a millisecond timestamp and
        // the playlist's JSON.
        FileOutputStream out = app.openFileOutput("Podcast16297_playlist.json", Context.MODE_PRIVATE);
        // 25 × 60 × 60 × 1000 = 90,000,000 ms, an hour more than a day; the long literal keeps the
        // product a long.
        long dayAndHourAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        out.write(("{\"timestamp\":" + dayAndHourAgo + ",\"playlist\":"
                + shell("Podcast16297/podcast_playlist_538926_454869_16297").toJson() + "}").getBytes("UTF-8"));
        out.close();

        // A readable file with this old timestamp is still refused, as PLAYLIST_NOT_LOADED with
        // STALE.
        send(Podcast16297_PlaylistManager.class, 16297, "LOAD", file("Podcast16297_playlist.json"));

        assertEquals("[PLAYLIST_NOT_LOADED]", broadcasts.toString());
        assertEquals("STALE", status);
    }
}
