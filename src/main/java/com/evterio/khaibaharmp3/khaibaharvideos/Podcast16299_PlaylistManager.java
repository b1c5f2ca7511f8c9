/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast carrying a filename, playlist id or status extra.
 * LOAD reads a stored playlist and keeps it only if it is younger than the max age. EXPAND
 * rebuilds the current playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. A playlist that loads or expands successfully goes into a static field
 * shared through the static getter and setter, so EXPAND and SAVE need a prior LOAD or
 * setCurrentPlaylist. Status is mirrored into private shared preferences so other components can
 * poll it through the static helpers, while CANCEL is acted on in onStartCommand on the main
 * thread.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Volatile -- since we need to make sure multiple threads can see the same value at the same time
public class Podcast16299_PlaylistManager extends IntentService
{
    //////////////////////////////////////////////////////////////////////////////////////
    // Static Members
    //////////////////////////////////////////////////////////////////////////////////////

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // Replaces the playlist that later EXPAND and SAVE intents work on; no status change or
        // broadcast follows.
        currentPlaylist = playlist;
    }

    /**
     * Static, so the playlist outlives one service instance; written by onHandleIntent on the
     * worker thread and read by callers through the static accessors.
     */
    private static Playlist currentPlaylist = null;







    //////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////////////////////

    public Podcast16299_PlaylistManager()
    {
        // The string names the worker thread that runs onHandleIntent.
        super("Podcast16299_PlaylistManager");
    }






    //////////////////////////////////////////////////////////////////////////////////////
    // Private Members
    //////////////////////////////////////////////////////////////////////////////////////
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store used by the latest load or save; a new one is created on each call so a CANCEL or
     * onDestroy reaches the one in use.
     */
    private volatile PlaylistStore playlistCache;
    /**
     * Expander from the latest EXPAND, kept so a CANCEL or onDestroy can stop its build.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL and never cleared on this instance, so every later LOAD or EXPAND handled by
     * it reports cancellation.
     */
    private volatile boolean cancelled;









    //////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while an earlier request is still running on the worker thread.
        if (intent != null)
        {
            String action = intent.getAction();

            // -- cancel the intent service
            if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                // notify the current playlist cache
                if (playlistCache != null)
                {
                    // The store's state is set directly; the LOAD path tests isCancelled after
                    // load returns and then drops any result.
                    playlistCache.state = TaskState.CANCELLED;
                }

                // and the expander
                if (expander != null)
                {
                    expander.cancel();
                }

                // stopSelf with no start id ends the service regardless of queued intents, which
                // leads to onDestroy.
                stopSelf();
            }
        }




        // Chaining to IntentService queues the intent, a CANCEL included, for onHandleIntent and
        // returns its restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A store operation is marked cancelled only when the status is not SAVING, so a save in
     * progress is left to finish; the expander is cancelled whenever it is pending or running.
     */
    @Override
    public void onDestroy()
    {


        // -- cancel any lengthy tasks that are not saving
        if (  (status != PlaylistStatus.SAVING) &&
               (playlistCache != null) &&
              ((playlistCache.isPending() ||
                playlistCache.isRunning()))
                            )
        {
            //-- make sure we set the state to cancelled
            playlistCache.state = TaskState.CANCELLED;
        }

        // cancel the expander if it is running
        if (expander != null &&
           (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }




    //////////////////////////////////////////////////////////////////////////////////////
    // IntentService
    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Each branch sets a busy status first so the static is* helpers report the work while it
        // runs.
        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.action.LOAD".equals(action))
            {
                // -- status is now busy
                setStatus(PlaylistStatus.LOADING);

                // The max age defaults to 24*60*60*1000 = 86,400,000 ms; zero or a negative value
                // turns the age check in loadPlaylist off.
                String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME");
                // default is 1 day
                long max_age = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000));

                // A null or empty filename skips the load and reports ERROR_LOADING.
                if (( filename != null ) && !"".equals(filename))
                {
                    // Sets playlistCache and a status as side effects, and returns null unless the
                    // stored copy is fresh.
                    Playlist playlist = this.loadPlaylist(filename, max_age);

                    // -- check to see if we were cancelled
                    if (cancelled || ( (playlistCache != null) && (playlistCache.isCancelled())) ||
                                     ( (expander != null)      && expander.isCancelled()))
                    {
                        // Cancellation wins over a result: a playlist that did load is dropped and
                        // the current playlist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {

                        // broadcast playlist loaded
                        if (playlist != null)
                        {
                            // On success the status stays FRESH from loadPlaylist, and the
                            // playlist becomes the shared current one before the broadcast is
                            // sent, so receivers calling getCurrentPlaylist see it.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // add to cache
                            currentPlaylist = playlist;

                            broadcast.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", filename);

                            this.sendBroadcast(broadcast);
                        }

                    }
                    // else - no playlist was loaded, report the status
                    else
                    {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the store was cancelled or failed
                        // after load.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", filename);

                        this.sendBroadcast(broadcast);
                    }
                }
                else // handle the error
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.action.EXPAND".equals(action))
            {
                // -- status is now busy
                setStatus(PlaylistStatus.EXPANDING);

                // Without a current playlist nothing can be expanded, and the error broadcast
                // carries neither filename nor id.
                Playlist current = getCurrentPlaylist();

                if (current != null)
                {
                    Playlist playlist = null;
                    // The id is captured before expansion so error broadcasts name the playlist
                    // that was asked for.
                    String lookup = current.getId();


                    // All four ids must name string-array resources; each defaults to 0 when its
                    // extra is missing.
                    int filesResId           = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId          = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionResId     = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId      = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename          = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;

                    // save after expanding only if requested and the filename isn't empty
                    if (("".equals(filename) == false) &&
                        (intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                    {
                        // A null filename also passes this test; savePlaylist then rejects it and
                        // reports ERROR_SAVING.
                        saveAfterExpanding = true;
                    }

                    // The cancel flag is checked before any work, and this early return skips the
                    // result checks below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, current.getId());

                        return;
                    }
                    else if (current != null)
                    {
                        Resources resources = this.getResources();

                        if (resources != null)
                        {
                            // The expander is stored in the field before building so a CANCEL
                            // arriving during the build reaches it.
                            expander = new PlaylistExpander(current.getId(), current.getTitle());

                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descriptionResId);
                                String[] types = resources.getStringArray(trackTypesResId);

                                // Expand using the string array resources
                                Playlist completed = expander.withSource(current.getSource())
                                                             .withName(current.getName())
                                                             .withKind(current.getKind())
                                                             .withFlags(current.getFlags())
                                                             .withResources(files, titles, descs, types)
                                                             .build();
                                playlist = completed;
                            }
                        }
                    }

                    // see if we were cancelled
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        // Cancellation is tested before the null result, so a cancelled build
                        // reports CANCELLED_EXPANDING whatever build returned.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, lookup);
                    }
                    // if we were not cancelled and we didn't get a playlist, report the error
                    else if (playlist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, lookup);
                    }
                    else
                    {
                        // Set status before broadcasting.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null)
                        {
                            // The current playlist is replaced before sending, so receivers see
                            // the expanded version; the broadcast carries its id.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // add to cache
                            currentPlaylist = playlist;

                            broadcast.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

                            this.sendBroadcast(broadcast);
                        }


                        if (saveAfterExpanding)
                        {
                            // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED
                            // first and then SAVED or ERROR; the status moves on from EXPANDED to
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                }
                else // nothing to expand
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.action.SAVE".equals(action))
            {
                // -- status is now busy
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever getCurrentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }

        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Helper Functions
    //////////////////////////////////////////////////////////////////////////////////////

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Reads the status last written by setStatus, so any component with a context can query it
        // while the service is stopped; a missing key gives UNKNOWN, and a stored name matching no
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager", Context.MODE_PRIVATE);

        if((prefs != null) && (prefs.contains("STATUS")))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is set first so broadcasts from this instance report the new status; commit
        // writes synchronously, so getStatus sees the value once this returns.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return ((getStatus(context) == PlaylistStatus.EXPANDING));
    }

    static boolean isLoading(ContextWrapper context)
    {
        // EXPANDING counts as loading too.
        PlaylistStatus current = getStatus(context);
        return (current == PlaylistStatus.LOADING ||
                current == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        // EXPANDING counts here as well, so during an expand isExpanding, isLoading and isSaving
        // all return true.
        PlaylistStatus current = getStatus(context);
        return (current == PlaylistStatus.SAVING ||
                current == PlaylistStatus.EXPANDING);
    }

    private Playlist loadPlaylist(String filename, long maxTimeout)
    {
        // Returns the stored playlist only when the load succeeded and its timestamp is within
        // maxTimeout; otherwise returns null, leaving status STALE, NOT_FOUND, ERROR_LOADING, or
        // LOADING when the store was cancelled or failed.
        Playlist playlist = null;

        playlistCache = new PlaylistStore();
        if (playlistCache != null)
        {
            try
            {
                // Sampled before load(), so the time load() takes does not count toward the age.
                long now = System.currentTimeMillis();
                playlistCache.load(this, filename);

                // -- check to see if we're loading at all
                if (  playlistCache.isCancelled() ||
                      playlistCache.hasFailed()
                   )
                {
                    // -- failed to load
                }

                // -- compare the file and playlist status
                else
                {
                    // see if we have a valid max timeout set
                    long age = now - playlistCache.timestamp;

                    // check the playlist timeout if we have a limit set
                    if ((maxTimeout <= 0) || (( age >= 0) && ( age <= maxTimeout)))
                    {
                        // With the default 86,400,000 ms: a store stamped 3,600,000 ms before now
                        // has age 3,600,000 and is FRESH, one stamped 90,000,000 ms before is
                        // STALE, and a timestamp after now gives a negative age, which is STALE
                        // unless maxTimeout is zero or less.
                        playlist = playlistCache.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnf)
            {
                // This catch comes before the one for its parent IOException, so a missing file
                // reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }



        return playlist;
    }
    // Save off the given playlist to a file
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Only a successful save returns early; a null playlist, a null or empty filename or an
        // IOException all fall through to the ERROR_SAVING broadcast.
        if (playlist != null &&
                (filename != null) &&
                (false == "".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);

            // A new store wrapping the playlist replaces the field; onDestroy leaves it running
            // while the status is SAVING, but a CANCEL still marks it cancelled.
            playlistCache = new PlaylistStore(playlist);

            if (playlistCache != null)
            {
                try
                {
                    playlistCache.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);


                    broadcast.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", filename);

                    this.sendBroadcast(broadcast);

                    return;
                }
                catch (IOException ioex)
                {
                    ioex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);

    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The status extra is the current field value, so callers set the status first; filename
        // and playlist id are added only when not null.
        broadcast.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            broadcast.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            broadcast.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.sendBroadcast(broadcast);
    }
}
