/*
 * Shows a podcast's tracks as a list and drives playback, downloads, sharing and track info for
 * them. The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by the playlist manager service, whose broadcasts are applied by the manager receiver.
 * onStart binds the player and cache services and registers four receivers, and onStop undoes all
 * of it, so any handler may find the service fields null. Context menu entries carry the action as
 * group id and the row as item id. Track info is fetched by background tasks whose results the
 * handler posts to the main thread.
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

public class Podcast16297 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Gates the download entries of the context menu; nothing in this class changes it.
	 */
	private static boolean cacheEnabled = true;
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * Set by startCacheLoad; onStop cancels the task and clears the field.
	 */
	CacheLoadTask cacheLoadTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's scroll view; saved in onSaveInstanceState, restored
	 * in onCreate and reapplied by ScrollRestoreRunnable.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream statistics built by setTrackInfo; empty when there is no metadata.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved as GettingTrackInfo when the activity is
	 * recreated, and postTrackInfo or a cancel clears it.
	 */
	AudioItem infoItem;
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream whose status page gave no metadata; isNewTrackHtml compares
	 * against it, and it is saved as LastBad7Html.
	 */
	volatile String lastHtml;
	/**
	 * Whether the tracks come through the playlist manager; this decides loading in onCreate,
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, updateList plays track 0 if the player is idle and then resets the flag; onCreate
	 * starts it as false.
	 */
	boolean pendingAutoSelect;
	private boolean retainingInstance;
	private Parcelable listState;
	/**
	 * The refresh menu item. It is null before the menu is built or when the menu has no refresh
	 * entry, and showRefreshProgress then falls back to startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a spinner is asked for before the menu exists; onCreateOptionsMenu shows the
	 * spinner then, and the flag is saved when the activity is recreated.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the menu keeps its refresh item; it is set only for expandable playlists.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	/**
	 * Added to every list position to get a playlist index; it keeps its default of 0 here, so
	 * positions and indexes are the same.
	 */
	private int listOffset;
	/**
	 * The playlist on screen. The receivers replace it, and it can be null until a load or
	 * expansion finishes.
	 */
	Playlist playlist;
	PlaylistListener stateStore;
	SeekBar seekBar;
	TextView timeCurrent;
	private TextView trackTitleView;
	private ImageView backgroundView;
	/**
	 * Last text given to setTrackTitle, saved and shown again in onCreate.
	 */
	private String statusText;
	/**
	 * The bound player, set by AudioServiceConnection and cleared when the connection is lost or
	 * in onDestroy.
	 */
	AudioService audioService;
	private Podcast16297$AudioServiceReceiver audioReceiver;
	boolean cacheConnected;
	private boolean cacheBinding;
	AudioCacheService cacheService;
	private Podcast16297$AudioCacheServiceReceiver cacheReceiver;
	private Podcast16297$SetRingtoneReceiver ringtoneReceiver;
	private Podcast16297$PlaylistManagerReceiver playlistReceiver;
	int themeStyle;
	/**
	 * Refreshed from the preferences in every onStart.
	 */
	private PlayMode playMode;
	/**
	 * One toast is reused, so quick repeat-mode taps replace the shown text instead of stacking
	 * new toasts.
	 */
	private Toast toast;
	/**
	 * audioConnected and audioBinding together stop a second bind; onStop clears both after
	 * unbinding.
	 */
	boolean audioConnected;
	private boolean audioBinding;
	/**
	 * These three flags gate the ringtone, notification and alarm actions in
	 * onContextItemSelected, and all start false.
	 */
	private boolean ringtoneEnabledFlag;
	private boolean notificationEnabledFlag;
	private boolean alarmEnabledFlag;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	boolean trackInfoEnabled;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; the dialog
	 * runnables below go through it.
	 */
	private final Handler handler;
	private int rotation;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private ProgressTimer progressTimer;
	Runnable progressUpdater;

	/**
	 * Each helper object gets this activity, so the static nested classes can reach its
	 * package-private fields.
	 */
	public Podcast16297() {
		this.themeStyle = -1;
		this.playMode = PlayMode.STREAM;
		this.toast = null;
		this.audioConnected = false;
		this.audioBinding = false;
		this.ringtoneEnabledFlag = false;
		this.notificationEnabledFlag = false;
		this.alarmEnabledFlag = false;
		this.shareEnabled = true;
		this.shareMenuEnabled = false;
		this.trackInfoEnabled = false;
		this.handler = new Handler();
		this.rotation = -1;
		this.audioConnection = new AudioServiceConnection(this);
		this.cacheConnection = new AudioCacheConnection(this);
		this.progressTimer = new ProgressTimer(new ProgressTimerCallback(this));
		this.progressUpdater = new RefreshRunnable(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.audio_list);
		ActionBar actionBar = this.getSupportActionBar();
		if(actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, themeHelper.resolveTheme(this, "classic"));
			ActionBarHelper.setTitle(actionBar, R.string.Podcast16297_activity_title);
		}

		ListView listView = this.getListView();
		// Long presses on rows now open onCreateContextMenu.
		this.registerForContextMenu(listView);
		View frosting = this.findViewById(R.id.background_frosting);
		if(frosting != null) {
			frosting.setBackgroundColor(2134061875);
		}

		// True when the saved state had a fetch running or the info dialog open; it forces a fresh
		// playlist load below.
		boolean gettingTrackInfo = false;
		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastHtml = savedInstanceState.getString("LastBad7Html");
			String html = "got mLastBad7Html: " + this.lastHtml;
			this.infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = this.infoItem != null || this.showingTrackInfo;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Puts back the status text that a player error or other caller last wrote.
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.pendingAutoSelect = false;
		// While the manager is still loading or expanding, its broadcast fills the playlist, so
		// nothing is loaded here; only on first creation are the expandable and refresh flags
		// worked out from the resource arrays.
		if(Podcast16297_PlaylistManager.isLoadingOrExpanding(this)) {
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16297_track_types, R.array.Podcast16297_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			if(Podcast16297_PlaylistManager.isExpanding(this)) {
				// If the menu does not exist yet, the spinner waits in startProgressWhenReady.
				this.showRefreshProgress();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16297_track_types, R.array.Podcast16297_track_files);
			// An expandable list is asked for from the saved JSON file; the receiver takes the
			// PLAYLIST_LOADED result, or expands on PLAYLIST_NOT_LOADED.
			if(this.playlistExpandable) {
				this.needRefresh = true;
				// The maximum age is one day. It drops to 0 while track info is shown or being
				// fetched.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if(this.showingTrackInfo || gettingTrackInfo) {
					maxAge = 0L;
				}

				this.loadPlaylist(maxAge);
			} else {
				// A non-expandable list is built at once from the resource arrays in the podcast
				// folder, with manual expansion and repeat OFF, and shown without waiting for a
				// service.
				this.playlist = (new PlaylistExpander(this)).setFolder("Podcast16297/podcast_playlist_538926_454869_16297").setTracks(this, R.array.Podcast16297_track_files, R.array.Podcast16297_track_titles, R.array.Podcast16297_track_descriptions, R.array.Podcast16297_track_types).setExpandMode(ExpandMode.MANUAL).setShuffleMode(this.currentShuffleMode()).setRepeatMode(RepeatMode.OFF).setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16297_Episode").build();
				this.updateList(listView);
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.attachAds(this, (LinearLayout)this.findViewById(R.id.contentLayout));
		ScreenHelper.setup(this);
		// The system service named "window" is the WindowManager.
		WindowManager windowManager = (WindowManager)this.getSystemService("window");
		Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			// rotation stays -1 when there is no default display.
			this.rotation = display.getRotation();
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, which applies it once and then drops it.
		this.listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Creates the adapter on first use, or points the existing one at the current playlist and
	 * cache. It then scrolls back to the row that savePosition stored and, when pendingAutoSelect
	 * asks for it, starts track 0.
	 */
	void updateList(ListView listView) {
		if(listView != null) {
			if(this.getListAdapter() == null) {
				this.setListAdapter(new PlaylistAdapter(this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast16297));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
				if(adapter != null) {
					adapter.setPlaylist(this.playlist);
					// A null cache is not passed on, so the adapter keeps its old store here;
					// onStop is where the store is cleared.
					if(this.cacheService != null) {
						adapter.setStateStore(this.cacheService);
					}
				}
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				// With nothing saved, both values default to 0, which scrolls to the top.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(index, top);
			}

			if(this.pendingAutoSelect && this.playlist != null && this.audioService != null) {
				boolean playlistIsActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Track 0 starts when the player is stopped, or when it is paused on another
				// playlist; a player paused on this playlist keeps its place.
				if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistIsActive) {
					this.playTrackAt(0);
				}

				// The flag is cleared only when both playlist and player exist; otherwise the
				// request waits for the next updateList.
				this.pendingAutoSelect = false;
			}

		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list state is kept in the field as well as saved, and onResume applies the field.
		this.listState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.listState);
		// Left out when no fetch is running, which onCreate reads back as null.
		if(this.infoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.infoItem);
		}

		outState.putString("LastBad7Html", this.lastHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read only while the dialog is open; otherwise nothing is written,
		// and onCreate then restores 0.
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(this.listState != null) {
			this.getListView().onRestoreInstanceState(this.listState);
			// Nulled so that a later resume without a new save does not jump back.
			this.listState = null;
		}

		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause resets the flag.
		this.retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Binds the player with a START intent unless a binding is made or pending. audioBinding is
	 * set before bindService, so a second call while the connection is still being made does
	 * nothing. AudioServiceConnection later sets audioConnected.
	 */
	final void bindAudioService() {
		if(!this.audioConnected && !this.audioBinding) {
			this.audioBinding = true;
			Intent audioIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
			this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ActionBarHelper.updateActionBar(this.getSupportActionBar(), this.themeStyle);
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The player and cache bindings made here are undone in onStop, so each start is paired
		// with one stop.
		this.bindAudioService();
		if(!this.cacheConnected && !this.cacheBinding) {
			this.cacheBinding = true;
			Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null, this, AudioCacheService.class);
			this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;
		// Each receiver is built and registered only while its field is null, and onStop
		// unregisters it and nulls the field, so a start never registers one twice.
		if(this.cacheReceiver == null) {
			filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
			// Broadcasts that carry the DEFAULT category match only filters that list it.
			filter.addCategory("android.intent.category.DEFAULT");
			this.cacheReceiver = new Podcast16297$AudioCacheServiceReceiver(this);
			if(this.cacheReceiver != null) {
				this.registerReceiver(this.cacheReceiver, filter);
			}
		}

		if(this.audioReceiver == null) {
			filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new Podcast16297$AudioServiceReceiver(this);
			if(this.audioReceiver != null) {
				this.registerReceiver(this.audioReceiver, filter);
			}
		}

		if(this.ringtoneReceiver == null) {
			filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new Podcast16297$SetRingtoneReceiver(this);
			if(this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if(this.playlistReceiver == null) {
			filter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16297.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16297.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16297.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new Podcast16297$PlaylistManagerReceiver(this);
			if(this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}

	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		// Saves the scroll position, player state and current track to the preferences on every
		// pause.
		this.savePosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved here unless the manager is already busy saving or expanding.
		if(this.playlistExpandable && !Podcast16297_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylistState();
		}

		// A running cache check is cancelled, because the cache binding it reads is dropped below.
		if(this.cacheLoadTask != null) {
			this.cacheLoadTask.cancel(true);
			this.cacheLoadTask = null;
		}

		// Unbinding also covers a binding still in progress; both flags are cleared so the next
		// onStart binds again.
		if(this.audioConnected || this.audioBinding) {
			this.unbindService(this.audioConnection);
			this.audioConnected = false;
			this.audioBinding = false;
		}

		// The adapter lets go of the cache before the cache service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
		if(adapter != null) {
			adapter.setStateStore(null);
		}

		if(this.cacheConnected || this.cacheBinding) {
			this.unbindService(this.cacheConnection);
			this.cacheConnected = false;
			this.cacheBinding = false;
		}

		if(this.cacheReceiver != null) {
			this.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		if(this.audioReceiver != null) {
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if(this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if(this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// A null trackTitleView makes setTrackTitle look the view up again; a null seekBar makes
		// the position handler skip updates.
		this.trackTitleView = null;
		this.seekBar = null;
		// Removes the spinner and its pending flag, because the broadcast that would hide it can
		// no longer reach the unregistered receiver.
		this.hideRefreshProgress();
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		AudioService service = this.audioService;
		// A running track info task is cancelled and its item forgotten, so nothing about it is
		// kept.
		if(this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		this.infoItem = null;
		this.audioService = null;
		if(this.backgroundView != null) {
			// Both image and background drawables are cleared before the view reference is
			// dropped.
			this.backgroundView.setImageDrawable(null);
			this.backgroundView.setBackgroundDrawable(null);
			this.backgroundView = null;
		}

	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = this.audioService;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from being stopped, the manager's status decides what to do: an EXPANDED list is
		// expanded again, and a SAVED one is reloaded from its file if it is under one day old.
		if(this.playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Podcast16297_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}

	}

	/**
	 * Records the first visible row and its pixel offset, which updateList passes to
	 * setSelectionFromTop, together with the playlist's player state and current index.
	 */
	private void savePosition() {
		int index = this.getListView().getFirstVisiblePosition();
		View view = this.getListView().getChildAt(0);
		// With no row laid out, the offset is 0.
		int top = view == null?0:view.getTop();
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if(this.playlist != null) {
					editor.putString("playerState", this.playlist.getPlayerState().name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}

				// commit writes synchronously, so the values are stored before onStop runs.
				editor.commit();
			}
		}

	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if(gotoCurrentItem != null) {
			// The item is shown only while the player holds this playlist and the playlist has a
			// current track (index not -1).
			if(this.playlist != null && this.audioService != null) {
				boolean playlistIsActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentTrackIndex = this.playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(playlistIsActive && currentTrackIndex != -1);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		ShareActionProvider provider;
		// The share action provider is set up only when shareMenuEnabled is true; otherwise the
		// item is removed from the menu.
		if(this.shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null) {
				provider = (ShareActionProvider)shareMenuItem.getActionProvider();
				if(provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(this.buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.setupMenu(inflater, menu, true);
		// refreshItem is kept only for expandable lists, and a spinner requested before the menu
		// existed is shown now.
		if(this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if(this.startProgressWhenReady) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()) {
		case R.id.goto_current_track:
			if(this.playlist != null && this.audioService != null) {
				boolean playlistIsActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				// The episode screen gets the index as TRACK_INDEX and the playlist through the
				// manager's static current playlist.
				if(playlistIsActive && currentIndex != -1) {
					Intent intent = new Intent(this, Podcast16297_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast16297_PlaylistManager.setCurrentPlaylist(this.playlist);
					this.startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}

			result = true;
			break;
		case R.id.refresh:
			// The position is saved first, so the rebuilt list reopens at the same row.
			this.savePosition();
			this.expandPlaylist();
			result = true;
			break;
		case R.id.preferences:
			this.startActivity(new Intent(this, PodcastPreferences.class));
			result = true;
			break;
		case R.id.stop:
			if(this.audioService != null) {
				// Stop is sent through startService using the player's own action string and
				// class.
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}

			result = true;
			break;
		case R.id.share:
			this.startActivity(this.buildShareIntent());
			result = true;
			break;
		// Both shuffle items leave result false, so they go on to ActionBarHelper.handleMenuItem
		// and then to the superclass.
		case R.id.shuffle_mode_on: {
			ShuffleMode mode = ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off: {
			ShuffleMode mode = ShuffleMode.SEQUENTIAL;
			break;
		}
		// The repeat items count as handled only when a playlist exists; otherwise they go on like
		// the shuffle items.
		case R.id.repeat_mode_off:
			if(this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		}

		// An item not handled here tries the action bar helper first, then the superclass.
		return result?true:(ActionBarHelper.handleMenuItem(this, item)?true:super.onOptionsItemSelected(item));
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
			int viewId = view.getId();
			if(viewId == R.id.play) {
				if(this.audioService != null) {
					// The player gets this playlist before PLAY, so TRACK_INDEX refers to it; with
					// no playlist, index 0 is sent.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.refresh();
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
					this.startService(intent);
				}
			} else if(viewId == R.id.pause) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if(viewId == R.id.stop) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if(viewId == R.id.prev) {
				// While the player holds this list, previous and next go to the service; otherwise
				// only the playlist's current index moves and the list is redrawn.
				if(this.isPlayingFromList()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.previous();
					BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(viewId == R.id.next) {
				if(this.isPlayingFromList()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.next(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(viewId == R.id.indicator_shuffle_box) {
				if(this.currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
					ShuffleMode mode = ShuffleMode.SHUFFLE;
					this.getString(R.string.audio_shuffle_is_on);
				} else {
					ShuffleMode mode = ShuffleMode.SEQUENTIAL;
					this.getString(R.string.audio_shuffle_is_off);
				}
			} else if(viewId == R.id.indicator_repeat_box) {
				// The repeat box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. It starts
				// from the player's mode, or from OFF when no player is bound, and setRepeatMode
				// shows the matching message.
				RepeatMode mode = this.audioService != null ? this.audioService.getRepeatMode() : RepeatMode.OFF;
				switch(mode) {
				case OFF:
					this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = info.position + this.listOffset;
		if(this.playlist != null) {
			// An index outside the playlist gets no entries at all, not even a header.
			if(! this.playlist.isValidIndex(index)) {
				return;
			}

			AudioItem item = this.playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Without a bound cache, only the share entry can be added.
			if(this.cacheService != null) {
				boolean isCurrentTrack;
				// The first branch covers remote, downloadable tracks that are not cached yet; the
				// else branch covers local, cached or non-downloadable ones.
				if(item != null && item.isDownloadable() && !item.isLocal() && !this.cacheService.isCached(item.getUri())) {
					if(cacheEnabled) {
						boolean canDownload = false;
						if(this.cacheService != null) {
							CacheStatus status = this.cacheService.getStatus(item.getUri());
							// Download is offered only when the track is not queued, downloading,
							// downloaded or playing.
							if(status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
								canDownload = true;
							}
						}

						if(canDownload) {
							// While the track streams, download-and-play is left out but a plain
							// download stays available.
							if(this.cacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
								menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, info.position, 0, R.string.audio_context_menu_download);
						}
					}

					if(this.cacheService != null && this.cacheService.getStatus(item.getUri()) == CacheStatus.DOWNLOADING) {
						menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
					}

					// Stream is offered unless the track is streaming, downloading, downloaded or
					// playing, so a QUEUED track can still be streamed.
					boolean canStream = false;
					if(this.cacheService != null) {
						CacheStatus status = this.cacheService.getStatus(item.getUri());
						if(status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
							canStream = true;
						}
					}

					if(canStream) {
						menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
					}

					// A row is the current track only when the player holds this playlist and the
					// row is the playlist's current index.
					isCurrentTrack = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);

					if(isCurrentTrack && this.audioService.isPlaying()) {
						menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
					}

					if(isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						// Rewind appears for the current track once the player has moved past 0,
						// or for any other track whose saved progress is above 0.
						if(this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if(this.cacheService.getProgress(item.getUri()) > 0) {
						menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					isCurrentTrack = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);

					// Local and cached tracks use the playlist's stored player state, which
					// syncServicePlaylist copies from the player, and Play is hidden only for the
					// current track while it is Playing.
					PlayerState savedState = this.playlist.getPlayerState();
					if(!isCurrentTrack || savedState != PlayerState.Playing) {
						menu.add(15, info.position, 0, R.string.audio_context_menu_play);
					}

					if(isCurrentTrack) {
						// Pause appears while the track is Playing or Preparing, and Stop for any
						// state except Stopped.
						if(savedState == PlayerState.Playing || savedState == PlayerState.Preparing) {
							menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
						}

						if(savedState != PlayerState.Stopped) {
							menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						}

						if(this.audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if(this.cacheService.getProgress(item.getUri()) > 0) {
						menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only for tracks the cache holds.
					if(item != null && this.cacheService.isCached(item.getUri())) {
						menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if(this.shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		Intent intent;
		switch(item.getItemId()) {
		// Item id -1 is passed straight to the superclass.
		case -1:
			return super.onContextItemSelected(item);
		default:
			// The item id carries the row position; adding listOffset turns it into a playlist
			// index.
			int position = item.getItemId() + this.listOffset;
			switch(item.getGroupId()) {
			// Groups 1 to 3 map to ringtone types 1, 2 and 4 for setRingtone, each behind its own
			// flag.
			case 1:
				if(this.ringtoneEnabledFlag) {
					this.setRingtone(position, 1);
				}
				break;
			case 2:
				if(this.notificationEnabledFlag) {
					this.setRingtone(position, 2);
				}
				break;
			case 3:
				if(this.alarmEnabledFlag) {
					this.setRingtone(position, 4);
				}
				break;
			case 4:
				if(this.shareEnabled) {
					intent = null;
					AudioItem shareItem;
					String selectedTitle;
					if(this.playlist != null) {
						shareItem = this.playlist.getItem(position);
						if(shareItem != null) {
							selectedTitle = this.describeItem(shareItem);
							if(selectedTitle.length() == 0) {
								selectedTitle = this.getString(R.string.listening_to, ActionBarHelper.getTitle(this, this.themeStyle));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", selectedTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			// Group 6 remembers the item and opens the progress dialog, whose onPrepareDialog
			// starts the info fetch.
			case 6:
				if(this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(position);
					if(selectedItem != null) {
						selectedItem.getTrackType().isLiveStream();
						this.infoItem = selectedItem;
						this.showDialog(3);
					}
				}
				break;
			case 11:
				if(this.playlist != null) {
					AudioItem downloadItem = this.playlist.getItem(position);
					if(downloadItem != null && downloadItem.isDownloadable()) {
						boolean isLive = downloadItem.getTrackType().isLiveStream();
						// Live streams cannot be downloaded, so nothing happens for them.
						if(! isLive) {
							// With the cache bound, the download is requested directly; otherwise
							// a DOWNLOAD intent with AUTOPLAY true starts the cache service, and
							// the cache receiver plays the track once its DOWNLOADED broadcast
							// arrives.
							if(this.cacheService != null) {
								this.cacheService.downloadAudio(downloadItem.getUri(), false, true);
							} else {
								intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", downloadItem.getUri());
								intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);
								this.startService(intent);
							}
						}
					}
				}
				break;
			case 12:
				if(this.playlist != null) {
					AudioItem downloadItem = this.playlist.getItem(position);
					if(downloadItem != null && downloadItem.isDownloadable()) {
						boolean isLive = downloadItem.getTrackType().isLiveStream();
						if(! isLive) {
							if(this.cacheService != null) {
								this.cacheService.downloadAudio(downloadItem.getUri(), false, false);
							} else {
								intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", downloadItem.getUri());
								intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
				}
				break;
			case 13:
				if(this.playlist != null && this.cacheService != null) {
					AudioItem cancelItem = this.playlist.getItem(position);
					if(cancelItem != null) {
						this.cacheService.cancelDownload(cancelItem.getUri());
					}
				}
				break;
			// Stream and Play both go through playTrackAt.
			case 14:
				this.playTrackAt(position);
				break;
			case 15:
				this.playTrackAt(position);
				break;
			case 16:
				// Pause and stop act only when the row is the player's current track in this same
				// playlist.
				if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.refresh();
					this.audioService.setActive(true);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.refresh();
					this.audioService.setActive(true);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 18:
				if(this.audioService != null && this.playlist != null) {
					boolean changed = false;
					// For the current track, rewind seeks the player to 0 and clears the saved
					// progress. For any other track only the saved progress is cleared, which
					// needs the cache; without it nothing changes.
					boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);

					if(isCurrentTrack) {
						this.audioService.refresh();
						this.audioService.setActive(true);
						this.audioService.seekTo(0);
						if(this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(position), 0);
						}

						changed = true;
					} else if(this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getUri(position), 0);
						changed = true;
					}

					if(changed) {
						BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if(this.playlist != null) {
					AudioItem deleteItem = this.playlist.getItem(position);
					if(deleteItem != null) {
						if(this.cacheService != null) {
							this.cacheService.deleteItem(deleteItem.getUri());
						} else {
							intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", deleteItem.getUri());
							this.startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			// Every handled group consumes the event, even when its guard skipped the action.
			return true;
		}
	}

	/**
	 * Positions that map below zero after the offset are ignored. The playlist is handed over
	 * through the manager, and the start is routed through ActivityHooks.launch.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		int index = position + this.listOffset;
		if(index >= 0) {
			Intent intent = new Intent(this, Podcast16297_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast16297_PlaylistManager.setCurrentPlaylist(this.playlist);
			ActivityHooks.launch(this, new IntentRunnable(this, intent));
		}

		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Builds "title (album, artist, date) uri", leaving out empty parts and their commas, and
	 * wraps it in the listening_to string. For example, title T, no album, artist A and a date
	 * give "T (A, date) uri". With no title only the URI is used, and with neither the string gets
	 * an empty argument.
	 */
	private String describeItem(AudioItem item) {
		String itemDescription = "";
		if(item != null) {
			String title = item.getTitle();
			if(title != null && title.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String date = item.getDate();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if(hasAlbum || hasArtist || hasDate) {
					title = title + " (";
					if(hasAlbum) {
						title = title + album;
						if(hasArtist) {
							title = title + ", " + artist;
						}

						if(hasDate) {
							title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if(hasArtist) {
						title = title + artist;
						if(hasDate) {
							title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if(hasDate) {
						title = title + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					title = title + ")";
				}

				if(title.length() > 0) {
					title = title + " ";
				}

				title = title + item.getUri();
				itemDescription = title;
			} else {
				String uri = item.getUri();
				if(uri != null && uri.length() > 0) {
					itemDescription = item.getUri();
				}
			}
		}

		return this.getString(R.string.listening_to, itemDescription);
	}

	/**
	 * While the player is active, its now-playing text plus the current item's URI is shared.
	 * Otherwise the playlist's current item is described, and if that leaves nothing, the screen
	 * title is shared.
	 */
	private Intent buildShareIntent() {
		String selectedTitle = "";
		String nowPlayingText;
		if(this.audioService != null && this.audioService.isActive()) {
			nowPlayingText = this.audioService.getNowPlayingText();
			// The no_track placeholder text is never shared.
			if(nowPlayingText != null && nowPlayingText.length() > 0 && ! nowPlayingText.equals(this.getString(R.string.no_track))) {
				selectedTitle = this.getString(R.string.listening_to, nowPlayingText);
			}

			AudioItem currentItem = this.audioService.getCurrentItem();
			if(currentItem != null) {
				if(selectedTitle.length() > 0) {
					selectedTitle = selectedTitle + " ";
				}

				selectedTitle = selectedTitle + currentItem.getUri();
			}
		} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
			selectedTitle = this.describeItem(this.playlist.getCurrentItem());
		}

		if(selectedTitle.length() == 0) {
			selectedTitle = this.getString(R.string.listening_to, ActionBarHelper.getTitle(this, this.themeStyle));
		}

		Intent intent = new Intent("android.intent.action.SEND");
		intent.setType("text/plain");
		intent.putExtra("android.intent.extra.TEXT", selectedTitle);
		return intent;
	}

	/**
	 * setRingtone is only called here with types 1, 2 and 4; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		switch(ringtoneType) {
		case 1:
			return this.getString(R.string.ringtone);
		case 2:
			return this.getString(R.string.notification_sound);
		case 4:
			return this.getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private void setRingtone(int position, int ringtoneType) {
		// Needs mounted external storage. Live streams are refused, and a ringtone (type 1) is
		// refused on devices that report no phone type; every other case starts SetRingtoneService
		// with the item, folder and type.
		if("mounted".equals(Environment.getExternalStorageState())) {
			if(this.playlist != null) {
				AudioItem item = null;
				if(this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}

				if(item != null) {
					if(item.getTrackType().isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
						// A missing TelephonyManager counts as having telephony.
						boolean noTelephony = manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						if(!noTelephony || ringtoneType != 1) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
							intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							this.startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Asks the manager to load the saved JSON file if it is younger than maxAge; the receiver
	 * takes PLAYLIST_LOADED, or calls expandPlaylist on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16297.PlaylistManager.action.LOAD", null, this, Podcast16297_PlaylistManager.class);
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", "Podcast16297_playlist.json");
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Builds a playlist with this folder and these modes but without tracks and hands it over
	 * through the manager's static current playlist. The resource array ids go in the intent, and
	 * SAVE_AFTER_EXPANDING asks for the result to be saved. The receiver picks the result up on
	 * PLAYLIST_EXPANDED.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16297.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast16297_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist expandingPlaylist = expander.setFolder("Podcast16297/podcast_playlist_538926_454869_16297").setExpandMode(ExpandMode.MANUAL).setShuffleMode(this.currentShuffleMode()).setRepeatMode(RepeatMode.OFF).setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16297_Episode").build();
		if(expandingPlaylist != null) {
			Podcast16297_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16297_track_files);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16297_track_titles);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16297_track_descriptions);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16297_track_types);
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", "Podcast16297_playlist.json");
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			this.startService(intent);
			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING error hides it, or
			// until onStop.
			this.showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// If the builder returns null, the list is redrawn from the playlist it already has.
			this.updateList(this.getListView());
		}

	}

	final void savePlaylistState() {
		Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16297.PlaylistManager.action.SAVE", null, this, Podcast16297_PlaylistManager.class);
		intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", "Podcast16297_playlist.json");
		// The playlist reaches the manager through its static current playlist, not through the
		// intent, so it must be set before the service starts.
		Podcast16297_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * If the menu is not built yet, only startProgressWhenReady is set, and onCreateOptionsMenu
	 * shows the spinner later.
	 */
	private void showRefreshProgress() {
		if(this.refreshItem != null) {
			this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}

	}

	final void hideRefreshProgress() {
		if(this.refreshItem != null) {
			this.refreshItem.setActionView(null);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Gives the shuffle mode for every playlist this screen builds or takes from the manager; mode
	 * starts as SEQUENTIAL, and that is the value returned.
	 */
	final ShuffleMode currentShuffleMode() {
		ShuffleMode mode = ShuffleMode.SEQUENTIAL;
		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.getShuffleMode();
			} else if(this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * The receivers and the previous and next buttons use this to choose between service commands
	 * and local playlist changes.
	 */
	final boolean isPlayingFromList() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids: 0 comes from DialogFactory, 2 is the track info dialog, and 3 is the
		// progress dialog shown while info loads.
		Object dialog = null;
		ProgressDialog progress;
		switch(id) {
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		case 2:
			// The inflated view is kept, so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll view.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new InfoOkListener(this)).setOnCancelListener(new InfoCancelListener(this)).create();
			break;
		case 3:
			progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(this.getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new ProgressCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return (Dialog)dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 fills its fields only while showingTrackInfo is true; each optional field hides
		// its heading, line and text when it is empty.
		if(id == 2) {
			if(this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if(albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if(yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if(shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if(descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Scrolling before layout would be limited by the old content height.
							scrollView.post(new ScrollRestoreRunnable(this, scrollView));
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// Dialog 3 starts a fetch each time it is prepared, and picks the task by the kind of
			// track.
			AudioItem item = this.infoItem;
			if(item != null) {
				boolean isLive = item.getTrackType().isLiveStream();
				if(isLive) {
					// A live stream's status page is fetched only when its URI differs from
					// lastHtml; otherwise empty metadata is posted at once.
					if(this.isNewTrackHtml(item.getUri())) {
						this.infoItem = item;
						HtmlLoadCallback htmlCallback = new HtmlLoadCallback(this, item);
						HtmlLoadTask htmlTask = new HtmlLoadTask(htmlCallback);
						this.infoTask = htmlTask;
						htmlTask.execute(new String[]{item.getUri()});
					} else {
						this.postTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					this.infoItem = item;
					TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, item);
					// Assets are opened at the playlist folder joined to the item URI, or at the
					// URI alone when the folder is null or empty; for example, folder F and uri
					// a.mp3 give F/a.mp3.
					if(item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(callback);
						this.infoTask = task;

						try {
							String shortFilename = item.getUri();
							String folder = this.playlist != null ? this.playlist.getFolder() : "Podcast16297/podcast_playlist_538926_454869_16297";
							String filePath = folder != null && !"".equals(folder) ? folder + "/" + shortFilename : shortFilename;
							task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filePath)});
						} catch(IOException e) {
							e.printStackTrace();
							this.infoTask = null;
							this.infoItem = null;
							if(this.handler != null) {
								this.handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						RemoteLoadTask remoteTask = new RemoteLoadTask(callback);
						this.infoTask = remoteTask;
						remoteTask.execute(new String[]{item.getUri()});
					}
				}
			} else if(this.handler != null) {
				this.handler.post(new NoTrackRunnable(this));
			}
		}

	}

	/**
	 * Clears the fetch state first, so a later save no longer records a running fetch, then posts
	 * the switch of dialogs through the handler.
	 */
	void postTrackInfo(AudioItem item, TrackMetadata metadata) {
		this.infoTask = null;
		this.infoItem = null;
		if(this.handler != null) {
			this.handler.post(new TrackInfoRunnable(this, item, metadata));
		}

	}

	/** Fills the track info fields from the stream statistics, or from the item alone when none are available. */
	void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Compares with the object TrackMetadata.empty() returns by reference, so only that object
		// counts as no metadata.
		if(metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if(metadata.getSongTitle().length() > 0) {
				// With a song title, the title reads item title, two line breaks, then the song
				// title.
				this.trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
			} else {
				this.trackInfoTitle = item.getTitle();
			}

			// Status 0 reads as offline and any other value as online, followed by current and
			// unique listeners, peak listeners, maximum listeners and bitrate, one per line.
			this.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? this.getString(R.string.metadata_status_online)
							: this.getString(R.string.metadata_status_offline))
					.append(separator)
					.append(this.getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(separator)
					.append(this.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(separator)
					.append(this.getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(separator)
					.append(this.getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			this.trackInfoTitle = item.getTitle();
			this.trackInfoShoutcast = "";
		}

		// Artist, album and year are emptied in both cases, so their rows stay hidden in the
		// dialog.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.getDescription();
	}

	/**
	 * Used by CacheLoadTask. It is false without a bound cache or for a null or empty URI;
	 * otherwise it tells whether the cache's file for the URI exists on disk.
	 */
	boolean isCachedFileExisting(String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
	}

	/** Hands the given playlist to the audio service, keeping the current track if it is the same playlist. */
	void syncServicePlaylist(Playlist newPlaylist) {
		if(this.audioService != null && newPlaylist != null) {
			Playlist activePlaylist = this.audioService.getPlaylist();
			if(activePlaylist != null) {
				Playlist.prepareComparison();
				// When the player holds this very object, the index mapping is skipped. For any
				// other object, the new list must match it by isSamePlaylist, or nothing is handed
				// over.
				if(activePlaylist != this.playlist) {
					if(!activePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = activePlaylist.getCurrentIndex();
					// If the old list has no current index, or its current item is not the
					// player's item, that item is looked up in the new list, first as the same
					// item and then by URI.
					if(index == -1 || !AudioItem.isSameItem(activePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}

					// An index that was not found (-1) leaves the new list's current index
					// unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The player's state is copied in, so the list and context menu show what the
				// player is doing.
				newPlaylist.setPlayerState(this.audioService.getState());
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.refresh();
		}
	}

	static String formatTime(int position) {
		return TimeFormatter.formatTime(position);
	}

	void setTimeCurrent(String text) {
		// The view is looked up on first use and kept; a layout without it makes this do nothing.
		if(this.timeCurrent == null) {
			this.timeCurrent = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.timeCurrent != null) {
			this.timeCurrent.setText(text);
		}
	}

	/**
	 * Replaces any check that is still running; the cache receiver calls this once this screen's
	 * cache file is loaded.
	 */
	void startCacheLoad() {
		if(this.cacheLoadTask != null) {
			this.cacheLoadTask.cancel(true);
		}

		this.cacheLoadTask = new CacheLoadTask(this);
		if(this.cacheLoadTask != null) {
			this.cacheLoadTask.execute(new Void[0]);
		}
	}

	boolean isNewTrackHtml(String trackHtml) {
		// A null URI never counts as new.
		return trackHtml != null && ! trackHtml.equals(this.lastHtml);
	}

	/**
	 * position is used both as the playlist index and as the adapter position, which match while
	 * listOffset is 0.
	 */
	void playTrackAt(int position) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		AudioItem item = (AudioItem)this.getListAdapter().getItem(position);
		if(item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.refresh();
			this.audioService.setActive(true);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", position);
			if(this.cacheService != null) {
				int savedPosition = this.cacheService.getProgress(item.getUri());
				// Saved progress of 0 or more is sent as SEEK_TO, so a rewound track starts at 0;
				// a negative value sends no seek.
				if(savedPosition >= 0) {
					intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", savedPosition);
				}
			}

			this.startService(intent);
			// Dropping the view makes the next setTrackTitle look it up again.
			this.trackTitleView = null;
			// When no player is connected, the PLAY intent itself is used to bind, and
			// audioBinding is set so that onStop unbinds it.
			if(!this.audioConnected) {
				this.audioBinding = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			}

		}
	}

	/**
	 * Applies the mode to both player and playlist, stores its name as REPEAT_MODE in a shared
	 * preferences file, and shows msg in the reused toast when msg is non-empty; the menu items
	 * pass null, so they show nothing.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String msg) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if(this.playlist != null) {
			this.playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences settings = this.getSharedPreferences("com.evterio.khaibaharmp3.khaibaharvideos.SoundBoardActivity", Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(msg != null && msg.length() > 0 && msg != null && msg.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}

	}

	void setTrackTitle(String newText) {
		// statusText is stored even when the view is missing, so it is still saved by
		// onSaveInstanceState.
		this.statusText = newText;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null) {
			this.trackTitleView.setText(newText);
		}

	}

	/**
	 * Player connection. Once bound, the service takes over this playlist (keeping its current
	 * track when it plays the same list) and the list and options menu are redrawn.
	 */
	private static final class AudioServiceConnection implements ServiceConnection {
		private final Podcast16297 activity;

		AudioServiceConnection(Podcast16297 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Both connections read their service through CacheBinder.getService and cast it to
			// the expected service class.
			activity.audioService = (AudioService) ((CacheBinder) service).getService();
			activity.audioConnected = true;

			if(activity.playlist != null) {
				// The player's current track is carried into this playlist before the list
				// redraws; updateList may then start track 0.
				activity.syncServicePlaylist(activity.playlist);
				activity.updateList(activity.getListView());
			}

			// Rebuilds the menu, so the goto-current-track item reflects the bound player.
			activity.invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The framework calls this when the connection is lost, not on an ordinary unbind, so
			// after onStop audioService keeps its last value until onDestroy clears it.
			activity.audioService = null;
			activity.audioConnected = false;
		}
	}

	/**
	 * Cache connection. Once bound, the cache service is asked for this screen's own cache file,
	 * whose LOADED broadcast starts CacheLoadTask, and the adapter gets the cache as its state store.
	 */
	private static final class AudioCacheConnection implements ServiceConnection {
		private final Podcast16297 activity;

		AudioCacheConnection(Podcast16297 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			activity.cacheService = (AudioCacheService) ((CacheBinder) service).getService();
			activity.cacheConnected = true;
			activity.cacheService.requestCache("Podcast16297_cache.dat");

			if(activity.playlist != null) {
				activity.updateList(activity.getListView());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.cacheService = null;
			activity.cacheConnected = false;
		}
	}

	/**
	 * Callback of the progress timer, which this screen builds but never starts: hides the
	 * current time while the timer blinks it on.
	 */
	private static final class ProgressTimerCallback implements ProgressTimer.ICallback {
		private final Podcast16297 activity;

		ProgressTimerCallback(Podcast16297 activity) {
			this.activity = activity;
		}

		@Override
		public void onBlink(boolean on) {
			if(activity.timeCurrent != null) {
				activity.timeCurrent.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/**
	 * Redraws the list. Held in a field that nothing posts.
	 */
	private static final class RefreshRunnable implements Runnable {
		private final Podcast16297 activity;

		RefreshRunnable(Podcast16297 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

			if(adapter != null) {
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
		private final Podcast16297 activity;

		CacheLoadTask(Podcast16297 activity) {
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Void... nothing) {
			// Runs off the main thread over the playlist and both services as they are at that
			// moment; the task is passed both as itself and as the CachedFile check whose exists
			// method follows.
			return PlaylistCacheCheck.run(this, activity.playlist, activity.cacheService, activity.audioService, this);
		}

		@Override
		public boolean exists(String uri) {
			// Reads cacheService from the background thread and gives false once the cache is
			// unbound.
			return activity.isCachedFileExisting(uri);
		}

		@Override
		protected void onPostExecute(Boolean refreshList) {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

			// A cancelled task, a false result or a missing adapter leaves the list as it is.
			if(!isCancelled() && refreshList && adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Posted by postTrackInfo: fills the track info fields, closes the progress dialog and shows the
	 * track info dialog.
	 */
	private static final class TrackInfoRunnable implements Runnable {
		private final Podcast16297 activity;
		private final AudioItem item;
		private final TrackMetadata metadata;

		TrackInfoRunnable(Podcast16297 activity, AudioItem item, TrackMetadata metadata) {
			this.activity = activity;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			activity.setTrackInfo(item, metadata);
			// removeDialog, unlike dismissDialog, accepts a dialog that was never shown.
			activity.removeDialog(3);
			// Set before showDialog, so onPrepareDialog fills the fields and onSaveInstanceState
			// records the open dialog.
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * OK button of the track info dialog, which closes itself.
	 */
	private static final class InfoOkListener implements DialogInterface.OnClickListener {
		private final Podcast16297 activity;

		InfoOkListener(Podcast16297 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cleared, so onPrepareDialog and onSaveInstanceState treat the dialog as closed.
			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Back key on the track info dialog.
	 */
	private static final class InfoCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast16297 activity;

		InfoCancelListener(Podcast16297 activity) {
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
		private final Podcast16297 activity;

		ProgressCancelListener(Podcast16297 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if(activity.infoTask != null) {
				// cancel(true) may interrupt a fetch already running on its worker thread.
				activity.infoTask.cancel(true);
			}

			activity.infoTask = null;
			activity.infoItem = null;
		}
	}

	/**
	 * Restores the description's saved scroll position once the text is laid out.
	 */
	private static final class ScrollRestoreRunnable implements Runnable {
		private final Podcast16297 activity;
		private final ScrollView scrollView;

		ScrollRestoreRunnable(Podcast16297 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			// Uses trackInfoScrollY as restored in onCreate or as last saved.
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}

	/**
	 * Result of a live stream's status page. A page that gives no metadata is remembered in
	 * lastHtml, so the same page is not fetched again, and empty metadata is shown.
	 */
	private static final class HtmlLoadCallback implements TrackInfoTask.Callback {
		private final Podcast16297 activity;
		private final AudioItem item;

		HtmlLoadCallback(Podcast16297 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackMetadata metadata) {
			if(metadata == null) {
				activity.lastHtml = item.getUri();
				metadata = TrackMetadata.empty();
			}

			activity.postTrackInfo(item, metadata);
		}
	}

	/**
	 * Result of an asset's or remote file's tags; a failure shows empty metadata.
	 */
	private static final class TrackInfoLoadCallback implements TrackInfoTask.Callback {
		private final Podcast16297 activity;
		private final AudioItem item;

		TrackInfoLoadCallback(Podcast16297 activity, AudioItem item) {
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
	private static final class TrackInfoErrorRunnable implements Runnable {
		private final Podcast16297 activity;
		private final AudioItem item;

		TrackInfoErrorRunnable(Podcast16297 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			// Same steps as TrackInfoRunnable, with empty metadata, so the dialog shows the item's
			// title and description only.
			activity.setTrackInfo(item, TrackMetadata.empty());
			activity.removeDialog(3);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Posted when the progress dialog opens with no item to look up.
	 */
	private static final class NoTrackRunnable implements Runnable {
		private final Podcast16297 activity;

		NoTrackRunnable(Podcast16297 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Closes the progress dialog before the error toast appears.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the episode screen; run by the launch hook.
	 */
	private static final class IntentRunnable implements Runnable {
		private final Podcast16297 activity;
		private final Intent intent;

		IntentRunnable(Podcast16297 activity, Intent intent) {
			this.activity = activity;
			this.intent = intent;
		}

		@Override
		public void run() {
			// The intent carries TRACK_INDEX and CLEAR_TOP as set in onListItemClick.
			activity.startActivity(intent);
		}
	}
}
