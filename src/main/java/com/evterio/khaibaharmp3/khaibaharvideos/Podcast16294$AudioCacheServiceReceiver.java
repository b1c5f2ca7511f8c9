/*
 * Turns the cache service's broadcasts into updates on the list screen it was built with. Status
 * changes redraw the list rows. A finished or already cached download of a listed track can start
 * playback. Deleting a listed track shows a notice. Loading the screen's own cache file restarts
 * CacheLoadTask, and cache errors appear as toasts. The activity registers it in onStart and
 * unregisters it in onStop, so it acts only while the screen is started.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.CacheLoadTask;

public class Podcast16294$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	/**
	 * Screen whose playlist, player service, list adapter and cache task the branches below read
	 * or replace.
	 */
	final Podcast16294 activity;

	public Podcast16294$AudioCacheServiceReceiver(
			Podcast16294 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			BaseAdapter adapter = (BaseAdapter) activity
					.getListAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE"
						.equals(action)) {
			String fromUri = intent
					.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");

			// An absent or empty FROM_URI extra is ignored. So is a URI that is not in the current
			// playlist, for which indexOfUri gives -1.
			if (fromUri != null && fromUri.length() > 0) {
				int index = -1;

				if (activity.playlist != null) {
					index = activity.playlist.indexOfUri(fromUri);
				}

				if (index != -1) {
					// Only downloads requested with AUTOPLAY true start playback here; the context
					// menu's download-and-play item sends true and plain download sends false.
					boolean startPlaying = intent.getBooleanExtra(
							"com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);

					if (startPlaying) {
						// A bound service is first handed this playlist and activated, so the
						// TRACK_INDEX sent below points into the same list. When it is not bound,
						// the PLAY intent still starts it and bindAudioService connects it
						// afterwards.
						if (activity.audioService != null) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.refresh();
							activity.audioService.setActive(true);
						}

						Intent startIntent = new Intent(
								"com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, activity,
								AudioService.class);

						startIntent.putExtra(
								"com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", index);
						startIntent
								.putExtra(
										"com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE",
										2);
						activity.startService(startIntent);
						activity.bindAudioService();
					}
				}
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent
					.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");

			if (fromUri != null && fromUri.length() > 0) {
				int index = -1;

				if (activity.playlist != null) {
					index = activity.playlist.indexOfUri(fromUri);
				}

				if (index != -1) {
					Toast.makeText(activity,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent
					.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");

			// Only the broadcast for this screen's own cache file, which CacheConnection requests,
			// restarts the check. A task still running from an earlier load is cancelled first, so
			// its result is not applied on top of the new one.
			if (filename != null && filename.equals("Podcast16294_cache.dat")) {
				if (activity.cacheLoadTask != null) {
					activity.cacheLoadTask.cancel(true);
				}

				activity.cacheLoadTask = new CacheLoadTask(activity);

				if (activity.cacheLoadTask != null) {
					activity.cacheLoadTask.execute(new Void[0]);
				}

				BaseAdapter adapter = (BaseAdapter) activity
						.getListAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action)) {
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)) {
			String errorMessage = intent
					.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");

			// Error broadcasts without a message show nothing.
			if (errorMessage != null && errorMessage.length() > 0) {
				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG)
						.show();
			}
		}
	}
}
