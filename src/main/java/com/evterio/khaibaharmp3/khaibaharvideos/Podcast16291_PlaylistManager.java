/*
 * Runs playlist work for one podcast as a queued background service: LOAD reads a stored playlist
 * and checks its age, EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a status both in a
 * field and in shared preferences, so the static query methods can read it from any component.
 * Results go out only as broadcasts, while the loaded or expanded playlist sits in a static field
 * that later EXPAND and SAVE requests read. CANCEL is acted on in onStartCommand, before queuing,
 * by flagging and cancelling the running store or expander.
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

/**
 * IntentService hands each started intent to onHandleIntent on a single worker thread, one at a
 * time, so LOAD, EXPAND and SAVE never overlap within an instance, and the service stops itself
 * once its queue is empty.
 */
public class Podcast16291_PlaylistManager extends IntentService {

  public Podcast16291_PlaylistManager() {
    super(Podcast16291_PlaylistManager.class.getSimpleName());
  };

  /**
   * Name of the private shared-preferences file that holds the persisted status under the key
   * "STATUS"; getStatus and setStatus must both use it.
   */
  private static final String PKG_LABEL =
    "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291.PlaylistManager";

  /**
   * Extra keys share a root without the podcast number, while the broadcast and action roots below
   * include it, so intents are told apart by action rather than by extra names.
   */
  private static final String EXTRA_ROOT =
      "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra";
  private static final String FILES_RES_ID_EXTRA =
      EXTRA_ROOT+".FILES_RES_ID";
  private static final String TITLES_RES_ID_EXTRA =
      EXTRA_ROOT+".TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID_EXTRA =
      EXTRA_ROOT+".DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID_EXTRA =
      EXTRA_ROOT+".TRACK_TYPES_RES_ID";
  private static final String FILENAME_EXTRA =
      EXTRA_ROOT+".FILENAME";
  /**
   * Maximum acceptable age of stored data in milliseconds; zero or less turns the age check off.
   */
  private static final String MAX_AGE_EXTRA =
      EXTRA_ROOT+".MAX_AGE_MILLISECS";
  private static final String PLAYLIST_ID_EXTRA =
      EXTRA_ROOT+".PLAYLIST_ID";
  private static final String SAVE_AFTER_EXPANDING_EXTRA =
      EXTRA_ROOT+".SAVE_AFTER_EXPANDING";
  private static final String STATUS_EXTRA =
      EXTRA_ROOT+".STATUS";

  /**
   * Every broadcast is sent with the default category and one of these exact action strings, which
   * is what a receiver must register for.
   */
  private static final String BROADCAST_ROOT =
      "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291.PlaylistManager.broadcast";
  private static final String PLAYLIST_LOADED_BROADCAST =
      BROADCAST_ROOT+".PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED_BROADCAST =
      BROADCAST_ROOT+".PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_SAVED_BROADCAST =
      BROADCAST_ROOT+".PLAYLIST_SAVED";
  private static final String PLAYLIST_EXPANDED_BROADCAST =
      BROADCAST_ROOT+".PLAYLIST_EXPANDED";
  private static final String PLAYLIST_ERROR_BROADCAST =
      BROADCAST_ROOT+".ERROR";

  /**
   * Actions a caller sets on the intent that starts this service; onHandleIntent dispatches on
   * them and does nothing for any other action.
   */
  private static final String ACTION_ROOT =
      "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291.PlaylistManager.action";
  public static final String LOAD =
      ACTION_ROOT+".LOAD";
  public static final String EXPAND =
      ACTION_ROOT+".EXPAND";
  public static final String SAVE =
      ACTION_ROOT+".SAVE";
  public static final String CANCEL =
      ACTION_ROOT+".CANCEL";

  // -----------------------------------------------------------------------------------------------

  private volatile PlaylistStore playlistStorage;
  /**
   * This and the store above are assigned on the worker thread before each load, save or
   * expansion, and read on the main thread by onStartCommand and onDestroy to cancel them;
   * volatile makes the newest object visible across those threads.
   */
  private volatile PlaylistExpander playlistExpander;
  /**
   * Set only by a CANCEL intent and never cleared, so afterwards every LOAD with a filename and
   * every EXPAND with a current playlist handled by this instance reports a cancellation.
   */
  private volatile boolean cancelRequested;
  /**
   * Static, so the playlist outlives each service instance; it is replaced after a successful LOAD
   * or EXPAND and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * In-memory copy of the last status set; onDestroy and the broadcasts read it, while other
   * components read the persisted copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns the stored playlist only when the load finished without cancellation or failure and
   * the data is young enough; every other outcome yields null. Status becomes FRESH, STALE,
   * NOT_FOUND or ERROR_LOADING, and a cancelled or failed load leaves it as it was.
   */
  private Playlist loadPlaylist(String filename, long maxStaleTime) {

      Playlist result = null;

      //
      // Create a new storage object and try to load the stored data.

      playlistStorage = new PlaylistStore();
      if (playlistStorage != null) {
          try {
              // The clock is read before loading, so the time the read takes is not added to the
              // measured age.
              long loadTime = System.currentTimeMillis();
              playlistStorage.load(this, filename);
              // Cancellation, such as onStartCommand setting the store's state, and failure are
              // read from the store's flags; in either case no playlist is extracted.
              if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                  //
                  // Check for stale data.

                  long age = loadTime - playlistStorage.timestamp;
                  // Example: with the one-day default of 86,400,000 ms and data stamped two hours
                  // before loadTime, age is 7,200,000 and the data is FRESH; a timestamp later
                  // than loadTime gives a negative age and counts as STALE.
                  if (maxStaleTime <= 0 || (age >= 0 && age <= maxStaleTime)) {
                      // Only fresh data is turned into a Playlist; stale data still yields null,
                      // which makes onHandleIntent send PLAYLIST_NOT_LOADED.
                      result = playlistStorage.getPlaylist(this);
                      setStatus(PlaylistStatus.FRESH);
                  }
                  else {
                      setStatus(PlaylistStatus.STALE);
                  }
              }
          }
          catch (FileNotFoundException e) {
              // Java requires this subclass catch to come before the IOException catch; a missing
              // file is reported as NOT_FOUND without a stack trace.
              setStatus(PlaylistStatus.NOT_FOUND);
          }
          catch (IOException e) {
              e.printStackTrace();
              setStatus(PlaylistStatus.ERROR_LOADING);
          }
      }

      return result;
  }

  /**
   * Reads the persisted status, so it works even while no service instance is running; returns
   * UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;

      SharedPreferences sharedPreferences = context.getSharedPreferences(PKG_LABEL,Context.MODE_PRIVATE);
      if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
          String name = sharedPreferences.getString("STATUS",PlaylistStatus.UNKNOWN.name());
          // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
          // constant.
          result = PlaylistStatus.valueOf(name);
      }

      return result;
  }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes through a new store kept in playlistStorage, which onDestroy leaves running while
     * status is SAVING. A null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

      if (playlist != null && filename != null && !"".equals(filename)) {
          setStatus(PlaylistStatus.SAVING);
          playlistStorage = new PlaylistStore(playlist);
          if (playlistStorage != null) {
              try {
                  playlistStorage.save(this, filename);
                  // Status is committed before the broadcast, so a receiver that calls getStatus
                  // sees SAVED.
                  setStatus(PlaylistStatus.SAVED);
                  Intent broadcast = new Intent();
                  broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcast.putExtra(FILENAME_EXTRA, filename);
                  sendBroadcast(broadcast);
                  // Returning here skips the error reporting below, which every other path
                  // reaches.
                  return;
              }
              catch (IOException e) {
                  e.printStackTrace();
              }
          }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,null);
  }

  /**
   * Updates the field and the preferences copy; commit writes synchronously, so the value is
   * stored before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus status) {

      this.status = status;

      SharedPreferences sharedPreferences =
              getSharedPreferences(PKG_LABEL,Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
          SharedPreferences.Editor editor = sharedPreferences.edit();
          if (editor != null) {
              editor.putString("STATUS",status.name());
              editor.commit();
          }
      }
  }

  /**
   * The status name lets receivers tell cancellation from failure; filename and playlist ID are
   * attached only when non-null.
   */
  private void broadcastError(String filename, String playlistID) {
      Intent broadcast = new Intent();
      broadcast.setAction(PLAYLIST_ERROR_BROADCAST);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(STATUS_EXTRA,status.name());
      if (filename != null) {
          broadcast.putExtra(FILENAME_EXTRA, filename);
      }
      if (playlistID != null) {
          broadcast.putExtra(PLAYLIST_ID_EXTRA,playlistID);
      }
      sendBroadcast(broadcast);
  }

  static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, and isSaving below treats it as saving as well.
   */
  static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
      super.onCreate();
  }

  /**
   * Runs on the main thread when the service stops, either after its queue empties or after
   * stopSelf from a CANCEL.
   */
  @Override
  public void onDestroy() {
      // A store in the middle of a save is left alone so the write is not cut off; otherwise a
      // pending or running load is cancelled by setting its state.
      if (status == PlaylistStatus.SAVING) {
          //
          // A running save is not cancelled.

      }
      else if (playlistStorage != null &&
               (playlistStorage.isPending() || playlistStorage.isRunning())) {
          playlistStorage.state = TaskState.CANCELLED;
      }

      // A pending or running expansion is cancelled regardless of status.
      if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
          playlistExpander.cancel();
      }

      super.onDestroy();
  }

    /**
     * Runs on the worker thread for each queued intent in arrival order; a CANCEL intent also
     * arrives here after onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

      if (intent != null) {
          final String action = intent.getAction();
          // Status goes to LOADING first, so getStatus reflects the work while the file is read.
          if (LOAD.equals(action)) {
              setStatus(PlaylistStatus.LOADING);
              String filename = intent.getStringExtra(FILENAME_EXTRA);
              // Defaults to DateUtils.DAY_IN_MILLIS, 86,400,000 ms, when the extra is absent.
              long maxAge = intent.getLongExtra(MAX_AGE_EXTRA,DateUtils.DAY_IN_MILLIS);
              // A null or empty filename skips loading and reports ERROR_LOADING.
              if (filename != null && !"".equals(filename)) {
                  Playlist playlist = loadPlaylist(filename,maxAge);
                  // Checked after the load returns because a cancel from onStartCommand can arrive
                  // mid-load; the expander tested here can only be one left by an earlier EXPAND
                  // in this instance.
                  if (cancelRequested ||
                      (playlistStorage != null && playlistStorage.isCancelled()) ||
                      (playlistExpander != null && playlistExpander.isCancelled())) {
                      setStatus(PlaylistStatus.CANCELLED_LOADING);
                      broadcastError(filename, null);
                  }
                  else {
                  if (playlist != null) {
                      if (playlist != null) {
                          Intent broadcast = new Intent();
                          broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                          // The shared playlist is replaced before the broadcast, so a receiver
                          // can fetch it through getCurrentPlaylist.
                          currentPlaylist = playlist;
                          broadcast.putExtra(FILENAME_EXTRA, filename);
                          sendBroadcast(broadcast);
                      }
                  }
                  else {
                      // Null covers stale, missing, failed and unreadable data; the status extra
                      // tells which, and it is still LOADING when the store failed without
                      // throwing.
                      Intent broadcast = new Intent();
                      broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                      broadcast.putExtra(STATUS_EXTRA,status.name());
                      broadcast.putExtra(FILENAME_EXTRA,filename);
                      sendBroadcast(broadcast);
                  }
                  }
              }
              else {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
              }
          }
          else if (EXPAND.equals(action)) {
              // EXPAND works on whatever currentPlaylist holds; with none it reports
              // ERROR_EXPANDING without a playlist ID.
              setStatus(PlaylistStatus.EXPANDING);
              Playlist playlist = currentPlaylist;
              if (playlist != null) {
                  String playlistID = playlist.getId();
                  int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                  int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                  int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                  int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                  String filename = intent.getStringExtra(FILENAME_EXTRA);
                  // An empty filename disables saving; a null one passes this test, and
                  // savePlaylist then reports ERROR_SAVING.
                  boolean saveAfterExpanding =
                      !"".equals(filename) &&
                      intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,false);

                  Playlist expandedPlaylist = null;
                  // A cancel requested before expansion starts ends the request at once, reporting
                  // the current playlist's ID.
                  if (cancelRequested) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, playlist.getId());
                      return;
                  }
                  else {
                  if (playlist != null) {
                      Resources resources = getResources();
                      if (resources != null) {
                          // Stored in the field before building so onStartCommand or onDestroy can
                          // cancel it while build runs.
                          playlistExpander =
                              new PlaylistExpander(playlist.getId(), playlist.getTitle());
                          if (playlistExpander != null) {
                              String[] terseFilenames =
                                  resources.getStringArray(filesResID);
                              String[] terseTitles =
                                  resources.getStringArray(titlesResID);
                              String[] terseDescriptions =
                                  resources.getStringArray(descriptionsResID);
                              String[] terseTrackTypes =
                                  resources.getStringArray(trackTypesResID);
                              // Copies description, link, image and category from the current
                              // playlist and adds the four resource arrays; a null result from
                              // build is reported as ERROR_EXPANDING below.
                              expandedPlaylist = playlistExpander.setDescription(playlist.getDescription()).
                                                                  link(playlist.getLink()).
                                                                  setImage(playlist.getImage()).
                                                                  setCategory(playlist.getCategory()).
                                                                  withResources(terseFilenames,
                                                                    terseTitles,
                                                                    terseDescriptions,
                                                                    terseTrackTypes).build();
                          }
                      }
                  }
                  }
                  // Cancellation takes precedence over a built result, so a playlist finished
                  // after a cancel is discarded.
                  if (playlistExpander != null && playlistExpander.isCancelled()) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, playlistID);
                  }
                  else if (expandedPlaylist != null) {
                      // The expanded playlist replaces the shared one before the broadcast
                      // carrying its ID.
                      setStatus(PlaylistStatus.EXPANDED);
                      if (expandedPlaylist != null) {
                          Intent broadcast = new Intent();
                          broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                          currentPlaylist = expandedPlaylist;
                          broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.getId());
                          sendBroadcast(broadcast);
                      }
                      // The optional save runs after the expanded broadcast and moves status from
                      // EXPANDED to SAVED or ERROR_SAVING.
                      if (saveAfterExpanding) {
                          savePlaylist(expandedPlaylist, filename);
                      }
                  }
                  else {
                      // Reached when resources are unavailable or build yields null.
                      setStatus(PlaylistStatus.ERROR_EXPANDING);
                      broadcastError(null, playlistID);
                  }
              }
              else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null,null);
              }
          }
          else if (SAVE.equals(action)) {
              // With no current playlist, savePlaylist reports ERROR_SAVING.
              setStatus(PlaylistStatus.SAVING);
              String filename = intent.getStringExtra(FILENAME_EXTRA);
              savePlaylist(currentPlaylist,filename);
          }
          else if (CANCEL.equals(action)) {
              // Cancellation is handled in onStartCommand().
          }
      }
  }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while another intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null && CANCEL.equals(intent.getAction())) {
          // The flag covers work that has not yet created its store or expander; the calls below
          // stop any already created.
          cancelRequested = true;
          if (playlistStorage != null) {
              playlistStorage.state = TaskState.CANCELLED;
          }
          if (playlistExpander != null) {
              playlistExpander.cancel();
          }
          // stopSelf asks the system to stop the service, after which onDestroy runs its own
          // cancellation checks.
          stopSelf();
      }
      // The superclass still queues the intent, CANCEL included, for onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
    }
}
