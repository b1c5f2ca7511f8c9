/*
 * Shows one podcast's episode list and drives playback, downloads and track info for it through
 * two bound services and a playlist manager service. The playlist comes straight from resource
 * arrays, or, when those arrays describe an expandable feed, from the manager. The manager loads a
 * saved copy or expands and saves a fresh one, and answers by broadcast; the receiver then
 * installs the playlist, hands it to the player and redraws the rows. Binding and receiver
 * registration happen in onStart and are undone in onStop, and the connection callbacks fill
 * audioService and audioCache, which many methods check for null first. The manager's static
 * current playlist is the handoff slot: it is filled before each save, expand and episode launch,
 * and read on each load or expand result.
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
import java.util.Date;

public class Podcast16292 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Handed to ActionBarHelper for the title and the action bar update; -1 is its start value.
	 */
	int selectedIndex = -1;

	// Offset between list positions and playlist indices
	private int listOffset;

	private PlayMode sourceMode = PlayMode.STREAM;

	/**
	 * Whether the options menu keeps its refresh item; it is saved across recreation so the menu
	 * matches the expandable state.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist the manager must expand; it gates saving
	 * in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * True while the track info dialog is up. onPrepareDialog fills that dialog only when this is
	 * set, and onCreate passes a zero max age to the load when it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Texts for the track info dialog, written by setTrackInfo and carried through the saved
	 * instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the description text, captured in onSaveInstanceState and applied again by
	 * DescriptionScrollRunnable.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose track info is being fetched. It is saved as GettingTrackInfo so a recreated
	 * activity fetches it again, and it is cleared once the result is applied or the fetch is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch, kept so a cancel from the working dialog or from onDestroy can stop it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI of the last live stream whose status page gave no info; volatile so a write from a fetch
	 * callback on any thread is seen by the main thread. It also survives recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * Created with the activity on the main thread, so posted runnables touch views and dialogs on
	 * that thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Shared by all instances; when false, the two download entries are left out of the context
	 * menu.
	 */
	private static boolean downloadMenuEnabled = true;
	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * Set when a bind to the player is issued and cleared only in onStop, so bindPlayerService
	 * binds at most once per start; serviceBound turns true only when the connection arrives.
	 */
	private boolean bindRequested = false;
	boolean serviceBound = false;
	AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bind to the cache issued but possibly not yet connected; onStop unbinds on either this flag
	 * or audioCacheBound.
	 */
	private boolean audioCacheBinding;
	boolean audioCacheBound;
	AudioCacheService audioCache;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Rotation of the default display as read at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Playlist this screen shows. It is replaced wholesale when the manager reports a load or an
	 * expansion, and may be null until then, which most handlers check.
	 */
	Playlist playlist;

	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	boolean cacheDirty = false;
	boolean pendingAutoScroll;

	/**
	 * Context menu switches: the ringtone, notification and alarm groups act only when their flag
	 * is set, and the share entry is added only with shareMenuEnabled.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * Selects the share action provider in the action bar; when false, the share item is removed
	 * from the options menu.
	 */
	private boolean shareActionEnabled = false;

	/**
	 * Last text shown by showTitle; it is saved and shown again after recreation.
	 */
	private String statusText;

	/**
	 * Refresh item of the current options menu; null while the menu lacks that item or has not
	 * been built.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner is asked for before the refresh item exists; onCreateOptionsMenu shows
	 * the spinner once the item is there.
	 */
	private boolean progressPending;

	private ServiceConnection playerConnection = new PlayerConnection(this);
	private ServiceConnection cacheConnection = new CacheConnection(this);
	CacheLoadTask cacheLoadTask;

	/**
	 * List scroll state from onRestoreInstanceState, held until onResume applies it to the list
	 * view.
	 */
	private Parcelable listState;

	private TextView trackTitleView;
	SeekBar seekBar;
	TextView timeCurrentView;
	private ImageView frostingImage;

	/**
	 * One toast reused by setRepeatMode, so a new message replaces the old text instead of
	 * queueing a second toast.
	 */
	private Toast toast = null;
	private ProgressTimer progressTimer = 
		new ProgressTimer(new ProgressTimerCallback(this));
	PlaylistListener playlistListener;

	Runnable scrollRestorer = new ScrollRestorer(this);

	/**
	 * Builds "Title (artist, album, date) uri" and puts it into the listening_to text, dropping
	 * empty parts. For title Ep 1, artist A, album B, no date and URI ep1.mp3, the label is "Ep 1
	 * (A, B) ep1.mp3". With a date only, it is "Ep 1 (formatted date) ep1.mp3", with no comma.
	 * With no title, the label is the URI alone; with no title and no URI, or a null item, the
	 * template gets an empty string.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String audioLabel;

		if (audioItem != null) {
			String titleString = audioItem.getTitle();
			if (titleString != null && titleString.length() > 0) {

				String artistString = audioItem.getArtist();
				String albumString = audioItem.getAlbum();
				String yearString = audioItem.getDate();

				boolean hasArtist = artistString != null &&
						artistString.length() > 0;
				boolean hasAlbum = albumString != null &&
						albumString.length() > 0;
				boolean hasYear = yearString != null &&
						yearString.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					titleString += " (";
					if (hasArtist) {
						titleString += artistString;
						if (hasAlbum) {
							titleString += ", " + albumString;
						}
						if (hasYear) {
							// The date string is parsed and formatted again as an abbreviated date
							// in the device's locale.
							Date releaseDate =
								DateParser.parse(yearString);
							titleString += ", " +
								DateUtils.formatDateTime(this,
								releaseDate.getTime(),
								DateUtils.FORMAT_ABBREV_ALL |
								DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						titleString += albumString;
						if (hasYear) {
							Date releaseDate =
								DateParser.parse(yearString);
							titleString += ", " +
								DateUtils.formatDateTime(this,
								releaseDate.getTime(),
								DateUtils.FORMAT_ABBREV_ALL |
								DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						Date releaseDate =
							DateParser.parse(yearString);
						titleString += DateUtils.formatDateTime(this,
							releaseDate.getTime(),
							DateUtils.FORMAT_ABBREV_ALL |
							DateUtils.FORMAT_SHOW_DATE);
					}
					titleString += ")";
				}
		
				// A space separates the bracketed label from the URI.
				if (titleString.length() > 0) {
					titleString += " ";
				}
				titleString += audioItem.getUri();
			} else {
				String uriString = audioItem.getUri();
				if (uriString != null && uriString.length() > 0) {
					titleString = audioItem.getUri();
				} else {
					titleString = "";
				}
			}
			audioLabel = titleString;
		} else {
			audioLabel = "";
		}

		return getString(R.string.listening_to, audioLabel);
	}

	/**
	 * Maps a RingtoneManager type to its display name for toast messages. Any other type throws
	 * IllegalArgumentException, so callers pass only the three sound types.
	 */
	private String ringtoneTypeName(int type) {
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

	/**
	 * Asks the manager service to expand this feed into a fresh playlist and save it to the JSON
	 * file. The skeleton built here carries the folder, the modes and the episode screen but no
	 * tracks. It goes into the manager's static slot before the intent starts, and the track
	 * arrays travel as resource ids. The answer comes back as PLAYLIST_EXPANDED or ERROR to
	 * PlaylistManagerReceiver, which stops the spinner started here.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent(
			"com.evterio.khaibaharmp3.khaibaharvideos.Podcast16292.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Podcast16292_PlaylistManager.class);

		PlaylistExpander playlistExpander =
			new PlaylistExpander(this);
		Playlist newPlayList = playlistExpander
			.setFolder("Podcast16292/podcast_playlist_538926_454869_16292")
			.setExpandMode(ExpandMode.MANUAL)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(RepeatMode.OFF)
			.setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16292_Episode")
			.build();

		if (newPlayList != null) {
			Podcast16292_PlaylistManager.setCurrentPlaylist(newPlayList);
	
			expandIntent.putExtra(
				"com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast16292_track_files);
			expandIntent.putExtra(
				"com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast16292_track_titles);
			expandIntent.putExtra(
				"com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast16292_track_descriptions);
			expandIntent.putExtra(
				"com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast16292_track_types);
			expandIntent.putExtra(
				"com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
				"Podcast16292_playlist.json");
			expandIntent.putExtra(
				"com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
			startService(expandIntent);

			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
				Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}

	/**
	 * Writes the held playlist to the JSON file through the manager. The slot is filled first
	 * because the intent carries only the filename.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent(
			"com.evterio.khaibaharmp3.khaibaharvideos.Podcast16292.PlaylistManager.action.SAVE",
			null, this, Podcast16292_PlaylistManager.class);
		saveIntent.putExtra(
			"com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
			"Podcast16292_playlist.json");
		Podcast16292_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Asks the manager for the saved JSON copy, limited by maxAgeMillis. The reply is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent(
			"com.evterio.khaibaharmp3.khaibaharvideos.Podcast16292.PlaylistManager.action.LOAD",
			null, this, Podcast16292_PlaylistManager.class);
		loadIntent.putExtra(
			"com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
			"Podcast16292_playlist.json");
		loadIntent.putExtra(
			"com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the player service without losing the track
	 * it is playing. If the service holds an unrelated playlist (neither the current field itself
	 * nor isSamePlaylist the new one), it returns early and nothing is attached. If the service
	 * has no playlist at all, the new one is attached as is.
	 */
	private void attachPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist curPlaylist = audioService.getPlaylist();
			if (curPlaylist != null) {
				Playlist.prepareComparison();
				// When the service already holds this very field, there is no index to carry over;
				// only the player state is copied.
				if (curPlaylist != this.playlist) {
					if (!curPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's list index counts only if it still points at the item the
					// service is playing. Otherwise the playing item is looked up in the new list,
					// first as an item and then by its URI alone.
					int curTrackIndex = curPlaylist.getCurrentIndex();

					if (curTrackIndex == -1 ||
							!AudioItem.isSameItem(
							curPlaylist.getItem(curTrackIndex),
							audioService.getCurrentItem())) {
						AudioItem playingItem = 
							audioService.getCurrentItem();
						if (playingItem != null) {
							curTrackIndex =
								playlist.indexOf(playingItem);
							if (curTrackIndex == -1) {
								curTrackIndex = playlist.indexOfUri(
									playingItem.getUri());
							}
						} else {
							curTrackIndex = -1;
						}
					}
					// An index that was not found (-1) leaves the new playlist's own current index
					// alone.
					if (playlist.isValidIndex(curTrackIndex)) {
						playlist.setCurrentIndex(curTrackIndex);
					}
				}
				// Copies the player state so the context menu, which reads getPlayerState, matches
				// the player.
				playlist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(playlist);
			audioService.refresh();
		}
	}

	/**
	 * Ends a fetch. Clearing pendingItem first keeps onSaveInstanceState from saving it, so a
	 * recreated activity does not fetch again. The dialog swap then runs later as a
	 * TrackInfoApplier posted to the main thread.
	 */
	private void applyTrackInfo(AudioItem audioItem, TrackMetadata info) {
		pendingTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new TrackInfoApplier(this, audioItem, info));
		}
	}

	/**
	 * Fills the dialog texts. Real info (not null and not the shared empty instance, compared by
	 * identity) puts the song title under the item title after a blank line: Live and Song X
	 * become Live, a blank line, then Song X. It also builds the status block: online when the
	 * status is nonzero, then current and unique listeners, peak, max and bitrate, one per line.
	 * Artist, album and year are always cleared, so those dialog sections stay hidden.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackMetadata info) {
		if (info != null && info != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.getTitle() + lineSeparator +
					lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = audioItem.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
				.append(info.getStatus() != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.getCurrentListeners()),
					Integer.valueOf(info.getUniqueListeners())))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.getPeakListeners())))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.getMaxListeners())))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.getBitrate())))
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
	 * True only when the cache service is bound, the URI is nonempty and a file exists at the path
	 * the cache maps it to. CacheLoadTask calls this off the main thread.
	 */
	private boolean isFileCached(String uriString) {
		return audioCache != null && uriString != null &&
			uriString.length() > 0 &&
			new File(audioCache.getFilePath(uriString)).exists();
	}

	/**
	 * Stores the text first so it survives recreation even when the title view is missing. The
	 * view lookup is kept, and playTrack and onStop clear it.
	 */
	private void showTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Creates the adapter on first use; otherwise it points the adapter at the current playlist
	 * and, once bound, at the cache as state store. It then restores the scroll position from
	 * preferences, so each call also moves the list back to where savePlaybackState left it. A
	 * null list view makes the call do nothing.
	 */
	private void refreshListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
					audioCache, R.layout.podcast_list_row_podcast16292));
			} else {
				PlaylistAdapter playlistAdapter =
					(PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
					if (audioCache != null) {
						playlistAdapter.setStateStore(audioCache);
					}
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (pendingAutoScroll && playlist != null &&
					audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||: track 0 starts when the player is stopped, or when it
				// is paused on another list. A pause on this list is left alone.
				if (audioService.isStopped() ||
						audioService.isPaused() && !sameList) {
					playTrack(0);
				}
				// Cleared even when nothing started, so a request runs at most once.
				pendingAutoScroll = false;
			}
		}
	}

	/**
	 * Only non-null values that differ from lastBadHtml pass. onPrepareDialog gives it a live
	 * stream's URI to decide whether to fetch the status page.
	 */
	private boolean isNewTitle(String title) {
		return title != null && !title.equals(lastBadHtml);

	}

	/**
	 * Applies the mode to the service and the playlist, each only if present. It stores the enum
	 * name under REPEAT_MODE in the preferences file named for SoundBoardActivity and commits
	 * synchronously. A null or empty toast text shows nothing, which is how the menu path calls
	 * it.
	 */
	private void setRepeatMode(RepeatMode newMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}

		SharedPreferences prefs = getSharedPreferences(
			"com.evterio.khaibaharmp3.khaibaharvideos.SoundBoardActivity",
			MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Yields SEQUENTIAL, the value mode starts with; the lookups through the playlist and the
	 * service run only when mode is null.
	 */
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

	/**
	 * Starts a track by index. It sets the playlist's current index, pushes the playlist to the
	 * service and sends the play action with TRACK_INDEX. When the cache holds a stored position
	 * of zero or more, it also sends SEEK_TO so playback resumes there. Nothing is sent when the
	 * adapter gives no item or the player is not bound yet.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

		AudioItem audioItem = (AudioItem) getListAdapter().getItem(itemIndex);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setActive(true);

			Intent bindIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());

			bindIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX",
				itemIndex);
			if (audioCache != null) {
				int seekPosition = audioCache.getProgress(audioItem.getUri());
				if (seekPosition >= 0) {
					bindIntent.putExtra(
						"com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO",
						seekPosition);
				}
			}

			startService(bindIntent);

			// Dropped so that showTitle looks the view up again.
			trackTitleView = null;

			// The play intent doubles as the bind intent; setting bindRequested keeps
			// bindPlayerService from binding a second time.
			if (!serviceBound) {
				bindRequested = true;
				bindService(bindIntent,
					playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Reacts to player broadcasts only while the player holds this screen's playlist. A state
	 * change redraws the rows, a position change moves the seek bar and the elapsed time when a
	 * seek bar exists, and an error text goes to the title view. Other registered actions pass
	 * through without effect.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		private Podcast16292 activity;

		public AudioServiceReceiver(Podcast16292 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (activity.isPlayingThisPlaylist()) {
				if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED"
						.equals(action)) {
					String stateString = intent.getStringExtra(
						"com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
					int playerType = intent.getIntExtra(
						"com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 0);

					BaseAdapter listAdapter =
						(BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra(
							"com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);

						// The elapsed time view is looked up on first use and then kept.
						if (timeCurrentView == null) {
							timeCurrentView = (TextView)
								findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(
								TimeFormatter.formatTime(position));
						}
					}
				} else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR"
						.equals(action)) {
					String errorMessage = intent.getStringExtra(
						"com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						showTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Handles cache broadcasts for any URI but acts only on this playlist's items. Status changes
	 * redraw the rows, and a finished or already cached download with AUTOPLAY starts that track
	 * through the player. Deleting one of this playlist's items shows a toast, loading this
	 * screen's cache file starts a fresh CacheLoadTask, and error texts are shown as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		private Podcast16292 activity;

		public AudioCacheServiceReceiver(Podcast16292 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				BaseAdapter listAdapter =
					(BaseAdapter) getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED"
					.equals(action) ||
					"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE"
					.equals(action)) {
				String fromUriString = intent.getStringExtra(
					"com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
				if (fromUriString != null &&
						fromUriString.length() > 0) {
					// Downloads for URIs outside this playlist give -1 and cause no action.
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOfUri(fromUriString);
					}
					if (index != -1) {
						boolean autoPlay = intent.getBooleanExtra(
						"com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
						if (autoPlay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.refresh();
								audioService.setActive(true);
							}
							// Plays the downloaded file by TRACK_INDEX with player type 2, the
							// same type the play button uses. bindPlayerService then binds, unless
							// a bind is already out.
							Intent bindIntent = new Intent(
							"com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null,
							Podcast16292.this, AudioService.class);
		
							bindIntent.putExtra(
							"com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX",
							index);
							bindIntent.putExtra(
							"com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE",
							2);
		
							startService(bindIntent);
							bindPlayerService();
						}
					}
				}
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED"
					.equals(action)) {
				String fromUriString = intent.getStringExtra(
					"com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
				if (fromUriString != null &&
						fromUriString.length() > 0 &&
						playlist != null &&
						playlist.indexOfUri(fromUriString) != -1) {
					Toast.makeText(Podcast16292.this,
						R.string.downloaded_file_deleted,
						Toast.LENGTH_LONG).show();
				}
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED"
					.equals(action)) {
				String filename = intent.getStringExtra(
					"com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
				if (filename != null && filename.equals(
						"Podcast16292_cache.dat")) {
					if (cacheLoadTask != null) {
						cacheLoadTask.cancel(true);
					}
					cacheLoadTask = new CacheLoadTask(Podcast16292.this);
					if (cacheLoadTask != null) {
						cacheLoadTask.execute();
					}

					BaseAdapter listAdapter =
						(BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent.getStringExtra(
					"com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast16292.this, errorMessage,
						Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		private Podcast16292 activity;

		public SetRingtoneReceiver(Podcast16292 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR"
					.equals(action);
			}
		}
	}

	/**
	 * Applies the manager's results to this screen: a loaded or expanded playlist replaces the
	 * field and reaches the player, a missing saved copy leads to expansion, and an expansion
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		private Podcast16292 activity;

		public PlaylistManagerReceiver(Podcast16292 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16292.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before the field is replaced: the service follows only if it has no
				// playlist or holds the old one.
				boolean switchPlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				// Loaded and expanded playlists always start with repeat off and the current
				// shuffle mode, whatever the file holds.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
					Podcast16292_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					attachPlaylist(playlist);
					refreshListAdapter(getListView());
					savePlaylist();
					if (switchPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.refresh();
					}

					// Rebuilds the options menu so that goto_current_track follows the new list.
					invalidateOptionsMenu();
				}
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved copy, so the playlist is expanded from the feed instead.
				expandPlaylist();
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16292.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean switchPlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist =
					Podcast16292_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					// Unlike the loaded case, no savePlaylist call follows; the expand request
					// already asked the manager to save.
					attachPlaylist(playlist);
					refreshListAdapter(getListView());
					if (switchPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.refresh();
					}

					invalidateOptionsMenu();
				}
				// Stops the spinner even when the manager handed back no playlist.
				hideRefreshProgress();
			} else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16292.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String errorStatus = intent.getStringExtra(
					"com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// valueOf throws IllegalArgumentException for a name that is not in
					// PlaylistStatus. Only ERROR_EXPANDING affects this screen, by stopping the
					// spinner.
					PlaylistStatus status =
						PlaylistStatus.valueOf(errorStatus);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * True when the bound player holds a playlist that isSamePlaylist matches to this one.
	 * Receivers and prev/next use it to tell whether the player is on this list.
	 */
	final boolean isPlayingThisPlaylist() {
		return	audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Transport buttons. Play, pause and stop go to the player whatever list it holds; play first
	 * pushes this playlist and starts at its current index, or 0 with no playlist. Prev and next
	 * go to the player only when it plays this list. Otherwise they just move this playlist's
	 * current index and redraw the rows, and with no playlist they show a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					int trackIndex = playlist != null?
						playlist.getCurrentIndex() : 0;

					playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX",
						trackIndex);
					playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE",
						2);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent skipIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(skipIntent);
				} else if (playlist != null) {
					playlist.previous();

					BaseAdapter listAdapter =
						(BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast16292.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent skipIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(skipIntent);
				} else if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);

					BaseAdapter listAdapter =
						(BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast16292.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				String toastString;
				ShuffleMode newMode;

				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					newMode = ShuffleMode.SHUFFLE;
					toastString = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = ShuffleMode.SEQUENTIAL;
					toastString = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF from the player's mode. Without a player
				// it starts from OFF, so the first tap sets ONE_TRACK.
				RepeatMode currentMode = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
				switch (currentMode) {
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
	 * Stores the first visible row and its pixel offset in the activity's preferences, which
	 * refreshListAdapter and ScrollRestorer read back. It also stores the player state name and
	 * the current index when a playlist exists. A row scrolled partly out gives a negative top:
	 * row 12 at -30 is restored by setSelectionFromTop(12, -30).
	 */
	private void savePlaybackState() {

		int listIndex = getListView().getFirstVisiblePosition();
		View view =
			getListView().getChildAt(0);
		int listTop = (view == null ? 0 : view.getTop());

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

				if (playlist != null) {
					editor.putString("playerState",
						playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}
	/**
	 * Menu item ids carry the list position and group ids the action, as onCreateContextMenu adds
	 * them; adding listOffset turns the position into a playlist index. Known groups return true
	 * even when their guard skips the action, while unknown groups and id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
		boolean result;

		if (itemId != -1) {
			int itemIndex = itemId + listOffset;

			switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					setRingtone(itemIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					setRingtone(itemIndex,
						RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = 
							playlist.getItem(itemIndex);
						if (audioItem != null) {
							String labelString =
								buildTrackLabel(audioItem);
							if (labelString.length() == 0) {
								labelString = getString(
								R.string.listening_to,
								ActionBarHelper.getTitle(
								Podcast16292.this, selectedIndex));
							}
		
							shareIntent =
								new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
								Intent.EXTRA_TEXT, labelString);
						} else {
							Toast.makeText(Podcast16292.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Podcast16292.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem =
						playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						// Kept for onPrepareDialog, which starts the fetch when the working dialog
						// opens.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem =
						playlist.getItem(itemIndex);
					// Live streams and items that cannot be downloaded are skipped. Without a
					// bound cache, the request goes to the cache service as a DOWNLOAD intent with
					// AUTOPLAY true, which AudioCacheServiceReceiver acts on once the file
					// arrives.
					if (audioItem != null &&
							audioItem.isDownloadable() &&
							!audioItem.getTrackType().isLiveStream()) {
						if (audioCache != null) {
							audioCache.downloadAudio(audioItem.getUri(),
								false, true);
						} else {
							Intent cacheIntent = new Intent(
							"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
							cacheIntent.putExtra(
							"com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
							audioItem.getUri());
							cacheIntent.putExtra(
							"com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY",
							true);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem =
						playlist.getItem(itemIndex);
					// Same as the download-and-play case, but with AUTOPLAY false, so the file is
					// only stored.
					if (audioItem != null &&
							audioItem.isDownloadable() &&
							!audioItem.getTrackType().isLiveStream()) {
						if (audioCache != null) {
							audioCache.downloadAudio(audioItem.getUri(),
								false, false);
						} else {
							Intent cacheIntent = new Intent(
							"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
							cacheIntent.putExtra(
							"com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
							audioItem.getUri());
							cacheIntent.putExtra(
							"com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY",
							false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCache != null) {
					AudioItem audioItem =
						playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioCache.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				// Stream and play both go through playTrack; which entry the menu showed depends
				// only on the item's cache state at the time the menu was built.
				playTrack(itemIndex);
				break;
			case 15:
				playTrack(itemIndex);
				break;
			case 16:
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.isSamePlaylist(
						audioService.getPlaylist());
					// Pause and stop act only on the item the player is on in this same list; for
					// other rows they do nothing.
					if (sameList && playlist.isCurrentIndex(itemIndex)) {
						audioService.refresh();
						audioService.setActive(true);

						Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.isSamePlaylist(
						audioService.getPlaylist());
					if (sameList && playlist.isCurrentIndex(itemIndex)) {
						audioService.refresh();
						audioService.setActive(true);

						Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;

					boolean sameList = playlist.isSamePlaylist(
						audioService.getPlaylist());
					// Rewinding the current item seeks the player to zero and clears its stored
					// position. For another item, only the stored position, which playTrack would
					// resume from, is cleared.
					if (sameList && playlist.isCurrentIndex(itemIndex)) {
						audioService.refresh();
						audioService.setActive(true);
						audioService.seekTo(0);

						if (audioCache != null) {
							audioCache.setProgress(
								playlist.getUri(itemIndex),
								0);
						}
						needRefresh = true;
					} else if (audioCache != null) {
						audioCache.setProgress(
							playlist.getUri(itemIndex), 0);
						needRefresh = true;
					}

					if (needRefresh) {
						BaseAdapter listAdapter =
							(BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem =
						playlist.getItem(itemIndex);
					if (audioItem != null) {
						// With the cache unbound, the same deletion goes to the cache service as a
						// DELETE intent.
						if (audioCache != null) {
							audioCache.deleteItem(audioItem.getUri());
						} else {
							Intent deleteIntent = new Intent(
								"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
							deleteIntent.putExtra(
								"com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
								audioItem.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Sets up the list screen and starts getting the playlist. Saved state brings back the track
	 * info fields, the pending fetch item, the status text and the menu flags. When the manager is
	 * idle, an expandable feed is loaded from its saved copy, and any other playlist is built at
	 * once from the resource arrays. While the manager is busy, its broadcast brings the playlist,
	 * so only the flags and the spinner are set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		int selIndex = selectedIndex;

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			String theme = "classic";
			ActionBarHelper.setupActionBar(actionBar, true,
				themeHelper.resolveTheme(this, theme));
			ActionBarHelper.setTitle(actionBar,
				R.string.Podcast16292_activity_title);
		}

		ListView listView = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		View backgroundView = findViewById(
			R.id.background_frosting);
		if (backgroundView != null) {
			// ARGB value: alpha 0x7f, about half opaque, over gray 0x333333.
			backgroundView.setBackgroundColor(0x7f333333);
		}

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
				"ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			String debugMessage = "got mLastBad7Html: " + lastBadHtml;
			pendingItem = (AudioItem) savedInstanceState.getParcelable(
				"GettingTrackInfo");
			gettingTrackInfo = pendingItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(
				"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
				"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
				"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
				"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
				"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
				"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
				"TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean(
				"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
				"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
				"PlaylistIsExpandable");
		}

		pendingAutoScroll = false;

		if (!Podcast16292_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast16292_track_types,
				R.array.Podcast16292_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist is reused for up to a day unless track info is pending
				boolean skipSaved = showingTrackInfo || gettingTrackInfo;
				loadPlaylist(skipSaved? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				PlaylistExpander playlistExpander =
					new PlaylistExpander(this);
				playlist = playlistExpander
					.setFolder("Podcast16292/podcast_playlist_538926_454869_16292")
					.setTracks(this,
						R.array.Podcast16292_track_files,
						R.array.Podcast16292_track_titles,
						R.array.Podcast16292_track_descriptions,
						R.array.Podcast16292_track_types)
					.setExpandMode(ExpandMode.MANUAL)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16292_Episode")
					.build();
				// Playlists built from the arrays need no manager round trip, so the list is
				// filled at once. If the player is not bound yet, the playlist reaches it later
				// through PlayerConnection.
				refreshListAdapter(listView);
			}
		} else {
			// The flags are computed only on a fresh start; after recreation, the saved values
			// stand.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this,
					R.array.Podcast16292_track_types,
					R.array.Podcast16292_track_files);
				playlistExpandable = needRefreshAction;
			}
			// Recreated in the middle of an expansion, so the spinner comes back, shown once the
			// refresh item exists.
			if (Podcast16292_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.attachAds(this,
			(LinearLayout) findViewById(R.id.contentLayout));
		ScreenHelper.setup(this);

		Display display =
			((WindowManager) getSystemService(WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Builds the row menu from the item and its cache and player state, with the list position as
	 * the item id so onContextItemSelected can map it back. Streamable rows (downloadable, remote
	 * and not cached) offer download, cancel, stream and transport entries; other rows offer play,
	 * transport and delete. Without a bound cache only the header and share appear, and an index
	 * outside the playlist gets an empty menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfoIn) {
		super.onCreateContextMenu(menu, view, menuInfoIn);

		AdapterView.AdapterContextMenuInfo menuInfo =
				(AdapterView.AdapterContextMenuInfo) menuInfoIn;

		int itemIndex = listOffset + menuInfo.position;

		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem selItem = playlist.getItem(itemIndex);

			if (selItem != null) {
				menu.setHeaderTitle(selItem.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCache != null) {
				boolean streamable = selItem != null &&
					selItem.isDownloadable() &&
					!selItem.isLocal() &&
					!audioCache.isCached(selItem.getUri());
				if (streamable) {
					if (downloadMenuEnabled) {
						String downloadUri = selItem.getUri();
						boolean allowDownload = false;
						if (audioCache != null) {
							CacheStatus itemStatus =
							audioCache.getStatus(downloadUri);
							// Download entries appear only for items that are not queued,
							// downloading, downloaded or playing; download-and-play is also
							// withheld while the item streams.
							allowDownload =
							itemStatus !=
							CacheStatus.QUEUED &&
							itemStatus !=
							CacheStatus.DOWNLOADING &&
							itemStatus !=
							CacheStatus.DOWNLOADED &&
							itemStatus !=
							CacheStatus.PLAYING;
						}
						if (allowDownload) {
							CacheStatus itemStatus = audioCache.getStatus(
								selItem.getUri());
							boolean notStreaming =
								itemStatus !=
								CacheStatus.STREAMING;
							if (notStreaming) {
								menu.add(
								11, menuInfo.position, 0,
								R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, menuInfo.position, 0,
								R.string.audio_context_menu_download);
						}
					}

					String uri = selItem.getUri();
					boolean downloading = audioCache != null && audioCache.getStatus(uri) == CacheStatus.DOWNLOADING;
					if (downloading) {
						menu.add(13, menuInfo.position, 0,
						R.string.audio_context_menu_cancel_download);
					}

					String uriStr = selItem.getUri();

					boolean allowStream = false;
					if (audioCache != null) {
						CacheStatus itemStatus =
						audioCache.getStatus(uriStr);
						// Stream is withheld while the item streams, downloads, is downloaded or
						// plays.
						allowStream =
						itemStatus !=
						CacheStatus.STREAMING &&
						itemStatus !=
						CacheStatus.DOWNLOADING &&
						itemStatus !=
						CacheStatus.DOWNLOADED &&
						itemStatus !=
						CacheStatus.PLAYING;
					}
					if (allowStream) {
						menu.add(14, menuInfo.position, 0,
							R.string.audio_context_menu_stream);
					}

					// Current means the player holds this same list and its index points at this
					// row.
					boolean isCurrentItem = (audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()))
						&& playlist.isCurrentIndex(itemIndex);

					if (isCurrentItem &&
							audioService.isPlaying()) {
						menu.add(16, menuInfo.position, 0,
							R.string.audio_context_menu_pause);
					}
					if (isCurrentItem &&
							(audioService.isPlaying() ||
							audioService.isPaused())) {
						menu.add(17, menuInfo.position, 0,
							R.string.audio_context_menu_stop);

						// Rewind needs a player position past zero. For a row that is not current,
						// a stored cache position past zero is enough.
						if (audioService != null &&
								audioService.getPosition() > 0) {
							menu.add(18, menuInfo
								.position, 0,
							R.string.audio_context_menu_rewind);
						}
					} else if (audioCache.getProgress(
							selItem.getUri()) > 0) {
						menu.add(18, menuInfo.position, 0,
							R.string.audio_context_menu_rewind);
					}
				} else {
				 	boolean isCurrentItem = (audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()))
						&& playlist.isCurrentIndex(itemIndex);
					PlayerState state = playlist.getPlayerState();

					// Play shows unless this row is the one playing. Pause also covers Preparing,
					// and stop covers any state but Stopped.
					if (!isCurrentItem ||
							state != PlayerState.Playing) {
						menu.add(15, menuInfo.position, 0,
							R.string.audio_context_menu_play);
					}
					if (isCurrentItem) {
						if (state == PlayerState.Playing ||
								state == PlayerState.Preparing) {
							menu.add(16, menuInfo.position,
								0, R.string.audio_context_menu_pause);
						}
						if (state != PlayerState.Stopped) {
							menu.add(17, menuInfo.position,
								0, R.string.audio_context_menu_stop);
						}

						if (audioService != null &&
								audioService.getPosition() > 0) {
							menu.add(18, menuInfo.position,
								0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCache.getProgress(
							selItem.getUri()) > 0) {
						menu.add(18, menuInfo.position, 0,
							R.string.audio_context_menu_rewind);
					}

					// Delete appears only for rows whose file is cached.
					if (selItem != null && audioCache.isCached(
							selItem.getUri())) {
						menu.add(19, menuInfo.position, 0,
							R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareMenuEnabled) {
				menu.add(4, menuInfo.position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog ids: 0 comes from DialogFactory, and 2 is the track info dialog, whose inflated view
	 * is kept in trackInfoView for onPrepareDialog to fill. 3 is the indeterminate working dialog
	 * shown while a fetch runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
				R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
				.setOnCancelListener(new TrackInfoCancelListener(this));
			dialog = builder.create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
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
	 * Inflates the list menu, then either wires the share provider to a fresh share intent or
	 * removes the share item. The refresh item is kept only with needRefreshAction, and a spinner
	 * asked for before this point is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
			ShareActionProvider shareActionProvider =
				(ShareActionProvider) shareItem.getActionProvider();
			if (shareActionProvider != null) {
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				shareActionProvider.setShareIntent(buildShareIntent());
			}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.setupMenu(inflater, menu, true);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Builds a plain text share. With an active player, it uses the now-playing text (unless that
	 * is the no_track text) inside listening_to, followed by the playing item's URI. Otherwise it
	 * uses the label of this playlist's current item. An empty result falls back to listening_to
	 * with the action bar title, for example when an active player reports neither text nor item.
	 */
	private Intent buildShareIntent() {
		String labelString = "";

		if (audioService != null && audioService.isActive()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 &&
					!trackTitle.equals(getString(R.string.no_track))) {
				labelString = getString(
					R.string.listening_to, trackTitle);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (labelString.length() > 0) {
					labelString += " ";
				}
				labelString += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem curItem = playlist.getCurrentItem();
			labelString = buildTrackLabel(curItem);
		}

		if (labelString.length() == 0) {
			labelString = getString(R.string.listening_to,
				ActionBarHelper.getTitle(Podcast16292.this, selectedIndex));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, labelString);

		return shareIntent;
	}

	/**
	 * Cancels an unfinished fetch and drops the references to the player and to the frosting
	 * image, whose drawables are cleared too.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();

		AudioService audio = audioService;

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;
		if (frostingImage != null) {
			frostingImage.setImageDrawable(null);
			frostingImage.setBackgroundDrawable(null);
			frostingImage = null;
		}
	}

	/**
	 * Opens the episode screen for the tapped row, passing the index as TRACK_INDEX and the
	 * playlist through the manager's static slot. CLEAR_TOP closes any activities above an episode
	 * screen already in the task. The start itself is handed to ActivityHooks wrapped in an
	 * IntentRunnable.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position,
			long id) {
		int itemIndex = listOffset + position;
		if (itemIndex >= 0) {
			Intent intent = new Intent(this,
				Podcast16292_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", itemIndex);
			Podcast16292_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityHooks.launch(this,
				new IntentRunnable(this, intent));
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Each case sets result, and false lets ActionBarHelper and then the superclass try the item;
	 * the shuffle entries return false and so reach those handlers. The repeat entries need a
	 * playlist and change the mode without a toast.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				ShuffleMode newMode = ShuffleMode.SHUFFLE;
				result = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
				result = false;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Podcast16292.this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			case R.id.preferences:
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				result = true;
				break;
			case R.id.refresh:
				// Stored so that the list position survives the redraw the expansion triggers.
				savePlaybackState();
				expandPlaylist();
				result = true;
				break;
			case R.id.share:
				Intent shareIntent = buildShareIntent();
				startActivity(shareIntent);
				result = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.goto_current_track:
				// The same condition onPrepareOptionsMenu uses to decide whether this item is
				// visible.
				if (playlist != null && audioService != null) {
					boolean sameList = playlist.isSamePlaylist(
						audioService.getPlaylist());
					int curIndex = playlist.getCurrentIndex();
					if (sameList && curIndex != -1) {
						Intent intent = new Intent(this,
						Podcast16292_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", curIndex);
						Podcast16292_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(Podcast16292.this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Podcast16292.this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			default:
				result = false;
				break;
		}

		return result || ActionBarHelper.handleMenuItem(this, item) ||
			super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the list position and the player state each time the screen leaves the foreground,
	 * and clears retainingConfig.
	 */
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * Runs each time a dialog is shown. For the track info dialog, it fills the title and shows
	 * each other section (heading, divider and text) only when its text is nonempty. For the
	 * working dialog, it starts the fetch for pendingItem: a live stream's status page, an asset's
	 * tags or a remote file's tags.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView text;
		View heading, line;
		switch (id) {
		case 2:
			// Filled only while showingTrackInfo is set, which TrackInfoApplier does before
			// showing the dialog.
			if (showingTrackInfo && trackInfoView != null) {
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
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
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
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
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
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
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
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
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out.
							scrollView.post(
								new DescriptionScrollRunnable(
								this, scrollView));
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
			break;
		case 3:
			AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.getTrackType().isLiveStream()) {
					// A stream whose page was already found to have no info skips the fetch and
					// shows the item alone.
					if (isNewTitle(
							audioItem.getUri())) {
						pendingItem = audioItem;

						HtmlLoadCallback callback =
							new HtmlLoadCallback(this,
							audioItem);
						HtmlLoadTask task =
							new HtmlLoadTask(
							callback);

						pendingTask = task;
						// The task fetches the status page for this URI and reports through
						// HtmlLoadCallback.
						task.execute(new String[] { audioItem.getUri() });
					} else {
						applyTrackInfo(audioItem,
							TrackMetadata.empty());
					}
				} else {
					pendingItem = audioItem;
					TrackLoadCallback callback =
						new TrackLoadCallback(this,
						audioItem);
					if (audioItem.isAsset()) {
						AssetLoadTask task =
							new AssetLoadTask(
							callback);
						pendingTask = task;
						try {
							AssetFileDescriptor afd =
							null;
							String location =
							audioItem.getUri();
							// Assets live under the playlist folder, or under the built-in folder
							// when there is no playlist: ep1.mp3 becomes folder/ep1.mp3. An empty
							// folder leaves the URI as it is.
							String path = playlist != null ? playlist.getFolder() : "Podcast16292/podcast_playlist_538926_454869_16292";

							if (path != null &&
							!"".equals(
							path)) {
							location = path +
							"/" +
							location;
							}

							afd = getAssets()
							.openFd(
							location);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new AssetFailureRunnable(this, audioItem));
							}
						}
					} else {
						RemoteLoadTask task =
							new RemoteLoadTask(
							callback);
						pendingTask = task;
						task.execute(new String[] { audioItem.getUri() });
					}
				}
			} else if (mainHandler != null) {
				mainHandler.post(new NoItemRunnable(this));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows goto_current_track only when the player holds this list and the list has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		com.actionbarsherlock.view.MenuItem item =
			menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int curIndex = playlist.getCurrentIndex();
				item.setVisible(sameList && curIndex != -1);
			} else {
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable feed, refreshes from the manager's last state when the screen comes back.
	 * A playlist left expanded is expanded again, and a saved one is reloaded; other statuses
	 * leave the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Podcast16292_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// A saved copy older than a day is not loaded.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * The list state is held here and applied in onResume, which runs after this callback.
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

		retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Stores everything onCreate reads back; the key strings must match the reads there,
	 * LastBad7Html included. The description scroll is stored only while the track info dialog is
	 * shown; otherwise the key is absent and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
				pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean(
			"ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View tempView =
				trackInfoView.findViewById(R.id.scrollview);
			if (tempView != null) {
				trackInfoScrollY = tempView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
					trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle",
			trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
			trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
			trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",
			trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
			trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
			trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
			progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction",
			needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
			playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player and the cache service and registers the four receivers. Each bind and each
	 * registration is guarded, so a start after a stop, which cleared the flags and fields, binds
	 * and registers again without doubling up.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityHooks.onStart(this);

		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.updateActionBar(actionBar, selectedIndex);

		sourceMode = PodcastPreferences.getDefaultPlayMode(this);

		bindPlayerService();

		// The cache connection asks for this screen's cache file, and the LOADED broadcast that
		// follows is handled by audioCacheReceiver, registered below.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent bindIntent = new Intent(
				"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null,
				Podcast16292.this, AudioCacheService.class);
			bindService(bindIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction(
				"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction(
				"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction(
				"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
			intentFilter.addAction(
				"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
			intentFilter.addAction(
				"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction(
				"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver =
				new AudioCacheServiceReceiver(Podcast16292.this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
			intentFilter.addAction(
				"com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
				"com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
				"com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
				"com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
				new AudioServiceReceiver(Podcast16292.this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver,
					intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
				"com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver =
				new SetRingtoneReceiver(Podcast16292.this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver,
					intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.evterio.khaibaharmp3.khaibaharvideos.Podcast16292.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"com.evterio.khaibaharmp3.khaibaharvideos.Podcast16292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"com.evterio.khaibaharmp3.khaibaharvideos.Podcast16292.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"com.evterio.khaibaharmp3.khaibaharvideos.Podcast16292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
				"com.evterio.khaibaharmp3.khaibaharvideos.Podcast16292.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver =
				new PlaylistManagerReceiver(Podcast16292.this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver,
					intentFilter);
			}
		}
	}

	/**
	 * Binds the player with BIND_AUTO_CREATE at most once until onStop clears bindRequested;
	 * PlayerConnection fills audioService when the connection arrives.
	 */
	final void bindPlayerService() {
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent bindIntent = new Intent(
				"com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null,
				Podcast16292.this, AudioService.class);
			bindIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE",
				2);
			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * Swaps the refresh item for a spinner. Before the menu exists, it leaves progressPending set
	 * for onCreateOptionsMenu instead.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(
				R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Restores the refresh item and drops any pending spinner request.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
	 * the cache check, unbinds both services and unregisters every receiver, resetting their flags
	 * and fields so onStart can set them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Podcast16292_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}

		// A bind still pending counts too; unbindService accepts a connection whose bind has not
		// connected yet.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		PlaylistAdapter playlistAdapter =
			(PlaylistAdapter) getListAdapter();
		if (playlistAdapter != null) {
			// The adapter stops reading states from the cache that is about to be unbound.
			playlistAdapter.setStateStore(null);
		}

		if (audioCacheBound || audioCacheBinding) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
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

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
 
		// The title view is looked up again by showTitle when it is next needed.
		trackTitleView = null;
		seekBar = null;

		// This also clears progressPending, so a spinner request does not outlast the stop.
		hideRefreshProgress();

		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {

		AudioService audio = audioService;

	}

	/**
	 * Sends a row's audio to SetRingtoneService as a ringtone, notification or alarm sound. It
	 * needs mounted external storage, a valid row and a track that is not a live stream. A
	 * ringtone also needs a phone radio, so a device whose phone type is NONE gets a toast
	 * instead. Each refusal is shown as a toast giving the reason.
	 */
	private void setRingtone(int itemIndex, int type) {

		String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}

				if (audioItem != null) {
					if (audioItem.getTrackType().isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						boolean hasPhone = true;
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
							Context.TELEPHONY_SERVICE);
						if (telephonyManager != null && telephonyManager.getPhoneType() ==
								TelephonyManager.PHONE_TYPE_NONE) {
							hasPhone = false;
						}

						if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(this,
							SetRingtoneService.class);
							setRingtoneIntent.putExtra(
							"com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_ITEM",
							audioItem);
							setRingtoneIntent.putExtra(
							"com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_FOLDER",
							playlist.getFolder());
							setRingtoneIntent.putExtra(
							"com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_TYPE",
							type);
							startService(setRingtoneIntent);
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
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
				ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Takes the bound AudioService, hands it this playlist when it holds none or the same one, and
	 * redraws the rows and the menu, which depend on the service.
	 */
	private static final class PlayerConnection implements ServiceConnection {
		private final Podcast16292 activity;

		PlayerConnection(Podcast16292 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The player's binder is the same CacheBinder type as the cache's. audioService is set
			// first because attachPlaylist and refreshListAdapter read it.
			activity.audioService = (AudioService) ((CacheBinder) binder).getService();
			activity.serviceBound = true;
			if (activity.playlist != null) {
				activity.attachPlaylist(activity.playlist);
			}
			activity.refreshListAdapter(activity.getListView());
			activity.invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// bindRequested stays set, so bindPlayerService does not bind again; a
			// BIND_AUTO_CREATE binding reconnects if the service comes back.
			activity.audioService = null;
			activity.serviceBound = false;
		}
	}

	/**
	 * Takes the bound AudioCacheService and asks it for this screen's cache file, whose LOADED
	 * broadcast starts the track info loader. The rows get the cache states at once.
	 */
	private static final class CacheConnection implements ServiceConnection {
		private final Podcast16292 activity;

		CacheConnection(Podcast16292 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioCache = (AudioCacheService) ((CacheBinder) binder).getService();
			activity.audioCacheBound = true;
			activity.audioCache.requestCache("Podcast16292_cache.dat");
			// The adapter now gets the cache as its state store.
			activity.refreshListAdapter(activity.getListView());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCache = null;
			activity.audioCacheBound = false;
		}
	}

	/** Blinks the elapsed time while the timer runs. */
	private static final class ProgressTimerCallback implements ProgressTimer.ICallback {
		private final Podcast16292 activity;

		ProgressTimerCallback(Podcast16292 activity) {
			this.activity = activity;
		}

		@Override
		public void onBlink(boolean on) {
			if (activity.timeCurrentView != null) {
				// on hides the elapsed time and off shows it again.
				activity.timeCurrentView.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/** Puts the list back at the position savePlaybackState stored. */
	private static final class ScrollRestorer implements Runnable {
		private final Podcast16292 activity;

		ScrollRestorer(Podcast16292 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			SharedPreferences prefs = activity.getPreferences(MODE_PRIVATE);
			activity.getListView().setSelectionFromTop(prefs.getInt("listIndex", 0),
				prefs.getInt("listTop", 0));
		}
	}

	/**
	 * Brings the cache states in line with the disk and the player: a downloaded flag whose file
	 * is gone (or with no free space) is dropped, queued items go to the downloader when
	 * background work is allowed, stale playing marks are reset and the service's current item is
	 * marked. The rows are redrawn only when an entry changed.
	 */
	private static final class CacheLoadTask extends AsyncTask<Void, Void, Boolean>
			implements PlaylistCacheCheck.CachedFile {
		private final Podcast16292 activity;

		CacheLoadTask(Podcast16292 activity) {
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Void... nothing) {
			// Runs PlaylistCacheCheck on a worker thread, passing this task both as the running
			// task and as the file check, whose exists calls isFileCached.
			return PlaylistCacheCheck.run(this, activity.playlist, activity.audioCache, activity.audioService, this);
		}

		@Override
		public boolean exists(String uri) {
			return activity.isFileCached(uri);
		}

		@Override
		protected void onPostExecute(Boolean refreshList) {
			BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
			// The result tells whether any cache entry changed.
			if (refreshList && listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/** Replaces the working dialog with the track info dialog, filled from the fetch result. */
	private static final class TrackInfoApplier implements Runnable {
		private final Podcast16292 activity;
		private final AudioItem audioItem;
		private final TrackMetadata info;

		TrackInfoApplier(Podcast16292 activity, AudioItem audioItem, TrackMetadata info) {
			this.activity = activity;
			this.audioItem = audioItem;
			this.info = info;
		}

		@Override
		public void run() {
			// The fields are set before the dialog is shown because onPrepareDialog reads them.
			activity.setTrackInfo(audioItem, info);
			// removeDialog, unlike dismissDialog, accepts a dialog that was never shown.
			activity.removeDialog(3);
			// onPrepareDialog fills the dialog only while this flag is set.
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/** OK closes the track info dialog. */
	private static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
		private final Podcast16292 activity;

		TrackInfoOkListener(Podcast16292 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cleared so that onPrepareDialog and onCreate no longer treat the dialog as open.
			activity.showingTrackInfo = false;
		}
	}

	/** Back closes the track info dialog. */
	private static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast16292 activity;

		TrackInfoCancelListener(Podcast16292 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.showingTrackInfo = false;
		}
	}

	/** Back on the working dialog stops the fetch, so it is not started again on recreation. */
	private static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast16292 activity;

		ProgressCancelListener(Podcast16292 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (activity.pendingTask != null) {
				activity.pendingTask.cancel(true);
			}
			activity.pendingTask = null;
			activity.pendingItem = null;
		}
	}

	/** Scrolls the description back to where it was before the activity was recreated. */
	private static final class DescriptionScrollRunnable implements Runnable {
		private final Podcast16292 activity;
		private final ScrollView scrollView;

		DescriptionScrollRunnable(Podcast16292 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}

	/**
	 * Result of a live stream's status page. A page without stream info is remembered in
	 * lastBadHtml, so it is not fetched again, and the dialog shows the item alone.
	 */
	private static final class HtmlLoadCallback implements TrackInfoTask.Callback {
		private final Podcast16292 activity;
		private final AudioItem audioItem;

		HtmlLoadCallback(Podcast16292 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onTrackInfo(TrackMetadata info) {
			if (info == null) {
				activity.lastBadHtml = audioItem.getUri();
				info = TrackMetadata.empty();
			}
			activity.applyTrackInfo(audioItem, info);
		}
	}

	/** Result of reading a file's tags; without tags the dialog shows the item alone. */
	private static final class TrackLoadCallback implements TrackInfoTask.Callback {
		private final Podcast16292 activity;
		private final AudioItem audioItem;

		TrackLoadCallback(Podcast16292 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onTrackInfo(TrackMetadata info) {
			activity.applyTrackInfo(audioItem, info != null ? info : TrackMetadata.empty());
		}
	}

	/** An asset that cannot be opened shows the track info dialog from the item alone. */
	private static final class AssetFailureRunnable implements Runnable {
		private final Podcast16292 activity;
		private final AudioItem audioItem;

		AssetFailureRunnable(Podcast16292 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void run() {
			activity.applyTrackInfo(audioItem, TrackMetadata.empty());
		}
	}

	/** The working dialog came up with no track to fetch: it is closed again. */
	private static final class NoItemRunnable implements Runnable {
		private final Podcast16292 activity;

		NoItemRunnable(Podcast16292 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// removeDialog also forgets the built dialog, so the next showDialog creates a new
			// one.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
		}
	}

	/** Starts the screen the intent names. */
	private static final class IntentRunnable implements Runnable {
		private final Podcast16292 activity;
		private final Intent intent;

		IntentRunnable(Podcast16292 activity, Intent intent) {
			this.activity = activity;
			this.intent = intent;
		}

		@Override
		public void run() {
			activity.startActivity(intent);
		}
	}
}
