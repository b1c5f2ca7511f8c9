/*
 * Passes cache service broadcasts to the episode screen. It acts only on broadcasts about this
 * screen's cache file or about the url of the track the screen shows. A loaded cache file or a
 * started download refreshes the menu. Deleted, cancelled, error and status-change broadcasts also
 * write the status line. A finished download, or an item already cached, hides the download bar
 * and then either starts playback or marks the item downloaded. In both cases it records the same
 * status in the cache service, with the player position when an audio service is bound. Every
 * branch reads and writes the episode's fields directly.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast16291_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity whose views and fields every branch reads and updates; it is set once in the
	 * constructor.
	 */
	final Podcast16291_Episode episode;

	public Podcast16291_Episode$AudioCacheServiceReceiver(Podcast16291_Episode episode) {
		this.episode = episode;
	}

	/**
	 * Clears the deleted notice from the status line.
	 */
	private static class StatusResetRunnable implements Runnable {
		private final Podcast16291_Episode$AudioCacheServiceReceiver receiver;

		StatusResetRunnable(Podcast16291_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			receiver.episode.setStatusText("");
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only the broadcast for this screen's cache file counts. AudioCacheConnection loads that
		// same file name, and onStop saves it.
		if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
			if(fileName != null && fileName.equals("Podcast16291_cache.dat")) {
				episode.updateMenuItems();
			}
		} else if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String downloadingUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			// The length check matters because getCurrentUrl returns "" when no track is shown, so
			// an empty extra would otherwise match it.
			if(downloadingUri != null && downloadingUri.length() > 0 && downloadingUri.equals(episode.getCurrentUrl())) {
				episode.updateMenuItems();
			}
		} else if(!"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action)) {
				String deletedUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
				if(deletedUri != null && deletedUri.length() > 0 && deletedUri.equals(episode.getCurrentUrl())) {
					episode.setStatusText(context.getString(R.string.status_deleted));
					if(episode.handler != null) {
						// Clears the notice again after 4500 ms. Without a handler the notice
						// stays until something else writes the status line.
						episode.handler.postDelayed(new StatusResetRunnable(this), 4500L);
					}

					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action)) {
				String cancelledUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
				if(cancelledUri != null && cancelledUri.length() > 0 && cancelledUri.equals(episode.getCurrentUrl())) {
					episode.showStatus(CacheStatus.CANCELLED);
					episode.updateMenuItems();
				}
			} else if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)) {
				String errorUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
				if(errorUri != null && errorUri.length() > 0 && errorUri.equals(episode.getCurrentUrl())) {
					String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
					// A non-empty message from the service is shown through the error_message
					// format; otherwise the generic ERROR label is used.
					if(errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText(context.getString(R.string.error_message, new Object[]{errorMessage}));
					} else {
						episode.showStatus(CacheStatus.ERROR);
					}

					episode.updateMenuItems();
				}
			} else if("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
				// Status changes carry the url in the FILE extra instead of FROM_URI.
				if(file != null && file.length() > 0 && file.equals(episode.getCurrentUrl())) {
					String statusName = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATUS");
					if(statusName != null) {
						// Enum valueOf throws IllegalArgumentException for a name that is not a
						// CacheStatus constant, so the sender must use the exact constant names.
						CacheStatus status = CacheStatus.valueOf(statusName);
						episode.showStatus(status);
						episode.updateMenuItems();
					}
				}
			}
		} else {
			// Reached only for DOWNLOADED and ALREADY_IN_CACHE.
			String url = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if(url != null && url.length() > 0 && url.equals(episode.getCurrentUrl())) {
				// The bar is looked up lazily and kept in the episode field that the downloader
				// receiver also uses.
				if(episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}

				if(episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}

				episode.updateMenuItems();
				// AUTOPLAY defaults to false, so a broadcast without it only marks the item
				// downloaded.
				boolean startAfterDownload = intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
				if(startAfterDownload) {
					Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					episode.showStatus(CacheStatus.PLAYING);
					if(url != null && episode.cacheService != null && episode.playlist != null) {
						// -1 stands for no known position. With an audio service bound, its
						// position is stored with the status; for example 42000 gives
						// setProgressStatus(url, 42000, PLAYING).
						int position = -1;
						if(episode.audioService != null) {
							position = episode.audioService.getPosition();
						}

						if(position != -1) {
							episode.cacheService.setProgressStatus(url, position, CacheStatus.PLAYING);
						} else {
							episode.cacheService.setStatus(url, CacheStatus.PLAYING);
						}
					}

					playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", episode.currentTrack);
					// Player type 2 is the value the audio receiver checks before it reacts to
					// state broadcasts.
					playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
					episode.startPlaybackService(playIntent);
				} else {
					episode.showStatus(CacheStatus.DOWNLOADED);
					if(url != null && episode.cacheService != null && episode.playlist != null) {
						int position = -1;
						if(episode.audioService != null) {
							position = episode.audioService.getPosition();
						}

						if(position != -1) {
							episode.cacheService.setProgressStatus(url, position, CacheStatus.DOWNLOADED);
						} else {
							episode.cacheService.setStatus(url, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
		}

	}
}
