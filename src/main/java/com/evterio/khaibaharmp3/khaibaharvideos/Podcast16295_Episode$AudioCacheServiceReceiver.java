/*
 * Receives cache-service broadcasts and shows them on the episode screen it was built with. Every
 * branch but LOADED first compares the intent's URI extra with episode.getCurrentUri(), so events
 * for other tracks change nothing. Matching events then update the status text, the download
 * progress bar and the menu visibility through the episode's package-private fields and methods.
 * The DOWNLOADED and ALREADY_IN_CACHE branch can also start playback when the AUTOPLAY extra is
 * set: it records the status in the cache service, then starts and binds the audio service. The
 * episode registers this receiver in onStart and unregisters it in onStop.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast16295_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * Every branch reads and writes this screen, and ClearStatusRunnable reaches it through this
	 * field as well.
	 */
	final Podcast16295_Episode episode;

	public Podcast16295_Episode$AudioCacheServiceReceiver(Podcast16295_Episode episode)
	{
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// LOADED carries a file name instead of a URI. Only the cache file that
		// CacheServiceConnection asked for counts; once it is loaded, the cached flags may differ,
		// so the menu is recomputed.
		if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action))
		{
			String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
			if (filename != null && filename.equals("Podcast16295_cache.dat"))
			{
				episode.updateMenuItems();
			}
		}
		else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING".equals(action))
		{
			String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			// The length check rejects an empty extra, which would otherwise equal the "" that
			// getCurrentUri returns when no item is loaded.
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri()))
			{
				episode.updateMenuItems();
			}
		}
		else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action)
			|| "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri()))
			{
				// The bar is looked up lazily because the field stays null until some branch has
				// needed it; a layout without the view leaves it null, and it is then skipped.
				if (episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				episode.updateMenuItems();

				// The DOWNLOAD intent sent by context item 11 sets this extra to true, so a
				// finished download starts playing straight away.
				if (intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false))
				{
					Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					episode.updateStatusText(CacheStatus.PLAYING);
					if (episode.cacheService != null && episode.playlist != null)
					{
						// The position stays -1 when no player is bound or it reports -1, and then
						// only the status is written. A reported 42000 gives
						// setProgressStatus(uri, 42000, PLAYING) instead.
						int position = -1;
						if (episode.playerService != null)
							position = episode.playerService.getPosition();
						if (position != -1)
							episode.cacheService.setProgressStatus(fromUri, position, CacheStatus.PLAYING);
						else
							episode.cacheService.setStatus(fromUri, CacheStatus.PLAYING);
					}
					// Player type 2 is the value this screen sends everywhere, and it is the only
					// type AudioServiceReceiver accepts as its own.
					playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", episode.currentTrackIndex);
					playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
					// startAndBind delivers the PLAY intent through startService before any bind
					// completes, so playback does not wait for the connection callback.
					episode.startAndBind(playIntent);
				}
				else
				{
					// This is the same bookkeeping as the autoplay branch, but it stores
					// DOWNLOADED and starts nothing.
					episode.updateStatusText(CacheStatus.DOWNLOADED);
					if (episode.cacheService != null && episode.playlist != null)
					{
						int position = -1;
						if (episode.playerService != null)
							position = episode.playerService.getPosition();
						if (position != -1)
							episode.cacheService.setProgressStatus(fromUri, position, CacheStatus.DOWNLOADED);
						else
							episode.cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
					}
				}
			}
		}
		else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action))
		{
			String deletedUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (deletedUri != null && deletedUri.length() > 0 && deletedUri.equals(episode.getCurrentUri()))
			{
				// The deleted notice stays for 4500 ms, after which ClearStatusRunnable empties
				// the line on the episode's handler.
				episode.setStatusText(context.getString(R.string.status_deleted));
				if (episode.handler != null)
					episode.handler.postDelayed(new ClearStatusRunnable(this), 4500);
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		}
		else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action))
		{
			String cancelledUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (cancelledUri != null && cancelledUri.length() > 0 && cancelledUri.equals(episode.getCurrentUri()))
			{
				episode.updateStatusText(CacheStatus.CANCELLED);
				episode.updateMenuItems();
			}
		}
		else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action))
		{
			String errorUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (errorUri != null && errorUri.length() > 0 && errorUri.equals(episode.getCurrentUri()))
			{
				String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
				// A non-empty message from the service is shown through the error_message format
				// string; otherwise the generic ERROR label is used.
				if (errorMessage != null && errorMessage.length() > 0)
					episode.setStatusText(context.getString(R.string.error_message, errorMessage));
				else
					episode.updateStatusText(CacheStatus.ERROR);
				episode.updateMenuItems();
			}
		}
		else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			// STATUS_CHANGE carries its URI under the FILE extra, while the other branches read
			// FROM_URI.
			String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri()))
			{
				String statusType = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATUS");
				if (statusType != null)
				{
					// The STATUS extra must be the exact name of a CacheStatus constant, because
					// Enum.valueOf throws for any other string.
					CacheStatus newStatus = CacheStatus.valueOf(statusType);
					episode.updateStatusText(newStatus);
					episode.updateMenuItems();
				}
			}
		}
	}

	/**
	 * Clears the "deleted" status text once its 4500 ms are up.
	 */
	private static final class ClearStatusRunnable implements Runnable
	{
		private final Podcast16295_Episode$AudioCacheServiceReceiver receiver;

		ClearStatusRunnable(Podcast16295_Episode$AudioCacheServiceReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void run()
		{
			receiver.episode.setStatusText("");
		}
	}
}
