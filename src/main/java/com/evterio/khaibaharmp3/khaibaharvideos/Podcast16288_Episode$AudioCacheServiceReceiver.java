/*
 * Updates an episode screen when the audio cache service broadcasts a change, touching its status
 * line, download bar and menu items. Each branch that reads a URL acts only when that URL is
 * non-empty and equals the screen's current URL. LOADED instead matches the cache file name that
 * the screen loads and saves. A finished or already-cached download either starts playback through
 * startAndBind, when the AUTOPLAY extra is set, or marks the track downloaded; both paths record
 * the new status in the cache, together with the player position when one is known. A deleted
 * notice is cleared 4.5 seconds later by a task posted on the screen's handler.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast16288_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The screen whose fields and methods every branch reads and writes. The receiver is
	 * registered without a handler, so onReceive runs on the main thread and can touch the
	 * screen's views directly.
	 */
	final Podcast16288_Episode episode;

	public Podcast16288_Episode$AudioCacheServiceReceiver(Podcast16288_Episode episode) {
		super();
		this.episode = episode;
	}

	/**
	 * Clears the deleted notice from the status line.
	 */
	private static class ResetStatusTask implements Runnable {
		private final Podcast16288_Episode$AudioCacheServiceReceiver receiver;

		ResetStatusTask(Podcast16288_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			// Sets an empty string whatever the status line shows by then, so any newer message
			// written during the 4.5 seconds is cleared as well.
			receiver.episode.setStatusText("");
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// LOADED only refreshes the menu, and only for the cache file this screen uses, because
		// the cached statuses decide which download items are shown.
		if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
			if (fileName != null) {
				if (fileName.equals("Podcast16288_cache.dat"))
					episode.updateMenuItems();
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String url = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (url != null) {
				// An empty URL, or a URL for another track, falls into the empty block and nothing
				// happens. The same match rule is repeated in each URL branch below.
				if ((url.length() <= 0) || (!url.equals(episode.getCurrentUrl()))) {
				}
				else
					episode.updateMenuItems();
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String url = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			if (url != null) {
				if ((url.length() <= 0) || (!url.equals(episode.getCurrentUrl()))) {
				}
				else {
					// The bar is looked up lazily and kept on the screen. If the layout lacks it,
					// the field stays null and hiding the bar is skipped.
					if (episode.downloadProgress == null)
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuItems();
					// AUTOPLAY defaults to false, so a broadcast without it takes the plain
					// downloaded path.
					if (intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false)) {
						Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY",
								null, episode.getApplicationContext(), AudioService.class);
						episode.setStatus(CacheStatus.PLAYING);
						// url is already known to be non-null here. The guards that matter are a
						// bound cache and a loaded playlist.
						if ((url != null) && (episode.audioCache != null) && (episode.playlist != null)) {
							int position = -1;
							if (episode.audioService != null) {
								position = episode.audioService.getPosition();
							}
							// position stays -1 when no player is bound, and a -1 from getPosition
							// is treated the same way. In both cases only the status is stored,
							// not a progress value.
							if (position != -1) {
								episode.audioCache.setProgressStatus(url, position, CacheStatus.PLAYING);
							} else {
								episode.audioCache.setStatus(url, CacheStatus.PLAYING);
							}
						}
						// The track index sent is currentTrack at the moment the broadcast
						// arrives. Player type 2 is the value that AudioServiceReceiver accepts
						// state changes for.
						playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", episode.currentTrack);
						playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
						episode.startAndBind(playIntent);
					}
					else {
						// Without autoplay the screen shows DOWNLOADED, and the cache entry gets
						// the same status by the same position rule.
						episode.setStatus(CacheStatus.DOWNLOADED);
						if ((url != null) && (episode.audioCache != null) && (episode.playlist != null)) {
							int position = -1;
							if (episode.audioService != null) {
								position = episode.audioService.getPosition();
							}
							if (position != -1) {
								episode.audioCache.setProgressStatus(url, position, CacheStatus.DOWNLOADED);
							} else {
								episode.audioCache.setStatus(url, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action)) {
			String url = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			
			if (url != null) {
				if ((url.length() <= 0) || (!url.equals(episode.getCurrentUrl()))) {
				}
				else {
					// The deleted text is shown first, so the delayed reset below has something to
					// clear.
					episode.setStatusText(context.getString(R.string.status_deleted));
					if (episode.handler != null) {
						// After 4500 ms ResetStatusTask empties the status line. With no handler,
						// the deleted text stays until something else overwrites it.
						episode.handler.postDelayed(new ResetStatusTask(this), 4500);

					}
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action)) {
			String url = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			
			if (url != null) {
				if ((url.length() <= 0) || (!url.equals(episode.getCurrentUrl()))) {
				}
				else {
					episode.setStatus(CacheStatus.CANCELLED);
					episode.updateMenuItems();
				}
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)) {
			String url = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
			
			if (url != null) {
				if ((url.length() <= 0) || (!url.equals(episode.getCurrentUrl()))) {
				}
				else {
					String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
					// A missing or empty message falls back to the generic ERROR label. Otherwise
					// the message is formatted into the error_message string.
					if ((errorMessage == null) || (errorMessage.length() <= 0)) {
						episode.setStatus(CacheStatus.ERROR);
					}
					else {
						episode.setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					episode.updateMenuItems();
				}
			}
		} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// STATUS_CHANGE carries its URL in the FILE extra rather than in FROM_URI, but it is
			// matched against the current URL the same way.
			String file = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILE");
			
			if (file != null) {
				if ((file.length() <= 0) || (!file.equals(episode.getCurrentUrl()))) {
				}
				else {
					CacheStatus episodeStatus;
					String status;
					// The STATUS extra holds a status name that valueOf turns back into a
					// CacheStatus. A missing extra leaves the screen unchanged.
					if ((status = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATUS")) != null) {
						episodeStatus = CacheStatus.valueOf(status);
						episode.setStatus(episodeStatus);
						episode.updateMenuItems();
					}
				}
			}
		}
	}
}
