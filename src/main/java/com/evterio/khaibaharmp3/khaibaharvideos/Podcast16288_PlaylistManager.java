/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each step in two ways: a status name kept in private SharedPreferences and
 * broadcast intents. LOAD reads a playlist file through PlaylistStore, rejects it if older than a
 * maximum age, and keeps the result in the static loadedPlaylist. EXPAND and SAVE then work on
 * that shared playlist, so LOAD or setLoadedPlaylist must come first or they end in an error
 * status. CANCEL is handled on the main thread in onStartCommand, which sets flags that the worker
 * checks between steps.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast16288_PlaylistManager extends IntentService {

    /**
     * Shared across service instances and with other components through getLoadedPlaylist and
     * setLoadedPlaylist; LOAD and a successful EXPAND replace it, while EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent and never reset in this instance, so LOAD and EXPAND requests
     * still queued on the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; onDestroy and broadcastError read
     * this copy rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast16288_PlaylistManager() {
        super("Podcast16288_PlaylistManager");

    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns a playlist only when the load finished and the file is fresh, and sets FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING. If the store reports cancelled or failed, the status is left as
     * the caller set it. A new store is created on each call so that CANCEL and onDestroy can
     * reach the one now running.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new PlaylistStore();

        if (playlistStore != null) {
            try {
                // Time is taken before the load, so age is measured from the start of the read.
                // Example with the default one-day maximum of 86400000 ms: a timestamp 100000 ms
                // old gives FRESH; a timestamp in the future gives a negative age and STALE. A
                // maxAgeMillis of zero or less turns the age check off.
                long currentTimeMillis = System.currentTimeMillis();

                playlistStore.load(this, filename);

                // if the load was neither cancelled nor failed, see if the loaded playlist is
                // too old and if not get the playlist from the PlaylistStore and set Status as FRESH
                if ((!playlistStore.isCancelled()
                        && !playlistStore.hasFailed())) {

                    long age = currentTimeMillis - playlistStore.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // either currentTimeMillis or playlistStore.timestamp appear to have been
                        // corrupted (possibly by user changing device date/time) or the playlist
                        // is older than the max allowed age (by default 24 hrs) so set Status
                        // to STALE, as we shouldn't use the loaded playlist.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // playlist is fresh (not older than max allowed age) so get it from playlistStore
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e1) {
                // fail silently - the playlist file may simply not exist yet (i.e. the
                // user has not saved it, or it has been deleted, or this is the first time to run the
                // app), so only record NOT_FOUND as the Status, which can be queried later.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any other I/O error is only logged, and the caller receives null.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static so any component holding a ContextWrapper can query progress without a service
     * instance. The preferences file name must match the one in setStatus. Returns UNKNOWN when no
     * status has been written yet; valueOf accepts only exact enum names, which setStatus
     * guarantees by storing status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
                );
            }
        }
        return status;
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE will use without running LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and an
     * error broadcast. On success the status becomes SAVED, PLAYLIST_SAVED is sent with the
     * filename, and the return skips the error path. An IOException falls through to the same
     * error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field lets a CANCEL reach this store; onDestroy leaves it alone while
            // the status is SAVING.
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSaved = new Intent();
                    playlistSaved.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);

                    playlistSaved.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(playlistSaved);

                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Called after setStatus because broadcastError reads the status field, so the STATUS
        // extra carries ERROR_SAVING.
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then uses commit, which writes synchronously, so readStatus from
     * another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the error status before
     * calling. The filename and playlist id are added only when non-null, and receivers must allow
     * for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();

        error.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);

        error.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) error.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            error.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(error);
    }

    /**
     * These helpers read the persisted status, which onDestroy does not reset, so they report the
     * last status written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is saving is not marked cancelled, so a file write in progress is allowed
        // to finish. Pending or running loads are cancelled by setting their state directly.
        if (status != PlaylistStatus.SAVING){
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = TaskState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent is called on a worker thread so these operations can take a long time
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService delivers intents here one at a time, so a LOAD waits behind any expand
            // or save already queued.
            if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.action.LOAD".equals(action)) {
                // start load
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the caller gives no maximum age.
                long maxAge = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    // don't proceed with the load
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Because && binds tighter than ||, this reads as cancelled, or the store is
                // cancelled, or the expander is cancelled. The check follows the load, so a CANCEL
                // that arrives during reading wins even if a playlist came back, and
                // loadedPlaylist keeps its old value.
                if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                    // if the service or a load/expand operation has been cancelled,
                    // set Status accordingly and send an error broadcast
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // if load was successful, send PlaylistLoaded broadcast
                    if (playlist != null) {
                        Intent playlistLoaded = new Intent();

                        playlistLoaded.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast is sent, so receivers that call
                        // getLoadedPlaylist get the new playlist.
                        loadedPlaylist = playlist;

                        playlistLoaded.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(playlistLoaded);
                    }
                } else {
                    // The STATUS extra explains the failure: STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING if the store reported a failure without throwing.
                    Intent playlistNotLoaded = new Intent();

                    playlistNotLoaded.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                    // extra status tells why no playlist was loaded (e.g. STALE or NOT_FOUND)
                    playlistNotLoaded.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS", status.name());

                    playlistNotLoaded.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(playlistNotLoaded);
                }

            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.action.EXPAND".equals(action)) {
                // start expand
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the shared playlist once, so later changes through setLoadedPlaylist do
                // not affect this expand.
                Playlist playlist = loadedPlaylist;

                String workingPlaylistId = null;
                Playlist workingPlaylist = null;

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int typesResId = 0;
                String filename = null;
                boolean saveAfterExpand = false;

                if (playlist != null) {
                    workingPlaylistId = playlist.getId();

                    // Each id defaults to 0 when missing, so the caller must supply all four as
                    // string-array resource ids before getStringArray runs below.
                    filesResId = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME");

                    // Only an empty filename skips this. A null filename still reads the save
                    // flag, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpand = intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                } else {
                    // nothing loaded to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if (cancelled) {
                    // the service has been cancelled, so set Status as CANCELLED_EXPANDING
                    // and send an error broadcast with the playlist id
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.getId());
                    return;
                } else if (playlist != null) {
                    // expand the playlist using the string-array resources given in the intent
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before building, so a CANCEL arriving during build
                        // can call cancel on it.
                        playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getName());
                        if (playlistExpander != null) {
                            String[] filesList = resources.getStringArray(filesResId);
                            String[] titlesList = resources.getStringArray(titlesResId);
                            String[] descriptionsList = resources.getStringArray(descriptionsResId);
                            String[] typesList = resources.getStringArray(typesResId);

                            // Builds a new playlist from the loaded one's fields and tracks plus
                            // the four resource arrays.
                            workingPlaylist = playlistExpander
                                    .setTitle(playlist.getTitle())
                                    .link(playlist.getLink())
                                    .setDescription(playlist.getDescription())
                                    .withTracks(playlist.getTracks())
                                    .withResources(filesList, titlesList, descriptionsList, typesList)
                                    .build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expand never replaces
                // loadedPlaylist, even if build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // the expansion was cancelled, so set Status as CANCELLED_EXPANDING
                    // and send an error broadcast.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, workingPlaylistId);
                } else if (workingPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (workingPlaylist != null) {
                        // if expand was successful, send PlaylistExpanded broadcast
                        Intent expanded = new Intent();

                        expanded.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replacing the shared playlist means a later SAVE writes the expanded
                        // version.
                        loadedPlaylist = workingPlaylist;

                        expanded.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.PLAYLIST_ID", workingPlaylist.getId());

                        sendBroadcast(expanded);
                    }

                    // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                    // EXPANDED stays persisted only briefly in this case.
                    if (saveAfterExpand) {
                        // if expansion was successful and if necessary, save playlist
                        savePlaylist(workingPlaylist, filename);
                    }
                } else {
                    // expansion produced no playlist, so send an error broadcast
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, workingPlaylistId);
                }

            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.action.SAVE".equals(action)) {
                // start save
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the shared playlist holds at this point; a null playlist ends in
                // ERROR_SAVING. The cancelled flag is not checked on this path.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);

            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued, so a CANCEL takes
     * effect while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;

                if (playlistStore != null) {
                    // cancel any load or save in progress
                    playlistStore.state = TaskState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stop the intent service now
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
