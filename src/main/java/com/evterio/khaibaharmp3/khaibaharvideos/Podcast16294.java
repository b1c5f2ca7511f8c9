/*
 * List screen for one podcast playlist. The playlist is built from resource arrays or loaded by
 * the playlist manager service. onStart binds the player and cache services and registers four
 * broadcast receivers, and onStop releases them all. Row taps open the episode screen; the context
 * menu drives download, stream, play, pause, stop, rewind, delete, share and track info, while the
 * options menu handles stop, refresh, repeat and jumping to the current track. Results come back
 * through receivers and service connections that write the package-private fields shared here,
 * such as playlist, audioService, audioCache and cacheLoadTask.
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
import android.os.Build;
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

public class Podcast16294 extends SherlockListActivity implements View.OnClickListener {

    /**
     * File name under which the manager service loads and saves this playlist; loadPlaylist,
     * expandPlaylist and savePlaylist all pass this same name.
     */
    private static final String SAVED_FILENAME = "Podcast16294_playlist.json";

    /**
     * Shared by every instance. When false, the download items are left out of the context menu.
     */
    private static boolean downloadEnabled = true;

    private static ThemeHelper themeProvider = new ThemeHelper();

    /**
     * Current playlist. The playlist manager receiver replaces it, and the other receivers and the
     * connections read it.
     */
    Playlist playlist;

    SeekBar progressSeekBar;

    /**
     * Bound player service, or null before PlayerConnection connects and after a disconnect or
     * onDestroy.
     */
    AudioService audioService;

    /**
     * audioCacheBinding marks a bindService call still in flight and audioCacheBound a live
     * connection. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean audioCacheBinding;
    boolean audioCacheBound;
    AudioCacheService audioCache;

    /**
     * Receivers created and registered in onStart and unregistered and set to null in onStop; null
     * means not registered.
     */
    private Podcast16294$AudioCacheServiceReceiver cacheReceiver;
    private Podcast16294$AudioServiceReceiver audioServiceReceiver;
    private Podcast16294$SetRingtoneReceiver ringtoneReceiver;
    private Podcast16294$PlaylistManagerReceiver playlistReceiver;

    /**
     * Default play mode, read again from preferences on each onStart.
     */
    private PlayMode streamMode = PlayMode.STREAM;

    /**
     * A single Toast reused by setRepeatMode, so quick taps change its text rather than creating a
     * new toast each time.
     */
    private Toast toast = null;

    /**
     * Refresh action item. It stays null until the options menu is created, or when the screen
     * offers no refresh; showProgress and hideProgress put the spinner on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showProgress runs before the refresh item exists, so that onCreateOptionsMenu shows
     * the spinner later. It is saved across recreation together with needRefreshAction.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private TextView trackTitleView;

    private View trackInfoView;

    private ImageView backgroundView;

    /**
     * True while the track info dialog is open. onPrepareDialog fills the dialog only then, and
     * the flag is saved so the dialog comes back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched. It is set by the context menu's info request and
     * cleared by applyTrackMetadata or a cancel.
     */
    AudioItem pendingItem;
    /**
     * Texts for the track info dialog, written by setTrackInfo and saved in onSaveInstanceState; a
     * null or empty one hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info description, saved with the instance and restored
     * by ScrollRestoreRunnable.
     */
    int trackInfoScrollY;
    private String statusText;
    /**
     * Added to every list position to get the playlist index; with offset 0, row 3 is track 3.
     */
    private int listOffset;
    /**
     * List scroll state saved in onSaveInstanceState, read back in onRestoreInstanceState and
     * applied once in onResume.
     */
    private Parcelable listState;
    private boolean retainingConfig;

    /**
     * Whether the playlist goes through the manager service (load or expand) instead of being
     * built directly in onCreate. It decides whether a refresh action exists and whether onStop
     * saves the playlist.
     */
    private boolean playlistExpandable;

    boolean scrollToCurrentPending;

    TextView timeCurrentView;

    /**
     * Cache check started by the cache receiver. It is cancelled before a new one starts and in
     * onStop.
     */
    CacheLoadTask cacheLoadTask;

    PlaylistListener stateStore;

    /**
     * Running track info lookup, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Index handed to ActionBarHelper for the title and for the fallback share text.
     */
    int selectedIndex = -1;

    /**
     * These three flags gate context menu groups 1 to 3 (ringtone, notification and alarm) in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled adds the share item to the row context menu. shareMenuEnabled keeps the share
     * action provider in the options menu; otherwise that item is removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;

    /**
     * serviceBound is set by PlayerConnection once it connects, and bindRequested marks a bind
     * already asked for. Together they prevent a second bind and tell onStop whether to unbind.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each connection object is reused for every bind and unbind, so unbindService receives the
     * same object that bindService got.
     */
    private ServiceConnection playerConnection = new PlayerConnection(this);
    private ServiceConnection cacheConnection = new CacheConnection(this);

    boolean startedOnce = false;

    /**
     * Created together with the activity on the main thread. Runnables posted to it from lookup
     * callbacks therefore touch dialogs and views on that thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Compared by isNewHtml and saved under LastBad7Html, so a stream that gave no metadata is
     * still skipped after recreation.
     */
    volatile String lastHtml;

    private ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerListener(this));

    Runnable refreshRunnable = new RefreshRunnable(this);

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // The hooks run before the default back handling, which finishes the activity.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final android.view.View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and asks it to play the playlist's current
            // index, or index 0 when there is no playlist. It sends player type 2, the same type
            // that bindAudioService sends.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service.
                // Otherwise only the playlist's own cursor moves, and the list is redrawn to show
                // the new current row.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());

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
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceMode.MANUAL);

                        BaseAdapter adapter = (BaseAdapter) getListAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                ShuffleMode currentShuffle = getShuffleMode();
                ShuffleMode newShuffle = ShuffleMode.SEQUENTIAL;
                String toastMessage;

                if (currentShuffle == ShuffleMode.SEQUENTIAL) {
                    newShuffle = ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffle = ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. It starts
                // from the service's mode, or from OFF when the service is not bound, and each
                // step shows its toast through setRepeatMode.
                RepeatMode currentMode = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
                RepeatMode newMode = RepeatMode.OFF;

                switch (currentMode) {
                    case OFF:
                        newMode = RepeatMode.ONE_TRACK;

                        String toastMessage = getString(R.string.repeating_current_song);

                        setRepeatMode(newMode, toastMessage);
                        break;
                    case ONE_TRACK:
                        newMode = RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, toastMessage);
                        break;
                    case ALL_TRACKS:
                        newMode = RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, toastMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Each item carries the action as its group id and the row position as its item id, as
        // onCreateContextMenu adds them.
        boolean result = true;
        int id = item.getItemId();

        // Items with id -1 are left to the default handling.
        if (id == -1) {
            result = super.onContextItemSelected(item);
        } else {
            // Turns the row position into a playlist index; row 2 with offset 0 is track 2.
            id += listOffset;

            int groupId = item.getGroupId();

            switch (groupId) {
                // Groups 1 to 3 set the row's track as ringtone, notification or alarm sound, each
                // only when its flag is on.
                case 1:
                    if (ringtoneEnabled) {
                        playTrack(id, RingtoneManager.TYPE_RINGTONE);
                    }

                    break;
                case 2:
                    if (notificationEnabled) {
                        playTrack(id, RingtoneManager.TYPE_NOTIFICATION);
                    }

                    break;
                case 3:
                    if (alarmEnabled) {
                        playTrack(id, RingtoneManager.TYPE_ALARM);
                    }

                    break;
                case 4:
                    // Shares one plain-text line describing the row's track with any app that
                    // accepts it; a missing playlist or item shows a toast instead.
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);

                            if (audioItem != null) {
                                String subject = describeItem(audioItem);

                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to,
                                            ActionBarHelper.getTitle(this, selectedIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                case 6:
                    // Track info: the item is remembered in pendingItem and the progress dialog
                    // opens. Preparing dialog 3 in onPrepareDialog then starts the lookup for that
                    // item.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            audioItem.getTrackType().isLiveStream();
                            this.pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                // Download and play. A bound cache is asked directly. Otherwise a DOWNLOAD intent
                // with AUTOPLAY true starts the cache service, and its DOWNLOADED broadcast later
                // makes the cache receiver start that track.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        // Live streams and items that cannot be downloaded are skipped.
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.getTrackType().isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.downloadAudio(
                                        audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }

                    break;
                // Plain download: the same two paths as group 11, but with autoplay false, so the
                // track is only stored.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.getTrackType().isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.downloadAudio(
                                        audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                case 13:
                    // Cancelling needs a bound cache; with none, the request is dropped.
                    if (playlist != null && audioCache != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            audioCache.cancelDownload(
                                    audioItem.getUri());
                        }
                    }

                    break;
                // Groups 14 (stream) and 15 (play) both start the row's track through
                // playTrack(int).
                case 14:
                    playTrack(id);
                    break;
                case 15:
                    playTrack(id);
                    break;
                // Pause, and stop below, act only on the row that is the current track while the
                // service holds this same playlist. refresh and setActive run first so the service
                // acts on that playlist.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);

                        if (isCurrent) {
                            ((audioService)).refresh();
                            ((audioService)).setActive(true);

                            Intent intent = new Intent(
                                    ((audioService)).getPauseAction(),
                                    null, this, ((audioService)).getClass());

                            startService(intent);
                        }
                    }

                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);

                        if (isCurrent) {
                            ((audioService)).refresh();
                            ((audioService)).setActive(true);

                            Intent intent = new Intent(
                                    ((audioService)).getStopAction(),
                                    null, this, ((audioService)).getClass());

                            startService(intent);
                        }
                    }

                    break;
                // Rewinding the current row seeks the player to 0 and clears its saved cache
                // position. For any other row only the saved position is cleared, so playTrack no
                // longer resumes it from there. The list is redrawn in both cases.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        boolean listAdapterNeedsUpdate = false;

                        if (isCurrent) {
                             ((audioService)).refresh();
                             ((audioService)).setActive(true);
                             ((audioService)).seekTo(0);

                             if (audioCache != null) {
                                 audioCache.setProgress(
                                         playlist.getUri(id), 0);
                             }

                             listAdapterNeedsUpdate = true;
                        } else if (audioCache != null) {
                            audioCache.setProgress(
                                    playlist.getUri(id), 0);

                            listAdapterNeedsUpdate = true;
                        }

                        if (listAdapterNeedsUpdate) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // Delete goes to a bound cache, or otherwise out as a DELETE intent; the DELETED
                // broadcast then shows the deleted-file toast.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            if (audioCache != null) {
                                audioCache.deleteItem(
                                        audioItem.getUri());
                            } else {
                                Intent intent = new Intent(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }

                    break;
                // Unknown groups return the default result straight away, without touching result.
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        int selection = this.selectedIndex;

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, true,
                    themeProvider.resolveTheme(this, "classic"));
            ActionBarHelper.setTitle(actionBar, R.string.Podcast16294_activity_title);
        }

        ListView listView = getListView();

        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        View frostingView = findViewById(R.id.background_frosting);

        if (frostingView != null) {
            // ARGB 0x7F333333 is dark grey at about half opacity laid over the background.
            frostingView.setBackgroundColor(0x7F333333);
        }

        boolean needToFetchTrackInfo = false;

        // Restores what onSaveInstanceState wrote. Track info must be fetched again when a lookup
        // was pending or the info dialog was open.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            String logMessage = "got mLastBad7Html: " + this.lastHtml;
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needToFetchTrackInfo = (this.pendingItem != null ? true : this.showingTrackInfo);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");

            // A saved status line is written back to the title view at once.
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.scrollToCurrentPending = false;

        // When the manager is neither loading nor expanding, the screen decides here how to get
        // its playlist. Expandable track arrays go through the manager service, whose broadcast
        // fills the list later; other playlists are built here in one step.
        if (!Podcast16294_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16294_track_types,
                    R.array.Podcast16294_track_files);

            if (this.playlistExpandable) {
                // The refresh action is offered. When track info is showing or about to be
                // fetched, the maximum age passed is 0 instead of DAY_IN_MILLIS (86,400,000 ms).
                this.needRefreshAction = true;
                // A saved playlist may be up to one day old
                loadPlaylist((!this.showingTrackInfo && !needToFetchTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the playlist directly from the four resource arrays, with the asset
                // folder, manual expansion and repeat off, and binds it to the list at once.
                this.playlist = new PlaylistExpander(this)
                        .setFolder("Podcast16294/podcast_playlist_538926_454869_16294").setTracks(
                                this, R.array.Podcast16294_track_files,
                                R.array.Podcast16294_track_titles,
                                R.array.Podcast16294_track_descriptions,
                                R.array.Podcast16294_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294_Episode")
                        .build();
                setupListAdapter(listView);
            }
        } else {
            // A load or expansion is already running. Only a fresh start recomputes the flags,
            // because a recreated screen already got them from the saved state; the spinner is
            // shown again while expanding, and the manager's broadcast delivers the playlist.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast16294_track_types, R.array.Podcast16294_track_files);
                this.needRefreshAction = playlistExpandable;
            }

            if (Podcast16294_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.attachAds(this, (LinearLayout) findViewById(R.id.contentLayout));
        ScreenHelper.setup(this);

        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the share text for an item: "title (album, artist, date) uri", leaving out empty
     * parts, or just the URI when there is no title. For example, title Ep1, artist Ann, no album
     * or date, and URI u give "Ep1 (Ann) u". The result is always wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.getTitle();

            if (title != null && title.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getDate();
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    String extra = title + " (";

                    if (haveAlbum) {
                        extra += album;

                        if (haveArtist) {
                            extra += ", " + artist;
                        }

                        if (haveYear) {
                            // The date string is parsed by DateParser and shown as a date with
                            // abbreviated month and weekday names.
                            extra += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        extra += artist;

                        if (haveYear) {
                            extra += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        extra += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    extra += ")";
                    title = extra;
                }

                // A non-empty title is separated from the URI by one space.
                if (title.length() > 0) {
                    title += " ";
                }

                description = title + item.getUri();
            } else {
                String filename = item.getUri();

                if (filename != null && filename.length() > 0) {
                    description = item.getUri();
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Items are added with the action code as group id and info.position as item id, and
        // onContextItemSelected adds listOffset to that position again.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;

        // Rows outside the playlist get no menu at all. When the cache service is not bound, only
        // the share item is offered.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCache != null) {
                // Remote, downloadable tracks not yet in the cache: download, cancel, stream,
                // pause, stop and rewind are offered according to cache and player status.
                if ((item != null && item.isDownloadable()
                        && !item.isLocal() && !audioCache.isCached(item.getUri()))) {
                    if (downloadEnabled) {
                        String uriString = item.getUri();
                        CacheStatus status;
                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing. Download-and-play is also left out while the track streams.
                        boolean showDownloadMenuItem = audioCache != null
                                && (status = audioCache.getStatus(uriString)) != CacheStatus.QUEUED
                                && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED
                                && status != CacheStatus.PLAYING;

                        if (showDownloadMenuItem) {
                            if (audioCache.getStatus(item.getUri()) != CacheStatus.STREAMING) {
                                menu.add(11, info.position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, info.position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    String uriString = item.getUri();
                    boolean showCancelDownloadMenuItem = audioCache != null
                            && audioCache.getStatus(uriString) == CacheStatus.DOWNLOADING;

                    if (showCancelDownloadMenuItem) {
                        menu.add(13, info.position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    uriString = item.getUri();

                    CacheStatus cacheStatus;
                    // Stream is offered only when the cache is not streaming, downloading, holding
                    // or playing the track already.
                    boolean canStream = audioCache != null
                            && (cacheStatus = audioCache.getStatus(uriString)) != CacheStatus.STREAMING
                            && cacheStatus != CacheStatus.DOWNLOADING
                            && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING;

                    if (canStream) {
                        menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause and stop appear only for the row that is the current track while the
                    // service holds this same playlist; rewind also needs a position past 0.
                    boolean isControlled = (audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(index);
                    if (isControlled && audioService.isPlaying()) {
                        menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                    }

                    if (isControlled
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, info.position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For other rows, rewind appears when the cache remembers a position past
                        // 0.
                        if (audioCache.getProgress(item.getUri()) > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Local, cached or non-downloadable tracks: play, pause, stop and rewind
                    // follow the playlist's player state, and delete is added for cached files.
                    boolean isControlled = (audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(index);
                    PlayerState playerState = playlist.getPlayerState();

                    // Play is offered unless this row is the current track and is playing.
                    if (!isControlled || playerState != PlayerState.Playing) {
                        menu.add(15, info.position, 0, R.string.audio_context_menu_play);
                    }

                    if (isControlled) {
                        // Pause also appears while preparing, and stop appears whenever the player
                        // is not stopped.
                        if (playerState == PlayerState.Playing
                                || playerState == PlayerState.Preparing) {
                            menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                        }

                        if (playerState != PlayerState.Stopped) {
                            menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCache.getProgress(
                                item.getUri()) > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    if (item != null && audioCache.isCached(
                            item.getUri())) {
                        menu.add(19, info.position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids: 0 comes from DialogFactory, 2 is the track info dialog and 3 is the
        // indeterminate progress dialog shown while track info loads.
        Dialog dialog;
        ProgressDialog progressDialog;
        AlertDialog.Builder builder;

        switch (id) {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            case 2:
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new OkClickListener(this))
                        .setOnCancelListener(new DialogCancelListener(this)).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();

        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When enabled, the share action provider receives the current share text; otherwise the
        // share item is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();

                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.setupMenu(menuInflater, menu, true);

        // The refresh item exists only when needRefreshAction is set. A spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady) {
                showProgress();
            }
        } else {
            this.refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();

        AudioService service = audioService;

        // A running track info lookup is cancelled and dropped. The background view's drawables
        // are released along with the reference to it.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        audioService = null;

        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onListItemClick(ListView parent, View view, int position, long id) {
        // Opens the episode screen for the tapped track with TRACK_INDEX set.
        // FLAG_ACTIVITY_CLEAR_TOP brings an episode screen already in the task to the top and
        // closes those above it.
        int index = position + listOffset;

        if (index >= 0) {
            Intent intent = new Intent(this, Podcast16294_Episode.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);

            // The playlist is published through the manager's static holder before the launch,
            // which goes through ActivityHooks.launch with IntentRunnable.
            Podcast16294_PlaylistManager.setCurrentPlaylist(this.playlist);
            ActivityHooks.launch(this, new IntentRunnable(this, intent));
        }

        super.onListItemClick(parent, view, position, id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }

                result = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);
                result = true;
                break;
            // Refresh stores the scroll position and player state, then re-expands the playlist
            // through the manager; the spinner runs until PLAYLIST_EXPANDED or an expansion error.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                result = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                result = true;
                break;
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            }
            // Repeat choices from the options menu change the mode without a toast, and only when
            // a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;
            case R.id.goto_current_track:
                // Jumping to the current track needs the service to hold this playlist and the
                // playlist to have a current index; otherwise a toast says there is none.
                if (playlist != null && audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();

                    if (isPlayingPlaylist && trackIndex != -1) {
                        Intent episodeIntent = new Intent(this, Podcast16294_Episode.class);

                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast16294_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                result = true;
                break;
            default:
                break;
        }

        // Items not handled here go to ActionBarHelper and then to the default handling.
        return (result ? true : (ActionBarHelper.handleMenuItem(this, item) ? true
                : super.onOptionsItemSelected(item)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        // Scroll position and player state are written on every pause, so setupListAdapter can
        // restore the list later.
        savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The dialog is filled only while showingTrackInfo is set. Artist, album, year, shoutcast
        // and description each hide their heading, line and text when empty, so only rows with
        // content show.
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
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

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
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

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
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

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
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

                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scrollView != null) {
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
        } else if (id == 3) {
            // Preparing the progress dialog starts the lookup for pendingItem. Every path below
            // ends in applyTrackMetadata, the fallback or the error runnable, each of which
            // removes this dialog.
            AudioItem trackInfoItem = this.pendingItem;

            if (trackInfoItem != null) {
                String uriString = trackInfoItem.getUri();

                // A live stream fetches its status page unless this URI already gave no metadata;
                // in that case empty metadata is shown at once.
                if (trackInfoItem.getTrackType().isLiveStream()) {
                    if (isNewHtml(uriString)) {
                        this.pendingItem = trackInfoItem;
                        HtmlCallback callback = new HtmlCallback(this, trackInfoItem);
                        HtmlLoadTask htmlTask = new HtmlLoadTask(callback);

                        this.trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{trackInfoItem.getUri()});
                    } else {
                        applyTrackMetadata(trackInfoItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingItem = trackInfoItem;

                    LoadCallback loadCallback = new LoadCallback(this,
                            trackInfoItem);

                    boolean isAsset = trackInfoItem.isAsset();

                    // Bundled tracks are opened from assets under the playlist folder. For
                    // example, URI ep1.mp3 with folder F opens F/ep1.mp3. If the asset cannot be
                    // opened, the item is shown without tags.
                    if (isAsset) {
                        AssetLoadTask assetTask = new AssetLoadTask(
                                loadCallback);

                        this.trackInfoTask = assetTask;

                        AssetFileDescriptor fd = null;

                        try {
                            String filename = trackInfoItem.getUri();
                            String folder = playlist != null ? playlist.getFolder()
                                    : "Podcast16294/podcast_playlist_538926_454869_16294";

                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            fd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler
                                        .post(new FallbackRunnable(this, trackInfoItem));
                            }
                        }
                    } else {
                        // Any other track is read from its URI by RemoteLoadTask.
                        RemoteLoadTask remoteTask = new RemoteLoadTask(
                                loadCallback);

                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackInfoItem.getUri()});
                    }
                }
            } else {
                // With no pending item, for example after a cancel, the dialog closes and an error
                // toast appears.
                if (mainHandler != null) {
                    mainHandler.post(new ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when the service holds this playlist and the
        // playlist has a current index. The invalidateOptionsMenu calls after binding or loading
        // make this check run again.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);

        if (menuItem != null) {
            if (playlist != null && audioService != null) {
                boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                visible = visible && index != -1;
                menuItem.setVisible(visible);
            } else {
                menuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable list re-reads the manager's status. An expanded list is
        // expanded again, and a saved one is reloaded with a one-day maximum age.
        if (this.playlistExpandable) {
            ActivityHooks.onRestart();

            PlaylistStatus playlistStatus = Podcast16294_PlaylistManager
                    .readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The saved list state is applied once and then dropped, so later resumes keep the current
        // scroll.
        if (this.listState != null) {
            getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        ActivityHooks.onResume(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);

        // A pending lookup is saved so that onCreate fetches the track info again.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The description's scroll offset is read from the open dialog before saving.
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), selectedIndex);
        this.streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding happens on every start because onStop unbinds. Each receiver is created and
        // registered only while its field is null, and onStop sets the fields back to null, so
        // each start registers each receiver once.
        bindAudioService();

        if (!this.audioCacheBound) {
            if (!this.audioCacheBinding) {
                // Binding with BIND_AUTO_CREATE creates the cache service if needed;
                // CacheConnection sets audioCacheBound once it connects.
                this.audioCacheBinding = true;

                Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START",
                        null, this, AudioCacheService.class);

                bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new Podcast16294$AudioCacheServiceReceiver(this);

            if (this.cacheReceiver != null) {
                registerAppReceiver(this.cacheReceiver, filter);
            }
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");

            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Podcast16294$AudioServiceReceiver(this);

            if (this.audioServiceReceiver != null) {
                registerAppReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Podcast16294$SetRingtoneReceiver(this);

            if (this.ringtoneReceiver != null) {
                registerAppReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Podcast16294$PlaylistManagerReceiver(this);

            if (this.playlistReceiver != null) {
                registerAppReceiver(this.playlistReceiver, filter);
            }
        }
    }

    /**
     * From Android 13 (API 33) the receiver is registered as not exported, so only broadcasts from
     * this app reach it; older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable) {
            if (!Podcast16294_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        // Unbinds when bound or still binding, and clears both flags so the next onStart binds
        // again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

        if (adapter != null) {
            // The adapter stops using the cache as its state store; setupListAdapter attaches it
            // again after the cache reconnects.
            adapter.setStateStore(null);
        }

        if (this.audioCacheBound || this.audioCacheBinding) {
            unbindService(this.cacheConnection);
            this.audioCacheBound = false;
            this.audioCacheBinding = false;
        }

        if (this.cacheReceiver != null) {
            unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        trackTitleView = null;
        this.progressSeekBar = null;
        // Clears the spinner together with any pending request to show it.
        hideProgress();

        ActivityHooks.onStop(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /**
     * True only when the service and a playlist both exist and the service's playlist is the same
     * as this one. The receivers and the previous and next buttons use it to decide who acts.
     */
    final boolean isPlayingPlaylist() {
        boolean playingPlaylist = (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));

        return playingPlaylist;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the given maximum age. The
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.action.LOAD",
                null, this, Podcast16294_PlaylistManager.class);

        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
                SAVED_FILENAME);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Publishes a playlist with this screen's folder and modes but no tracks set through the
     * manager's static holder. It then asks the manager to fill it from the four resource arrays
     * and save it under SAVED_FILENAME, with the spinner running until the answer arrives.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
                "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast16294_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist expandedPlaylist = expander
                .setFolder("Podcast16294/podcast_playlist_538926_454869_16294")
                .setExpandMode(ExpandMode.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294_Episode")
                .build();

        if (expandedPlaylist != null) {
            Podcast16294_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast16294_track_files);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast16294_track_titles);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast16294_track_descriptions);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast16294_track_types);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
                    SAVED_FILENAME);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            showProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
                    .show();

            ListView listView = getListView();

            setupListAdapter(listView);
        }
    }

    /**
     * Publishes the playlist to the manager's static holder before the SAVE request goes out with
     * the file name.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
                "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16294.PlaylistManager.action.SAVE",
                null, this, Podcast16294_PlaylistManager.class);

        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
                SAVED_FILENAME);
        Podcast16294_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes index the playlist's current track, hands the playlist to the service and starts
     * playback there. Playback resumes from the cache's saved position when that is 0 or more, and
     * the service is bound if it is not yet.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter row at the same index supplies the item.
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", index);

            if (audioCache != null) {
                int savedPosition = (audioCache)
                        .getProgress(audioItem.getUri());

                if (savedPosition >= 0) {
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO",
                            savedPosition);
                }
            }

            startService(intent);
            // Clearing the cached title view makes setStatusText look it up again.
            this.trackTitleView = null;

            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Binds at most once between onStart and onStop: bindRequested stays set until onStop clears
     * it, and PlayerConnection sets serviceBound once connected.
     */
    final void bindAudioService() {
        if (!this.serviceBound) {
            if (!this.bindRequested) {
                this.bindRequested = true;

                Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START",
                        null, this, AudioService.class);

                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The first call creates the adapter; later calls swap in the current playlist and reattach
     * the cache as state store. In both cases the list scrolls back to the row and offset that
     * savePlaybackState stored. For example, row 7 with top -20 shows row 7 shifted 20 px above
     * the top edge.
     */
    void setupListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, this.playlist,
                        this.audioCache, R.layout.podcast_list_row_podcast16294));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);

                    if (audioCache != null) {
                        playlistAdapter.setStateStore(this.audioCache);
                    }
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);

                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (this.scrollToCurrentPending && this.playlist != null && audioService != null) {
                boolean samePlaylist = this.playlist
                        .isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                this.scrollToCurrentPending = false;
            }
        }
    }

    /**
     * Removes the spinner from the refresh item and drops any request to show it later.
     */
    final void hideProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Shows the spinner on the refresh item; if the menu does not exist yet, it marks the spinner
     * for onCreateOptionsMenu.
     */
    private void showProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Kept in statusText so the line is saved and shown again after recreation.
     */
    void setStatusText(String text) {
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Stores the first visible row and its top offset in this activity's private preferences, plus
     * the playlist's player state name and current track when a playlist exists.
     */
    private void savePlaybackState() {
        ListView listView = getListView();

        int listIndex = listView.getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        // A list with no rows has no child view, which gives offset 0.
        int listTop = (topView == null ? 0 : topView.getTop());

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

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
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
     * shared preferences file. A null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode playMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(playMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(playMode);
        }

        SharedPreferences settings = getSharedPreferences(
                "com.evterio.khaibaharmp3.khaibaharvideos.SoundBoardActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", playMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                ((toast)).setText(toastMessage);
                ((toast)).show();
            }
        }
    }

    /**
     * Display name for the three RingtoneManager types; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName = "";

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);

                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);

                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);

                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    /**
     * Asks SetRingtoneService to install the track as ringtone, notification or alarm sound. It
     * needs mounted external storage, a valid item that is not a live stream and, for ringtones, a
     * phone radio; each refusal shows its own toast.
     */
    private void playTrack(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                boolean isItemSelected = playlist.isValidIndex(index);
                AudioItem audioItem = null;

                if (isItemSelected) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    boolean isLiveStream = audioItem.getTrackType().isLiveStream();

                    // Cannot set ringtone to live broadcast
                    if (isLiveStream) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager)
                                getSystemService(Context.TELEPHONY_SERVICE);
                        boolean cellularConnection = false;

                        // A device without a telephony manager counts as cellular; only phone type
                        // NONE blocks ringtones.
                        if (telephonyManager == null
                                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                            cellularConnection = true;
                        }

                        if (!cellularConnection
                                && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);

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
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }

    }

    final ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            } else if (audioService != null) {
                shuffleMode = (audioService)
                        .getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * While the service is active, the share text is the listening_to line for its now-playing
     * text (unless that is the no_track text), followed by the current item's URI. Otherwise it
     * describes the playlist's current item. When both give nothing, it is listening_to with the
     * screen title.
     */
    private Intent createShareIntent() {
        String title = "";

        if (audioService != null
                && audioService.isActive()) {
            String station = (audioService)
                    .getNowPlayingText();

            if (station != null && station.length() > 0
                    && !station.equals(getString(R.string.no_track))) {
                title = getString(R.string.listening_to, station);
            }

            AudioItem audioItem = (audioService)
                    .getCurrentItem();

            if (audioItem != null) {
                if (title.length() > 0) {
                    title += " ";
                }

                title += audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            title = describeItem(playlist.getCurrentItem());
        }

        String text;

        if (title.length() == 0) {
            text = getString(R.string.listening_to,
                    ActionBarHelper.getTitle(this, this.selectedIndex));
        } else {
            text = title;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        return intent;
    }

    /**
     * True for a non-null URI that differs from the one remembered in lastHtml.
     */
    boolean isNewHtml(String html) {
        boolean isNew = (html != null && !html.equals(lastHtml));

        return isNew;
    }

    /**
     * Used by CacheLoadTask. Returns false when the cache is not bound or the URI is null or
     * empty.
     */
    boolean isCachedFileAvailable(String uri) {
        return audioCache != null && uri != null && uri.length() > 0
                && new File(audioCache.getFilePath(uri)).exists();
    }

    /**
     * Clears the lookup state at once, so a saved state no longer asks for a refetch, and leaves
     * the dialog work to ApplyMetadataRunnable on the main thread.
     */
    void applyTrackMetadata(final AudioItem item, final TrackMetadata trackInfo) {
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new ApplyMetadataRunnable(this, item, trackInfo));
        }
    }

    /**
     * With real metadata, the title gets the song title after a blank line, such as Show, two line
     * separators, then Song. The shoutcast text then lists online state, current and unique
     * listeners, peak, maximum and bitrate on separate lines. Otherwise the title is the item's
     * own and the shoutcast text is empty. Artist, album and year are always cleared.
     */
    void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.getTitle();
            }

            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else {
            this.trackInfoTitle = item.getTitle();
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.getDescription();
    }

    // Hands the given playlist to the audio service, keeping the service's
    // current track selected when it belongs to the same playlist.
    void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                // Playlist.prepareComparison runs before any comparison.
                Playlist.prepareComparison();

                // When the service already holds this screen's playlist object, only the player
                // state is copied. Another playlist object is accepted only if it is the same
                // playlist. Its current index is kept when that entry is still the service's
                // current item; otherwise the current item is looked up in the new list, first as
                // an item and then by URI.
                if (oldPlaylist != this.playlist) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int oldIndex = oldPlaylist.getCurrentIndex();

                    if (oldIndex == -1
                            || !AudioItem.isSameItem(oldPlaylist.getItem(oldIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();

                        if (oldItem != null) {
                            oldIndex = newPlaylist.indexOf(oldItem);

                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(oldItem.getUri());
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }

                // The new playlist takes over the service's player state, so the list rows show
                // that state.
                newPlaylist.setPlayerState(audioService.getState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Player connection. Once bound, the service takes over this playlist (keeping its current
     * track when it plays the same list) and the list and options menu are redrawn.
     */
    private static final class PlayerConnection implements ServiceConnection {
        private final Podcast16294 activity;

        PlayerConnection(Podcast16294 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            activity.audioService = (AudioService) ((CacheBinder) service).getService();
            activity.serviceBound = true;

            if (activity.playlist != null) {
                activity.updateServicePlaylist(activity.playlist);
                activity.setupListAdapter(activity.getListView());
            }

            activity.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bindRequested stays set after a disconnect, so bindAudioService does not bind again
            // until onStop clears it.
            activity.audioService = null;
            activity.serviceBound = false;
        }
    }

    /**
     * Cache connection. Once bound, the cache service is asked for this screen's own cache file,
     * whose LOADED broadcast starts CacheLoadTask, and the adapter gets the cache as its state
     * store.
     */
    private static final class CacheConnection implements ServiceConnection {
        private final Podcast16294 activity;

        CacheConnection(Podcast16294 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            activity.audioCache = (AudioCacheService) ((CacheBinder) service).getService();
            activity.audioCacheBound = true;
            activity.audioCache.requestCache("Podcast16294_cache.dat");

            // Without a playlist yet, setupListAdapter runs later when the manager delivers one,
            // and it then picks up audioCache.
            if (activity.playlist != null) {
                activity.setupListAdapter(activity.getListView());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioCache = null;
            activity.audioCacheBound = false;
        }
    }

    /**
     * Callback of the progress timer, which this screen builds but never starts: shows or hides
     * the current time while it blinks.
     */
    private static final class ProgressTimerListener implements ProgressTimer.ICallback {
        private final Podcast16294 activity;

        ProgressTimerListener(Podcast16294 activity) {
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
     * Redraws the list. Held in refreshRunnable, which nothing posts.
     */
    private static final class RefreshRunnable implements Runnable {
        private final Podcast16294 activity;

        RefreshRunnable(Podcast16294 activity) {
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
     * Started by the cache receiver once this screen's cache file is loaded. Clears downloaded
     * flags whose file is gone, hands queued items to the downloader, resets PLAYING and
     * STREAMING marks the service is no longer on and marks the service's current item, then
     * redraws the list if anything changed. onStop cancels it.
     */
    static final class CacheLoadTask extends AsyncTask<Void, Void, Boolean>
            implements PlaylistCacheCheck.CachedFile {
        private final Podcast16294 activity;

        CacheLoadTask(Podcast16294 activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            // Runs PlaylistCacheCheck in the background; the result says whether the list needs
            // redrawing.
            return PlaylistCacheCheck.run(this, activity.playlist, activity.audioCache, activity.audioService, this);
        }

        @Override
        public boolean exists(String uri) {
            return activity.isCachedFileAvailable(uri);
        }

        @Override
        protected void onPostExecute(Boolean refreshList) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

            // A cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && refreshList && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Posted by applyTrackMetadata: fills the track info fields, closes the progress dialog and
     * shows the track info dialog.
     */
    private static final class ApplyMetadataRunnable implements Runnable {
        private final Podcast16294 activity;
        private final AudioItem item;
        private final TrackMetadata metadata;

        ApplyMetadataRunnable(Podcast16294 activity, AudioItem item, TrackMetadata metadata) {
            this.activity = activity;
            this.item = item;
            this.metadata = metadata;
        }

        @Override
        public void run() {
            activity.setTrackInfo(item, metadata);
            // removeDialog, unlike dismissDialog, accepts a dialog that was never shown.
            activity.removeDialog(3);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * OK button of the track info dialog, which closes itself.
     */
    private static final class OkClickListener implements DialogInterface.OnClickListener {
        private final Podcast16294 activity;

        OkClickListener(Podcast16294 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.showingTrackInfo = false;
        }
    }

    /**
     * Back key on the track info dialog.
     */
    private static final class DialogCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast16294 activity;

        DialogCancelListener(Podcast16294 activity) {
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
        private final Podcast16294 activity;

        ProgressCancelListener(Podcast16294 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (activity.trackInfoTask != null) {
                activity.trackInfoTask.cancel(true);
            }

            activity.trackInfoTask = null;
            activity.pendingItem = null;
        }
    }

    /**
     * Restores the description's saved scroll position once the text is laid out.
     */
    private static final class ScrollRestoreRunnable implements Runnable {
        private final Podcast16294 activity;
        private final ScrollView scrollView;

        ScrollRestoreRunnable(Podcast16294 activity, ScrollView scrollView) {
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
     * lastHtml, so isNewHtml skips it next time, and empty metadata is shown.
     */
    private static final class HtmlCallback implements TrackInfoTask.Callback {
        private final Podcast16294 activity;
        private final AudioItem item;

        HtmlCallback(Podcast16294 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata metadata) {
            if (metadata == null) {
                activity.lastHtml = item.getUri();
                metadata = TrackMetadata.empty();
            }

            activity.applyTrackMetadata(item, metadata);
        }
    }

    /**
     * Result of an asset's or remote file's tags; a failure shows empty metadata.
     */
    private static final class LoadCallback implements TrackInfoTask.Callback {
        private final Podcast16294 activity;
        private final AudioItem item;

        LoadCallback(Podcast16294 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata metadata) {
            activity.applyTrackMetadata(item, metadata != null ? metadata : TrackMetadata.empty());
        }
    }

    /**
     * Posted when the asset cannot be opened: the track info dialog is shown from the item
     * alone.
     */
    private static final class FallbackRunnable implements Runnable {
        private final Podcast16294 activity;
        private final AudioItem item;

        FallbackRunnable(Podcast16294 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.setTrackInfo(item, TrackMetadata.empty());
            activity.removeDialog(3);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Posted when the progress dialog opens with no item to look up.
     */
    private static final class ErrorRunnable implements Runnable {
        private final Podcast16294 activity;

        ErrorRunnable(Podcast16294 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the episode screen; run by ActivityHooks.launch.
     */
    private static final class IntentRunnable implements Runnable {
        private final Podcast16294 activity;
        private final Intent intent;

        IntentRunnable(Podcast16294 activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }

        @Override
        public void run() {
            activity.startActivity(intent);
        }
    }
}
