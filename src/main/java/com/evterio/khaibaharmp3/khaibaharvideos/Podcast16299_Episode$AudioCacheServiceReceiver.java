/*
 * Updates the episode screen from cache service broadcasts. onReceive dispatches on the intent
 * action. Every branch except LOADED first reads the item's URI and compares it with
 * episode.getCurrentFile(), so broadcasts about other items are dropped. Matching broadcasts then
 * refresh the status text, the download bar and the menu items through the episode's
 * package-private methods. A finished or already-cached download that carries the autoplay flag
 * also starts the audio service on the current track.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast16299_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * Activity whose views and services every branch updates. The activity registers this receiver
	 * in onStart and unregisters it in onStop, so the reference is only used while the activity is
	 * started.
	 */
	final Podcast16299_Episode episode;

	public Podcast16299_Episode$AudioCacheServiceReceiver(Podcast16299_Episode episode)
	{
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action))
		{
			String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
			// LOADED is matched by cache file name, not by item URI. Only the file the episode
			// itself saves in onStop leads to a menu refresh.
			if (filename != null && filename.equals("Podcast16299_cache.dat"))
				episode.updateMenuItems();
		}										
		else
		if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING".equals(action))
		{
			String url = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			// Null or empty URIs are rejected before the comparison. Without this, a broadcast
			// with no URI would match an empty getCurrentFile() result, which is what the episode
			// returns when no track is loaded.
			if (url != null && url.length() > 0)
			{
				if (url.equals(episode.getCurrentFile()))
				{
					episode.updateMenuItems();
				}
			}
		}					
		else
		if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action)
		|| 	"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (fromUri.equals(episode.getCurrentFile()))
				{
					episode.hideDownloadProgress();	// Always GONE when complete
					episode.updateMenuItems();
					// Item is autoplaying
					boolean autoPlay = intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
					// With autoplay, PLAYING is both shown and stored before the PLAY intent is
					// sent. Player type 2 is the value AudioServiceReceiver requires before it
					// applies state broadcasts to this screen.
					if (autoPlay)
					{
						Intent audioIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);							
						episode.showStatus(CacheStatus.PLAYING);
						// saveCacheStatus also stores the player's position when the audio service
						// is bound; otherwise it stores the status alone.
						episode.saveCacheStatus(fromUri, CacheStatus.PLAYING);
						audioIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", episode.currentTrack);
						audioIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
						episode.startServiceAndBind(audioIntent);
					}
					else
					{
						episode.showStatus(CacheStatus.DOWNLOADED);
						episode.saveCacheStatus(fromUri, CacheStatus.DOWNLOADED);
					}
				}
			}
		}
		else
		if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (fromUri.equals(episode.getCurrentFile()))
				{
					episode.setStatusText(context.getString(R.string.status_deleted));
					// The deleted text stays up for 4500 ms, after which
					// CacheServiceStatusRunnable runs on the episode's handler.
					if (episode.handler != null)
						episode.handler.postDelayed(new CacheServiceStatusRunnable(this), 4500);
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();						
				}
			}
		}
		else
		if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (fromUri.equals(episode.getCurrentFile()))
				{
					episode.showStatus(CacheStatus.CANCELLED);
					episode.updateMenuItems();
				}											
			}	
		}										
		else
		if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action))
		{
			String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (fromUri.equals(episode.getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
					// A non-empty message from the service is placed in the error_message format.
					// Without one, the generic ERROR label is shown instead.
					if (errorMessage != null && errorMessage.length() > 0)
						episode.setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						episode.showStatus(CacheStatus.ERROR);					

					episode.updateMenuItems();
				}
			}
		} 
		else
		if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			String fileUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
			if (fileUri != null && fileUri.length() > 0)
			{							
				if (fileUri.equals(episode.getCurrentFile()))
				{
					String status = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATUS");
					if (status != null)
					{
						// CacheStatus.valueOf throws IllegalArgumentException when the string
						// names no constant, so the sender must pass an exact enum name.
						CacheStatus cacheStatus = CacheStatus.valueOf(status);				
						episode.showStatus(cacheStatus);
						episode.updateMenuItems();
					}
				}
			}	
		}										
	}
}
