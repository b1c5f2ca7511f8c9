/*
 * Shows one podcast's tracks as a list and drives playback, downloads and track info for them. The
 * playlist is either built at once from the bundled track arrays or loaded, expanded and saved by
 * Podcast16288_PlaylistManager, which hands playlists back through its static slot and answers by
 * broadcast. onStart binds AudioService and AudioCacheService and registers four receivers; onStop
 * unbinds and unregisters them, and receivers and connections write straight into the
 * package-visible fields. Playback requests hand the playlist to the service, then send it intents
 * with TRACK_INDEX. Track info runs from a working dialog through a fetch task to the info dialog.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Podcast16288 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Static, so shared by every instance; when false the context menu offers no download entries.
	 */
	private static boolean downloadMenuEnabled = true;

	private static ThemeHelper themeHelper = new ThemeHelper();

	// Context menu group ids
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	/**
	 * Groups 11 to 19 cover per-track cache and playback actions; each entry's item id is the row
	 * position, so the group alone picks the action in onContextItemSelected.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * The trackInfo strings are the text of the track info dialog: setTrackInfo fills them,
	 * onPrepareDialog reads them, and the saved instance state carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's description, saved only while the dialog shows and reapplied
	 * by ScrollRestoreRunnable; 0 when nothing was saved.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Track whose info is being fetched; set by the info menu entry, read when the working dialog
	 * is prepared, and cleared by showTrackMetadata or a cancel. It is saved as GettingTrackInfo,
	 * and a recreated activity with it set loads the playlist with max age 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * URI of a live stream whose status page gave no metadata, so isNewHtml skips fetching it
	 * again; written by HtmlLoadCallback and kept across recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is up; onPrepareDialog fills the views only when it is set,
	 * and OK or back clears it.
	 */
	boolean showingTrackInfo;
	private boolean retainingConfig;
	/**
	 * Whether the bundled track types allow expansion; it decides between the manager path and the
	 * direct build in onCreate, and gates the save in onStop and the status check in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * List scroll state picked up in onRestoreInstanceState and applied once in onResume, then
	 * cleared.
	 */
	private Parcelable savedListState;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * A spinner was asked for before refreshMenuItem existed; onCreateOptionsMenu shows it once
	 * the item is found, and the flag survives recreation.
	 */
	private boolean refreshProgressPending;
	/**
	 * The refresh item of the current menu, or null when the menu has none or is not built yet.
	 */
	private MenuItem refreshMenuItem;
	private boolean shareActionEnabled = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private String statusText;
	/**
	 * serviceBinding is set when bindService is called and serviceBound by the connection; either
	 * one keeps bindAudioService from binding twice and makes onStop unbind.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	AudioService audioService;
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private Podcast16288$AudioServiceReceiver audioServiceReceiver;
	AudioCacheService audioCacheService;
	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
	/**
	 * audioCacheBound and audioCacheBinding play the same roles for the cache service as
	 * serviceBound and serviceBinding do for the audio service.
	 */
	boolean audioCacheBound;
	private boolean audioCacheBinding;
	private Podcast16288$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast16288$SetRingtoneReceiver ringtoneReceiver;
	private Podcast16288$PlaylistManagerReceiver playlistReceiver;
	/**
	 * startCacheLoadTask cancels the old task before starting a new one, and onStop cancels and
	 * drops it.
	 */
	CacheLoadTask cacheLoadTask;
	private ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerCallback(this));
	private ImageView backgroundImage;
	private TextView trackTitleView;
	boolean playbackStarted = false;
	/**
	 * Created with the activity, so it posts to the looper of the thread that built the activity;
	 * used to run dialog changes once a fetch has finished.
	 */
	private final Handler handler = new Handler();
	Runnable progressRunnable = new ProgressUpdateRunnable(this);
	/**
	 * The screen's playlist, shared with the receivers, the service connection and the cache task,
	 * which all read it and in part replace it.
	 */
	Playlist playlist;
	/**
	 * Added to list row positions to get playlist indexes, in row clicks and in both context menu
	 * methods.
	 */
	private int trackOffset;
	/**
	 * When set, the next updateListAdapter with a bound service starts track 0 if the service is
	 * stopped, or paused on another playlist, and then clears the flag.
	 */
	boolean pendingSelectionRestore;
	/**
	 * One toast reused by setRepeatMode, so repeated taps change its text rather than queue new
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Default play mode, read from PodcastPreferences in every onStart.
	 */
	private PlayMode streamMode = PlayMode.STREAM;
	SeekBar seekBar;
	TextView timeCurrentView;
	PlaylistListener adapterListener;
	TrackInfoTask metadataTask;
	/**
	 * Passed to ActionBarHelper for the action bar and for the share fallback label.
	 */
	int currentTrackKind = -1;
	/**
	 * Display rotation at creation time, or -1 when no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the share text for one track: the title, then any of artist, album and date in
	 * parentheses separated by commas, then the URI, all wrapped in the listening_to string. For
	 * title Ep 1, artist Ann, album Live and no date the inner text is "Ep 1 (Ann, Live) "
	 * followed by the URI. Without a title only the URI is used, and a null item gives
	 * listening_to with empty text.
	 */
	private String formatNowPlaying(AudioItem currentItem) {
		String text = "";
		if (currentItem != null) {
			String trackTitle = currentItem.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = currentItem.getArtist();
				String trackAlbum = currentItem.getAlbum();
				String trackYear = currentItem.getDate();
				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveYear = trackYear != null && trackYear.length() > 0;
				String trackInfo = trackTitle;
				if (haveArtist || haveAlbum || haveYear) {
					trackInfo = trackTitle + " (";
					if (haveArtist) {
						trackInfo = trackInfo + trackArtist;
						if (haveAlbum) {
							trackInfo = trackInfo + ", " + trackAlbum;
						}
						// The date string goes through DateParser and is shown as an abbreviated
						// date in the device's locale.
						if (haveYear) {
							String yearString = DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							trackInfo = trackInfo + ", " + yearString;
						}
					} else if (haveAlbum) {
						trackInfo = trackInfo + trackAlbum;
						if (haveYear) {
							String yearString = DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							trackInfo = trackInfo + ", " + yearString;
						}
					} else if (haveYear) {
						String yearString = DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						trackInfo = trackInfo + yearString;
					}
					trackInfo = trackInfo + ")";
				}
				text = trackInfo;
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + currentItem.getUri();
			} else {
				String trackUrl = currentItem.getUri();
				if (trackUrl != null && trackUrl.length() > 0) {
					text = currentItem.getUri();
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * True only when the service is bound, a playlist is loaded and the service holds the same
	 * playlist by isSamePlaylist; the AudioService receiver, prev and next, and the progress
	 * runnable use it to tell this screen's playback from another's.
	 */
	final boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Checks in order that external storage is mounted, a playlist is loaded, the position is
	 * valid, the item exists and is not a live stream, and, for a ringtone, that the device is a
	 * phone; each failed check ends in a toast. A passing request goes to SetRingtoneService with
	 * the item, the playlist folder and the type.
	 */
	private void setItemAsRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (item.getTrackType().isLiveStream()) {
							String titleText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
							Toast.makeText(this, titleText, Toast.LENGTH_LONG).show();
						} else {
							TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
							// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE
							// refuses, and then only for TYPE_RINGTONE, while notification and
							// alarm sounds still go through.
							boolean isPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
							if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							} else {
								Intent intent = new Intent(this, SetRingtoneService.class);
								intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_ITEM", item);
								String audioFolder = playlist.getFolder();
								intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_FOLDER", audioFolder);
								intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_TYPE", type);
								startService(intent);
							}
						}
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String titleText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, titleText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by the context menu have labels; any other type
	 * throws IllegalArgumentException, which setItemAsRingtone passes on.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Asks the manager to load the saved playlist file if it is not older than maxAge
	 * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A day,
	 * DateUtils.DAY_IN_MILLIS, is 86400000.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.action.LOAD", null, this,
				Podcast16288_PlaylistManager.class);
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", "Podcast16288_playlist.json");
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds the base playlist for this screen's folder with manual expansion, repeat OFF and the
	 * current play order, and stores it in the manager's static slot before sending EXPAND with
	 * the four track array ids and the file name. The refresh spinner runs until the receiver sees
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status. If the builder returns null, a toast is
	 * shown and the list is redrawn from the current playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast16288_PlaylistManager.class);
		Playlist expandedPlaylist = new PlaylistExpander(this).setFolder("Podcast16288/podcast_playlist_538926_454869_16288")
				.setExpandMode(ExpandMode.MANUAL).setShuffleMode(getPlaybackOrder()).setRepeatMode(RepeatMode.OFF)
				.setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288_Episode").build();
		if (expandedPlaylist != null) {
			Podcast16288_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16288_track_files);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16288_track_titles);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast16288_track_descriptions);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16288_track_types);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", "Podcast16288_playlist.json");
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Returns the starting mode SEQUENTIAL unless that is null, in which case the playlist's mode,
	 * then the service's, then SEQUENTIAL is used.
	 */
	final ShuffleMode getPlaybackOrder() {
		ShuffleMode defaultShuffle = ShuffleMode.SEQUENTIAL;
		ShuffleMode shuffleMode = defaultShuffle;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = defaultShuffle;
			}
		}
		return shuffleMode;
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist to save is put in the manager's
	 * static slot first.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.action.SAVE", null, this,
				Podcast16288_PlaylistManager.class);
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", "Podcast16288_playlist.json");
		Podcast16288_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds only once: serviceBinding is set before bindService and cleared only in onStop, so
	 * calls from onStart and from the cache receiver during a pending bind do nothing. The START
	 * intent carries player type 2.
	 */
	final void bindAudioService() {
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Stores the first visible row and its top offset in this activity's preferences, which
	 * updateListAdapter reads back with setSelectionFromTop; a row scrolled 40 pixels above the
	 * top is stored as listTop -40. With a playlist it also stores the player state name and the
	 * current index, and commit writes synchronously.
	 */
	private void savePlaybackState() {
		int listIndex = getListView().getFirstVisiblePosition();
		View itemView = getListView().getChildAt(0);
		int listTop = itemView == null ? 0 : itemView.getTop();
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					PlayerState playerState = playlist.getPlayerState();
					editor.putString("playerState", playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * While the service is active the text is listening_to with its now-playing text, unless that
	 * equals no_track, followed by the current item's URI. Otherwise the playlist's current item
	 * goes through formatNowPlaying. If both give nothing, the action bar title for
	 * currentTrackKind is used.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		if (audioService != null && audioService.isActive()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, nowPlayingText);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null) {
				if (shareText.length() > 0) {
					shareText = shareText + " ";
				}
				shareText = shareText + currentItem.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				shareText = formatNowPlaying(currentItem);
			}
		}
		if (shareText.length() == 0) {
			String trackLabel = ActionBarHelper.getTitle(this, currentTrackKind);
			shareText = getString(R.string.listening_to, trackLabel);
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return shareIntent;
	}

	/**
	 * Fills the dialog fields from an item and its fetched metadata. Metadata that is null or the
	 * shared empty instance, compared by identity, gives the item's title alone and an empty
	 * stream block; otherwise a song title is added below the item title after a blank line, and
	 * the stream block lists status, listeners, peak, maximum and bitrate on separate lines.
	 * Artist, album and year are cleared in every case, so their rows stay hidden.
	 */
	void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// A status of 0 reads as offline, any other value as online.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * True when the cache service is bound, the URI is non-empty and the file the service maps it
	 * to exists on disk; CacheLoadTask's exists delegates here.
	 */
	boolean hasCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * False for null or for the URI that last gave no stream info, so that page is not fetched
	 * twice in a row.
	 */
	boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Hands a new playlist to the service while keeping its place. If the service holds a
	 * different list object that is the same playlist, the current index is carried over: the
	 * service's own index when it still points at the service's current item, otherwise the
	 * position of that item found by indexOf and then by URI. The new list also takes the
	 * service's repeat mode. A service holding another playlist keeps it and nothing is handed
	 * over; one holding none just gets the new list.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service list's index is -1 but the service still plays URI U;
					// if indexOf finds no match and indexOfUri finds U at 4, the new list's
					// current index becomes 4.
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index still -1, or out of range for the new list, leaves its current
					// index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setRepeatMode(audioService.getRepeatMode());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * The view is looked up on first use and kept; while the layout has no time_current view the
	 * text is not shown.
	 */
	void setCurrentTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Runs on each LOADED broadcast for this screen's cache file; cancelling the running task
	 * first means only the newest check redraws the list.
	 */
	void startCacheLoadTask() {
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
		}
		cacheLoadTask = new CacheLoadTask(this);
		if (cacheLoadTask != null) {
			cacheLoadTask.execute(new Void[0]);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * ActivityHooks sees the back press before the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Restores the dialog and refresh state from the bundle, then gets a playlist. When the
	 * manager is idle, an expandable list is loaded from its file and a plain one is built at once
	 * from the track arrays; when the manager is busy, its running request's broadcast delivers
	 * the list, and the spinner is shown if it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		int trackKind = currentTrackKind;
		ActionBar actionBar = getSupportActionBar();
		boolean hasActionBar = actionBar != null;
		if (hasActionBar) {
			ActionBarHelper.setupActionBar(actionBar, true, themeHelper.resolveTheme(this, "classic"));
			ActionBarHelper.setTitle(actionBar, R.string.Podcast16288_activity_title);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		View backgroundFrostingView = findViewById(R.id.background_frosting);
		if (backgroundFrostingView != null) {
			backgroundFrostingView.setBackgroundColor(0x7F333333);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The bundle keys here must match the ones onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			String lastBad7HtmlMessage = "got mLastBad7Html: " + lastBadHtml;
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Saved status text is put back into the title view, so an error message survives
			// rotation.
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingSelectionRestore = false;
		// A recreated screen does not start another request while the manager is still loading or
		// expanding; the running request's broadcast reaches the receivers registered in onStart.
		if (!Podcast16288_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16288_track_types, R.array.Podcast16288_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean firstRun = !showingTrackInfo && !gettingTrackInfo;
				// A day is used on a fresh open. A recreated activity with the info dialog open
				// or a fetch pending passes 0.
				long maxAgeMillis = firstRun ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				PlaylistExpander playlistBuilder = new PlaylistExpander(this).setFolder("Podcast16288/podcast_playlist_538926_454869_16288")
						.setTracks(this, R.array.Podcast16288_track_files, R.array.Podcast16288_track_titles,
								R.array.Podcast16288_track_descriptions, R.array.Podcast16288_track_types)
						.setExpandMode(ExpandMode.MANUAL)
						.setShuffleMode(getPlaybackOrder()).setRepeatMode(RepeatMode.OFF)
						.setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288_Episode");
				playlist = playlistBuilder.build();
				updateListAdapter(listView);
			}
		} else {
			// On a fresh start there are no restored flags, so they are worked out from the track
			// arrays; a recreated screen keeps its saved ones.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16288_track_types, R.array.Podcast16288_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast16288_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityHooks.attachAds(this, contentLayout);
		ScreenHelper.setup(this);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Before onCreateOptionsMenu has found the refresh item, the request is remembered in
	 * refreshProgressPending and replayed when the menu is built.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	/**
	 * The text is kept in statusText for onSaveInstanceState; the title view is looked up again
	 * after onStop or playTrackAt clears it.
	 */
	void setStatusText(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Clears the pending flag too, so a spinner requested before the menu existed is not shown
	 * later.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshProgressPending = false;
	}

	/**
	 * The first call creates the adapter with the playlist and the cache service, which may still
	 * be null; later calls swap in the playlist and, once bound, the cache service as state store.
	 * Each call then restores the scroll position from preferences, and with
	 * pendingSelectionRestore set and a service bound it may start track 0.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				int layoutId = R.layout.podcast_list_row_podcast16288;
				PlaylistAdapter podcastListAdapter = new PlaylistAdapter(this, playlist, audioCacheService, layoutId);
				setListAdapter(podcastListAdapter);
			} else {
				PlaylistAdapter podcastListAdapter = (PlaylistAdapter) getListAdapter();
				if (podcastListAdapter != null) {
					podcastListAdapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						podcastListAdapter.setStateStore(audioCacheService);
					}
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				// Defaults of 0 put a list whose position was never saved at its first row.
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			if (pendingSelectionRestore && playlist != null && audioService != null) {
				boolean usingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrackAt(0);
				} else if (audioService.isPaused() && !usingPlaylist) {
					playTrackAt(0);
				}
				pendingSelectionRestore = false;
			}
		}
	}

	/**
	 * Clearing the task and pending item first means a recreation after this point does not
	 * restart the fetch; the dialog swap itself is posted to the handler and runs later on its
	 * looper.
	 */
	void showTrackMetadata(AudioItem item, TrackMetadata metadata) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new FetchResultRunnable(this, item, metadata));
		}
	}

	/**
	 * Play hands this playlist to the service and starts its play action at the current index, or
	 * 0 without a playlist. Prev and next go to the service only while it plays this playlist;
	 * otherwise they just move this list's cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.refresh();
						int playerType = 2;
						int selection = playlist != null ? playlist.getCurrentIndex() : 0;
						String action = audioService.getPlayAction();
						Intent intent = new Intent(action, null, this, audioService.getClass());
						intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", selection);
						intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", playerType);
						startService(intent);
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						String action = audioService.getPauseAction();
						Intent intent = new Intent(action, null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						String action = audioService.getStopAction();
						Intent intent = new Intent(action, null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						String action = audioService.getPreviousAction();
						Intent intent = new Intent(action, null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						String action = audioService.getNextAction();
						Intent intent = new Intent(action, null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							AdvanceMode advanceReason = AdvanceMode.MANUAL;
							playlist.next(advanceReason);
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle_box: {
					if (getPlaybackOrder() == ShuffleMode.SEQUENTIAL) {
						ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
						getString(R.string.audio_shuffle_is_on);
					} else {
						ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
						getString(R.string.audio_shuffle_is_off);
					}
					break;
				}
				case R.id.indicator_repeat_box: {
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
					// the service's mode, or OFF when no service is bound; a press in ONE_TRACK
					// sets ALL_TRACKS and shows repeating_all_songs.
					RepeatMode repeatMode = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
					RepeatMode newMode = repeatMode;
					String message = "";
					switch (repeatMode) {
						case OFF:
							newMode = RepeatMode.ONE_TRACK;
							message = getString(R.string.repeating_current_song);
							setRepeatMode(newMode, message);
							break;
						case ONE_TRACK:
							newMode = RepeatMode.ALL_TRACKS;
							message = getString(R.string.repeating_all_songs);
							setRepeatMode(newMode, message);
							break;
						case ALL_TRACKS:
							newMode = RepeatMode.OFF;
							message = getString(R.string.repeat_is_off);
							setRepeatMode(newMode, message);
							break;
						default:
							break;
					}
					break;
				}
			}
		}
	}

	/**
	 * Marks the position as current, hands the playlist to the service and starts its play action
	 * for that index. A saved cache progress of 0 or more is sent as SEEK_TO so playback resumes
	 * there; a negative value sends none. Without a bound service nothing is sent, and the list
	 * adapter must already be set, as its item is read without a null check.
	 */
	void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setActive(true);
			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				String uri = item.getUri();
				int progress = audioCacheService.getProgress(uri);
				if (progress >= 0) {
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			// Dropping the cached title view makes setStatusText look it up again.
			trackTitleView = null;
			// The play intent doubles as the bind intent when no binding is held yet.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * goto_current_track is visible only while the service holds this playlist and it has a
	 * current index, the same test the menu action makes before opening the episode screen.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		int id = R.id.goto_current_track;
		MenuItem currentTrackMenuItem = menu.findItem(id);
		if (currentTrackMenuItem != null) {
			boolean usingPlaylist = false;
			int selection = -1;
			if (playlist != null && audioService != null) {
				usingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				selection = playlist.getCurrentIndex();
			}
			boolean enabled = usingPlaylist && selection != -1;
			currentTrackMenuItem.setVisible(enabled);
		}
		result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * The refresh item is kept and remembered only when needRefreshAction is set, and a spinner
	 * requested earlier is shown on it now; otherwise it is removed and refreshMenuItem is null,
	 * so showing and hiding progress only change the pending flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareActionEnabled) {
			int id = R.id.share;
			MenuItem shareItem = menu.findItem(id);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {
					String shareHistoryFileName = "share_history.xml";
					shareActionProvider.setShareHistoryFileName(shareHistoryFileName);
					Intent shareIntent = createShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			int id = R.id.share;
			menu.removeItem(id);
		}
		boolean addPreferences = true;
		ActionBarHelper.setupMenu(inflater, menu, addPreferences);
		if (needRefreshAction) {
			int id = R.id.refresh;
			refreshMenuItem = menu.findItem(id);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			int id = R.id.refresh;
			menu.removeItem(id);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info fetch and drops the service reference; unbinding already
		// happened in onStop. The background image drawables are released so the view no longer
		// holds them.
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		AudioService localAudioService = audioService;
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen for the clicked track. The playlist goes into the manager's static
	 * slot, as the intent carries only the index, and CLEAR_TOP clears screens above an existing
	 * episode screen. ActivityHooks.launch receives the start as a Runnable.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int selection, long id) {
		int position = selection + trackOffset;
		// A negative position opens nothing; the click still reaches the superclass.
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast16288_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast16288_PlaylistManager.setLoadedPlaylist(playlist);
			ActivityHooks.launch(this, new IntentRunnable(this, intent));
		}
		super.onListItemClick(listView, view, selection, id);
	}

	/**
	 * Menu entries handled here return true; the rest, including both shuffle entries, go to
	 * ActionBarHelper and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.shuffle_mode_on:
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			// Opens the episode screen for the service's current track in this playlist, with the
			// same slot hand-off as a row click; otherwise a no_current_track toast is shown.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean usingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int selection = playlist.getCurrentIndex();
					if (usingPlaylist && selection != -1) {
						Intent intent = new Intent(this, Podcast16288_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", selection);
						Podcast16288_PlaylistManager.setLoadedPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so updateListAdapter can restore it once the
				// expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				result = true;
				break;
			case R.id.share:
				Intent intent = createShareIntent();
				startActivity(intent);
				result = true;
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				result = true;
				break;
		}
		if (!result) {
			if (!ActionBarHelper.handleMenuItem(this, item)) {
				result = super.onOptionsItemSelected(item);
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in
	 * the preferences file named after SoundBoardActivity. The toast only shows for a non-empty
	 * message, so the options menu, which passes null, changes the mode silently.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		String preferenceName = "com.evterio.khaibaharmp3.khaibaharvideos.SoundBoardActivity";
		SharedPreferences preferences = getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				String repeatModeName = repeatMode.name();
				editor.putString("REPEAT_MODE", repeatModeName);
				editor.commit();
			}
		}
		if (message != null && message.length() > 0 && message != null && message.length() > 0) {
			int duration = Toast.LENGTH_SHORT;
			if (toast == null) {
				toast = Toast.makeText(this, "", duration);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The item id is the row position from onCreateContextMenu, and trackOffset turns it into a
	 * playlist index. Handled groups return true even when the action was not possible; unknown
	 * groups, and an id of -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		int id = item.getItemId();

		if (id != -1) {
			int position = id + trackOffset;
			BaseAdapter adapter = null;
			switch (item.getGroupId()) {
				case MENU_GROUP_RINGTONE:
					if (ringtoneMenuEnabled) {
						setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					result = true;
					break;
				case MENU_GROUP_NOTIFICATION:
					if (notificationMenuEnabled) {
						setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					result = true;
					break;
				case MENU_GROUP_ALARM:
					if (alarmMenuEnabled) {
						setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					result = true;
					break;
				case MENU_GROUP_SHARE:
					Intent shareIntent = null;
					if (shareMenuEnabled) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(position);
							if (currentItem != null) {
								String shareText = formatNowPlaying(currentItem);
								if (shareText.length() == 0) {
									String trackLabel = ActionBarHelper.getTitle(this, currentTrackKind);
									shareText = getString(R.string.listening_to, trackLabel);
								}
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
					result = true;
					break;
				case MENU_GROUP_INFO:
					if (playlist != null) {
						AudioItem infoTrack = playlist.getItem(position);
						if (infoTrack != null) {
							infoTrack.getTrackType().isLiveStream();
							// The fetch itself starts in onPrepareDialog for DIALOG_WORKING, which
							// reads pendingTrackItem.
							pendingTrackItem = infoTrack;
							showDialog(DIALOG_WORKING);
						}
					}
					result = true;
					break;
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem downloadAndPlayTrack = playlist.getItem(position);
						if (downloadAndPlayTrack != null && downloadAndPlayTrack.isDownloadable() && !downloadAndPlayTrack.getTrackType().isLiveStream()) {
							// With the cache service bound the download is requested directly,
							// otherwise by a DOWNLOAD intent; the cache receiver starts playback
							// on a DOWNLOADED or ALREADY_IN_CACHE broadcast whose AUTOPLAY extra
							// is true.
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(downloadAndPlayTrack.getUri(), false, true);
							} else {
								Intent downloadIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", downloadAndPlayTrack.getUri());
								downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
					result = true;
					break;
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem downloadTrack = playlist.getItem(position);
						if (downloadTrack != null && downloadTrack.isDownloadable() && !downloadTrack.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								// Same as download and play, but with autoplay off on both paths.
								audioCacheService.downloadAudio(downloadTrack.getUri(), false, false);
							} else {
								Intent downloadIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", downloadTrack.getUri());
								downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					result = true;
					break;
				case MENU_GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs a bound cache service; unlike download and delete there is
					// no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem cancelTrack = playlist.getItem(position);
						if (cancelTrack != null) {
							audioCacheService.cancelDownload(cancelTrack.getUri());
						}
					}
					result = true;
					break;
				case MENU_GROUP_STREAM:
					playTrackAt(position);
					result = true;
					break;
				case MENU_GROUP_PLAY:
					playTrackAt(position);
					result = true;
					break;
				case MENU_GROUP_PAUSE:
					// Pause and stop act only when the row is the service's current track of this
					// playlist; other rows are ignored.
					if (audioService != null && playlist != null) {
						boolean usingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentItem = usingPlaylist && playlist.isCurrentIndex(position);
						if (isCurrentItem) {
							audioService.refresh();
							audioService.setActive(true);
							String action = audioService.getPauseAction();
							Intent intent = new Intent(action, null, this, audioService.getClass());
							startService(intent);
						}
					}
					result = true;
					break;
				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null) {
						boolean usingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentItem = usingPlaylist && playlist.isCurrentIndex(position);
						if (isCurrentItem) {
							audioService.refresh();
							audioService.setActive(true);
							String action = audioService.getStopAction();
							Intent intent = new Intent(action, null, this, audioService.getClass());
							startService(intent);
						}
					}
					result = true;
					break;
				case MENU_GROUP_REWIND:
					// For the current track the service seeks to 0 and the saved progress is
					// reset; for any other row only the saved progress is reset, which needs the
					// cache service. The rows are redrawn only after a change.
					if (audioService != null && playlist != null) {
						boolean usingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentItem = usingPlaylist && playlist.isCurrentIndex(position);
						boolean changed = false;
						if (isCurrentItem) {
							audioService.refresh();
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed) {
							adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					result = true;
					break;
				case MENU_GROUP_DELETE:
					if (playlist != null) {
						AudioItem deleteTrack = playlist.getItem(position);
						if (deleteTrack != null) {
							// Deletion uses the bound service or, failing that, a DELETE intent;
							// the cache receiver's DELETED broadcast then shows a toast for tracks
							// of this playlist.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(deleteTrack.getUri());
							} else {
								Intent deleteIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", deleteTrack.getUri());
								startService(deleteIntent);
							}
						}
					}
					result = true;
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		if (!result) {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Menu item ids carry info.position without the offset; onContextItemSelected adds it. Remote
	 * items not yet cached get download and stream entries based on CacheStatus. Local or cached
	 * items get play, pause and stop based on PlayerState. With no cache service bound, only the
	 * header and Share are offered.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + trackOffset;
		// A row past the playlist's end, or no playlist at all, gets no header or entries from
		// this method.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem currentItem = playlist.getItem(position);
			if (currentItem != null) {
				String title = currentItem.getTitle();
				menu.setHeaderTitle(title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (currentItem != null && currentItem.isDownloadable() && !currentItem.isLocal()
						&& !audioCacheService.isCached(currentItem.getUri())) {
					if (downloadMenuEnabled) {
						String uri = currentItem.getUri();
						boolean download = false;
						if (audioCacheService != null) {
							CacheStatus cacheState = audioCacheService.getStatus(uri);
							// Download is offered unless the track is queued, downloading,
							// downloaded or playing; download and play is further hidden while it
							// streams.
							download = cacheState != CacheStatus.QUEUED && cacheState != CacheStatus.DOWNLOADING
									&& cacheState != CacheStatus.DOWNLOADED && cacheState != CacheStatus.PLAYING;
						}
						if (download) {
							if (audioCacheService.getStatus(currentItem.getUri()) != CacheStatus.STREAMING) {
								int resId = R.string.audio_context_menu_download_and_play;
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, info.position, 0, resId);
							}
							int resId = R.string.audio_context_menu_download;
							menu.add(MENU_GROUP_DOWNLOAD, info.position, 0, resId);
						}
					}
					String uri = currentItem.getUri();
					boolean downloading = audioCacheService != null && audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
					if (downloading) {
						int resId = R.string.audio_context_menu_cancel_download;
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, info.position, 0, resId);
					}
					String streamUri = currentItem.getUri();
					boolean stream = false;
					if (audioCacheService != null) {
						CacheStatus cacheState = audioCacheService.getStatus(streamUri);
						// Streaming is offered unless the track is already streaming, downloading,
						// downloaded or playing.
						stream = cacheState != CacheStatus.STREAMING && cacheState != CacheStatus.DOWNLOADING
								&& cacheState != CacheStatus.DOWNLOADED && cacheState != CacheStatus.PLAYING;
					}
					if (stream) {
						int resId = R.string.audio_context_menu_stream;
						menu.add(MENU_GROUP_STREAM, info.position, 0, resId);
					}
					boolean usingPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentItem = usingPlaylist && playlist.isCurrentIndex(position);
					// Here pause and stop follow the service's isPlaying and isPaused rather than
					// a stored state.
					if (isCurrentItem && audioService.isPlaying()) {
						int resId = R.string.audio_context_menu_pause;
						menu.add(MENU_GROUP_PAUSE, info.position, 0, resId);
					}
					if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
						int resId = R.string.audio_context_menu_stop;
						menu.add(MENU_GROUP_STOP, info.position, 0, resId);
						if (audioService != null && audioService.getPosition() > 0) {
							resId = R.string.audio_context_menu_rewind;
							menu.add(MENU_GROUP_REWIND, info.position, 0, resId);
						}
					} else if (audioCacheService.getProgress(currentItem.getUri()) > 0) {
						int resId = R.string.audio_context_menu_rewind;
						menu.add(MENU_GROUP_REWIND, info.position, 0, resId);
					}
				} else {
					boolean usingPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentItem = usingPlaylist && playlist.isCurrentIndex(position);
					PlayerState playerState = playlist.getPlayerState();
					// Play is offered unless this row is the current track and the playlist's
					// state is Playing.
					if (!isCurrentItem || playerState != PlayerState.Playing) {
						int resId = R.string.audio_context_menu_play;
						menu.add(MENU_GROUP_PLAY, info.position, 0, resId);
					}
					if (isCurrentItem) {
						// Pause also appears while the current track is Preparing; Stop appears
						// for any state but Stopped.
						if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
							int resId = R.string.audio_context_menu_pause;
							menu.add(MENU_GROUP_PAUSE, info.position, 0, resId);
						}
						if (playerState != PlayerState.Stopped) {
							int resId = R.string.audio_context_menu_stop;
							menu.add(MENU_GROUP_STOP, info.position, 0, resId);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							int resId = R.string.audio_context_menu_rewind;
							menu.add(MENU_GROUP_REWIND, info.position, 0, resId);
						}
					} else if (audioCacheService.getProgress(currentItem.getUri()) > 0) {
						int resId = R.string.audio_context_menu_rewind;
						menu.add(MENU_GROUP_REWIND, info.position, 0, resId);
					}
					// Delete is offered only for tracks the cache service reports as cached.
					if (currentItem != null && audioCacheService.isCached(currentItem.getUri())) {
						int resId = R.string.audio_context_menu_delete;
						menu.add(MENU_GROUP_DELETE, info.position, 0, resId);
					}
				}
			}
			if (shareMenuEnabled) {
				int resId = R.string.audio_context_menu_share;
				menu.add(MENU_GROUP_SHARE, info.position, 0, resId);
			}
		}
	}

	/**
	 * Saves the scroll and player state every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Managed dialog ids for showDialog and removeDialog; unknown ids go to the superclass in
	 * onCreateDialog.
	 */
	static final int DIALOG_ERROR = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_WORKING = 3;

	/**
	 * The info dialog's view is kept in trackInfoView for onPrepareDialog to fill; the working
	 * dialog is an indeterminate progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		boolean callSuper = false;
		switch (id) {
			case DIALOG_ERROR:
				dialog = DialogFactory.createDialog(this);
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				DialogInterface.OnClickListener clickListener = new OkListener(this);
				builder.setPositiveButton(android.R.string.ok, clickListener);
				DialogInterface.OnCancelListener cancelListener = new CancelDismissListener(this);
				builder.setOnCancelListener(cancelListener);
				dialog = builder.create();
				break;
			case DIALOG_WORKING:
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				cancelListener = new ProgressCancelListener(this);
				progressDialog.setOnCancelListener(cancelListener);
				break;
			default:
				callSuper = true;
				break;
		}
		if (callSuper) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs before each showing. For the info dialog each section's heading, divider line and text
	 * are shown when its string is non-empty and hidden otherwise, and an empty title shows
	 * track_has_no_title. For the working dialog it starts the fetch for pendingTrackItem: a live
	 * stream's status page unless that URI gave nothing before, an asset's tags, or a remote
	 * file's tags; with no item a posted runnable closes the dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						String message = getString(R.string.track_has_no_title);
						textView.setText(message);
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// Posted so the scroll happens after the new text is laid out;
							// scrolling at once would be clamped to the old content height.
							scrollview.post(new ScrollRestoreRunnable(this, scrollview));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_WORKING) {
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					if (isNewHtml(item.getUri())) {
						pendingTrackItem = item;
						HtmlLoadCallback htmlListener = new HtmlLoadCallback(this, item);
						HtmlLoadTask htmlTask = new HtmlLoadTask(htmlListener);
						metadataTask = htmlTask;
						htmlTask.execute(new String[]{item.getUri()});
					} else {
						// A live stream that gave no info before goes straight to the dialog with
						// empty metadata.
						showTrackMetadata(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackLoadCallback metadataListener = new TrackLoadCallback(this, item);
					if (item.isAsset()) {
						AssetLoadTask assetTask = new AssetLoadTask(metadataListener);
						metadataTask = assetTask;
						try {
							String trackUrl = item.getUri();
							String playlistFolder = playlist != null ? playlist.getFolder() : "Podcast16288/podcast_playlist_538926_454869_16288";
							// Example: folder F and URI ep1.mp3 open the asset F/ep1.mp3; an empty
							// or null folder uses the URI alone.
							String assetPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + trackUrl : trackUrl;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new IoErrorRunnable(this, item));
							}
						}
					} else {
						RemoteLoadTask remoteTask = new RemoteLoadTask(metadataListener);
						metadataTask = remoteTask;
						remoteTask.execute(new String[]{item.getUri()});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new NoTrackRunnable(this));
				}
			}
		}
	}

	/**
	 * Writes the keys that onCreate and onRestoreInstanceState read back. The dialog scroll
	 * position is captured only while the info dialog shows; otherwise the key is left out and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the four receivers, each guarded by its flags or a null
	 * check so a repeated onStart does not bind or register twice; onStop undoes every step. All
	 * filters add CATEGORY_DEFAULT.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.updateActionBar(actionBar, currentTrackKind);
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();
		if ( !audioCacheBound && !audioCacheBinding ) {
			audioCacheBinding = true;
			Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		if ( audioCacheReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
			String action = "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE";
			filter.addAction(action);
			action = "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE";
			filter.addAction(action);
			action = "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED";
			filter.addAction(action);
			action = "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED";
			filter.addAction(action);
			action = "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED";
			filter.addAction(action);
			action = "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR";
			filter.addAction(action);
			String category = Intent.CATEGORY_DEFAULT;
			filter.addCategory(category);
			audioCacheReceiver = new Podcast16288$AudioCacheServiceReceiver(this);
			if ( audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
			String action = "com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED";
			filter.addAction(action);
			action = "com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED";
			filter.addAction(action);
			action = "com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED";
			filter.addAction(action);
			action = "com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR";
			filter.addAction(action);
			String category = Intent.CATEGORY_DEFAULT;
			filter.addCategory(category);
			audioServiceReceiver = new Podcast16288$AudioServiceReceiver(this);
			if ( audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET");
			String action = "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR";
			filter.addAction(action);
			String category = Intent.CATEGORY_DEFAULT;
			filter.addCategory(category);
			ringtoneReceiver = new Podcast16288$SetRingtoneReceiver(this);
			if ( ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.broadcast.PLAYLIST_LOADED");
			String action = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			filter.addAction(action);
			action = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.broadcast.PLAYLIST_SAVED";
			filter.addAction(action);
			action = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			filter.addAction(action);
			action = "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16288.PlaylistManager.broadcast.ERROR";
			filter.addAction(action);
			String category = Intent.CATEGORY_DEFAULT;
			filter.addCategory(category);
			playlistReceiver = new Podcast16288$PlaylistManagerReceiver(this);
			if ( playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache check, unbinds both services, unregisters every receiver and drops cached views. The
	 * adapter's state store is cleared along with the cache service binding.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if ( playlistExpandable && !Podcast16288_PlaylistManager.isSavingOrExpanding(this) ) {
			savePlaylist();
		}
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		// Unbinding is also done while a bind is still pending, since bindService was already
		// called with this connection.
		if ( serviceBound || serviceBinding ) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null ) {
			adapter.setStateStore(null);
		}
		if ( audioCacheBound || audioCacheBinding ) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}
		if ( audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if ( audioServiceReceiver != null ) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService localAudioService = audioService;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ( savedListState != null ) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		ActivityHooks.onResume(this);
	}

	/**
	 * For expandable playlists the manager's stored status picks the next request: EXPANDED
	 * expands again, SAVED reloads the file with a one-day limit, and other states do nothing. The
	 * answer reaches the receivers that onStart registers after this method.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if ( playlistExpandable ) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Podcast16288_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Marks that the instance is retained across a configuration change; the next onPause clears
	 * the flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Runs after onStart; the list state it picks up is applied in onResume.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		savedListState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Takes the bound AudioService, hands it this playlist when it holds none or the same one,
	 * and redraws the rows and the menu, which depend on the service.
	 */
	private static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast16288 podcast;

		AudioServiceConnection(Podcast16288 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Both services return a CacheBinder, whose getService gives the service instance.
			podcast.audioService = (AudioService) ((CacheBinder) binder).getService();
			podcast.serviceBound = true;
			// Without a playlist yet nothing is handed over; the playlist receiver syncs it once
			// the list arrives. The sync runs before updateListAdapter, which may start track 0
			// under pendingSelectionRestore and needs the service holding this list.
			if (podcast.playlist != null) {
				podcast.syncServicePlaylist(podcast.playlist);
			}
			podcast.updateListAdapter(podcast.getListView());
			// The menu is rebuilt so goto_current_track sees the new service.
			podcast.invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			podcast.audioService = null;
			podcast.serviceBound = false;
		}
	}

	/**
	 * Takes the bound AudioCacheService and asks it for this screen's cache file, whose LOADED
	 * broadcast starts the cache load task. The rows get the cache states at once.
	 */
	private static final class AudioCacheConnection implements ServiceConnection {
		private final Podcast16288 podcast;

		AudioCacheConnection(Podcast16288 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			podcast.audioCacheService = (AudioCacheService) ((CacheBinder) binder).getService();
			podcast.audioCacheBound = true;
			podcast.audioCacheService.requestCache("Podcast16288_cache.dat");
			podcast.updateListAdapter(podcast.getListView());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			podcast.audioCacheService = null;
			podcast.audioCacheBound = false;
		}
	}

	/** Blinks the elapsed time while the timer runs. */
	private static final class ProgressTimerCallback implements ProgressTimer.ICallback {
		private final Podcast16288 podcast;

		ProgressTimerCallback(Podcast16288 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onBlink(boolean on) {
			if (podcast.timeCurrentView != null) {
				// Blink on hides the time text and blink off shows it.
				podcast.timeCurrentView.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/** Shows the service's position on the seek bar and in the time text. */
	private static final class ProgressUpdateRunnable implements Runnable {
		private final Podcast16288 podcast;

		ProgressUpdateRunnable(Podcast16288 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			// Skipped when no seek bar is held or the service plays another playlist.
			if (podcast.seekBar != null && podcast.isPlayingThisPlaylist()) {
				int position = podcast.audioService.getPosition();
				podcast.seekBar.setProgress(position);
				podcast.setCurrentTimeText(TimeFormatter.formatTime(position));
			}
		}
	}

	/**
	 * Brings the cache states in line with the disk and the player, as CacheRefreshTask does for
	 * Podcast16299: a downloaded flag whose file is gone is dropped, queued items go to the
	 * downloader, stale playing marks are reset and the service's current item is marked. The rows
	 * are redrawn only when an entry changed.
	 */
	private static final class CacheLoadTask extends AsyncTask<Void, Void, Boolean>
			implements PlaylistCacheCheck.CachedFile {
		private final Podcast16288 podcast;

		CacheLoadTask(Podcast16288 podcast) {
			this.podcast = podcast;
		}

		@Override
		protected Boolean doInBackground(Void... nothing) {
			// The task passes itself both as the task and as the file check, whose exists answers
			// through hasCachedFile.
			return PlaylistCacheCheck.run(this, podcast.playlist, podcast.audioCacheService, podcast.audioService, this);
		}

		@Override
		public boolean exists(String uri) {
			return podcast.hasCachedFile(uri);
		}

		@Override
		protected void onPostExecute(Boolean refreshList) {
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
			// onPostExecute does not run for a task cancelled before it finishes, so a superseded
			// check does not redraw.
			if (refreshList && adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** Replaces the working dialog with the track info dialog, filled from the fetch result. */
	private static final class FetchResultRunnable implements Runnable {
		private final Podcast16288 podcast;
		private final AudioItem item;
		private final TrackMetadata metadata;

		FetchResultRunnable(Podcast16288 podcast, AudioItem item, TrackMetadata metadata) {
			this.podcast = podcast;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			podcast.setTrackInfo(item, metadata);
			// removeDialog, unlike dismissDialog, accepts a dialog that was never shown.
			podcast.removeDialog(DIALOG_WORKING);
			// Set before showDialog because onPrepareDialog fills the views only while it is true.
			podcast.showingTrackInfo = true;
			podcast.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/** OK closes the track info dialog. */
	private static final class OkListener implements DialogInterface.OnClickListener {
		private final Podcast16288 podcast;

		OkListener(Podcast16288 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			podcast.showingTrackInfo = false;
		}
	}

	/** Back closes the track info dialog. */
	private static final class CancelDismissListener implements DialogInterface.OnCancelListener {
		private final Podcast16288 podcast;

		CancelDismissListener(Podcast16288 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			podcast.showingTrackInfo = false;
		}
	}

	/** Back on the working dialog stops the fetch, so it is not started again on recreation. */
	private static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast16288 podcast;

		ProgressCancelListener(Podcast16288 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (podcast.metadataTask != null) {
				podcast.metadataTask.cancel(true);
			}
			podcast.metadataTask = null;
			podcast.pendingTrackItem = null;
		}
	}

	/** Scrolls the description back to where it was before the activity was recreated. */
	private static final class ScrollRestoreRunnable implements Runnable {
		private final Podcast16288 podcast;
		private final ScrollView scrollView;

		ScrollRestoreRunnable(Podcast16288 podcast, ScrollView scrollView) {
			this.podcast = podcast;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			// trackInfoScrollY comes from the saved bundle, or is 0.
			scrollView.scrollTo(0, podcast.trackInfoScrollY);
		}
	}

	/**
	 * Result of a live stream's status page. A page without stream info is remembered in
	 * lastBadHtml, so it is not fetched again, and the dialog shows the item alone.
	 */
	private static final class HtmlLoadCallback implements TrackInfoTask.Callback {
		private final Podcast16288 podcast;
		private final AudioItem item;

		HtmlLoadCallback(Podcast16288 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackMetadata metadata) {
			if (metadata == null) {
				// Remembering the URI makes isNewHtml false for it, so the next info request skips
				// the fetch.
				podcast.lastBadHtml = item.getUri();
				metadata = TrackMetadata.empty();
			}
			podcast.showTrackMetadata(item, metadata);
		}
	}

	/** Result of reading a file's tags; without tags the dialog shows the item alone. */
	private static final class TrackLoadCallback implements TrackInfoTask.Callback {
		private final Podcast16288 podcast;
		private final AudioItem item;

		TrackLoadCallback(Podcast16288 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackMetadata metadata) {
			podcast.showTrackMetadata(item, metadata != null ? metadata : TrackMetadata.empty());
		}
	}

	/** An asset that cannot be opened shows the track info dialog from the item alone. */
	private static final class IoErrorRunnable implements Runnable {
		private final Podcast16288 podcast;
		private final AudioItem item;

		IoErrorRunnable(Podcast16288 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void run() {
			podcast.showTrackMetadata(item, TrackMetadata.empty());
		}
	}

	/** The working dialog came up with no track to fetch: it is closed again. */
	private static final class NoTrackRunnable implements Runnable {
		private final Podcast16288 podcast;

		NoTrackRunnable(Podcast16288 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			podcast.removeDialog(DIALOG_WORKING);
			Toast.makeText(podcast, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/** Starts the screen the intent names. */
	private static final class IntentRunnable implements Runnable {
		private final Podcast16288 podcast;
		private final Intent intent;

		IntentRunnable(Podcast16288 podcast, Intent intent) {
			this.podcast = podcast;
			this.intent = intent;
		}

		@Override
		public void run() {
			podcast.startActivity(intent);
		}
	}
}
