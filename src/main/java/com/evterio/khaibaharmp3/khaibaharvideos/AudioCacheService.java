/*
 * Keeps an in-memory map of audio URLs to cache entries, asks separate saver and loader services
 * to write and read that map by file name, and starts downloads of audio into a cache directory.
 * Callers either bind and get a CacheBinder or send action intents to onStartCommand; reads and
 * writes go through the PlaylistListener methods, each of which forwards to the map or returns a
 * fallback once it is null. Saving, loading and downloading run in other services started by
 * intent, whose replies come back as broadcasts to three receivers registered in onCreate; those
 * receivers update the shared fields here and re-broadcast AudioCache actions. requestCache
 * switches files by saving the current one first and loading the pending one when the save reply
 * arrives.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements PlaylistListener {
	private final Handler handler = new Handler();
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the file the current map came from; only the loader receiver sets it, on LOADED, and
	 * while it is empty requestCache loads directly instead of saving first.
	 */
	String cacheFileName = "";
	/**
	 * File to load once the running save replies; set by requestCache and cleared when that load
	 * starts or completes.
	 */
	String pendingFileName = "";
	/**
	 * Names of the files being saved and loaded, used to skip duplicate starts and to match reply
	 * broadcasts; both are null until onCreate sets them to empty.
	 */
	String savingFileName;
	String loadingFileName;
	boolean saving;
	boolean loading;
	/**
	 * Replaced wholesale when a load completes and set to null in onDestroy, hence the null check
	 * in every delegating method.
	 */
	PlaylistListener cache = new AudioCacheMap();
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	/**
	 * Only stored by setListener; the map itself gets a CacheChangeListener instead.
	 */
	CacheListener listener;

	/**
	 * Each PlaylistListener method below forwards to the map, falling back to an empty item, an
	 * empty string, false, NONE or -1 when the map is null.
	 */
	@Override
	public final CacheItem getItem(String path) {
		if (cache != null) {
			return cache.getItem(path);
		}
		return CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath() {
		if (cache != null) {
			return cache.getCacheDirPath();
		}
		return "";
	}

	@Override
	public final void setListener(CacheListener cacheListener) {
		this.listener = cacheListener;
	}

	@Override
	public final void setProgress(String path, int progress) {
		if (cache != null) {
			cache.setProgress(path, progress);
		}
	}

	@Override
	public final boolean contains(String path) {
		boolean result = false;
		if (cache != null) {
			result = cache.contains(path);
		}
		return result;
	}

	@Override
	public final int getProgress(String path) {
		int progress = -1;
		if (cache != null) {
			progress = cache.getProgress(path);
		}
		return progress;
	}

	@Override
	public final boolean isCached(String path) {
		boolean result = false;
		if (cache != null) {
			result = cache.isCached(path);
		}
		return result;
	}

	@Override
	public final CacheStatus getStatus(String path) {
		CacheStatus cacheStatus = CacheStatus.NONE;
		if (cache != null) {
			cacheStatus = cache.getStatus(path);
		}
		return cacheStatus;
	}

	@Override
	public final String getFileName(String path) {
		if (cache != null) {
			return cache.getFileName(path);
		}
		return "";
	}

	@Override
	public final String getFilePath(String url) {
		if (cache != null) {
			return cache.getFilePath(url);
		}
		return "";
	}

	@Override
	public final String createFilePath(String url) {
		if (cache != null) {
			return cache.createFilePath(url);
		}
		return "";
	}

	@Override
	public final void setProgressStatus(String url, int progress, CacheStatus cacheStatus) {
		if (cache != null) {
			cache.setProgressStatus(url, progress, cacheStatus);
		}
	}

	@Override
	public final void setStatus(String url, CacheStatus cacheStatus) {
		if (cache != null) {
			cache.setStatus(url, cacheStatus);
		}
	}

	@Override
	public final void setCached(String path, boolean value) {
		if (cache != null) {
			cache.setCached(path, value);
		}
	}

	@Override
	public final void setFilePath(String path, String filePath) {
		if (cache != null) {
			cache.setFilePath(path, filePath);
		}
	}

	/**
	 * Starts the saver service with the whole map parceled into the intent under the given file
	 * name. Nothing happens for an empty name or a null map, and a second call for the file
	 * already being saved is skipped; saving a different file replaces savingFileName, so the
	 * earlier save's reply no longer matches.
	 */
	final void saveCache(String path) {
		if (path != null && path.length() > 0 && cache != null) {
			if (!path.equals(savingFileName)) {
				Intent saverIntent = new Intent(this, AudioCacheSaver.class);
				// The cast requires the runtime map to be an AudioCacheMap, which is what onCreate
				// and the loader receiver put there.
				saverIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				saverIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", path);
				saving = true;
				savingFileName = path;
				startService(saverIntent);
			}
		}
	}

	/**
	 * Starts the loader service for the named file and records it in loadingFileName so the loader
	 * receiver can match its reply; a repeat request for the file already loading is ignored. The
	 * current map stays in use until LOADED arrives.
	 */
	final void loadCache(String path) {
		if (path != null && path.length() > 0 && cache != null) {
			if (!path.equals(loadingFileName)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", path);
				loading = true;
				loadingFileName = path;
				startService(loaderIntent);
				// Starting the pending file here clears it so the saver receiver won't start it
				// again.
				if (path.equals(pendingFileName)) {
					pendingFileName = "";
				}
			}
		}
	}

	/**
	 * Chooses how to switch to a cache file. Example: with nothing loaded, requestCache("b.dat")
	 * loads at once; with a.dat loaded, it sets pending to b.dat and saves a.dat, and the saver
	 * receiver loads b.dat when the save reply comes; requesting a.dat again just drops any
	 * pending switch.
	 */
	public final void requestCache(String path) {
		if (path != null && path.length() > 0) {
			if (cacheFileName == null || cacheFileName.length() == 0) {
				loadCache(path);
			} else if (!path.equals(cacheFileName)) {
				pendingFileName = path;
				saveCache(cacheFileName);
			} else {
				pendingFileName = "";
			}
		}
	}

	/**
	 * Returns true when the file is already present or a download was started, and false for a
	 * null map, an empty URL or unavailable storage.
	 */
	public final boolean downloadAudio(String audioURL, boolean forceRefresh, boolean autoplay) {
		if (cache != null && audioURL != null && audioURL.length() > 0) {
			// An entry marked cached whose file has gone missing falls through to a fresh
			// download, as does any call with forceRefresh set.
			if (!forceRefresh && cache.isCached(audioURL)) {
				String cachedPath = cache.getFilePath(audioURL);
				if (new File(cachedPath).exists()) {
					cache.setStatus(audioURL, CacheStatus.READY);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					broadcastIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", audioURL);
					broadcastIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TO_PATH", cachedPath);
					broadcastIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcastIntent);
					return true;
				}
			}
			// Before starting, the entry is marked QUEUED, the cache directory is created and a
			// new target path is stored, so the TO_PATH extra is read back from the map after
			// setFilePath.
			if (StorageChecker.isAvailable()) {
				cache.setStatus(audioURL, CacheStatus.QUEUED);
				new File(cache.getCacheDirPath()).mkdirs();
				String newPath = cache.createFilePath(audioURL);
				cache.setFilePath(audioURL, newPath);
				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", audioURL);
				downloaderIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TO_PATH", cache.getFilePath(audioURL));
				downloaderIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", autoplay);
				downloaderIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.OVERWRITE", false);
				ArrayList<String> arrayList = new ArrayList<>();
				arrayList.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
				startService(downloaderIntent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Three methods share the AudioCache ERROR action: this one with an empty FROM_URI,
	 * broadcastErrorMessage with a URI and a message, and broadcastFileError with a URI only.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", "");
		sendBroadcast(intent);
	}

	/**
	 * Sends FileDownloader a CANCEL action for the URL only when the entry's status is
	 * DOWNLOADING; a QUEUED or other entry is left alone. If the downloader then replies
	 * CANCELLED, the downloader receiver sets that status.
	 */
	public final void cancelDownload(String url) {
		if (cache != null && url != null && url.length() > 0) {
			CacheStatus status = cache.getStatus(url);
			if (status != CacheStatus.QUEUED && status == CacheStatus.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", url);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns true once the URL is cached and storage is available, even when the stored path is
	 * empty and nothing is done. An existing file is handed to ExistenceCheckTask with a
	 * DeleteCheckCallback for this URL and path; a file already gone is just marked uncached and
	 * READY.
	 */
	public final boolean deleteItem(String url) {
		if (cache != null && url != null && url.length() > 0 && StorageChecker.isAvailable() && cache.isCached(url)) {
			String filePath = cache.getFilePath(url);
			if (filePath != null && filePath.length() > 0) {
				if (new File(filePath).exists()) {
					new ExistenceCheckTask(new DeleteCheckCallback(this, url, filePath)).execute(new String[]{filePath});
				} else {
					cache.setCached(url, false);
					cache.setStatus(url, CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(String url, String filePath, boolean autoplay) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", url);
		broadcastIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TO_PATH", filePath);
		broadcastIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", autoplay);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorMessage(String path, String message) {
		Intent intent = new Intent();
		intent.setAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", path);
		sendBroadcast(intent);
	}

	/**
	 * Sends the status as its enum name under STATUS and the path under FILE rather than FROM_URI
	 * as the other broadcasts do.
	 */
	final void broadcastStatusChange(String path, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATUS", status.name());
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE", path);
		sendBroadcast(intent);
	}

	final void broadcastDeleted(String path, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", path);
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TO_PATH", filePath);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String path, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", path);
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TO_PATH", filePath);
		sendBroadcast(intent);
	}

	final void broadcastSaved(String path) {
		Intent intent = new Intent();
		intent.setAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", path);
		sendBroadcast(intent);
	}

	final void broadcastFileError(String path) {
		Intent intent = new Intent();
		intent.setAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", path);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String path) {
		Intent intent = new Intent();
		intent.setAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME", path);
		sendBroadcast(intent);
	}

	/**
	 * On API 33 and later RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app or
	 * the system; older versions take no such flag.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Makes sure a real map exists, attaches the change listener and registers each of the three
	 * receivers once; saving and loading state is reset when their receivers are registered, so no
	 * stale file name blocks the first save or load.
	 */
	@Override
	public void onCreate() {
		// AudioCacheMap.EMPTY is treated like null and replaced with a fresh map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new CacheChangeListener(this));
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.FileDownloader.broadcast.ERROR");
			// Every category on an incoming broadcast must be listed by the filter, so adding
			// DEFAULT lets broadcasts that carry it match, as the ones this service sends do.
			intentFilter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerLocalReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter2 = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.AudioCacheSaver.broadcast.SAVED");
			intentFilter2.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter2.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCacheSaver.broadcast.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerLocalReceiver(saverReceiver, intentFilter2);
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter3 = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.AudioCacheLoader.broadcast.LOADED");
			intentFilter3.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter3.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCacheLoader.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerLocalReceiver(loaderReceiver, intentFilter3);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no reply can reach the map after it is dropped.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// This must run before cache is nulled, since saveCache needs the map to put in the
		// intent; if no file was ever loaded, cacheFileName is empty and nothing is saved.
		saveCache(cacheFileName);
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	/**
	 * The intent and its action must be non-null here. START and SET_ITEM only start the service;
	 * SAVE_CACHE and LOAD_CACHE use a default file name when FILENAME is missing or empty.
	 * START_NOT_STICKY means the system won't recreate the service after killing it unless new
	 * intents are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START")) {
			// nothing to do for this action
		} else if (action.equals("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.evterio.khaibaharmp3.khaibaharvideos_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.evterio.khaibaharmp3.khaibaharvideos_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.SET_ITEM")) {
			// nothing to do for this action
		} else if (action.equals("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD")) {
			String audioURL = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
			// OVERWRITE is passed as forceRefresh, so true downloads again even an entry already
			// cached.
			downloadAudio(audioURL, overwrite, autoplay);
		} else if (action.equals("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE")) {
			String path = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			deleteItem(path);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new CacheBinder over this service.
		return new CacheBinder(this);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
}
