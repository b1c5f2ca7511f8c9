/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome with a broadcast in CATEGORY_DEFAULT. A load reads a playlist through a
 * PlaylistStore, rejects it when older than a maximum age, and publishes it in the static
 * currentPlaylist. A save writes currentPlaylist to a file, and an expand builds a new playlist
 * from currentPlaylist plus four string-array resources and can save it. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so static helpers can query
 * progress. Cancel requests are handled in onStartCommand, ahead of the queue.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous load, save, and expand requests
 * on a background thread, and communicating the outcome to its caller using broadcasts.
 */
public class Podcast16289_PlaylistManager extends IntentService
{
    /**
     * Intercepted in onStartCommand before the request reaches the worker queue, so it can
     * interrupt a request that is already running.
     */
    private static final String ACTION_CANCEL = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.action.CANCEL";
    /** Extras used to transfer parameters to the {@link IntentService} */
    public static final String EXTRA_PLAYLIST_ID = "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Requires EXTRA_FILENAME and optionally takes EXTRA_MAX_PLAYLISTAGE_MILLISECS.
     */
    private static final String ACTION_LOAD = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.action.LOAD";
    /**
     * Names the storage file in LOAD and SAVE requests, the optional save target of EXPAND, and
     * the file reported in loaded, saved, not-loaded and error broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME";
    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts so receivers can tell why a
     * request ended.
     */
    public static final String EXTRA_STATUS = "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS";
    /**
     * Expands the current playlist, using the four resource-id extras below and optionally
     * EXTRA_FILENAME with EXTRA_SAVE_AFTER_EXPANDING.
     */
    private static final String ACTION_EXPAND = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.action.EXPAND";
    /**
     * Each of the four resource-id extras defaults to 0 when absent, and the expand branch passes
     * all four to getStringArray.
     */
    public static final String EXTRA_FILES_RESID = "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESID = "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESID = "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESID = "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A long read with a one-day default; zero or a negative value turns the age check off.
     */
    public static final String EXTRA_MAX_PLAYLISTAGE_MILLISECS = "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured after a successful expand, and the save goes to the file in EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Saves whatever currentPlaylist holds when the request is processed, not when it was sent.
     */
    private static final String ACTION_SAVE = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.action.SAVE";
    /** The <code>BroadcastReceiver</code> constants used to broadcast multithreaded playlist events */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent with EXTRA_FILENAME only after PlaylistStore.save returns without an IOException.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_PLAYLIST_ID, not a filename; by the time it is sent currentPlaylist already
     * holds the expanded playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when loading ends without a playlist and without cancellation, for example a stale,
     * missing or unreadable file.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Used for invalid arguments, cancellations and load, save or expand failures; EXTRA_STATUS
     * tells them apart.
     */
    public static final String BROADCAST_ERROR = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.broadcast.ERROR";
    /** The PlaylistStore */
    private volatile PlaylistStore playlistStore;
    /** The PlaylistExpander */
    private volatile PlaylistExpander expander;
    /** Once cancelled, the <code>cancelled</code> flag prevents other requests from executing */
    private volatile boolean cancelled;
    /** Status flag */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** The current playlist is owned by the manager */
    private static Playlist currentPlaylist;

    /** The SharedPreferences key and file name for preferences persisted between invocation of this service */
    private static final String PREFS_FILE = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager";
    /** The key used when persisting status to SharedPreferences. */
    private static final String REQUEST_STATUS = "STATUS";


    /**
     * Default constructor for an {@link IntentService}, which simply calls the superclass constructor.
     */
    public Podcast16289_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Podcast16289_PlaylistManager");
    }


    /**
     * Returns the static playlist shared by every instance of this service and by callers; it is
     * null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * Returns the loaded playlist only when the store finishes without cancellation or failure and
     * the data is fresh enough; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Kept in a field rather than a local so onStartCommand and onDestroy can cancel a load in
        // progress.
        playlistStore = new PlaylistStore();

        if (playlistStore != null)
            try
            {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // If the store reports cancellation or failure without throwing, status stays
                // LOADING and null is returned; the caller then decides between a cancellation
                // error and a not-loaded broadcast.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    long playlistAge = currentTime - playlistStore.timestamp;
                    // With the default limit of 86,400,000 ms, a timestamp 90,000,000 ms old gives
                    // STALE, one 3,600,000 ms old gives FRESH, and a timestamp in the future gives
                    // a negative age and therefore STALE unless the limit is zero or less.
                    if ((maxAgeMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis)))
                    {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException fileException)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }


    /**
     * Reads the status last written by setStatus, so other components can check progress without
     * binding to the service; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus;
        SharedPreferences sharedPrefs;

        currentStatus = PlaylistStatus.UNKNOWN;
        sharedPrefs = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (sharedPrefs != null)
            if (sharedPrefs.contains(REQUEST_STATUS))
                currentStatus = PlaylistStatus.valueOf(sharedPrefs.getString(REQUEST_STATUS, PlaylistStatus.UNKNOWN.name()));

        return currentStatus;
    }


    /**
     * Replaces the shared playlist that later SAVE and EXPAND requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it moves
     * through SAVING to SAVED plus a saved broadcast, or to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The new store is kept in the field, and onDestroy leaves it running while status is
            // SAVING.
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore != null)
                try
                {
                    playlistStore.save(this, filename);
                    // Status is updated before the broadcast so a receiver calling getStoredStatus
                    // already sees SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(intent);
                }
                catch (IOException ioException)
                {
                    ioException.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        }
    }


    /**
     * Keeps the field and the stored preference in step; the field feeds the broadcasts and the
     * preference feeds the static queries.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences sharedPrefs;
        sharedPrefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor;
            editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(REQUEST_STATUS, newStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // updated before any broadcast that follows.
                editor.commit();
            }
        }
    }


    /**
     * Includes the current status field, so callers must set the failure status before calling
     * this; null arguments are simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistName != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
        this.sendBroadcast(intent);
    }


    /**
     * True only while an expand request has set EXPANDING and has not yet recorded another status.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    /**
     * Also reads the stored preference, so it reflects the most recent request of any kind.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus;
        currentStatus = getStoredStatus(contextWrapper);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }


    /**
     * Note that an expand with save-after-expanding passes EXPANDING, then EXPANDED, then SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus;
        currentStatus = getStoredStatus(contextWrapper);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    /**
     * On shutdown, any pending or running load or expand is cancelled, but a store that is saving
     * is left alone so the file write is not interrupted.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
            if (playlistStore != null)
                if (playlistStore.isPending() || playlistStore.isRunning())
                {
                    // The cancelled state is written directly into the store's state field, the
                    // same way onStartCommand does it.
                    playlistStore.state = TaskState.CANCELLED;
                }
        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        super.onDestroy();
    }


    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored without changing the status.
        if (intent != null)
        {
            final String action = intent.getAction();

            // Only one thread at a time can be run by the service (processing one Intent)
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true as soon as processing starts.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms and applies when the caller leaves the
                // age out.
                final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_PLAYLISTAGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Cancellation is checked only after loading returns, so a cancel that arrives
                    // mid-load is reported even if the store produced a playlist.
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
                    // The service-wide flag, the store's own state and any leftover expander are
                    // all checked, so a cancel from onStartCommand is caught whichever object it
                    // reached.
                    if (cancelled ||
                            ((playlistStore != null) && playlistStore.isCancelled()) ||
                            ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before broadcasting so receivers can
                            // read it through getCurrentPlaylist straight away.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            Podcast16289_PlaylistManager.this.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else
                    {
                        // status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                        // store failed silently, and receivers get it in EXTRA_STATUS.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        Podcast16289_PlaylistManager.this.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Queued saves may not work as expected, as the save may operate on a different playlist to the one expected!
                setStatus(PlaylistStatus.SAVING);
                // The SAVE branch does not consult the cancelled flag, and savePlaylist sets
                // SAVING again itself.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is stored first, so even a request with no current playlist reports
                // through isExpanding until the error status is written.
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy is taken so that a setCurrentPlaylist call from another thread
                // cannot change the source playlist partway through the expansion.
                Playlist contentPlaylist = currentPlaylist;
                if (contentPlaylist != null)
                {
                    Playlist expandedPlaylist;
                    // Captured up front so error broadcasts can name the playlist even when
                    // expansion returns nothing.
                    String playlistName = contentPlaylist.getId();
                    Resources resources;
                    String[] fileNamesArray, trackTitlesArray, descriptionsArray, trackTypesArray;
                    int fileNamedId = 0, trackTitlesId = 0, descriptionsId = 0, trackTypesId = 0;
                    // The caller must supply valid array resource ids, because getStringArray
                    // throws Resources.NotFoundException for an id it cannot resolve, such as the
                    // default 0.
                    fileNamedId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    trackTitlesId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still lets the flag through here, since "".equals(null)
                    // is false, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Once a cancel has been seen, every later expand on this service instance is
                    // refused here.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, contentPlaylist.getId());
                        expandedPlaylist = null;
                    }
                    else
                    {
                        if (contentPlaylist != null)
                        {
                            resources = getResources();
                            if (resources != null)
                            {
                                // A fresh expander is stored in the field so onStartCommand and
                                // onDestroy can cancel it while build runs.
                                expander = new PlaylistExpander(contentPlaylist.getId(), contentPlaylist.getName());
                                if (expander != null)
                                {
                                    fileNamesArray = resources.getStringArray(fileNamedId);
                                    trackTitlesArray = resources.getStringArray(trackTitlesId);
                                    descriptionsArray = resources.getStringArray(descriptionsId);
                                    trackTypesArray = resources.getStringArray(trackTypesId);
                                    // The builder copies base path, tracks, description and
                                    // options from the source playlist and adds entries from the
                                    // four resource arrays; build is where a cancel can take
                                    // effect.
                                    expandedPlaylist = expander
                                        .withBasePath(contentPlaylist.getBasePath())
                                        .withTracks(contentPlaylist.getTracks())
                                        .setDescription(contentPlaylist.getDescription())
                                        .withOptions(contentPlaylist.getOptions())
                                        .withResources(fileNamesArray, trackTitlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                                }
                                else
                                    expandedPlaylist = null;
                            }
                            else
                                expandedPlaylist = null;
                        }
                        else
                            expandedPlaylist = null;
                    }
                    // CANCELLED_EXPANDING can only be the status at this point if the cancelled
                    // branch above set it, so checking it avoids a second error broadcast.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // Already reported when the request was blocked above.
                    }
                    else if ((expander != null) && expander.isCancelled())
                    {
                        // This catches a cancel that reached the expander while build was running,
                        // after the cancelled check had already passed.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistName);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null)
                        {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so a later SAVE or EXPAND works on the expanded result.
                            currentPlaylist = expandedPlaylist;
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            Podcast16289_PlaylistManager.this.sendBroadcast(playlistLoadedIntent);
                        }

                        // The save runs after the expanded broadcast, so the final stored status
                        // becomes SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);
                    }
                    else
                    {
                        // This is reached when build returns null without the expander being
                        // cancelled.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistName);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // The cancelled flag is already set in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        // This runs on the main thread as each start request arrives, before IntentService queues
        // the intent for onHandleIntent.
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // The volatile flag is seen by the worker thread and blocks later EXPAND requests,
                // and it makes a running LOAD report CANCELLED_LOADING.
                this.cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = TaskState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf() with no start id stops the service no matter what other requests are
                // still queued.
                this.stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startID);
    }
}
