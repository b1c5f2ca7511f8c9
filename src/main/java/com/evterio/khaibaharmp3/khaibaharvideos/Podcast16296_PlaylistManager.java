/*
 * Runs playlist load, expand and save requests as a background service and reports each outcome
 * twice: as a status stored in a private preferences file and as a broadcast Intent. Intents first
 * reach onStartCommand on the main thread, which acts only on CANCEL, by flagging the current
 * store and expander. Every intent is then queued by the superclass and handled one at a time in
 * onHandleIntent. The loaded or expanded playlist is kept in a static field, so a later EXPAND or
 * SAVE intent, or any caller of getCurrentPlaylist, can reach it.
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

public class Podcast16296_PlaylistManager extends IntentService {

	/**
	 * Holds the store of the current load or save so that onStartCommand and onDestroy, on the
	 * main thread, can mark it cancelled while the worker thread uses it; volatile makes each
	 * newly assigned store visible there.
	 */
	private volatile PlaylistStore playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set to true only by a CANCEL intent; once it is set, every later LOAD handled by this
	 * instance reports CANCELLED_LOADING and every later EXPAND stops before reading resources.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance; EXPAND and SAVE read it, while LOAD
	 * and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status, read by broadcastError and onDestroy; setStatus keeps it
	 * in step with the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * By default, how many milliseconds to wait since a Playlist was last saved.
	 */
	private static final long ONE_DAY_MS = (long) 1000 * 60 * 60 * 24;

	public Podcast16296_PlaylistManager() {

		// The superclass uses this name for its worker thread.
		super("Podcast16296_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/**
	 * Returns the playlist only if it loaded and its saved timestamp lies within maxAgeMs of now,
	 * and otherwise returns null. The status is then left as STALE, NOT_FOUND or ERROR_LOADING, or
	 * unchanged if the store stopped as cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {

		Playlist playlist = null;

		// Kept in the field so a CANCEL from onStartCommand can mark it cancelled while load()
		// runs.
		playlistFile = new PlaylistStore();

		if (null != playlistFile) {

			try {

				// Sampled before load, so the age is measured from the moment the read starts.
				long modificationTime = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if ( ! playlistFile.isCancelled()	&& ! playlistFile.hasFailed()) {

					long timeSinceLastSaved = modificationTime - playlistFile.timestamp;

					// A maxAgeMs of zero or less disables the age check, and a saved time in the
					// future gives a negative age, which also counts as stale. With the one-day
					// default of 86,400,000 ms, a file saved 25 hours ago has an age of 90,000,000
					// ms, so the method sets STALE and returns null.
					if (0 < maxAgeMs
							&& (0 > timeSinceLastSaved
								|| timeSinceLastSaved > maxAgeMs)) {

						setStatus(PlaylistStatus.STALE);

					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}

			} catch (FileNotFoundException e) {

				// FileNotFoundException is a subclass of IOException, so catching it first is what
				// separates a missing file from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the status last persisted by setStatus, or UNKNOWN if nothing is stored. valueOf
	 * needs the stored text to be a constant name, which holds because setStatus stores name().
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper cw) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = cw.getSharedPreferences("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager", Context.MODE_PRIVATE);

		if (null != preferences && preferences.contains("STATUS")) {

			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns. A null playlist, a null or empty
	 * filename, or an IOException instead ends in ERROR_SAVING and an ERROR broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (null != playlist &&	null != filename && ! "".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			playlistFile = new PlaylistStore(playlist);

			if (null != playlistFile) {

				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent action = new Intent();
					action.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.broadcast.PLAYLIST_SAVED");
					action.addCategory(Intent.CATEGORY_DEFAULT);
					action.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(action);

					// Returning here skips the error path below, which every other route through
					// the method reaches.
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * Updates the field first, then persists the name with the synchronous commit, so a static
	 * query made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences preferences = getSharedPreferences("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager", Context.MODE_PRIVATE);

		if (null != preferences) {

			SharedPreferences.Editor editor = preferences.edit();

			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is read from the status field, so callers must set the failure status
	 * before calling this. FILENAME and PLAYLIST_ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent action = new Intent();
		action.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.broadcast.ERROR");
		action.addCategory(Intent.CATEGORY_DEFAULT);
		action.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS", status.name());

		if (null != filename) {
			action.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			action.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(action);
	}

	static boolean isExpanding(ContextWrapper cw) {

		return PlaylistStatus.EXPANDING == readStoredStatus(cw);
	}

	/**
	 * Both this and isSaving also return true during EXPANDING, so neither one tells an expansion
	 * apart; isExpanding does that.
	 */
	static boolean isLoading(ContextWrapper cw) {

		PlaylistStatus status = readStoredStatus(cw);

		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}

	static boolean isSaving(ContextWrapper cw) {

		PlaylistStatus status = readStoredStatus(cw);

		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish.
		if (PlaylistStatus.SAVING != status) {

			if (null != playlistFile) {

				if (playlistFile.isRunning() || playlistFile.isPending()) {

					// Writing the state field is how the store is cancelled; the LOAD branch
					// checks isCancelled once loadPlaylist returns.
					playlistFile.state = TaskState.CANCELLED;
				}
			}
		}

		if (null != playlistExpander) {

			if (playlistExpander.isRunning() || playlistExpander.isPending()) {

				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Handles one queued intent at a time on the worker thread and dispatches on its action. A
	 * null intent or an unknown action does nothing, and CANCEL arrives here only after
	 * onStartCommand has already acted on it.
	 */
	@Override
	protected void onHandleIntent(Intent callerIntent) {

		if (null != callerIntent) {

			String callerAction = callerIntent.getAction();

			if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.action.LOAD".equals(callerAction)) {

				// Written before the filename is checked, so isLoading reports the request as in
				// progress straight away.
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;

				String filename = callerIntent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME");
				long maxAgeMs = callerIntent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS", ONE_DAY_MS);

				if (null == filename || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

				} else {

					playlist = loadPlaylist(filename, maxAgeMs);

					// Cancellation is checked only after loading returns, so a playlist read
					// before the CANCEL arrived is dropped and CANCELLED_LOADING is reported. An
					// expander left cancelled by an earlier EXPAND also turns this load into a
					// cancel.
					if (cancelled
							|| (null != playlistFile && playlistFile.isCancelled())
							|| (null != playlistExpander && playlistExpander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);

					} else if (null != playlist) {

					    if (playlist != null) {
                            Intent action1 = new Intent();
                            action1.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            action1.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist becomes current before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see it.
                            setCurrentPlaylist(playlist);
                            action1.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(action1);
                        }
					}	// else, nothing loaded; the status is the one
						// left by loadPlaylist().
					else {
                        // The STATUS extra tells receivers why nothing loaded. It may still read
                        // LOADING when the store stopped without throwing.
                        Intent action1 = new Intent();
                        action1.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        action1.addCategory(Intent.CATEGORY_DEFAULT);
                        action1.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS", status.name());
                        action1.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(action1);

                    }
				}

			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.action.EXPAND".equals(callerAction)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;

				// Expanding needs a playlist already loaded or expanded; without one, the result
				// is ERROR_EXPANDING with neither filename nor id.
				if (null != playlist) {

					Playlist expandedPlaylist = null;

					String playlistId = playlist.getId();

					// A missing extra gives 0, which is not a valid resource id, so the
					// getStringArray calls below would throw for it.
					int filesResId = callerIntent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = callerIntent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResId = callerIntent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = callerIntent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = callerIntent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME");

					// A save afterwards needs SAVE_AFTER_EXPANDING to be true and the filename to
					// be non-empty. A null filename passes this test and then ends in ERROR_SAVING
					// inside savePlaylist.
					boolean saveAfter =	! "".equals(filename);

					saveAfter = saveAfter && callerIntent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL already received ends the request here, before any resource is
					// read, and the return skips the result checks below.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.getId());

						return;

					} else {

						Resources resources = getResources();

						if (null != resources) {

							// Stored in the field before building, so a CANCEL that arrives during
							// the build can call cancel on it.
							playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getTitle());

							if (null != playlistExpander) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles	= resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes	= resources.getStringArray(trackTypesResId);

								// The expander copies the current playlist's description, dates
								// and tracks, adds entries from the four resource arrays, and
								// build returns the result; a null result leads to ERROR_EXPANDING
								// below.
								expandedPlaylist = playlistExpander
										.setDescription(playlist.getDescription())
										.setCreatedDate(playlist.getCreatedDate())
										.withTracks(playlist.getTracks())
										.setModifiedDate(playlist.getModifiedDate())
										.withResources(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel during the build wins over any result, so a built playlist is
					// dropped.
					if (null != playlistExpander && playlistExpander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);

					} else if (null != expandedPlaylist) {

						setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent action1 = new Intent();
                            action1.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            action1.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(expandedPlaylist);
                            action1.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());

                            sendBroadcast(action1);
                        }
						// The save runs after PLAYLIST_EXPANDED is broadcast, so the stored status
						// then moves on to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.action.SAVE".equals(callerAction)) {

				// Saves whichever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;

				String filename = callerIntent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);

			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.action.CANCEL".equals(callerAction)) {

				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which is why CANCEL can take effect
	 * while onHandleIntent is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (null != intent) {

			// (Service intents can be null.)

			String action = intent.getAction();

			if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.action.CANCEL".equals(action)) {

				cancelled = true;

				if (null != playlistFile) {

					playlistFile.state = TaskState.CANCELLED;
				}

				if (null != playlistExpander) {

					playlistExpander.cancel();
				}

				// stopSelf asks the system to stop the service, which leads to onDestroy.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
