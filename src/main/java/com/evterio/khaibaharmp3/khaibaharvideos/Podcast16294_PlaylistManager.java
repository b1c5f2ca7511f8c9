/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by intent action. Progress is kept as a PlaylistStatus in a field and also persisted in
 * private SharedPreferences, so the static helpers can query it from any context. Results are
 * announced by broadcasts with filename, status or playlist id extras. A static field holds the
 * loaded or expanded playlist, and EXPAND and SAVE take it as input, so a load or
 * setCurrentPlaylist must come first. CANCEL requests are caught in onStartCommand on the main
 * thread and set flags the worker checks.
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

public class Podcast16294_PlaylistManager extends IntentService
{
	/**
	 * Static, so it survives between service instances; LOAD and EXPAND assign it, EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Assigned on the worker thread by loadPlaylist and savePlaylist, read on the main thread by
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;
	/**
	 * Only set by a CANCEL request, and nothing in this class clears it.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last value given to setStatus; broadcastError, the not-loaded broadcast and
	 * onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast16294_PlaylistManager()
	{
		super("Podcast16294_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Gives back the stored playlist only when loading is neither cancelled nor failed and the age
	 * is within maxAgeMillis, otherwise null; stale, missing and unreadable files also set STALE,
	 * NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		store = new PlaylistStore();
		if (store != null)
		{
			try
			{
				// Captured before load so reading time is not added to the age.
				long now = System.currentTimeMillis();
				store.load(this, fileName);
				if (!store.isCancelled() && !store.hasFailed())
				{
					// Example: timestamp 2,000, now 10,000 and max 5,000 give age 8,000, which
					// exceeds the max, so STALE; with a max of 0 the same playlist is accepted.
					long age = now - store.timestamp;
					// a maximum age of zero or less accepts a playlist of any age
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
					{
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted value, not the instance field, so callers can check progress without a
	 * service instance; gives UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one setStatus writes.
		SharedPreferences preferences = context.getSharedPreferences("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Seeds the playlist that a later EXPAND or SAVE uses.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException during save all reach ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist != null) && (fileName != null) && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStore(playlist);
			if (store != null)
			{
				try
				{
					store.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcast);
					// Returning here skips the failure tail.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit is synchronous, so readStatus observes the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status so receivers can tell failures apart; filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
		{
			broadcast.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			broadcast.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// An in-progress save is left alone when the service is destroyed; other unfinished store
		// work and any unfinished expander are cancelled.
		if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning()))
		{
			store.state = TaskState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Invoked on the worker thread, one queued intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME");
				// The default age is 86,400,000 ms, one day.
				long maxMillis = intent.getLongExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if ((fileName != null) && !"".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxMillis);
					// Cancellation wins even when a playlist was returned.
					if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers can read it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is what loadPlaylist left, or still LOADING when the store
						// reported failure without throwing.
						broadcast.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local snapshot keeps the source stable if setCurrentPlaylist runs
				// concurrently.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null)
				{
					String playlistId = oldPlaylist.getId();
					int filesResId = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFileName = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME");
					// A null name passes this check, but savePlaylist turns it into ERROR_SAVING.
					boolean saveOnceExpanded = !"".equals(saveFileName) && intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, oldPlaylist.getId());
						return;
					}
					else if (oldPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getName());
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the old playlist's metadata and builds tracks from the
								// four string arrays.
								playlist = expander.setTitle(oldPlaylist.getTitle()).setCategory(oldPlaylist.getCategory()).setDescription(oldPlaylist.getDescription()).setImage(oldPlaylist.getImage()).withResources(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during build overrides the result.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcast);
						}
						// The save that follows replaces EXPANDED with SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveOnceExpanded)
						{
							savePlaylist(playlist, saveFileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				}
				else
				{
					// There is no current playlist, so the broadcast carries neither a filename
					// nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			}
			else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Sees each start request on the main thread before it is queued, so a CANCEL reaches work
	 * already running on the worker; the CANCEL intent itself still ends up in onHandleIntent,
	 * which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (store != null)
			{
				store.state = TaskState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// Requests that the system stop the service, which triggers onDestroy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
