/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. onStartCommand sees every intent first on the main thread:
 * a CANCEL intent sets the cancelled flag, marks any store or expander task cancelled and stops
 * the service, and every intent is then passed on for onHandleIntent. LOAD reads a file through
 * PlaylistStore and, if it is fresh enough, makes it the static current playlist. EXPAND builds a
 * new playlist from the current one plus four string-array resources and can then save it, and
 * SAVE writes the current playlist to a named file. Every state change goes through setStatus,
 * which keeps the status in a field for broadcasts and in private SharedPreferences so the static
 * getStatus helpers can read it without a service instance.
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
 * An {@link IntentService} subclass for loading/expanding/saving playlists,
 * in a separate thread.
 */
public class Podcast16298_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file holding the last status; the other manager class uses a
     * different name, so the two statuses are kept apart.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Actions are matched exactly in onHandleIntent and onStartCommand; an intent with any other
     * action is ignored by both.
     */
    private static final String ACTION_LOAD = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts, each sent with CATEGORY_DEFAULT. ERROR covers bad input, failures and
     * cancellation alike, and receivers tell these apart by the EXTRA_STATUS value.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys carry no class-specific part, unlike the action and broadcast names, so both
     * manager classes read and write the same keys.
     */
    private static final String EXTRA_FILENAME = "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it on success,
     * while EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist call must come first.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and save, which gives the main thread a handle for marking the running
     * task CANCELLED.
     */
    private volatile PlaylistStore storage;

    private volatile PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the stored playlist is fresh. Stale, not found, an IO error, and a
     * cancelled or failed load all give null. The cancelled and failed cases leave the status at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        storage = new PlaylistStore();
        if (null != storage) {
            try {
                // Taken before the load, so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled or failed task skips both branches, leaving the status at LOADING
                // and the result null; onHandleIntent then checks the cancel flags.
                if (!(storage.isCancelled() || storage.hasFailed())) {
                    long age = now - storage.timestamp;
                    // A maxAge of zero or less turns off the age check. With the one-day default
                    // of 86,400,000 ms, a file stamped two hours earlier has an age of 7,200,000
                    // and is fresh; a timestamp later than now gives a negative age and counts as
                    // stale.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the value that setStatus last committed, so callers see the state of the most
        // recent request even when no service instance is alive; with no stored key the result is
        // UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (null != prefs && prefs.contains(STATUS)) {
            String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf maps the stored enum name back to a constant and throws
            // IllegalArgumentException for a name that matches none.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the store entirely and falls through
        // to the ERROR_SAVING path at the end.
        if (null != playlist && !(null == filename || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            storage = new PlaylistStore(playlist);
            if (null != storage) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    // Returning here keeps the error broadcast below from following a successful
                    // save; an IOException falls through to it instead.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcasts, while the preference is what the static getStatus
        // readers see.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(Podcast16298_PlaylistManager.PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows this call.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus first for the broadcast to name
        // the right cause.
        intent.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id is left out of the intent instead of being sent as a null extra.
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers read only the stored preference, so they reflect the last status any instance
     * committed, which can be left over from an earlier run.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Podcast16298_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Podcast16298_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If the storage task is still pending or running, then cancel it,
        // unless we are in the SAVING state (in which case allow it to finish)
        if (status != PlaylistStatus.SAVING
                && null != storage && (storage.isPending() || storage.isRunning())) {
            storage.state = TaskState.CANCELLED;
        }

        // If the expander task is still pending or running, then cancel it
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // No (null) intent given, so just return
        if (null == intent) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Load playlist
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The value is in milliseconds. With no extra it is one day, and a value of zero or
            // less makes any stored playlist count as fresh.
            long maxSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            // A missing or empty filename fails before storage is touched; broadcastError then
            // omits a null filename but sends an empty one.
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxSecs);
                // Checked before the null test, so a load cut short by CANCEL reports
                // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                if (cancelled || (null != storage && storage.isCancelled()) || (null != expander && expander.isCancelled())) {
                    // If we were cancelled, or if the storage task or the expander task
                    // was cancelled, then broadcast that we cancelled the load
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (null == playlist) {
                    // Playlist is null, so broadcast that playlist was NOT loaded
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING after a
                    // failed load. Receivers use it to tell why nothing loaded.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                } else {
                    // We have a loaded playlist, so broadcast that we loaded it
                    if (null != playlist) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set current playlist to the one just loaded
                        currentPlaylist = playlist;

                        // Broadcast that a playlist has been loaded
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand playlist
            setStatus(PlaylistStatus.EXPANDING);

            String playlistId = null;
            Playlist expandedPlaylist = null;

            // Read once into a local, so the checks and the build below all use the same playlist
            // even if setCurrentPlaylist replaces the static in the meantime.
            Playlist playlist = currentPlaylist;
            if (null == playlist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                playlistId = playlist.getId();

                // Each id defaults to 0 when absent. All four are passed to getStringArray, which
                // throws Resources.NotFoundException for an id with no such resource.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag to be set. A null filename still passes the empty-string
                // test here, and savePlaylist then turns it into ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // This only catches a CANCEL that arrived before this point; one arriving during
                // the build is caught through expander.isCancelled below.
                if (cancelled) {
                    // We have a playlist, but we were cancelled, so broadcast expanding was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.getId());
                    return;
                } else if (null != playlist) {
                    Resources res = getResources();
                    if (null != res) {
                        expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                        if (null != expander) {
                            String[] filesResIdsMap       = res.getStringArray(filesResId);
                            String[] titlesResIdsMap      = res.getStringArray(titlesResId);
                            String[] descriptionsResIdsMap= res.getStringArray(descriptionsResId);
                            String[] trackTypesResIdsMap  = res.getStringArray(trackTypesResId);

                            // The builder takes the source playlist's tracks, options, metadata
                            // and source plus the four resource arrays; a null result from build
                            // is reported below as an expansion error.
                            expandedPlaylist = expander.withTracks(playlist.getTracks())
                                    .withOptions(playlist.getOptions())
                                    .withMetadata(playlist.getMetadata())
                                    .withSource(playlist.getSource())
                                    .withResources(filesResIdsMap, titlesResIdsMap, descriptionsResIdsMap, trackTypesResIdsMap)
                                    .build();
                        }
                    }
                }
                // If the expander task was cancelled, then broadcast that we cancelled expanding;
                // if nothing was expanded, then broadcast an error
                if (null != expander && expander.isCancelled()) {
                    // A cancelled build takes priority over a null result, so it reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (null == expandedPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // Otherwise broadcast that we are done expanding
                    setStatus(PlaylistStatus.EXPANDED);

                    // We have an expanded playlist, so broadcast that we finished expanding it
                    if (null != expandedPlaylist) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set current playlist to the one just expanded
                        currentPlaylist = expandedPlaylist;

                        // Broadcast that a playlist has been expanded
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                        sendBroadcast(i);
                    }

                    // We have an expanded playlist, and so if the save-after-expanding flag is true,
                    // then save it now
                    if (saveAfterExpanding) {
                        // savePlaylist moves the stored status on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED is stored only briefly; the expanded playlist
                        // is already current whatever the save outcome.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Save playlist
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; with none loaded, expanded or set, this ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancel loading, expanding, or saving playlist (handled in onStartCommand)
        }
    }

    /**
     * Runs on the main thread, so a CANCEL takes effect while onHandleIntent is still busy with an
     * earlier intent, instead of waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel loading, expanding, or saving playlist
                cancelled = true;
                if (null != storage) {
                    storage.state = TaskState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy; the cancel intent
                // is still handed to super below, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        // Fall back to intent-service processing for all intents (including LOAD, EXPAND, and SAVE)
        return super.onStartCommand(intent, flags, startId);
    }

}
