/*
 * Shows one podcast playlist as a list and lets the user play, download, rewind, delete, share or
 * set a track as ringtone, mostly through a per-row context menu. The playlist is built from
 * resource arrays in onCreate or, when those make it expandable, loaded and expanded by
 * Podcast16293_PlaylistManager, whose broadcasts store it in playlist and pass it to the bound
 * AudioService through syncPlaylistWithService. Code that needs a service checks audioService and
 * audioCacheService for null, since only the connection callbacks set them. Track info uses two
 * managed dialogs: progress dialog 3 starts a background fetch whose result swaps in dialog 2,
 * filled from the trackInfo fields that the saved bundle carries across recreation.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * List screen for one podcast playlist. It binds the audio and cache services while started and
 * registers four receivers while started. It hands playlists to Podcast16293_PlaylistManager
 * through its static setCurrentPlaylist and getCurrentPlaylist before starting or after hearing
 * from that service.
 */
public class Podcast16293 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Shared by every instance; onCreate asks it to resolve the "classic" theme for the action
	 * bar.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * Static switch checked in onCreateContextMenu; when false, the download and download-and-play
	 * entries are left out while the cancel, stream and rewind entries can still appear.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Last text put in the track title view; onSaveInstanceState stores it as StatusText and
	 * onCreate shows it again.
	 */
	private String statusText;
	private ImageView backgroundFrostingView;
	/**
	 * Cached lookup of the track title view; playTrack and onStop set it to null so the next
	 * setStatusText finds the view again.
	 */
	private TextView trackTitleView;

	/**
	 * One connection object per activity, so unbindService in onStop receives the same instance
	 * that bindService got.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	/**
	 * Each receiver field is non-null only between its registration in onStart and its removal in
	 * onStop; the null check in onStart keeps a receiver from being registered twice.
	 */
	private Podcast16293.AudioServiceReceiver audioServiceReceiver;
	boolean cacheServiceBound;
	/**
	 * Set when bindService is called and cleared in onStop, so a bind whose connection has not
	 * arrived yet is still unbound and is not requested a second time.
	 */
	private boolean cacheServiceConnecting;
	private Podcast16293.AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast16293.SetRingtoneReceiver setRingtoneReceiver;
	private Podcast16293.PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Null until onCreate builds it from resources or PlaylistManagerReceiver installs the loaded
	 * or expanded one; package-private because the nested receivers and callbacks read and replace
	 * it.
	 */
	Playlist playlist;
	boolean audioServiceBound = false;
	private boolean audioServiceConnecting = false;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	ProgressTimer progressTimer;
	/**
	 * Added to a row position to get the playlist index in clicks and context menus; at 0, row 3
	 * is index 3.
	 */
	private int playlistOffset;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays; set for expandable playlists
	 * and kept in the saved bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Null before the options menu exists and whenever the refresh item was removed;
	 * startRefreshProgress falls back to startProgressWhenReady in that case.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * These flags gate the ringtone, notification, alarm and share context menu entries and
	 * actions, and whether the share action provider stays in the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	/**
	 * True while the track info dialog (id 2) is meant to be visible; onPrepareDialog fills that
	 * dialog only when it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the description, read in onSaveInstanceState and reapplied by
	 * TrackInfoScrollRunnable after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the track info dialog, written by setTrackInfo, read by onPrepareDialog and
	 * carried through the saved bundle; a null or empty one hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending, and onSaveInstanceState
	 * stores it as GettingTrackInfo so the recreated activity knows.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch, cancelled by onDestroy and by Back on the progress dialog; postTrackInfo
	 * clears it once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Set when a refresh spinner is requested before the menu exists; onCreateOptionsMenu starts
	 * it then. Also kept in the saved bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Passed to ActionBarHelper when updating the bar and when reading the title for share text.
	 */
	int actionBarMode = -1;
	TextView timeCurrentView;
	/**
	 * True when the resource arrays mark the playlist as expandable; then the playlist comes from
	 * the manager service, is saved in onStop and is reloaded or re-expanded in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Reused by setRepeatMode, so quick repeated taps change the text of one toast instead of
	 * queueing several.
	 */
	private Toast toast = null;
	boolean playbackRequested = false;
	/**
	 * Created on the main thread together with the activity, so runnables that track info
	 * callbacks post to it touch the dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation read in onCreate; stays -1 if no default display was returned.
	 */
	private int displayRotation = -1;
	Runnable positionUpdater = new PositionUpdater(this);
	SeekBar seekBar;
	/**
	 * List scroll state taken in onSaveInstanceState, read back in onRestoreInstanceState and
	 * applied once in onResume, then dropped.
	 */
	private Parcelable listState;
	/**
	 * URI of the last live stream whose status page gave no info; volatile so a write on one
	 * thread is seen by reads on another. Kept in the bundle as LastBad7Html.
	 */
	volatile String lastBad7Html;

	/**
	 * Timer whose callback toggles the elapsed time text on and off.
	 */
	private ProgressTimer playlistListener = new ProgressTimer(new PlaylistListenerCallback(this));

	/**
	 * At most one loader runs: startCacheLoader cancels the previous one, and onStop cancels and
	 * clears it.
	 */
	CacheLoaderTask cacheLoader;

	/**
	 * When true, populateList starts track 0 once a playlist and the audio service are both
	 * present, then clears it; onCreate sets it false.
	 */
	boolean pendingPlayback;

	/**
	 * Null until the matching connection callback fires and again after it disconnects.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	private static String formatTime(int millis) {
		return TimeFormatter.formatTime(millis);
	}

	/**
	 * Builds the "listening to" text used for sharing: the title, then artist, album and formatted
	 * date in parentheses, each only if non-empty, then a space and the URI. Example: title "Ep
	 * 1", artist "Host", no album or date gives "Ep 1 (Host) " plus the URI. Without a title the
	 * URI alone is used, and with no item, or no title and no URI, an empty string goes into the
	 * resource.
	 */
	private String formatTrackLabel(AudioItem audioItem) {
		String label;
		if (audioItem != null) {
			String title = audioItem.getTitle();
			if (title != null && title.length() > 0) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String date = audioItem.getDate();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasDate) {
							// The stored date is parsed by DateParser and shown as an abbreviated
							// date in the device locale.
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasDate) {
							details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = details + ")";
				}
				// title is non-empty in this branch, so a space separates it from the URI.
				label = (title.length() > 0 ? title + " " : title) + audioItem.getUri();
			} else {
				String uri = audioItem.getUri();
				if (uri != null && uri.length() > 0) {
					label = audioItem.getUri();
				} else {
					label = "";
				}
			}
		} else {
			label = "";
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Checks, in order, mounted external storage, a loaded playlist, a valid index, a non-live
	 * track and, for ringtones only, a phone radio; each failure shows its own toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type, and answers through
	 * RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.getTrackType().isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE blocks
						// only TYPE_RINGTONE, so notification and alarm sounds can still be set on
						// such devices.
						boolean noPhone = telephonyManager != null
								&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						if (noPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to read Podcast16293_playlist.json with the given age limit; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
	 * receiver expand the playlist instead. onCreate passes DAY_IN_MILLIS, or 0 when track info is
	 * being restored.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16293.PlaylistManager.action.LOAD",
				null, this, Podcast16293_PlaylistManager.class);
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
				"Podcast16293_playlist.json");
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called from onCreate, both service connections and the playlist receivers, so it runs
	 * several times: the first call creates the adapter, later ones hand it the current playlist
	 * and, once bound, the cache service as state store.
	 */
	private void populateList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast16293));
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						listAdapter.setStateStore(audioCacheService);
					}
				}
			}
			// Restores the row and pixel offset that saveListPosition stored; with nothing saved
			// the list starts at row 0, offset 0.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			if (pendingPlayback && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||: playback starts when the service is stopped, or paused
				// on another playlist. A service paused on this playlist stays paused.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				pendingPlayback = false;
			}
		}
	}

	/**
	 * Clears the pending task and item first, so onSaveInstanceState stops recording a fetch, then
	 * posts the result to the handler so the dialogs are swapped on its thread.
	 */
	private void postTrackInfo(AudioItem audioItem, TrackMetadata streamStatus) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new TrackInfoReadyRunnable(this, audioItem, streamStatus));
		}
	}

	/**
	 * With real metadata the title gets the stream's song title after a blank line, and the
	 * shoutcast text lists status, listeners, peak, maximum and bitrate on separate lines; a
	 * status of 0 reads offline, any other value online. Null, or the very object
	 * TrackMetadata.empty() returns, leaves the item title alone. Artist, album and year are
	 * blanked in every case, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackMetadata streamStatus) {
		if (streamStatus != null && streamStatus != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (streamStatus.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + streamStatus.getSongTitle();
			} else {
				trackInfoTitle = audioItem.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(streamStatus.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamStatus.getCurrentListeners()),
							Integer.valueOf(streamStatus.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(streamStatus.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(streamStatus.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamStatus.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.getDescription();
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE;
	 * commit writes synchronously. A null or empty message shows no toast, which is how the
	 * options menu items change the mode silently.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.evterio.khaibaharmp3.khaibaharvideos.SoundBoardActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0 && message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean isPlayerControlsVisible() {
		return false;
	}

	/**
	 * Called from CacheLoaderTask's background thread through CachedFile.exists; false while the
	 * cache service is unbound or the URI is empty.
	 */
	private boolean isFileCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	// A stream whose status page was already found unusable is not queried again.
	private boolean shouldFetchStreamStatus(String url) {
		return url != null && !url.equals(lastBad7Html);
	}

	/**
	 * Makes index current, sends the service a play intent for it and binds if needed.
	 * startService comes before bindService so the service keeps running after onStop unbinds.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item is taken from the adapter, which populateList fills from the same playlist.
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int savedPosition = audioCacheService.getProgress(audioItem.getUri());
				// A stored position of 0 or more is passed as SEEK_TO; a negative value adds no
				// seek extra.
				if (savedPosition >= 0) {
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", savedPosition);
				}
			}
			startService(intent);
			// Cleared so the next setStatusText looks the view up again.
			trackTitleView = null;
			if (!audioServiceBound) {
				audioServiceConnecting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hands a new playlist object to the service while keeping the service's current track. If the
	 * service holds a different playlist, nothing changes; if it holds none, newPlaylist is set as
	 * is. For an equal playlist in another object, the current index is carried over and the
	 * player state copied.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// prepareComparison is called before the identity and isSamePlaylist tests.
				Playlist.prepareComparison();
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's index is kept when it still points at the service's
					// current item; otherwise the item is searched in newPlaylist, first as an
					// object, then by URI. Example: service index -1 with its current item at
					// position 2 of newPlaylist gives index 2; an item not found leaves -1, which
					// isValidIndex rejects.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Runs also when the service already holds this very object, so the playlist's
				// state matches the service's.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Stores the text for the saved bundle and shows it in the track title view if the layout has
	 * one.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private static boolean isNowPlayingTextShown() {
		return false;
	}

	/**
	 * Names used in the toasts of setAsRingtone; any type other than the three RingtoneManager
	 * constants throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private static boolean shouldKeepPlaying() {
		return true;
	}

	private static RepeatMode getRepeatMode() {
		return RepeatMode.OFF;
	}

	private static boolean isAutoPlayOnLoad() {
		return false;
	}

	/**
	 * Asks the playlist manager to rebuild the list from the track resource arrays, with
	 * SAVE_AFTER_EXPANDING set. The new playlist goes through the static setCurrentPlaylist before
	 * startService, since the intent carries only resource ids and the file name; the
	 * PLAYLIST_EXPANDED handler reads it back and stops the spinner started here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16293.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast16293_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistExpander(this).setFolder("Podcast16293/podcast_playlist_538926_454869_16293")
				.setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
				.setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16293_Episode").build();
		if (newPlaylist != null) {
			Podcast16293_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast16293_track_files);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast16293_track_titles);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast16293_track_descriptions);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast16293_track_types);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
					"Podcast16293_playlist.json");
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			startRefreshProgress();
		} else {
			// When the builder yields nothing, the list is redrawn from the current playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			populateList(getListView());
		}
	}

	/**
	 * Feeds the shuffle mode to the playlist builders, the repeat handlers and the playlist
	 * receivers.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode playMode = ShuffleMode.SEQUENTIAL;
		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				playMode = audioService.getShuffleMode();
			} else {
				playMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return playMode;
	}

	/**
	 * Stores the first visible row and its pixel offset for populateList, plus the player state
	 * and current index when a playlist exists; getPreferences is private to this activity. Runs
	 * in onPause and before a refresh so the list comes back to the same place.
	 */
	private void saveListPosition() {
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		// An empty list has no child, so the offset falls back to 0.
		int top = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound and holds an equal playlist; the receivers and prev/next
	 * use it to tell this playlist's playback from that of another playlist.
	 */
	final boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Share text by priority: the service's now-playing text plus the current URI while it is
	 * active; else the label of the playlist's current item; else "listening to" with the action
	 * bar title. A now-playing text equal to the no_track string is left out, leaving just the
	 * URI.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.isActive()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = formatTrackLabel(playlist.getCurrentItem());
		}
		String shareText = text.length() == 0
				? getString(R.string.listening_to, ActionBarHelper.getTitle(this, actionBarMode)) : text;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Swaps the refresh icon for an indeterminate progress view.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			// The menu is not created yet; show the progress once it is.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the pending flag so a menu created later does not restart the spinner.
	 */
	final void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Started by the LOADED broadcast for this screen's cache file; cancel(true) on the previous
	 * loader keeps two checks from running over the same cache states.
	 */
	private void startCacheLoader() {
		if (cacheLoader != null) {
			cacheLoader.cancel(true);
		}
		cacheLoader = new CacheLoaderTask(this);
		if (cacheLoader != null) {
			cacheLoader.execute(new Void[0]);
		}
	}

	/**
	 * Gives the manager the current playlist through the static setter before the intent, which
	 * names only the file; it is the same file loadPlaylist reads.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16293.PlaylistManager.action.SAVE",
				null, this, Podcast16293_PlaylistManager.class);
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
				"Podcast16293_playlist.json");
		Podcast16293_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Both flags are checked so a call while a bind is pending, from onStart or the cache
	 * receiver, does not bind twice. BIND_AUTO_CREATE creates the service for the binding even
	 * without startService.
	 */
	final void bindAudioService() {
		if (!audioServiceBound && !audioServiceConnecting) {
			audioServiceConnecting = true;
			Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The hook runs before super, which finishes the activity.
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play passes the current index, or 0 without a playlist. Prev and next go through the service
	 * when it plays this playlist; otherwise only the playlist's current index moves and the rows
	 * are redrawn.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					ShuffleMode playMode = ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					ShuffleMode playMode = ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Each tap advances the service's mode OFF, ONE_TRACK, ALL_TRACKS, back to OFF;
				// while unbound the mode counts as OFF, so a tap gives ONE_TRACK.
				RepeatMode repeatMode = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the row position, as set by
	 * onCreateContextMenu. Groups: 1 to 3 ringtone, notification and alarm, 4 share, 6 track info,
	 * 11 download and play, 12 download, 13 cancel, 14 and 15 play, 16 pause, 17 stop, 18 rewind,
	 * 19 delete. Unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		Intent shareIntent = null;
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			int index = itemId + playlistOffset;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String label = formatTrackLabel(audioItem);
							String shareText = label.length() == 0
									? getString(R.string.listening_to, ActionBarHelper.getTitle(this, actionBarMode))
									: label;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						// The item is stored before showDialog(3), because onPrepareDialog of that
						// progress dialog reads trackInfoItem to start the fetch.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// With the cache service bound the download is requested directly and break
					// skips the intent; unbound, a DOWNLOAD intent starts the cache service with
					// AUTOPLAY true, and the cache receiver plays the track when a DOWNLOADED or
					// ALREADY_IN_CACHE broadcast carries that flag.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(audioItem.getUri(), false, true);
							break;
						}
						Intent downloadIntent = new Intent(
								"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
								audioItem.getUri());
						downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);
						startService(downloadIntent);
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Same as the entry above but with AUTOPLAY false.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(audioItem.getUri(), false, false);
							break;
						}
						Intent downloadIntent = new Intent(
								"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
								audioItem.getUri());
						downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;
			case 13:
				// Needs a bound cache service; otherwise the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				playTrack(index);
				break;
			case 15:
				playTrack(index);
				break;
			case 16:
				// Pause and stop act only when the row is the service's current track of this
				// playlist; the service is refreshed and marked active before the intent.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Rewinding the playing track seeks the service to 0 and clears its stored
				// progress; for other rows only the stored progress is set to 0, which needs the
				// cache service. The rows are redrawn when either happened.
				if (audioService != null && playlist != null) {
					boolean rewound;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						rewound = true;
					} else {
						rewound = false;
					}
					if (rewound) {
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletes directly when the cache service is bound; otherwise a DELETE intent
				// starts it.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
							break;
						}
						Intent deleteIntent = new Intent(
								"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
								audioItem.getUri());
						startService(deleteIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every listed group counts as handled, including ones whose flag or checks did
			// nothing.
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the action bar, list and ads, restores the track info state and flags from the
	 * bundle, then obtains the playlist as traced below.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, themeHelper.resolveTheme(this, "classic"));
			ActionBarHelper.setTitle(actionBar, R.string.Podcast16293_activity_title);
		}
		ListView listView = getListView();
		// Long presses on rows open the menu built by onCreateContextMenu.
		registerForContextMenu(listView);
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(2134061875);
		}
		boolean restoringTrackInfo;
		// After recreation, track info counts as restoring when a fetch was pending or the dialog
		// was showing; this picks the age limit below.
		if (savedInstanceState != null) {
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			String logMessage = "got mLastBad7Html: " + lastBad7Html;
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = trackInfoItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		pendingPlayback = false;
		// When the manager is idle, an expandable playlist is loaded, and any other is built here
		// from the resource arrays and shown at once. Example: a rotation while track info is open
		// loads with age 0; a fresh start loads with DAY_IN_MILLIS.
		if (!Podcast16293_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast16293_track_types,
					R.array.Podcast16293_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				playlist = new PlaylistExpander(this).setFolder("Podcast16293/podcast_playlist_538926_454869_16293")
						.setTracks(this, R.array.Podcast16293_track_files, R.array.Podcast16293_track_titles,
								R.array.Podcast16293_track_descriptions, R.array.Podcast16293_track_types)
						.setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
						.setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16293_Episode")
						.build();
				populateList(listView);
			}
		} else {
			// While the manager is already loading or expanding, no new request is sent; its
			// broadcast reaches the receiver registered in onStart. The expandable flag is read
			// from resources only on a fresh start, as the bundle holds it otherwise.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Podcast16293_track_types, R.array.Podcast16293_track_files);
			}
			if (Podcast16293_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.attachAds(this, (LinearLayout) findViewById(R.id.contentLayout));
		ScreenHelper.setup(this);
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
	}

	/**
	 * Builds the row's menu with the row position as item id and the action as group id, matching
	 * onContextItemSelected. Downloadable remote items not yet cached get download, cancel,
	 * stream, pause, stop and rewind entries; other items get play, pause, stop, rewind and
	 * delete. Without the cache service only share can be added.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		boolean isCurrentTrack = true;
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = adapterMenuInfo.position;
		int index = playlistOffset + position;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocal()
						&& !audioCacheService.isCached(audioItem.getUri())) {
					if (downloadEnabled) {
						String uri = audioItem.getUri();
						CacheStatus status;
						boolean canDownload;
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing; download-and-play is also hidden while it streams.
						if (audioCacheService != null && (status = audioCacheService.getStatus(uri)) != CacheStatus.QUEUED
								&& status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
								&& status != CacheStatus.PLAYING) {
							canDownload = true;
						} else {
							canDownload = false;
						}
						if (canDownload) {
							if (audioCacheService.getStatus(audioItem.getUri()) != CacheStatus.STREAMING) {
								menu.add(11, adapterMenuInfo.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, adapterMenuInfo.position, 0, R.string.audio_context_menu_download);
						}
					}
					String uri = audioItem.getUri();
					if (audioCacheService != null && audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING) {
						menu.add(13, adapterMenuInfo.position, 0, R.string.audio_context_menu_cancel_download);
					}
					String streamUri = audioItem.getUri();
					CacheStatus status;
					boolean canStream;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					if (audioCacheService != null && (status = audioCacheService.getStatus(streamUri)) != CacheStatus.STREAMING
							&& status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING) {
						canStream = true;
					} else {
						canStream = false;
					}
					if (canStream) {
						menu.add(14, adapterMenuInfo.position, 0, R.string.audio_context_menu_stream);
					}
					// The row is the current track only when the service holds this playlist and
					// the index is current, so audioService is non-null below whenever
					// isCurrentTrack is true.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							|| !playlist.isCurrentIndex(index)) {
						isCurrentTrack = false;
					}
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, adapterMenuInfo.position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, adapterMenuInfo.position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.getUri()) > 0) {
						menu.add(18, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							|| !playlist.isCurrentIndex(index)) {
						isCurrentTrack = false;
					}
					// The state comes from the playlist, which syncPlaylistWithService copies from
					// the service. Play shows unless this row is current and Playing; pause needs
					// Playing or Preparing; stop needs any state but Stopped.
					PlayerState playerState = playlist.getPlayerState();
					if (!isCurrentTrack || playerState != PlayerState.Playing) {
						menu.add(15, adapterMenuInfo.position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
							menu.add(16, adapterMenuInfo.position, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != PlayerState.Stopped) {
							menu.add(17, adapterMenuInfo.position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.getUri()) > 0) {
						menu.add(18, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered for items whose file is in the cache.
					if (audioItem != null && audioCacheService.isCached(audioItem.getUri())) {
						menu.add(19, adapterMenuInfo.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Managed dialogs: 0 comes from DialogFactory, 2 is the track info dialog, 3 the indeterminate
	 * progress shown while fetching. Each is created once and then prepared in onPrepareDialog at
	 * every show; removeDialog drops it so the next show creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		case 2:
			// The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields and
			// scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new TrackInfoDismissListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this)).create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Removes the share item unless shareMenuEnabled, and the refresh item unless
	 * needRefreshAction; a spinner requested before the menu existed starts now that
	 * refreshMenuItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.setupMenu(menuInflater, menu, true);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running fetch and drops the pending item and the service reference when the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (backgroundFrostingView != null) {
			backgroundFrostingView.setImageDrawable(null);
			backgroundFrostingView.setBackgroundDrawable(null);
			backgroundFrostingView = null;
		}
	}

	/**
	 * Opens the episode screen for the tapped index with CLEAR_TOP; the playlist goes through the
	 * manager's static setter because the intent carries only the index. The start is handed to
	 * ActivityHooks.launch as a runnable.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		int index = playlistOffset + position;
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast16293_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast16293_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityHooks.launch(this, new StartActivityAction(this, intent));
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Items not handled here go on to ActionBarHelper and then the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved first, so populateList puts the list back at the same row
			// after expansion.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on: {
			ShuffleMode playMode = ShuffleMode.SHUFFLE;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			ShuffleMode playMode = ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
		case R.id.repeat_mode_off:
			// The repeat items need a playlist and change the mode silently, passing no message.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.goto_current_track:
			// Opens the episode screen at the current track, using the same test as
			// onPrepareOptionsMenu uses to show this item.
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (samePlaylist && currentIndex != -1) {
					Intent intent = new Intent(this, Podcast16293_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast16293_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		// Saves the list position each time the activity leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, fills the title and shows each of the artist, album, year, shoutcast and
	 * description sections, with heading and line, only when its text is non-empty. For dialog 3,
	 * starts the fetch for trackInfoItem that ends in postTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the new text is laid
							// out.
							scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// After recreation the restored progress dialog passes through here again, and the
			// item restored in onCreate starts the fetch anew.
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.getTrackType().isLiveStream()) {
					// Live streams fetch their status page unless that URI already gave no info;
					// then the dialog opens from the item alone.
					if (shouldFetchStreamStatus(audioItem.getUri())) {
						trackInfoItem = audioItem;
						StreamStatusCallback callback = new StreamStatusCallback(this, audioItem);
						HtmlLoadTask task = new HtmlLoadTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.getUri()});
					} else {
						postTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					trackInfoItem = audioItem;
					TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
					// Assets are opened as file descriptors under the playlist folder. Example:
					// folder "F" and URI "a.mp3" open "F/a.mp3", while an empty folder leaves
					// "a.mp3". Without a playlist the screen's fixed folder is used.
					if (audioItem.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(callback);
						trackInfoTask = task;
						try {
							String fileName = audioItem.getUri();
							String folder = playlist != null ? playlist.getFolder() : "Podcast16293/podcast_playlist_538926_454869_16293";
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, audioItem));
							}
						}
					} else {
						// Every other item is read from its URI by RemoteLoadTask.
						RemoteLoadTask task = new RemoteLoadTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.getUri()});
					}
				}
			} else if (handler != null) {
				handler.post(new NoTrackInfoRunnable(this));
			}
		}
	}

	/**
	 * Shows the go-to-current-track item only when the service holds this playlist and it has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoItem.setVisible(samePlaylist && currentIndex != -1);
			} else {
				gotoItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists, follows the manager's stored status: EXPANDED expands again and
	 * SAVED reloads with a one-day limit; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Podcast16293_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied once, then dropped so later resumes keep the user's scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration-change restart until the next onPause.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The pending item is stored only while a fetch runs. The scroll offset is read live only
	 * while the track info dialog shows; otherwise TrackInfoScrollY is left out and onCreate reads
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Each bind is guarded by its bound and connecting flags, and each receiver is registered only
	 * when its field is null, so a second onStart without an onStop in between repeats nothing.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), actionBarMode);
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();
		if (!cacheServiceBound && !cacheServiceConnecting) {
			cacheServiceConnecting = true;
			bindService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16293.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16293.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16293.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then
	 * releases what onStart set up: loader, bindings, adapter state store, receivers, cached views
	 * and spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistIsExpandable && !Podcast16293_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheLoader != null) {
			cacheLoader.cancel(true);
			cacheLoader = null;
		}
		// A bind still connecting is unbound too, and both flags are cleared so the next onStart
		// binds again.
		if (audioServiceBound || audioServiceConnecting) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceConnecting = false;
		}
		PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
		if (listAdapter != null) {
			// The adapter stops reading cache states while the cache service is unbound.
			listAdapter.setStateStore(null);
		}
		if (cacheServiceBound || cacheServiceConnecting) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceConnecting = false;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Handles cache broadcasts: STATUS_CHANGE redraws rows, DELETED toasts when the URI belongs to
	 * this playlist, LOADED for this screen's cache file starts the loader, ERROR shows its
	 * message, CANCELLED does nothing. DOWNLOADED and ALREADY_IN_CACHE with AUTOPLAY play the
	 * matching track.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast16293 activity;

		public AudioCacheServiceReceiver(Podcast16293 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Podcast16293.shouldKeepPlaying();
			String action = intent.getAction();
			if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if (!"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action)
					&& !"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action)) {
					String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
					if (uri != null && uri.length() > 0 && activity.playlist != null
							&& activity.playlist.indexOfUri(uri) != -1) {
						Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action)) {
					String fileName = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
					// Cache files of other screens raise the same broadcast and are ignored here.
					if (fileName != null && fileName.equals("Podcast16293_cache.dat")) {
						activity.startCacheLoader();
						BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				} else if (!"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action)
						&& "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int index;
					if (activity.playlist != null) {
						index = activity.playlist.indexOfUri(uri);
					} else {
						index = -1;
					}
					// Plays only a URI found in this playlist; the service gets the playlist first
					// so the index refers to it, and bindAudioService connects if this screen is
					// not bound yet.
					if (index != -1 && intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY",
							false)) {
						if (activity.audioService != null) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.refresh();
							AudioService service = activity.audioService;
							service.setActive(Podcast16293.shouldKeepPlaying());
						}
						Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY",
								null, activity, AudioService.class);
						playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
						activity.startService(playIntent);
						activity.bindAudioService();
					}
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist. State changes redraw the
	 * rows, position changes move the seek bar and time text when a seek bar exists, and errors
	 * become the status text.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast16293 activity;

		public AudioServiceReceiver(Podcast16293 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (activity.isPlaylistActive()) {
				if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
					intent.getIntExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);
					BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(seekPosition);
						activity.setCurrentTimeText(Podcast16293.formatTime(seekPosition));
					} else {
						Podcast16293.isPlayerControlsVisible();
					}
				} else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					Podcast16293.isNowPlayingTextShown();
				} else if (!"com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED".equals(action)
						&& "com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						activity.setStatusText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Reacts to the manager: a loaded or expanded playlist replaces playlist, gets this screen's
	 * repeat and shuffle modes and is shown; NOT_LOADED starts an expansion; an ERROR whose status
	 * is ERROR_EXPANDING stops the spinner. PLAYLIST_SAVED needs no action.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Podcast16293 activity;

		public PlaylistManagerReceiver(Podcast16293 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16293.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before the playlist is replaced: the service is updated only when bound
				// and holding no playlist or an equal one. Example: a service playing another
				// podcast keeps it.
				if (activity.audioService == null || activity.audioService.getPlaylist() != null
						&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
					updateService = false;
				}
				RepeatMode repeatMode = Podcast16293.getRepeatMode();
				ShuffleMode playMode = activity.getShuffleMode();
				Playlist loadedPlaylist = Podcast16293_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					activity.playlist = loadedPlaylist;
					// Repeat and shuffle mode are applied again to the loaded playlist, whatever the
					// saved file held. The playlist is then saved back.
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(playMode);
					activity.syncPlaylistWithService(activity.playlist);
					activity.populateList(activity.getListView());
					// The loaded playlist is saved back with the modes set above.
					activity.savePlaylist();
					if (updateService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					Podcast16293.isAutoPlayOnLoad();
					Podcast16293.isPlayerControlsVisible();
					Podcast16293.shouldKeepPlaying();
					// The menu is rebuilt so the refresh and go-to-current items follow the new
					// playlist.
					activity.invalidateOptionsMenu();
				}
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				activity.expandPlaylist();
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16293.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (activity.audioService == null || activity.audioService.getPlaylist() != null
						&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
					updateService = false;
				}
				RepeatMode repeatMode = Podcast16293.getRepeatMode();
				ShuffleMode playMode = activity.getShuffleMode();
				Playlist expandedPlaylist = Podcast16293_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					activity.playlist = expandedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(playMode);
					activity.syncPlaylistWithService(activity.playlist);
					activity.populateList(activity.getListView());
					if (updateService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					Podcast16293.shouldKeepPlaying();
					activity.invalidateOptionsMenu();
				}
				// The spinner stops even when no expanded playlist was handed over.
				activity.stopRefreshProgress();
			} else if (!"com.evterio.khaibaharmp3.khaibaharvideos.Podcast16293.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16293.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String statusName = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						activity.stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Podcast16293 activity;

		public SetRingtoneReceiver(Podcast16293 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Takes the bound AudioService, hands it this playlist when it holds none or the same one, and
	 * redraws the rows and the menu, which depend on the service.
	 */
	private static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast16293 activity;

		AudioServiceConnection(Podcast16293 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Both services hand out a CacheBinder whose getService returns the service instance.
			activity.audioService = (AudioService) ((CacheBinder) binder).getService();
			activity.audioServiceBound = true;
			// Without a playlist yet nothing is synced; the playlist receivers do it once one
			// arrives.
			if (activity.playlist != null) {
				activity.syncPlaylistWithService(activity.playlist);
			}
			activity.populateList(activity.getListView());
			activity.invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioService = null;
			activity.audioServiceBound = false;
		}
	}

	/**
	 * Takes the bound AudioCacheService and asks it for this screen's cache file, whose LOADED
	 * broadcast starts the cache loader. The rows get the cache states at once.
	 */
	private static final class AudioCacheServiceConnection implements ServiceConnection {
		private final Podcast16293 activity;

		AudioCacheServiceConnection(Podcast16293 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioCacheService = (AudioCacheService) ((CacheBinder) binder).getService();
			activity.cacheServiceBound = true;
			activity.audioCacheService.requestCache("Podcast16293_cache.dat");
			activity.populateList(activity.getListView());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCacheService = null;
			activity.cacheServiceBound = false;
		}
	}

	/** Blinks the elapsed time while the timer runs. */
	private static final class PlaylistListenerCallback implements ProgressTimer.ICallback {
		private final Podcast16293 activity;

		PlaylistListenerCallback(Podcast16293 activity) {
			this.activity = activity;
		}

		@Override
		public void onBlink(boolean on) {
			if (activity.timeCurrentView != null) {
				// true hides the text and false shows it, so successive calls make it blink.
				activity.timeCurrentView.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/** Shows the service's position on the seek bar and in the time text. */
	private static final class PositionUpdater implements Runnable {
		private final Podcast16293 activity;

		PositionUpdater(Podcast16293 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// isPlaylistActive also guarantees audioService is non-null before getPosition.
			if (activity.seekBar != null && activity.isPlaylistActive()) {
				int position = activity.audioService.getPosition();
				activity.seekBar.setProgress(position);
				activity.setCurrentTimeText(formatTime(position));
			}
		}
	}

	/**
	 * Brings the cache states in line with the disk and the player: a downloaded flag whose file
	 * is gone (or with no free space) is dropped, queued items go to the downloader when
	 * background work is allowed, stale playing marks are reset and the service's current item is
	 * marked. The rows are redrawn only when an entry changed.
	 */
	private static final class CacheLoaderTask extends AsyncTask<Void, Void, Boolean>
			implements PlaylistCacheCheck.CachedFile {
		private final Podcast16293 activity;

		CacheLoaderTask(Podcast16293 activity) {
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Void... nothing) {
			// The task passes itself as the CachedFile, whose exists answers through isFileCached.
			return PlaylistCacheCheck.run(this, activity.playlist, activity.audioCacheService, activity.audioService, this);
		}

		@Override
		public boolean exists(String uri) {
			return activity.isFileCached(uri);
		}

		@Override
		protected void onPostExecute(Boolean refreshList) {
			BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
			// refreshList is the check's result; a cancelled loader gets onCancelled instead of
			// this method, so it never redraws.
			if (refreshList && listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/** Replaces the progress dialog with the track info dialog, filled from the fetch result. */
	private static final class TrackInfoReadyRunnable implements Runnable {
		private final Podcast16293 activity;
		private final AudioItem audioItem;
		private final TrackMetadata streamStatus;

		TrackInfoReadyRunnable(Podcast16293 activity, AudioItem audioItem, TrackMetadata streamStatus) {
			this.activity = activity;
			this.audioItem = audioItem;
			this.streamStatus = streamStatus;
		}

		@Override
		public void run() {
			activity.setTrackInfo(audioItem, streamStatus);
			// removeDialog, unlike dismissDialog, accepts a dialog that was never shown.
			activity.removeDialog(3);
			// Set before showDialog because onPrepareDialog fills dialog 2 only while
			// showingTrackInfo is true.
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/** OK closes the track info dialog. */
	private static final class TrackInfoDismissListener implements DialogInterface.OnClickListener {
		private final Podcast16293 activity;

		TrackInfoDismissListener(Podcast16293 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cleared so onPrepareDialog and the saved bundle stop treating the dialog as open.
			activity.showingTrackInfo = false;
		}
	}

	/** Back closes the track info dialog. */
	private static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast16293 activity;

		TrackInfoCancelListener(Podcast16293 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Same effect as the OK button.
			activity.showingTrackInfo = false;
		}
	}

	/** Back on the progress dialog stops the fetch, so it is not started again on recreation. */
	private static final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast16293 activity;

		TrackInfoProgressCancelListener(Podcast16293 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (activity.trackInfoTask != null) {
				activity.trackInfoTask.cancel(true);
			}
			// Cleared even without a task, so the item is no longer saved as pending.
			activity.trackInfoTask = null;
			activity.trackInfoItem = null;
		}
	}

	/** Scrolls the description back to where it was before the activity was recreated. */
	private static final class TrackInfoScrollRunnable implements Runnable {
		private final Podcast16293 activity;
		private final ScrollView scrollView;

		TrackInfoScrollRunnable(Podcast16293 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			// trackInfoScrollY comes from the bundle through onCreate.
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}

	/**
	 * Result of a live stream's status page. A page without stream info is remembered in
	 * lastBad7Html, so it is not fetched again, and the dialog shows the item alone.
	 */
	private static final class StreamStatusCallback implements TrackInfoTask.Callback {
		private final Podcast16293 activity;
		private final AudioItem audioItem;

		StreamStatusCallback(Podcast16293 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onTrackInfo(TrackMetadata streamStatus) {
			if (streamStatus == null) {
				activity.lastBad7Html = audioItem.getUri();
				streamStatus = TrackMetadata.empty();
			}
			activity.postTrackInfo(audioItem, streamStatus);
		}
	}

	/** Result of reading a file's tags; without tags the dialog shows the item alone. */
	private static final class TrackInfoCallback implements TrackInfoTask.Callback {
		private final Podcast16293 activity;
		private final AudioItem audioItem;

		TrackInfoCallback(Podcast16293 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onTrackInfo(TrackMetadata streamStatus) {
			// A null result is replaced by the empty metadata, so setTrackInfo shows the item
			// alone.
			activity.postTrackInfo(audioItem, streamStatus != null ? streamStatus : TrackMetadata.empty());
		}
	}

	/** An asset that cannot be opened shows the track info dialog from the item alone. */
	private static final class TrackInfoErrorRunnable implements Runnable {
		private final Podcast16293 activity;
		private final AudioItem audioItem;

		TrackInfoErrorRunnable(Podcast16293 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void run() {
			activity.postTrackInfo(audioItem, TrackMetadata.empty());
		}
	}

	/** The progress dialog came up with no track to fetch: it is closed again. */
	private static final class NoTrackInfoRunnable implements Runnable {
		private final Podcast16293 activity;

		NoTrackInfoRunnable(Podcast16293 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Removed rather than dismissed, so a later request creates the progress dialog anew.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/** Starts the screen the intent names. */
	private static final class StartActivityAction implements Runnable {
		private final Podcast16293 activity;
		private final Intent intent;

		StartActivityAction(Podcast16293 activity, Intent intent) {
			this.activity = activity;
			this.intent = intent;
		}

		@Override
		public void run() {
			// Handed to ActivityHooks.launch by onListItemClick.
			activity.startActivity(intent);
		}
	}
}
