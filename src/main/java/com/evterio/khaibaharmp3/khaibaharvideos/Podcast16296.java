/*
 * Runs a podcast screen that lists tracks, controls a bound player service and a bound download
 * cache service, and offers per-track context actions and a track info dialog. The playlist comes
 * either straight from four resource arrays or from the playlist manager service. The manager
 * loads a saved JSON file or expands the arrays, answers by broadcast, and uses its static current
 * playlist as the hand-off slot in both directions. onStart binds both services and registers four
 * receivers, and onStop saves, cancels, unbinds and unregisters them, so every service use here
 * first checks the service field for null. Track info runs in a fixed order: the progress dialog
 * is shown, onPrepareDialog starts a lookup task, its callback calls postTrackInfo, and a posted
 * runnable swaps in the info dialog.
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

public class Podcast16296 extends SherlockListActivity implements
		View.OnClickListener {
	/**
	 * Name of the saved playlist file, sent to the manager with every load, save and expand
	 * request.
	 */
	public static final String PLAYLIST_JSON = "Podcast16296_playlist.json";

	/**
	 * Folder given to every playlist built here; also the asset path prefix for track info when no
	 * playlist exists yet.
	 */
	public static final String PLAYLIST_FOLDER = "Podcast16296/podcast_playlist_538926_454869_16296";

	/**
	 * History file that the share action provider keeps its ranking in.
	 */
	private static final String SHARE_HISTORY_FILE = "share_history.xml";

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; id 0 is a
	 * third dialog built by the dialog factory.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * When false, the download and download-and-play entries (groups 11 and 12) are left out of
	 * the context menu.
	 */
	private static boolean downloadMenuEnabled = true;

	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * Index handed to ActionBarHelper for the screen title and action bar update; it stays -1 in
	 * this class.
	 */
	int trackIndex = -1;

	/**
	 * Replaced in onStart by the default play mode read from the preferences.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * One toast reused by setRepeatMode, so quick repeated taps replace the shown text instead of
	 * queuing a toast per tap.
	 */
	private Toast statusToast = null;

	Playlist playlist;

	CacheLoadTask cacheLoadTask;

	private View trackInfoView;

	private String statusText;

	/**
	 * True while the track info dialog is open. It is saved across recreation, cleared by the
	 * dialog's OK and cancel listeners, and it selects a zero age limit for the playlist load in
	 * onCreate.
	 */
	boolean showingTrackInfo;

	/**
	 * Set once bindService has been called for the player, before the connection reports.
	 * bindAudioService checks it so it never binds twice, and onStop checks it so it still unbinds
	 * a bind that never completed.
	 */
	private boolean bindRequested = false;
	/**
	 * These three flags gate the ringtone, notification and alarm context actions (groups 1 to 3).
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareEnabled = true;

	@SuppressWarnings("unused")
	private boolean shareActionEnabled = false;

	boolean loadedOnce = false;

	/**
	 * Created while the activity is constructed on the UI thread, so every runnable posted to it
	 * runs on that thread and may touch views and dialogs.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean configurationRetained;

	/**
	 * True when the track arrays must be expanded by the playlist manager rather than built
	 * directly. It decides how onCreate gets the list, whether onStop saves it and whether
	 * onRestart reloads it, and it is saved across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * The refresh action item, present only while needRefreshAction is set; showProgress swaps its
	 * action view for an indeterminate spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showProgress runs before the options menu exists; onCreateOptionsMenu then starts
	 * the spinner. It is saved across recreation so a running expansion keeps its spinner after
	 * rotation.
	 */
	private boolean progressStartPending;
	private boolean needRefreshAction;

	/**
	 * Added to every adapter position to turn it into a playlist index, both when the context menu
	 * is built and when its choice is handled.
	 */
	private int listOffset;

	/**
	 * List view state from the saved bundle, applied once in onResume and then dropped.
	 */
	private Parcelable listState;

	/**
	 * Cached lookup of the track title view. It is set to null whenever the layout may have
	 * changed, so setStatusText looks the view up again.
	 */
	private TextView trackTitleView;

	/**
	 * trackTitle and the other track info fields below are filled by applyTrackMetadata, shown by
	 * onPrepareDialog and saved and restored across recreation.
	 */
	String trackTitle;

	private Podcast16296.AudioServiceReceiver audioServiceReceiver;

	// The service that feeds audio to the app for this activity.
	AudioService audioService;
	AudioCacheService audioCacheService;
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose status page gave no metadata. It is volatile, so a write
	 * from any thread is visible to the thread that reads it next.
	 */
	volatile String lastBadHtml;
	/**
	 * When true, updateListAdapter starts track 0 if the service is stopped, or paused on a
	 * different list. onCreate resets it to false.
	 */
	boolean needsInitialSeek;
	PlaylistListener cacheStateStore;
	private ProgressTimer progressTimer = new ProgressTimer(new ProgressTickListener(this));
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Scroll offset of the info dialog's description; onSaveInstanceState captures it and
	 * ScrollRestoreRunnable reapplies it.
	 */
	int trackInfoScrollY;
	Runnable refreshRunnable = new RefreshRunnable(this);
	private Podcast16296.AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast16296.SetRingtoneReceiver ringtoneReceiver;
	private Podcast16296.PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Item whose info is being fetched. It is saved in the bundle so the lookup can restart after
	 * recreation, and it is cleared when a result is posted or the progress dialog is cancelled.
	 */
	AudioItem trackInfoItem;

	/**
	 * Set by AudioServiceConnection. Together with bindRequested it decides whether onStop must
	 * unbind.
	 */
	boolean serviceBound = false;
	private ImageView albumArtView;
	SeekBar seekBar;
	TextView timeCurrentView;
	/**
	 * audioCacheBound and audioCacheBindPending play the same roles for the cache service that
	 * serviceBound and bindRequested play for the player.
	 */
	boolean audioCacheBound;
	private boolean audioCacheBindPending;

	/**
	 * Builds the share text for one item. The title comes first, then the artist, album and a
	 * short date in parentheses, each only when non-empty and joined by ", ", then a space and the
	 * uri. Example: title "Ep 1", no artist, album "Talks" and a parseable date give "Ep 1 (Talks,
	 * <short date>) " followed by the uri. With an empty title only a non-empty uri is used, and a
	 * null item gives empty inner text. The result is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem ai) {
		String result = "";
		if (ai != null) {
			String title = ai.getTitle();
			if (title != null && title.length() > 0) {
				String artist = ai.getArtist();
				String album = ai.getAlbum();
				String year = ai.getDate();
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							// The date string is parsed by DateParser and printed as a date only,
							// with month and weekday names abbreviated by DateUtils.
							title += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (haveAlbum) {
							title += album;
							if (haveYear) {
								title += ", " + DateUtils.formatDateTime(this,
										DateParser.parse(year).getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if (haveYear) {
								title += DateUtils.formatDateTime(this,
										DateParser.parse(year).getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					title += ")";
				}

				if (title.length() > 0) {
					result = title + " ";
				} else {
					result = title;
				}
				result += ai.getUri();
			} else {
				String location = ai.getUri();
				if (location != null && location.length() > 0) {
					result = ai.getUri();
				}
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists and the position is
	 * valid, that the item is not a live stream, and, for the ringtone type only, that the device
	 * has a phone radio. Each failure ends in a toast. On success SetRingtoneService receives the
	 * item, the playlist folder and the type. type must be one of the three RingtoneManager types,
	 * because getRingtoneTypeName throws on any other value.
	 */
	private void setAsRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			Playlist p = playlist;
			if (p != null) {
				AudioItem ai = null;
				if (p.isValidIndex(position)) {
					ai = p.getItem(position);
				}
				if (ai != null) {
					if (ai.getTrackType().isLiveStream()) {
						String message = getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having a phone. Only
						// PHONE_TYPE_NONE blocks, and only for TYPE_RINGTONE, so notification and
						// alarm sounds can still be set on devices without telephony.
						boolean hasPhone = !(tm != null
								&& tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_ITEM", ai);
							intent.putExtra(
									"com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file no older than maxAgeMillis. The
	 * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads
	 * PlaylistManagerReceiver to call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.action.LOAD",
				null, this, Podcast16296_PlaylistManager.class);
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
				PLAYLIST_JSON);
		intent.putExtra(
				"com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Binds the current playlist to the list. The first call creates the adapter with this
	 * playlist, the cache service and the row layout; later calls swap its playlist and, once the
	 * cache service is bound, its state store.
	 */
	private void updateListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
						audioCacheService, R.layout.podcast_list_row_podcast16296);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setStateStore(audioCacheService);
					}
				}
			}

			// The scroll position stored by savePosition is reapplied. Without stored values this
			// is row 0 at offset 0.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(position, top);
			}
			// Acts at most once per setting of needsInitialSeek: the flag is cleared even when no
			// track is started.
			if (needsInitialSeek && playlist != null && audioService != null) {
				boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !current)) {
					playTrack(0);
				}
				needsInitialSeek = false;
			}
		}
	}

	/**
	 * Clears the pending task and item before posting, so onSaveInstanceState stops saving a
	 * lookup that has ended. The result is then applied on the main handler, where the dialogs may
	 * be changed.
	 */
	private void postTrackInfo(final AudioItem item, final TrackMetadata data) {
		infoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new TrackInfoResultRunnable(this, item, data));
		}
	}

	// Fills the track info fields from the stream metadata, or from the item alone.
	private void applyTrackMetadata(AudioItem item, TrackMetadata data) {
		// empty() is compared by identity, so only that shared instance counts as "no metadata".
		// Example: a song title of "Live set" gives "<item title>", two platform line separators,
		// then "Live set".
		if (data != null && data != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (data.getSongTitle().length() > 0) {
				trackTitle = item.getTitle() + newline + newline + data.getSongTitle();
			} else {
				trackTitle = item.getTitle();
			}
			// Five lines are built: online or offline from a nonzero or zero status, current and
			// unique listeners, peak listeners, maximum listeners, and bitrate, each through its
			// string resource.
			trackShoutcast = new StringBuilder()
					.append(data.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(data.getCurrentListeners()),
							Integer.valueOf(data.getUniqueListeners())))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(data.getPeakListeners())))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(data.getMaxListeners())))
					.append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(data.getBitrate()))).toString();
		} else {
			trackTitle = item.getTitle();
			trackShoutcast = "";
		}
		// Artist, album and year are always blanked here, so onPrepareDialog hides those sections.
		// Only the title, stream status and description can show.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.getDescription();
	}

	/**
	 * Applies the mode to the service and the playlist when they are present, then stores its enum
	 * name under REPEAT_MODE in a named shared preferences file; commit writes synchronously. A
	 * null or empty status, as passed from the options menu, shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.evterio.khaibaharmp3.khaibaharvideos.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(status);
				statusToast.show();
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty location, and an existing file at the path
	 * the cache service maps that location to.
	 */
	private boolean isFileCached(String location) {
		return audioCacheService != null && location != null
				&& location.length() > 0
				&& new File(audioCacheService.getFilePath(location)).exists();
	}

	/**
	 * False for a null uri, so a live stream without a uri goes straight to empty info without a
	 * fetch.
	 */
	private boolean isDifferentFromLast(final String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Needs an adapter already set, because the item is read from it at the same position that is
	 * used as the playlist index. The service gets this playlist and is marked active before the
	 * play intent is sent with the track index. If the cache holds a stored progress of zero or
	 * more, the intent also carries SEEK_TO. When the player is not yet bound, the same intent is
	 * used to bind it.
	 */
	private void playTrack(int position) {
		Playlist p = playlist;
		if (p != null) {
			p.setCurrentIndex(position);
		}
		AudioItem ai = (AudioItem) getListAdapter().getItem(position);
		if (ai != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setActive(true);
			Intent startIntent = new Intent(
					Podcast16296.this.audioService.getPlayAction(), null,
					Podcast16296.this, audioService.getClass());
			startIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				int lastPos = audioCacheService.getProgress(ai.getUri());
				if (lastPos >= 0) {
					startIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", lastPos);
				}
			}
			startService(startIntent);
			// Dropped so the next status text looks up the title view again.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(startIntent,
						audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	// Hands the given playlist to the service, keeping its current track if it is the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// Called before the isSamePlaylist comparisons in this method.
				Playlist.prepareComparison();
				// When the service already holds this very object, its current index is left as it
				// is and only the player state is copied.
				if (currentPlaylist != playlist) {
					// A different list stays in the service untouched, because the method returns
					// before setPlaylist.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's own index is trusted only if it still points at the item
					// the service reports as current. Otherwise that item is looked up in the new
					// list, first as an item and then by uri, and -1 means no match.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in the new list leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Remembers the text for onSaveInstanceState and shows it in the title view when the layout
	 * has one.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private final ServiceConnection audioServiceConnection = new AudioServiceConnection(
			this);

	private final ServiceConnection audioCacheConnection = new AudioCacheConnection(
			this);

	/**
	 * Stores the first visible row and its top pixel offset, which updateListAdapter reapplies,
	 * plus the playlist's player state name and current index. It runs from onPause and before a
	 * refresh.
	 */
	private void savePosition() {

		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		// With no child views an offset of 0 is stored.
		int firstViewTop = firstView == null ? 0 : firstView.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", firstViewTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True whenever the bound service holds a playlist that matches this screen's, whether or not
	 * anything is playing.
	 */
	final boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Chooses the share text. While the service is active it uses the service's now-playing text
	 * plus the current item's uri. Otherwise it describes this playlist's current item, and as a
	 * last resort it uses the screen title. A now-playing text equal to no_track is ignored.
	 */
	private Intent createShareIntent() {
		String nowPlaying = "";
		if (audioService != null && audioService.isActive()) {
			String trackName = audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0
					&& !trackName.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to,
						trackName);
			}
			AudioItem lastInfoItem = audioService.getCurrentItem();
			if (lastInfoItem != null) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += lastInfoItem.getUri();
			}
		} else if (playlist != null) {
			int currentTrackIndex = playlist.getCurrentIndex();
			if (currentTrackIndex != -1) {
				nowPlaying = describeItem(playlist.getCurrentItem());
			}
		}
		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to,
					ActionBarHelper.getTitle(this, trackIndex));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return shareIntent;
	}

	/**
	 * Without the menu item yet, only progressStartPending is set, and onCreateOptionsMenu starts
	 * the spinner once the item exists.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	/**
	 * Also clears a pending start, so a menu created afterwards shows no spinner.
	 */
	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressStartPending = false;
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
	 * Handles the player buttons. Play hands this playlist to the service and sends its play
	 * action. Pause and stop send their actions only with a bound service. Previous and next go to
	 * the service only when it holds this list; otherwise only this playlist's index moves and the
	 * list is redrawn. The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back, treating the
	 * mode as OFF when no service is bound, so the first tap then selects ONE_TRACK.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent startIntent = new Intent(
							audioService.getPlayAction(), null, this, audioService.getClass());
					// This local shadows the field. It is the playlist's current index, which may
					// be -1, or 0 when there is no playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					startIntent
							.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra(
							"com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE",
							2);
					startService(startIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (this.isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, Podcast16296.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(),
							null, Podcast16296.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					ShuffleMode current = ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					ShuffleMode current = ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode current = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
				switch (current) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The menu item id carries the adapter position and the group id carries the action, as
	 * onCreateContextMenu adds them; listOffset turns the position into a playlist index. An id of
	 * INVALID_POSITION and any unknown group go to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int index = item.getItemId();
		if (index != AdapterView.INVALID_POSITION) {
			handled = true;
			int trackIndex = index + listOffset;
			AudioItem audioItem;

			switch (item.getGroupId()) {
			// Play (15) and stream (14) both start the track through playTrack.
			case 15: {
				playTrack(trackIndex);
			}
				break;
			case 14: {
				playTrack(trackIndex);
			}
				break;
			// Records the item whose info is wanted. Showing the progress dialog triggers
			// onPrepareDialog, which starts the lookup.
			case 6: {
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						trackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
			}
				break;
			// Download and play. Without a bound cache service the same request goes out as a
			// DOWNLOAD intent. Its AUTOPLAY extra comes back on the DOWNLOADED broadcast, and
			// AudioCacheServiceReceiver then starts playback.
			case 11: {
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(audioItem.getUri(), false,
									true);
						} else {
							Intent downloadIntent = new Intent(
									"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(
									"com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
									audioItem.getUri());
							downloadIntent.putExtra(
									"com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
			}
				break;
			// Download only: the same path with autoplay off.
			case 12: {
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(audioItem.getUri(), false,
									false);
						} else {
							Intent downloadIntent = new Intent(
									"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(
									"com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
									audioItem.getUri());
							downloadIntent.putExtra(
									"com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
			}
				break;
			// Cancelling needs the bound cache service; there is no intent fallback.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
			}
				break;
			// Delete goes through the bound service or, without one, a DELETE intent. The DELETED
			// broadcast then shows a toast.
			case 19: {
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent deleteIntent = new Intent(
									"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra(
									"com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
									audioItem.getUri());
							startService(deleteIntent);
						}
					}
				}
			}
				break;
			case 1: {
				if (canSetRingtone) {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
				break;
			case 2: {
				if (canSetNotification) {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
				break;
			case 3: {
				if (canSetAlarm) {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
				break;
			// Pause (16) and stop (17) act only when the selected row is the current track of the
			// list the service holds.
			case 16: {
				if (this.audioService != null
						&& playlist != null
						&& playlist
								.isSamePlaylist(this.audioService.getPlaylist())
						&& playlist
								.isCurrentIndex(trackIndex)) {
					this.audioService.refresh();
					this.audioService.setActive(true);
					Intent startIntent = new Intent(
							this.audioService.getPauseAction(), null,
							Podcast16296.this, this.audioService.getClass());
					startService(startIntent);
				}
			}
				break;
			case 17: {
				if (this.audioService != null
						&& playlist != null
						&& playlist
								.isSamePlaylist(this.audioService.getPlaylist())
						&& playlist
								.isCurrentIndex(trackIndex)) {
					this.audioService.refresh();
					this.audioService.setActive(true);
					Intent startIntent = new Intent(
							this.audioService.getStopAction(), null,
							Podcast16296.this, this.audioService.getClass());
					startService(startIntent);
				}
			}
				break;
			// Rewind. For the service's current track it seeks to 0 and also clears the stored
			// progress. For any other track it only clears the stored progress, which needs the
			// cache service. The list is redrawn only when something was reset.
			case 18: {
				if (this.audioService != null
						&& playlist != null) {
					boolean rewound = false;
					if (playlist
							.isSamePlaylist(this.audioService.getPlaylist())
							&& playlist
									.isCurrentIndex(trackIndex)) {
						this.audioService.refresh();
						this.audioService.setActive(true);
						this.audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(trackIndex), 0);
						}
						rewound = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex),
								0);
						rewound = true;
					}
					if (rewound) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
				break;
			// Shares one item's describeItem text as a plain-text ACTION_SEND; a missing playlist
			// or item shows a toast instead.
			case 4: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem sharedItem = playlist.getItem(trackIndex);
						if (sharedItem != null) {
							String announce = describeItem(sharedItem);
							if (announce.length() == 0) {
								announce = getString(R.string.listening_to,
										ActionBarHelper.getTitle(this, this.trackIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, announce);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
			}
				break;
			default: {
				handled = super.onContextItemSelected(item);
			}
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the action bar, the context menu and the background, restores saved state, and then
	 * either starts loading the playlist or builds it directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		int position = trackIndex;

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ActionBarHelper.setupActionBar(bar, true,
					themeHelper.resolveTheme(this, "classic"));
			ActionBarHelper.setTitle(bar, R.string.Podcast16296_activity_title);
		}
		ListView list = getListView();
		registerForContextMenu(list);
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// ARGB colour with alpha 0x7f, so the frosting layer is about half transparent.
			frosting.setBackgroundColor(0x7f333333);
		}

		boolean trackInfoPending;
		// Restores dialog and progress state. A saved trackInfoItem, or an info dialog that was
		// open, marks track info as pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			String debugMessage = "got mLastBad7Html: " + lastBadHtml;
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;
			trackTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackYear = savedInstanceState
					.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressStartPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		needsInitialSeek = false;
		// This screen starts a load only when the manager is not already loading. Expandable
		// arrays go through loadPlaylist with a one-day limit (24 × 60 × 60 × 1000 = 86,400,000
		// ms), or 0 while track info is open or pending. Plain arrays are built at once and shown.
		if (!Podcast16296_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist
					.isExpandable(this, 
							R.array.Podcast16296_track_types,
							R.array.Podcast16296_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0);
			} else {
				playlist = new PlaylistExpander(this).setFolder(PLAYLIST_FOLDER).setTracks(
						this,
						R.array.Podcast16296_track_files,
						R.array.Podcast16296_track_titles,
						R.array.Podcast16296_track_descriptions,
						R.array.Podcast16296_track_types).setExpandMode(ExpandMode.MANUAL).setShuffleMode(
						getShuffleMode()).setRepeatMode(RepeatMode.OFF).setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296_Episode").build();

				updateListAdapter(list);
			}
		} else {
			// While the manager is loading, a recreated screen keeps its flags from the bundle;
			// only a fresh start recomputes them. The spinner is shown only when an expansion is
			// running.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist
						.isExpandable(this, 
								R.array.Podcast16296_track_types,
								R.array.Podcast16296_track_files);
			}
			if (Podcast16296_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.attachAds(
				this, (LinearLayout) findViewById(R.id.contentLayout));
		ScreenHelper.setup(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Offers only the actions that fit the row's cache and playback state. Each is added with the
	 * group id that onContextItemSelected dispatches on and the adapter position as its item id.
	 * Only valid playlist indexes get a menu, and without a bound cache service only the share
	 * entry appears.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int selectedIndex = info.position;
		selectedIndex += listOffset;
		if (playlist != null && playlist.isValidIndex(selectedIndex)) {
			AudioItem item = playlist.getItem(selectedIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// The first branch covers downloadable remote items that are not cached yet;
				// everything else, including local and cached items, takes the second branch.
				if (item != null && item.isDownloadable() && !item.isLocal()
						&& !audioCacheService.isCached(item.getUri())) {
					if (downloadMenuEnabled) {
						String location = item.getUri();
						CacheStatus status;
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing; download-and-play is also held back while it streams.
						boolean downloadable = audioCacheService != null
								&& (status = audioCacheService.getStatus(location)) != CacheStatus.QUEUED
								&& status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED
								&& status != CacheStatus.PLAYING;
						if (downloadable) {
							if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
								menu.add(11,
										info.position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12,
									info.position, 0,
									R.string.audio_context_menu_download);
						}
					}
					String location = item.getUri();
					if (audioCacheService != null
							&& audioCacheService.getStatus(location) == CacheStatus.DOWNLOADING) {
						menu.add(13,
								info.position, 0,
								R.string.audio_context_menu_cancel_download);
					}
					String streamLocation = item.getUri();
					CacheStatus streamStatus;
					// Streaming is offered unless the item is streaming, downloading, downloaded
					// or playing.
					boolean streamable = audioCacheService != null
							&& (streamStatus = audioCacheService.getStatus(streamLocation)) != CacheStatus.STREAMING
							&& streamStatus != CacheStatus.DOWNLOADING
							&& streamStatus != CacheStatus.DOWNLOADED
							&& streamStatus != CacheStatus.PLAYING;
					if (streamable) {
						menu.add(14, info.position, 0,
								R.string.audio_context_menu_stream);
					}
					boolean current = (this.audioService != null && playlist
							.isSamePlaylist(this.audioService.getPlaylist()));
					boolean selectedIsCurrent = current
							&& playlist.isCurrentIndex(selectedIndex);
					// Pause needs the service to be playing this row, and stop also allows paused.
					// Rewind needs a player position above 0; otherwise it needs a stored progress
					// above 0.
					if (selectedIsCurrent && audioService.isPlaying()) {
						menu.add(16, info.position, 0,
								R.string.audio_context_menu_pause);
					}
					if (selectedIsCurrent
							&& (this.audioService.isPlaying() || this.audioService
									.isPaused())) {
						menu.add(17, info.position, 0,
								R.string.audio_context_menu_stop);
						if (this.audioService != null
								&& this.audioService.getPosition() > 0) {
							menu.add(18, info.position,
									0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.getUri()) > 0) {
						menu.add(18, info.position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean current = (this.audioService != null && playlist
							.isSamePlaylist(this.audioService.getPlaylist()));
					boolean selectedIsCurrent = current
							&& playlist.isCurrentIndex(selectedIndex);
					// This branch reads the playlist's stored player state rather than asking the
					// service. Play is offered unless this row is current and Playing, pause when
					// it is Playing or Preparing, and stop unless it is Stopped.
					PlayerState state = playlist.getPlayerState();
					if (!selectedIsCurrent || state != PlayerState.Playing) {
						menu.add(15, info.position, 0,
								R.string.audio_context_menu_play);
					}
					if (selectedIsCurrent) {
						if (state == PlayerState.Playing
								|| state == PlayerState.Preparing) {
							menu.add(16, info.position, 0,
									R.string.audio_context_menu_pause);
						}
						if (state != PlayerState.Stopped) {
							menu.add(17, info.position, 0,
									R.string.audio_context_menu_stop);
						}
						if (this.audioService != null
								&& this.audioService.getPosition() > 0) {
							menu.add(18, info.position,
									0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.getUri()) > 0) {
						menu.add(18, info.position, 0,
								R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for items the cache holds.
					if (item != null
							&& audioCacheService.isCached(item.getUri())) {
						menu.add(19, info.position, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added for every valid row, with or without the cache service.
			if (shareEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds each dialog when it is first needed; its contents are filled in onPrepareDialog every
	 * time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		case TRACK_INFO_DIALOG_ID:
			// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach
			// its fields and its scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(
							trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoDismissListener(this));
			dialog = builder.create();
			break;
		case GETTING_TRACK_INFO_DIALOG_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			String message = getString(R.string.getting_track_info);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, then strips the share and refresh items when their features are
	 * off.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// With the share action off, the share item is removed from the inflated menu.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName(SHARE_HISTORY_FILE);
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.setupMenu(inflater, menu, true);
		// The refresh item stays only while needRefreshAction is set, and a spinner requested
		// earlier is started now that the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running track info lookup and releases the album art drawables; unbinding already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		AudioService svc = audioService;
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	/**
	 * Handles cache broadcasts while it is registered, between onStart and onStop.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast16296 podcast;

		public AudioCacheServiceReceiver(Podcast16296 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Playback starts only when the uri is in this playlist and the request asked for
				// autoplay. The track index sent is that uri's playlist position.
				String fromUri = intent
						.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int idx = -1;
					if (podcast.playlist != null) {
						idx = podcast.playlist.indexOfUri(fromUri);
					}
					if (idx != -1) {
						boolean autoPlay = intent.getBooleanExtra(
								"com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
						if (autoPlay) {

							if (podcast.audioService != null) {
								podcast.audioService.setPlaylist(podcast.playlist);
								podcast.audioService.refresh();
								podcast.audioService.setActive(true);
							}

							// The play intent goes to AudioService by class with player type 2,
							// like the other start intents here, and a bind is requested in case
							// none is active.
							Intent play = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, podcast,
									AudioService.class);
							play.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", idx);
							play.putExtra(
									"com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);

							podcast.startService(play);
							podcast.bindAudioService();
						}
					}
				}
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
				boolean show = false;
				if (fromUri != null && fromUri.length() > 0) {
					if (podcast.playlist != null) {
						int idx = podcast.playlist.indexOfUri(fromUri);
						if (idx != -1) {
							show = true;
						}
					}
				}
				if (show) {
					Toast.makeText(podcast, R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
				// Only this screen's own cache file restarts the check. A task still running is
				// cancelled first, so at most one runs at a time.
				if (fileName != null && fileName.equals("Podcast16296_cache.dat")) {
					if (podcast.cacheLoadTask != null) {
						podcast.cacheLoadTask.cancel(true);
					}
					podcast.cacheLoadTask = new CacheLoadTask(podcast);
					if (podcast.cacheLoadTask != null) {
						podcast.cacheLoadTask.execute(new Void[0]);
					}
					BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)) {
				// Non-empty error messages from the cache are shown as a long toast.
				String errorMessage = intent
						.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(podcast, errorMessage, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Podcast16296 podcast;

		public SetRingtoneReceiver(Podcast16296 podcast) {
			this.podcast = podcast;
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
	 * Applies the manager's load, expand and error results to this screen.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Podcast16296 podcast;

		public PlaylistManagerReceiver(Podcast16296 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced: the service takes the new list
				// only if it has none or holds the list this screen showed until now.
				boolean shouldPlayLoadedPlaylist = podcast.audioService != null
						&& (podcast.audioService.getPlaylist() == null || podcast.audioService
								.getPlaylist().isSamePlaylist(podcast.playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = podcast.getShuffleMode();
				Playlist loadedPlaylist = Podcast16296_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The manager's current playlist becomes this screen's, with repeat reset to
					// OFF and shuffle from getShuffleMode. It is then synced to the service, shown
					// and saved again. invalidateOptionsMenu refreshes the go-to-current-track
					// item.
					podcast.playlist = loadedPlaylist;
					podcast.playlist.setRepeatMode(repeatMode);
					podcast.playlist.setShuffleMode(shuffleMode);
					podcast.syncServicePlaylist(podcast.playlist);
					podcast.updateListAdapter(podcast.getListView());
					podcast.savePlaylist();
					if (shouldPlayLoadedPlaylist) {
						podcast.audioService.setPlaylist(podcast.playlist);
						podcast.audioService.refresh();
					}
					podcast.invalidateOptionsMenu();
				}
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, so the arrays are expanded afresh.
				podcast.expandPlaylist();
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same as PLAYLIST_LOADED without the save, because the expand request asks the
				// manager to save afterwards. The spinner is hidden even when no playlist came
				// back.
				boolean shouldPlayExpandedPlaylist = podcast.audioService != null
						&& (podcast.audioService.getPlaylist() == null || podcast.audioService
								.getPlaylist().isSamePlaylist(podcast.playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = podcast.getShuffleMode();
				Playlist expandedPlaylist = Podcast16296_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					podcast.playlist = expandedPlaylist;
					podcast.playlist.setRepeatMode(repeatMode);
					podcast.playlist.setShuffleMode(shuffleMode);
					podcast.syncServicePlaylist(podcast.playlist);
					podcast.updateListAdapter(podcast.getListView());

					if (shouldPlayExpandedPlaylist) {
						podcast.audioService.setPlaylist(podcast.playlist);
						podcast.audioService.refresh();
					}

					podcast.invalidateOptionsMenu();
				}
				podcast.hideProgress();
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent
						.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
					// Only ERROR_EXPANDING is acted on, by hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						podcast.hideProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Handles player broadcasts while it is registered, between onStart and onStop.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast16296 podcast;

		public AudioServiceReceiver(Podcast16296 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped unless the service holds this screen's list.
			if (podcast.isCurrentPlaylistPlaying()) {
				if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent
							.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
					int playerType = intent.getIntExtra(
							"com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE",
							0);
					BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (podcast.seekBar != null) {
						// The position is used directly as the seek bar progress, and
						// TimeFormatter renders the same value for the time view, which is looked
						// up on first use.
						int position = intent.getIntExtra(
								"com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
						SeekBar seekBar = podcast.seekBar;
						seekBar.setProgress(position);
						String timeText = TimeFormatter.formatTime(position);
						if (podcast.timeCurrentView == null) {
							podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
						}
						if (podcast.timeCurrentView != null) {
							podcast.timeCurrentView.setText(timeText);
						}
					}
				} else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
				} else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						// Player errors replace the status text in the title view.
						podcast.setStatusText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Opens the episode screen for the row and publishes this playlist through the manager's
	 * static slot for that screen. CLEAR_TOP clears any screens above an existing episode screen.
	 * The start is wrapped in IntentRunnable and passed to ActivityHooks.launch, and negative
	 * indexes start nothing.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackPosition = position + listOffset;
		if (trackPosition >= 0) {
			Intent intent = new Intent(this, Podcast16296_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackPosition);
			Podcast16296_PlaylistManager.setCurrentPlaylist(playlist);
			Runnable action = new IntentRunnable(this, intent);
			ActivityHooks.launch(this, action);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Handles the options menu; each handled item sets selected so the fallbacks are skipped.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = false;
		int itemId = item.getItemId();
		if (itemId == R.id.share) {
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			selected = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(), null, this, audioService.getClass()));
			}
			selected = true;
		} else if (itemId == R.id.preferences) {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			selected = true;
		} else if (itemId == R.id.refresh) {
			// The scroll position is saved first, because the expanded list replaces the adapter's
			// data.
			savePosition();
			expandPlaylist();
			selected = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			ShuffleMode mode = ShuffleMode.SHUFFLE;
		} else if (itemId == R.id.shuffle_mode_off) {
			ShuffleMode mode = ShuffleMode.SEQUENTIAL;
		} else if (itemId == R.id.repeat_mode_off) {
			// The repeat items are handled only when a playlist exists; otherwise they fall
			// through to the helper.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				selected = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				selected = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				selected = true;
			}
		}

		else if (itemId == R.id.goto_current_track) {
			// Opens the current track only when the service holds this list and the list has a
			// current index, the same test that onPrepareOptionsMenu uses to show the item. The
			// item counts as handled either way, with a toast on failure.
			if (playlist != null && audioService != null) {
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();

				if (isServicePlaylist && currentTrackIndex != -1) {
					Intent intent = new Intent(this, Podcast16296_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX",
							currentTrackIndex);
					Podcast16296_PlaylistManager.setCurrentPlaylist(playlist);

					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			selected = true;
		}
		// Unhandled items go to ActionBarHelper first, then to super.
		return selected || ActionBarHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * Saving in onPause keeps the scroll position and player state even if the process is killed
	 * while stopped.
	 */
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		savePosition();
		configurationRetained = false;
	}

	/**
	 * For the info dialog, each section's heading, divider and text are shown only when its field
	 * is non-empty. For the progress dialog it starts the lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackTitleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (trackTitleText != null) {
					String title = trackTitle;
					if (title != null && title.length() > 0) {
						trackTitleText.setText(title);
					} else {
						// A missing or empty title shows a placeholder instead of a blank line.
						trackTitleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = null;
				View line = null;
				TextView text = null;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackDescription);
						text.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so it runs after layout, when the scroll range includes the
							// new text.
							scrollView.post(new ScrollRestoreRunnable(this, scrollView));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams fetch their status page unless it already failed for this uri;
				// files read their tags from an asset descriptor or the remote uri. Each task
				// reports through a callback that ends in postTrackInfo.
				if (item.getTrackType().isLiveStream()) {
					boolean different = isDifferentFromLast(item.getUri());
					if (different) {

						trackInfoItem = item;
						HtmlLoadCallback callback = new HtmlLoadCallback(
								this, item);
						HtmlLoadTask htmlTask = new HtmlLoadTask(callback);
						infoTask = htmlTask;
						htmlTask.execute(new String[] { item.getUri() });
					} else {
						postTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this,
							item);
					boolean isAsset = item.isAsset();
					if (isAsset) {
						AssetLoadTask assetTask = new AssetLoadTask(callback);
						infoTask = assetTask;
						try {
							String filename = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : PLAYLIST_FOLDER;
							// An empty folder leaves the uri as the asset path; otherwise the path
							// becomes "folder/uri".
							if (folder != null && !"".equals(folder)) {
								filename = folder + '/' + filename;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new AssetInfoErrorRunnable(this, item));
							}
						}
					} else {
						RemoteLoadTask remoteTask = new RemoteLoadTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(new String[] { item.getUri() });
					}
				}
			} else if (mainHandler != null) {
				// Without an item nothing is fetched, and the progress dialog is closed from a
				// posted runnable.
				mainHandler.post(new MissingTrackInfoRunnable(this));
			}
		}
	}

	/**
	 * Shows the go-to-current-track item only when the service holds this list and the list has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();

				item
						.setVisible(isServicePlaylist && currentTrackIndex != -1);
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable playlists reload here. A stored status of EXPANDED re-expands, SAVED reloads
	 * the file with the one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Podcast16296_PlaylistManager
					.readStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long expirationInMillisecs = 24 * 60 * 60 * 1000;
				loadPlaylist(expirationInMillisecs);
			}
		}
	}

	/**
	 * Kept until onResume, which applies it to the list.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		configurationRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list view state and every field that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// Only a lookup still in progress is saved, so onCreate can resume it.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog shows; otherwise the last known
		// value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player and cache services and registers the four receivers, each at most once
	 * until onStop clears it. Each filter lists the actions its receiver's onReceive handles, plus
	 * the default category.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ActionBarHelper
				.updateActionBar(getSupportActionBar(), trackIndex);
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();
		// The pending flag prevents a second cache bind before the connection reports.
		if (!audioCacheBound && !audioCacheBindPending) {
			audioCacheBindPending = true;
			Intent intent = new Intent(
					"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START",
					null, this, AudioCacheService.class);
			bindService(intent, audioCacheConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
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
			IntentFilter filter = new IntentFilter(
					"com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only expandable playlists are saved on stop, and only when the manager is not saving
		// them already.
		if (playlistExpandable
				&& !Podcast16296_PlaylistManager
						.isSaving(this)) {
			savePlaylist();
		}

		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		// Unbinds whenever a bind was requested, even if the connection never reported.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The adapter lets go of the cache service before the cache is unbound.
		PlaylistAdapter podcastAdapter = (PlaylistAdapter) getListAdapter();
		if (podcastAdapter != null) {
			podcastAdapter.setStateStore(null);
		}
		if (audioCacheBound || audioCacheBindPending) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBindPending = false;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideProgress();
		ActivityHooks.onStop(this);
	}

	/**
	 * Publishes a playlist built without tracks through the manager's static slot and sends the
	 * four resource array ids for the manager to expand. SAVE_AFTER_EXPANDING asks it to write the
	 * JSON file afterwards, and results arrive as PLAYLIST_EXPANDED or ERROR. If the builder
	 * returns null, a toast is shown and the current list is redrawn.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast16296_PlaylistManager.class);
		Playlist p = new PlaylistExpander(this).setFolder(PLAYLIST_FOLDER)
				.setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(
						RepeatMode.OFF).setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296_Episode").build();
		if (p != null) {
			Podcast16296_PlaylistManager.setCurrentPlaylist(p);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast16296_track_files);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast16296_track_titles);
			intent.putExtra(
					"com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast16296_track_descriptions);
			intent.putExtra(
					"com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast16296_track_types);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
					PLAYLIST_JSON);
			intent.putExtra(
					"com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);
			showProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so the slot is set before the SAVE
	 * request.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.evterio.khaibaharmp3.khaibaharvideos.Podcast16296.PlaylistManager.action.SAVE", null, this,
				Podcast16296_PlaylistManager.class);

		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
				PLAYLIST_JSON);
		Podcast16296_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds with a start intent carrying player type 2; the two flags limit this to one bind per
	 * onStart to onStop cycle.
	 */
	final void bindAudioService() {
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent(
					"com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE",
					2);
			bindService(startIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	final ShuffleMode getShuffleMode() {
		ShuffleMode mode = ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	@Override
	protected void onUserLeaveHint() {
		if (audioService != null) {
		}
	}

	/**
	 * Player connection. Once bound, the service takes over this playlist (keeping its current
	 * track when it plays the same list) and the list and options menu are redrawn.
	 */
	private static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast16296 activity;

		AudioServiceConnection(Podcast16296 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast through CacheBinder, so the player service must return that
			// binder type.
			activity.audioService = (AudioService) ((CacheBinder) service).getService();
			activity.serviceBound = true;

			if (activity.playlist != null) {
				// The sync runs before the adapter update, so the list redraws with the player
				// state copied from the service.
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
			}

			activity.invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the reference and the bound flag drop; bindRequested stays set, so onStop still
			// unbinds.
			activity.audioService = null;
			activity.serviceBound = false;
		}
	}

	/**
	 * Cache connection. Once bound, the cache service is asked for this screen's own cache file,
	 * whose LOADED broadcast starts CacheLoadTask, and the adapter gets the cache as its state store.
	 */
	private static final class AudioCacheConnection implements ServiceConnection {
		private final Podcast16296 activity;

		AudioCacheConnection(Podcast16296 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			activity.audioCacheService = (AudioCacheService) ((CacheBinder) service).getService();
			activity.audioCacheBound = true;
			// requestCache leads to the LOADED broadcast that starts CacheLoadTask.
			activity.audioCacheService.requestCache("Podcast16296_cache.dat");

			if (activity.playlist != null) {
				activity.updateListAdapter(activity.getListView());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCacheService = null;
			activity.audioCacheBound = false;
		}
	}

	/**
	 * Callback of the progress timer, which this screen builds but never starts: hides the
	 * current time while the timer blinks it on.
	 */
	private static final class ProgressTickListener implements ProgressTimer.ICallback {
		private final Podcast16296 activity;

		ProgressTickListener(Podcast16296 activity) {
			this.activity = activity;
		}

		@Override
		public void onBlink(boolean on) {
			if (activity.timeCurrentView != null) {
				activity.timeCurrentView.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/**
	 * Redraws the list. Held in a field that nothing posts.
	 */
	private static final class RefreshRunnable implements Runnable {
		private final Podcast16296 activity;

		RefreshRunnable(Podcast16296 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Started once this screen's cache file is loaded. Clears downloaded flags whose file is
	 * gone, hands queued items to the downloader, resets PLAYING and STREAMING marks the service
	 * is no longer on and marks the service's current item, then redraws the list if anything
	 * changed. onStop cancels it.
	 */
	private static final class CacheLoadTask extends AsyncTask<Void, Void, Boolean>
			implements PlaylistCacheCheck.CachedFile {
		private final Podcast16296 activity;

		CacheLoadTask(Podcast16296 activity) {
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Void... nothing) {
			// Runs off the main thread with the playlist and both service references read at that
			// moment; this task also supplies the file check.
			return PlaylistCacheCheck.run(this, activity.playlist, activity.audioCacheService, activity.audioService, this);
		}

		@Override
		public boolean exists(String uri) {
			return activity.isFileCached(uri);
		}

		@Override
		protected void onPostExecute(Boolean refreshList) {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

			// A cancelled task leaves the list alone.
			if (!isCancelled() && refreshList && adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Posted by postTrackInfo: fills the track info fields, closes the progress dialog and shows the
	 * track info dialog.
	 */
	private static final class TrackInfoResultRunnable implements Runnable {
		private final Podcast16296 activity;
		private final AudioItem item;
		private final TrackMetadata metadata;

		TrackInfoResultRunnable(Podcast16296 activity, AudioItem item, TrackMetadata metadata) {
			this.activity = activity;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			activity.applyTrackMetadata(item, metadata);
			// removeDialog, unlike dismissDialog, accepts a dialog that was never shown.
			activity.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
			// The flag is set before showDialog, because onPrepareDialog fills the fields only
			// while it is true.
			activity.showingTrackInfo = true;
			activity.showDialog(TRACK_INFO_DIALOG_ID);
		}
	}

	/**
	 * OK button of the track info dialog, which closes itself.
	 */
	private static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
		private final Podcast16296 activity;

		TrackInfoOkListener(Podcast16296 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cleared so that onPrepareDialog and the saved state treat the dialog as closed.
			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Back key on the track info dialog.
	 */
	private static final class TrackInfoDismissListener implements DialogInterface.OnCancelListener {
		private final Podcast16296 activity;

		TrackInfoDismissListener(Podcast16296 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Back key on the progress dialog: the running track info task is cancelled and forgotten,
	 * so onSaveInstanceState no longer saves it.
	 */
	private static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast16296 activity;

		ProgressCancelListener(Podcast16296 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (activity.infoTask != null) {
				activity.infoTask.cancel(true);
			}

			activity.infoTask = null;
			activity.trackInfoItem = null;
		}
	}

	/**
	 * Restores the description's saved scroll position once the text is laid out.
	 */
	private static final class ScrollRestoreRunnable implements Runnable {
		private final Podcast16296 activity;
		private final ScrollView scrollView;

		ScrollRestoreRunnable(Podcast16296 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}

	/**
	 * Result of a live stream's status page. A page that gives no metadata is remembered in
	 * lastBadHtml, so the same page is not fetched again, and empty metadata is shown.
	 */
	private static final class HtmlLoadCallback implements TrackInfoTask.Callback {
		private final Podcast16296 activity;
		private final AudioItem item;

		HtmlLoadCallback(Podcast16296 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackMetadata metadata) {
			if (metadata == null) {
				activity.lastBadHtml = item.getUri();
				metadata = TrackMetadata.empty();
			}

			activity.postTrackInfo(item, metadata);
		}
	}

	/**
	 * Result of an asset's or remote file's tags; a failure shows empty metadata.
	 */
	private static final class TrackInfoCallback implements TrackInfoTask.Callback {
		private final Podcast16296 activity;
		private final AudioItem item;

		TrackInfoCallback(Podcast16296 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackMetadata metadata) {
			activity.postTrackInfo(item, metadata != null ? metadata : TrackMetadata.empty());
		}
	}

	/**
	 * Posted when the asset cannot be opened: the track info dialog is shown from the item
	 * alone.
	 */
	private static final class AssetInfoErrorRunnable implements Runnable {
		private final Podcast16296 activity;
		private final AudioItem item;

		AssetInfoErrorRunnable(Podcast16296 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.applyTrackMetadata(item, TrackMetadata.empty());
			activity.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
			activity.showingTrackInfo = true;
			activity.showDialog(TRACK_INFO_DIALOG_ID);
		}
	}

	/**
	 * Posted when the progress dialog opens with no item to look up.
	 */
	private static final class MissingTrackInfoRunnable implements Runnable {
		private final Podcast16296 activity;

		MissingTrackInfoRunnable(Podcast16296 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the episode screen; run by the launch hook.
	 */
	private static final class IntentRunnable implements Runnable {
		private final Podcast16296 activity;
		private final Intent intent;

		IntentRunnable(Podcast16296 activity, Intent intent) {
			this.activity = activity;
			this.intent = intent;
		}

		@Override
		public void run() {
			activity.startActivity(intent);
		}
	}
}
