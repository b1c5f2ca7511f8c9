/*
 * Runs the list screen for one podcast playlist: it gets the playlist, shows it through a
 * PlaylistAdapter, and drives an AudioService for playback and an AudioCacheService for downloads
 * and saved positions. In onCreate the playlist is either built at once from resource arrays or,
 * when expandable, requested from the playlist manager service, whose broadcasts set it later.
 * onStart binds both services and registers four receivers, and onStop undoes all of that. The
 * service connections, receivers and helper runnables reach back into package-private fields such
 * as playlist, playerService and cacheService, which are the state they share. Track info is
 * fetched in the background behind a working dialog and survives recreation through saved instance
 * state.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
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

public class Podcast16291 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Static, so it holds for every instance; when false the context menu offers no download
     * entries.
     */
    private static boolean downloadEnabled = true;

    private static ThemeHelper themes = new ThemeHelper();

    /**
     * The one cache check task in flight; replaced on each LOADED broadcast for this screen's
     * cache file and cancelled in onStop.
     */
    CacheLoadTask cacheLoadTask;

    /**
     * Content of the track info dialog, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved with the instance state and restored by
     * ScrollRunnable.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, filled by applyTrackMetadata and saved across recreation so
     * the dialog can be rebuilt without a new fetch; a null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set from the menu choice until the result is posted or the
     * fetch is cancelled, and saved so a recreated screen still has it when the working dialog is
     * prepared again.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so the working dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose status page gave no stream info; a stream with this URI is
     * not fetched again.
     */
    volatile String lastHtml;

    /**
     * True when the track arrays need the playlist manager service to expand them; it chooses
     * between loading and building the playlist, and decides whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, bindListAdapter starts track 0 once the player is stopped, or paused on another
     * list, and then clears it.
     */
    boolean needsReload;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * List scroll state from the saved bundle, applied once in onResume and then dropped.
     */
    private Parcelable listState;

    /**
     * Refresh menu item; present only when needRefreshAction holds, and its action view carries
     * the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner is asked for before the menu exists; onCreateOptionsMenu starts it
     * then. Saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; saved so a recreated screen knows the dialog was
     * up.
     */
    boolean showingTrackInfo;
    /**
     * Added to a list position to get the playlist index in the context menu and click handlers.
     */
    private int headerCount;

    /**
     * The list shown on screen. It can differ from the list the player is playing;
     * isPlayingPlaylist compares the two.
     */
    Playlist playlist;
    PlaylistListener playlistListener;

    /**
     * Updated by the receivers and RefreshRunnable only while non-null; onStop clears the seek
     * bar.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView titleView;
    private ImageView background;

    /**
     * Last status text put in the title view; saved and restored across recreation.
     */
    private String statusText;

    /**
     * Set by PlayerConnection on connect and cleared on disconnect and in onDestroy; null whenever
     * the player is not connected.
     */
    AudioService playerService;
    private Podcast16291$AudioServiceReceiver audioReceiver;

    boolean audioCacheBound;
    /**
     * Marks a cache bind whose connection has not arrived yet, so onStart does not bind twice;
     * onStop unbinds when either cache flag is set.
     */
    private boolean audioCacheBinding;
    AudioCacheService cacheService;
    private Podcast16291$AudioCacheServiceReceiver cacheReceiver;
    private Podcast16291$SetRingtoneReceiver ringtoneReceiver;
    private Podcast16291$PlaylistManagerReceiver playlistReceiver;

    /**
     * Index handed to ActionBarHelper for the title and the fallback share text.
     */
    int trackIndex = -1;
    /**
     * Default play mode from the preferences, read in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One toast reused for repeat-mode messages, so a new message replaces the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    boolean serviceBound = false;
    /**
     * Marks a bindService call whose connection has not arrived; with serviceBound it stops
     * bindPlayerService from binding twice and tells onStop to unbind.
     */
    private boolean bindPending = false;
    /**
     * Capability flags checked by the context menu; canShare also decides whether Share is
     * offered.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * When true, the options menu keeps Share as an action provider; otherwise the item is
     * removed.
     */
    private boolean showShareAction = false;
    boolean loadingFlag = false;
    /**
     * Created with the activity, so it posts fetch results back to the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connections and helpers are static nested classes holding the activity, created once per
     * instance.
     */
    private ServiceConnection playerConnection = new PlayerConnection(this);
    private ServiceConnection cacheConnection = new CacheConnection(this);
    private ProgressTimer progressTimer =
            new ProgressTimer(new ProgressTimerCallback(this));
    Runnable refreshRunnable = new RefreshRunnable(this);

    /**
     * IDs passed to showDialog; id 0 is the DialogFactory dialog in onCreateDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_LOAD_TRACK_INFO = 3;

    /**
     * Builds the share text for one item: the title, then album, artist and date in parentheses,
     * then the URI, wrapped in the listening_to string. For example title T with album A and no
     * artist or date gives "T (A) " followed by the URI. An item with no title uses its URI alone,
     * and a null item passes an empty string to listening_to.
     */
    private String describeItem(AudioItem item) {
        String description = ""; // default if no item or can't get its title
        if (item != null) {
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                String album  = item.getAlbum();
                String artist = item.getArtist();
                String year   = item.getDate();
                // A part counts only when it is non-null and non-empty.
                boolean hasAlbum  = album  != null && album.length()  > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear   = year   != null && year.length()   > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    // Parts join with ", " in the order album, artist, date; the first present
                    // part follows the parenthesis directly.
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The stored date goes through DateParser and is shown as an
                            // abbreviated date in the device's locale.
                            title += ", "
                                + DateUtils.formatDateTime(this,
                                        DateParser.parse(year).getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL
                                              | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", "
                                + DateUtils.formatDateTime(this,
                                        DateParser.parse(year).getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL
                                              | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasYear) {
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL
                                      | DateUtils.FORMAT_SHOW_DATE);
                    }

                    title += ")";
                }

                // title is non-empty at this point, so one space separates it from the URI.
                if (title.length() > 0) {
                    title += " ";
                }
                description = title + item.getUri();
            }
            else {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    description = item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * True when the URI differs from lastHtml, the last stream whose page gave no stream info;
     * null never counts as new.
     */
    private boolean isNewHtml(String baseUrl) {
        return baseUrl != null && !baseUrl.equals(lastHtml);
    }

    /**
     * Checks that the item can be used and starts SetRingtoneService with the item, its playlist
     * folder and the type; results come back as the actions SetRingtoneReceiver listens for. Each
     * failed check shows a toast and returns.
     */
    private void setAsRingtone(int position, int ringtoneType) {

        // Refused while external storage is not mounted, naming the type in the message.
        if (!Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // isValidIndex guards getItem, so an out-of-range position ends in the could-not-get
            // toast.
            AudioItem item = playlist.isValidIndex(position)
                    ? playlist.getItem(position) : null;
            if (item != null) {
                // Live streams are refused.
                if (item.getTrackType().isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeLabel(ringtoneType)),
                                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Don't permit setting ringtone on a Wifi-only device:
                TelephonyManager telephonyManager =
                    (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                // A null TelephonyManager counts as having a phone, so only a device reporting
                // PHONE_TYPE_NONE is refused, and only for TYPE_RINGTONE; notification and alarm
                // sounds are still allowed there.
                boolean hasPhone =
                    telephonyManager == null
                            || telephonyManager.getPhoneType()
                                != TelephonyManager.PHONE_TYPE_NONE;
                if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent ringtoneIntent =
                    new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra(
                        "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_ITEM",
                        item);
                ringtoneIntent.putExtra(
                        "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_FOLDER",
                        playlist.getFolder());
                ringtoneIntent.putExtra(
                        "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(ringtoneIntent);
            }
            else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager service to load the saved playlist file with the given age limit; the
     * result comes back as a broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadPlaylistIntent =
            new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291.PlaylistManager.action.LOAD",
                    null, this, Podcast16291_PlaylistManager.class);
        loadPlaylistIntent.putExtra(
                "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
                "Podcast16291_playlist.json");
        loadPlaylistIntent.putExtra(
                "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadPlaylistIntent);
    }

    /**
     * Creates the adapter on the first call and afterwards points it at the current playlist and
     * cache service, so it is called again after each service connection and playlist change. It
     * then restores the scroll spot stored by savePlaybackState and, if needsReload asks, starts
     * track 0.
     */
    private void bindListAdapter(final ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(
                        new PlaylistAdapter(
                                this, playlist, cacheService,
                                R.layout.podcast_list_row_podcast16291));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    // A null cache service leaves the adapter's store as it was; onStop clears it
                    // explicitly.
                    if (cacheService != null) {
                        adapter.setStateStore(cacheService);
                    }
                }
            }
            // listIndex and listTop come from savePlaybackState; on a first run both default to 0,
            // the top of the list.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Play starts only when the player is stopped, or paused on a different list; paused
            // on this same list keeps the pause.
            if (needsReload && playlist != null && playerService != null) {
                boolean playlistIsCurrent =
                    playlist.isSamePlaylist(playerService.getPlaylist());
                boolean needsImmediatePlay =
                    playerService.isStopped()
                    || (playerService.isPaused()
                            && !playlistIsCurrent);
                if (needsImmediatePlay) {
                    playTrack(0);
                }
                // Cleared only once both playlist and player exist, so a later call, such as the
                // next service connection, tries again.
                needsReload = false;
            }
        }
    }

    /**
     * Ends the fetch state and posts the result to the main thread, so a callback from a
     * background task does not touch the dialogs itself. Clearing trackInfoItem keeps
     * onSaveInstanceState from saving a finished fetch.
     */
    private void showTrackInfo(final AudioItem item,
            final TrackMetadata metadata) {
        pendingTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new TrackInfoPoster(this, item, metadata));
        }
    }

    // Fills the track info fields from an item and its stream metadata.
    static void applyTrackMetadata(Podcast16291 activity, AudioItem item,
            TrackMetadata metadata) {
        // empty() is compared by identity, so only the shared empty instance skips the stream
        // fields. Real metadata puts the song title two line breaks below the item title and
        // builds a status block with online state, listener counts, peak, maximum and bitrate.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + newline + newline
                        + metadata.getSongTitle();
            }
            else {
                activity.trackInfoTitle = item.getTitle();
            }
            // A non-zero status reads as online.
            activity.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0
                            ? activity.getString(R.string.metadata_status_online)
                            : activity.getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(activity.getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(),
                            metadata.getUniqueListeners()))
                    .append(newline)
                    .append(activity.getString(R.string.metadata_peak_listeners,
                            metadata.getPeakListeners()))
                    .append(newline)
                    .append(activity.getString(R.string.metadata_max_listeners,
                            metadata.getMaxListeners()))
                    .append(newline)
                    .append(activity.getString(R.string.metadata_bitrate,
                            metadata.getBitrate()))
                    .toString();
        }
        else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared here, so those sections stay hidden in the dialog;
        // only title, stream status and description can show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
    }

    /**
     * True only when the cache service is bound and a file exists at the path the cache gives for
     * that URI; CacheLoadTask's exists check uses it.
     */
    static boolean isDownloaded(Podcast16291 activity, String uri) {
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getFilePath(uri)).exists();
    }

    // Entry points for the helper classes, which cannot reach private members.
    static void refreshListAdapter(Podcast16291 activity, ListView listView) {
        activity.bindListAdapter(listView);
    }

    static void postTrackInfo(Podcast16291 activity, AudioItem item,
            TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    static boolean checkNewHtml(Podcast16291 activity, String baseUrl) {
        return activity.isNewHtml(baseUrl);
    }

    static void updateStatusText(Podcast16291 activity, String text) {
        activity.setStatusText(text);
    }

    static void playFirstTrack(Podcast16291 activity) {
        activity.playTrack(0);
    }

    // Hands the given playlist to the player service, keeping its current track.
    static void syncServicePlaylist(Podcast16291 activity, Playlist playlist) {
        // Nothing happens until both exist; PlayerConnection calls this again when the player
        // arrives.
        if (activity.playerService != null && playlist != null) {
            Playlist serviceList = activity.playerService.getPlaylist();
            // A player with no playlist takes this one as it is.
            if (serviceList != null) {
                // Runs before the comparisons below.
                Playlist.prepareComparison();
                // When the player already holds the activity's own list object, the index
                // carry-over is skipped; the state copy below still runs.
                if (serviceList != activity.playlist) {
                    // A different list in the player is left alone: the method returns without
                    // handing anything over.
                    if (!serviceList.isSamePlaylist(playlist)) {
                        return;
                    }
                    int currentTrackIndex = serviceList.getCurrentIndex();
                    // The player list's index is trusted only when it points at the item actually
                    // playing; otherwise that item is looked up in the new list, first as an item
                    // and then by URI. For example, if the player reports index 3 but the playing
                    // track sits at index 5 of the new list, 5 is used.
                    if (currentTrackIndex == -1
                            || !AudioItem.isSameItem(
                                    serviceList.getItem(currentTrackIndex),
                                    activity.playerService.getCurrentItem())) {
                        AudioItem currentItem = activity.playerService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = playlist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex =
                                    playlist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    // A track not found (-1) leaves the new list's own current index unchanged.
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The player's state is copied so checks such as the context menu's Playing test
                // read the real state.
                playlist.setPlayerState(activity.playerService.getState());
            }
            activity.playerService.setPlaylist(playlist);
            activity.playerService.refresh();
        }
    }

    /**
     * Applies the mode to the player and the playlist, stores its name under REPEAT_MODE in a
     * shared preferences file, and shows the message in the reused toast. Menu callers pass null
     * and get no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode,
            String informationalDescription) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.evterio.khaibaharmp3.khaibaharvideos.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread.
                edit.commit();
            }
        }

        if (informationalDescription != null
                && informationalDescription.length() > 0) {
          if (informationalDescription != null
                  && informationalDescription.length() > 0) {
              if (toast == null) {
                  toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
              }
              if (toast != null) {
                toast.setText(informationalDescription);
                toast.show();
              }
          }
        }
    }

    /**
     * Sets the playlist's current index, then starts the player on that track, resuming at the
     * position the cache service saved for it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The adapter must already be set, or this line throws NullPointerException; the item
        // comes from the adapter, so the position must be valid there.
        AudioItem item =
                (AudioItem)(getListAdapter().getItem(position));
        // Without a bound player nothing starts, though the index change above stays.
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.refresh();
            playerService.setActive(true);
            Intent intent =
                new Intent(
                        playerService.getPlayAction(),
                        null, this,
                        playerService.getClass());
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX",
                    position);
            // A saved progress of 0 or more is sent as SEEK_TO so playback resumes there; negative
            // values are not sent.
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.getUri());
                if (progress >= 0) {
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO",
                            progress);
                }
            }
            startService(intent);
            titleView = null; // forces a fresh lookup
            // The PLAY intent also serves as the bind intent; bindPending stops bindPlayerService
            // from binding again before the connection arrives.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection,
                        BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Keeps the text in statusText for saving and shows it in the track title view, which is
     * looked up once and kept until playTrack or onStop drops it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Builds a fresh playlist with the screen's folder and settings, puts it in the manager's
     * static slot and sends EXPAND with the resource arrays; PLAYLIST_EXPANDED or ERROR then
     * arrives at PlaylistManagerReceiver. If the builder returns null, a toast shows and the list
     * is rebound to the current playlist.
     */
    final void expandPlaylist() {
        Intent playlistIntent =
            new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291.PlaylistManager.action.EXPAND",
                    null, getApplicationContext(),
                            Podcast16291_PlaylistManager.class);

        Playlist expandedPlaylist =
                new PlaylistExpander(this)
                    .setFolder("Podcast16291/podcast_playlist_538926_454869_16291")
                    .setExpandMode(ExpandMode.MANUAL)
                    .setShuffleMode(getPlaybackOrder())
                    .setRepeatMode(RepeatMode.OFF)
                    .setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291_Episode")
                    .build();
        if (expandedPlaylist != null) {
            // PlaylistManagerReceiver reads the result back from this same slot after
            // PLAYLIST_EXPANDED.
            Podcast16291_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            playlistIntent.putExtra(
                    "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast16291_track_files);
            playlistIntent.putExtra(
                    "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast16291_track_titles);
            playlistIntent.putExtra(
                    "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast16291_track_descriptions);
            playlistIntent.putExtra(
                    "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast16291_track_types);
            playlistIntent.putExtra(
                    "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
                    "Podcast16291_playlist.json");
            // Asks the service to save after expanding, which is why the EXPANDED handler has no
            // savePlaylist call.
            playlistIntent.putExtra(
                    "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(playlistIntent);
            // The spinner shows now, or when onCreateOptionsMenu runs if the menu does not exist
            // yet.
            showRefreshProgress();
        }
        else {
            Toast.makeText(this,
                    R.string.unable_to_expand_playlist,
                            Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    /**
     * Order given to each playlist this screen builds or reloads, and the value the shuffle button
     * toggles from.
     */
    final ShuffleMode getPlaybackOrder() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            }
            else
            if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL; // default
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the list's first visible row and its top offset, read back by bindListAdapter, plus
     * the player state and current track. For example, with row 7 scrolled 12 pixels up, listIndex
     * 7 and listTop -12 are stored, and setSelectionFromTop later puts row 7 back at the same
     * spot.
     */
    private void savePlaybackState() {

        int listIndex = getListView().getFirstVisiblePosition();
        View listTopView = getListView().getChildAt(0);
        // An empty list has no child 0, so the offset falls back to 0.
        int listTop = listTopView == null ? 0 : listTopView.getTop();

        // getPreferences uses a file private to this activity class, the same one bindListAdapter
        // reads.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.getPlayerState().name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the player is bound and holds a list matching this screen's by isSamePlaylist;
     * receivers, buttons and the refresh runnable use it to ignore another screen's playback.
     */
    final boolean isPlayingPlaylist() {
        return playerService != null && playlist != null
                && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Text for the share action: while the player is active, listening_to with its now-playing
     * text (unless that equals the no_track string) plus the current item's URI; otherwise the
     * description of the playlist's current item. If that is still empty, listening_to with the
     * screen title is used.
     */
    private Intent buildShareIntent() {
        String description = "";
        if (playerService != null && playerService.isActive()) {
            String title = playerService.getNowPlayingText();
            if (title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                description = getString(R.string.listening_to, title);
            }
            AudioItem item = playerService.getCurrentItem();
            // For example, now-playing text "Song" and URI u give the listening_to text for Song,
            // a space, then u.
            if (item != null) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.getUri();
            }
        }
        else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = describeItem(playlist.getCurrentItem());
            }
        }
        if (description.length() == 0) {
            description =
                getString(R.string.listening_to,
                        ActionBarHelper.getTitle(this, trackIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
        return shareIntent;
    }

    /**
     * The indeterminate progress layout replaces the refresh button in the action bar.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true; // Start once the menu item exists.
        }
    }

    /**
     * Also clears progressPending, so a menu built later does not start the spinner again.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Puts the list in the manager's static slot and then sends SAVE; the file name is the one
     * load and expand use.
     */
    final void savePlaylist() {
        Intent saveIntent =
                new Intent(
                        "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Podcast16291_PlaylistManager.class);
        saveIntent.putExtra(
                "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
                "Podcast16291_playlist.json");
        Podcast16291_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Binds to AudioService once; calls made while bound or while a bind is pending do nothing,
     * and onStop resets both flags.
     */
    final void bindPlayerService() {
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent =
                new Intent(
                        "com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START",
                                null, this, AudioService.class);

            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE",
                    2);
            // BIND_AUTO_CREATE creates the service if needed; the connection arrives later through
            // PlayerConnection.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands over the playlist and starts at its current index;
     * pause and stop just send the service's actions.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.refresh();
                    Intent playIntent =
                            new Intent(playerService.getPlayAction(), null,
                                    this,
                                    playerService.getClass());
                    int startAt =
                        playlist == null ? 0
                                : playlist.getCurrentIndex();
                    playIntent.putExtra(
                            "com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX",
                                    startAt);
                    playIntent.putExtra(
                            "com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE",
                                    2);
                    startService(playIntent);
                }
            }
            else
            if (id == R.id.pause) {
                if (playerService != null) {
                    startService(
                            new Intent(playerService.getPauseAction(), null,
                                    this,
                                    playerService.getClass()));
                }
            }
            else
            if (id == R.id.stop) {
                if (playerService != null) {
                    startService(
                            new Intent(playerService.getStopAction(), null,
                                    this,
                                    playerService.getClass()));
                }
            }
            else
            if (id == R.id.prev) {
                // When the player is on this list, previous and next go through the service;
                // otherwise only the playlist's current index moves and the rows are redrawn,
                // without starting playback.
                if (isPlayingPlaylist()) {
                    startService(
                            new Intent(playerService.getPreviousAction(), null,
                                    this,
                                    playerService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter =
                                ((BaseAdapter)getListAdapter());
                        if (adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                   }
                   else {
                       Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
                   }
                }
            }
            else
            if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(
                            new Intent(playerService.getNextAction(), null,
                                    this,
                                    playerService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(AdvanceMode.MANUAL);
                        BaseAdapter adapter =
                                ((BaseAdapter)getListAdapter());
                        if (adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                   }
                   else {
                       Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
                   }
                }
            }
            else
            if (id == R.id.indicator_shuffle_box) {
                ShuffleMode shuffleMode = getPlaybackOrder();
                String toastText = "";
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    toastText =
                            getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    toastText =
                            getString(R.string.audio_shuffle_is_off);
                }
            }
            else
            if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                // player's mode, or OFF with no player, and shows a toast for the new mode. For
                // example ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs message.
                RepeatMode nextMode = playerService != null ? playerService.getRepeatMode() : RepeatMode.OFF;
                switch (nextMode) {
                    case OFF:
                        nextMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(nextMode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        nextMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextMode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        nextMode = RepeatMode.OFF;
                        setRepeatMode(nextMode,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the list position the menu was built for and the group id names the
     * action, as set in onCreateContextMenu. Each handled group returns true; other groups go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean result = false;
        int index = menuItem.getItemId();
        // An id of -1 goes to the superclass unhandled.
        if (index != -1) {
            // headerCount turns a list position into a playlist index, as in onCreateContextMenu.
            index += headerCount;
            result = true;
            switch (menuItem.getGroupId()) {
                case 1: // Set as ringtone
                    if (canSetRingtone) {
                        setAsRingtone(
                            index,
                            RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2: // Set as notification
                    if (canSetNotification) {
                        setAsRingtone(
                            index,
                            RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3: // Set as alarm
                    if (canSetAlarm) {
                        setAsRingtone(
                                index,
                                RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4: // Share
                    if (canShare) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String description = describeItem(item);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            ActionBarHelper.getTitle(this, trackIndex));
                                }
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);

                                startActivity(shareIntent);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.getTrackType().isLiveStream();
                            trackInfoItem = item;
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            showDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                    break;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable()
                                && !item.getTrackType().isLiveStream()) {
                            // With the cache bound the request goes straight to it; otherwise a
                            // DOWNLOAD intent starts the service, and its AUTOPLAY true makes
                            // AudioCacheServiceReceiver play the track when DOWNLOADED arrives.
                            if (cacheService != null) {
                                cacheService.downloadAudio(item.getUri(), false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                                                item.getUri());
                                downloadIntent.putExtra(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY",
                                                true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 12: // Download only
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable()
                                && !item.getTrackType().isLiveStream()) {
                            // Same two paths as download and play, with AUTOPLAY false so the
                            // finished download only updates the rows.
                            if (cacheService != null) {
                                cacheService.downloadAudio(item.getUri(), false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                                                item.getUri());
                                downloadIntent.putExtra(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY",
                                                false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem item =
                            playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.getUri());
                        }
                    }
                    break;
                case 14: // Stream
                    // Stream and Play both go through playTrack; they differ only in when the menu
                    // offers them.
                    playTrack(index);
                    break;
                case 15: // Play
                    playTrack(index);
                    break;
                case 16: // Pause
                    if (playerService != null && playlist != null) {
                        // Pause and stop act only on the track the player is on; for any other row
                        // nothing is sent.
                        boolean isCurrentTrack =
                            playlist.isSamePlaylist(
                                    playerService.getPlaylist())
                              && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            playerService.refresh();
                            playerService.setActive(true);
                            startService(
                                    new Intent(
                                            playerService.getPauseAction(),
                                            null,
                                            this,
                                            playerService.getClass()));
                        }
                    }
                    break;
                case 17: // Stop
                    if (playerService != null && playlist != null) {
                        boolean isCurrentTrack =
                            playlist.isSamePlaylist(playerService.getPlaylist())
                              && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            playerService.refresh();
                            playerService.setActive(true);
                            startService(
                                    new Intent(
                                            playerService.getStopAction(),
                                            null,
                                            this,
                                            playerService.getClass()));
                        }
                    }
                    break;
                case 18: // Rewind
                    if (playerService != null && playlist != null) {
                        boolean isCurrentTrack =
                            playlist.isSamePlaylist(playerService.getPlaylist())
                              && playlist.isCurrentIndex(index);
                        // Rewind clears the saved position of any row and, for the current track,
                        // also seeks the player to 0. The rows redraw when either happened; for a
                        // row that is not current that needs the cache bound.
                        boolean rewind = isCurrentTrack;
                        if (isCurrentTrack) {
                            playerService.refresh();
                            playerService.setActive(true);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(index), 0);
                            }
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(index), 0);
                                rewind = true;
                            }
                        }
                        if (rewind) {
                            BaseAdapter adapter =
                                    (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete download
                    if (playlist != null) {
                        AudioItem item =
                            playlist.getItem(index);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.getUri());
                            }
                            else {
                                Intent deleteIntent =
                                        new Intent(
                                                "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                                                item.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return result ? true : super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the screen, restores the track info and status state, then gets the playlist: from
     * the manager service when expandable, else built at once from resource arrays. If the manager
     * is still loading for an earlier instance, only the flags are set and the broadcasts deliver
     * the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        int savedIndex = trackIndex;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, true,
                    themes.resolveTheme(this, "classic"));
            ActionBarHelper.setTitle(actionBar, R.string.Podcast16291_activity_title);
        }

        final ListView listView = getListView();

        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        View background = findViewById(R.id.background_frosting);
        if (background != null) {
            background.setBackgroundColor(0x7F333333);
        }
        boolean trackInfoPending = false;

        // Restored fields let the track info dialog, status text and refresh spinner come back
        // after recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            lastHtml = savedInstanceState.getString(
                    "LastBad7Html");
            String message = "got mLastBad7Html: " + lastHtml;
            trackInfoItem = (AudioItem)
                    savedInstanceState.getParcelable(
                            "GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            else {
                // trackInfoPending is true when a fetch was in progress or the info dialog was open
                // at save time.
                trackInfoPending = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setStatusText looks up the title view, which setContentView above has already
                // created.
                setStatusText(statusText);
            }
            progressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsReload = false;

        if (!Podcast16291_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Podcast16291_track_types,
                            R.array.Podcast16291_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A pending track info passes an age limit of 0 instead of one day; for example
                // after a rotation with the info dialog open, maxAgeMillisecs is 0.
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // A playlist that needs no expansion is built from the four resource arrays on the
                // spot and bound at once; no broadcast is involved.
                playlist = new PlaylistExpander(this)
                        .setFolder("Podcast16291/podcast_playlist_538926_454869_16291")
                        .setTracks(this, R.array.Podcast16291_track_files,
                                R.array.Podcast16291_track_titles,
                                R.array.Podcast16291_track_descriptions,
                                R.array.Podcast16291_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setShuffleMode(getPlaybackOrder())
                        .setRepeatMode(RepeatMode.OFF)
                        .setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291_Episode")
                        .build();
                bindListAdapter(listView);
            }
        }
        else {
            // On a fresh start during a load the flags come from the arrays; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction =
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast16291_track_types,
                        R.array.Podcast16291_track_files);
            }
            // An expansion already under way gets its spinner back.
            if (Podcast16291_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.attachAds(this,
            (LinearLayout)findViewById(R.id.contentLayout));

        ScreenHelper.setup(this);

        Display display = ((WindowManager)
                getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for one row; each entry's group id names the action for
     * onContextItemSelected and its item id holds the list position. With the cache bound, a
     * downloadable, non-local item not yet cached gets download, cancel, stream, pause, stop and
     * rewind entries by its cache status; any other item gets play, pause, stop, rewind and delete
     * by the player state. Without the cache service only Share can appear.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
              ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, view, menuInfo);

        // The cast holds because the menu is registered on the ListView in onCreate.
        AdapterView.AdapterContextMenuInfo adapterInfo =
                  (AdapterView.AdapterContextMenuInfo) menuInfo;

        int index = adapterInfo.position;

        index += headerCount;

        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                if (item != null && item.isDownloadable() && !item.isLocal()
                        && !cacheService.isCached(item.getUri())) {

                    if (downloadEnabled) {
                        String fromUri = item.getUri();
                        CacheStatus status =
                            cacheService == null ? null
                                    : cacheService.getStatus(fromUri);
                        // Download is offered unless the cache already has the item queued,
                        // downloading, downloaded or playing; Download and play is also hidden
                        // while it streams. For example a STREAMING item offers Download but not
                        // Download and play.
                        boolean downloadAllowed =
                            cacheService != null
                            && status != CacheStatus.QUEUED
                            && status != CacheStatus.DOWNLOADING
                            && status != CacheStatus.DOWNLOADED
                            && status != CacheStatus.PLAYING;

                        if (downloadAllowed) {
                            if (cacheService.getStatus(item.getUri())
                                    != CacheStatus.STREAMING) {
                                menu.add(11,
                                    adapterInfo.position,
                                        0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12,
                                adapterInfo.position,
                                    0, R.string.audio_context_menu_download);
                        }
                    }

                    String fromUri = item.getUri();
                    // Cancel appears only while the status is DOWNLOADING.
                    boolean cancelDownloadEnabled =
                        cacheService != null
                        && cacheService.getStatus(fromUri) == CacheStatus.DOWNLOADING;

                    if (cancelDownloadEnabled) {
                        menu.add(13,
                            adapterInfo.position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    fromUri = item.getUri();
                    CacheStatus status =
                        cacheService == null ? null
                                : cacheService.getStatus(fromUri);
                    boolean streamEnabled =
                        cacheService != null
                        && status != CacheStatus.STREAMING
                        && status != CacheStatus.DOWNLOADING
                        && status != CacheStatus.DOWNLOADED
                        && status != CacheStatus.PLAYING;
                    if (streamEnabled) {
                        menu.add(14,
                            adapterInfo.position,
                                0, R.string.audio_context_menu_stream);
                    }

                    // A row is current only when the player holds this list and this row is its
                    // current index.
                    boolean isCurrentTrack =
                        playerService != null
                        && playlist.isSamePlaylist(playerService.getPlaylist())
                          && playlist.isCurrentIndex(index);

                    if (isCurrentTrack && playerService.isPlaying()) {
                        menu.add(16,
                            adapterInfo.position,
                                    0, R.string.audio_context_menu_pause);
                    }
                    // Stop shows while playing or paused, and rewind also needs a player position
                    // above 0; a row that is not current offers rewind when its saved position is
                    // above 0.
                    if (isCurrentTrack
                            && (playerService.isPlaying() || playerService.isPaused())) {
                        menu.add(17,
                            adapterInfo.position,
                                0, R.string.audio_context_menu_stop);
                        if (playerService != null
                          && playerService.getPosition() > 0) {
                            menu.add(18, adapterInfo.position,
                                0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (cacheService.getProgress(item.getUri()) > 0) {
                            menu.add(18, adapterInfo.position,
                                0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    boolean isCurrentTrack =
                        playerService != null
                        && playlist.isSamePlaylist(playerService.getPlaylist())
                          && playlist.isCurrentIndex(index);

                    // This branch reads the state syncServicePlaylist copied into the playlist,
                    // not the player directly.
                    PlayerState playerState = playlist.getPlayerState();
                    if (!isCurrentTrack
                        || playerState != PlayerState.Playing) {
                        // Play is offered unless this row is current and Playing; for example a
                        // paused current row offers Play and Stop, plus Rewind when the position
                        // is above 0, but not Pause.
                        menu.add(15,
                                adapterInfo.position,
                                    0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playerState == PlayerState.Playing
                                || playerState == PlayerState.Preparing) {
                            menu.add(16,
                                adapterInfo.position,
                                        0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != PlayerState.Stopped) {
                            menu.add(17,
                                adapterInfo.position,
                                    0, R.string.audio_context_menu_stop);
                        }
                        if (playerService != null
                          && playerService.getPosition() > 0) {
                            menu.add(18, adapterInfo.position,
                                0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (cacheService.getProgress(item.getUri()) > 0) {
                            menu.add(18, adapterInfo.position,
                                0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for an item the cache holds.
                    if (item != null && cacheService.isCached(item.getUri())) {
                        menu.add(19, adapterInfo.position,
                                0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (canShare) {
                menu.add(4, adapterInfo.position,
                    0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Managed dialogs are created on the first showDialog and then reused; onPrepareDialog refills
     * them each time they show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 0:
                result = DialogFactory.createDialog(this);
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new InfoOkListener(
                                    Podcast16291.this))
                        .setOnCancelListener(
                                new InfoCancelListener(
                                    Podcast16291.this))
                        .create();
                break;
            case DIALOG_LOAD_TRACK_INFO:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the working dialog stops the fetch through ProgressCancelListener.
                progressDialog.setOnCancelListener(
                        new ProgressCancelListener(
                                Podcast16291.this));
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share stays as an action provider only when showShareAction holds; otherwise the item is
        // removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider =
                    (ShareActionProvider)item.getActionProvider();
                if (provider != null) {
                    // The provider keeps its chooser history in this file.
                    final String HISTORY_FILE_NAME = "share_history.xml";
                    provider.setShareHistoryFileName(HISTORY_FILE_NAME);
                    provider.setShareIntent(buildShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.setupMenu(inflater, menu, true);

        // refreshItem is taken here so show and hide can swap its action view; a spinner asked for
        // earlier starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            // Without the refresh action refreshItem is null, so progress requests only set
            // progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running track info fetch and drops the references to the player and the background
     * image.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        AudioService service = playerService;
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        playerService = null;
        if (background != null) {
            background.setImageDrawable(null);
            background.setBackgroundDrawable(null);
            background = null;
        }
    }

    /**
     * Opens the episode screen at the tapped index, with the playlist put in the manager's static
     * slot before the launch.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index =
            position + headerCount;
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast16291_Episode.class);
            // CLEAR_TOP reuses an episode screen already on the back stack and removes the screens
            // above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast16291_PlaylistManager.setCurrentPlaylist(playlist);

            ActivityHooks.launch(
                    this, new IntentRunnable(this, intent));
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (playerService != null) {
                    startService(
                            new Intent(playerService.getStopAction(), null,
                                    this, playerService.getClass()));
                }
                result = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, because the EXPANDED handler rebinds the
                // list and bindListAdapter restores it from the preferences.
                savePlaybackState();
                expandPlaylist();
                result = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                result = true;
                break;
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }
            // Repeat items take effect only with a playlist; a null message means no toast.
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
                result = true;
                int trackIndex = -1;
                boolean trackOnCurrentPlaylist = false;

                if (playlist != null && playerService != null) {
                    trackOnCurrentPlaylist =
                      playlist.isSamePlaylist(playerService.getPlaylist());
                    trackIndex =
                      playlist.getCurrentIndex();
                }

                // Opens the episode screen only when the player holds this list and it has a
                // current index; otherwise the no_current_track toast shows.
                if (trackOnCurrentPlaylist && trackIndex != -1) {
                    Intent intent =
                        new Intent(this,
                                Podcast16291_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast16291_PlaylistManager.setCurrentPlaylist(playlist);

                    startActivity(intent);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
        // Items not handled here go to ActionBarHelper, then to the superclass.
        return result
            ? true
                    : ActionBarHelper.handleMenuItem(this, item)
                        ? true
                    : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills the track info dialog from the saved fields or, for the working dialog, starts the
     * background fetch that fits trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fills only while showingTrackInfo; each section's heading, line and text show when
            // its text is non-empty and are hidden otherwise.
            if (showingTrackInfo
                    && trackInfoView != null) {
                TextView titleText = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        // An empty title shows the no-title text instead of a blank line.
                        titleText.setText(
                                getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView description =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoArtist);
                        description.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                description =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoAlbum);
                        description.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                description =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoYear);
                        description.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                description =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoShoutcast);
                        description.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                description =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the description has
                        // its height.
                        ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollRunnable(this, scrollView));
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        if (id == DIALOG_LOAD_TRACK_INFO) {
            // At times, item can show up as null here:
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    // Live streams fetch their status page unless it already came back without
                    // stream info; then the dialog shows the item alone.
                    if (isNewHtml(item.getUri())) {
                        // Set again so a recreation during the fetch still has the item.
                        trackInfoItem = item;
                        final HtmlLoadCallback trackInfoCallback =
                            new HtmlLoadCallback(
                                Podcast16291.this,
                                item);
                        final HtmlLoadTask task = new HtmlLoadTask(trackInfoCallback);
                        pendingTask = task;
                        final String[] params = new String[1];
                        params[0] = item.getUri();
                        task.execute(params);
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback trackInfoCallback =
                        new TrackInfoCallback(
                            Podcast16291.this,
                            item);

                    // Assets are opened here and handed to the task as a file descriptor; an asset
                    // that cannot be opened goes straight to FallbackPoster.
                    if (item.isAsset()) {
                        final AssetLoadTask task =
                          new AssetLoadTask(trackInfoCallback);
                        pendingTask = task;
                        try {
                            String filename = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : "Podcast16291/podcast_playlist_538926_454869_16291";

                            // Asset paths are "folder/uri" when the playlist has a folder; for
                            // example, folder "F" and uri "a.mp3" open "F/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);

                            task.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new FallbackPoster(Podcast16291.this, item));
                            }
                        }
                    }
                    else {
                        // Tracks that are neither streams nor assets are read from their URI by
                        // RemoteLoadTask.
                        final RemoteLoadTask task = new RemoteLoadTask(trackInfoCallback);
                        pendingTask = task;
                        final String[] params = new String[1];
                        params[0] = item.getUri();
                        task.execute(params);
                    }
                }
            }
            else {
                // With no item the working dialog is closed again from the posted runnable.
                if (handler != null) {
                    handler.post(new NullItemPoster(this));
                }
            }
        }
    }

    /**
     * Go-to-current-track is visible only when the player holds this list and it has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && playerService != null) {
                boolean trackOnCurrentPlaylist =
                    playlist.isSamePlaylist(playerService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                item.setVisible(trackOnCurrentPlaylist && trackIndex != -1);
            }
            else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return from the background, an expandable playlist is refreshed by the manager's last
     * status: EXPANDED expands again and SAVED reloads; other statuses leave the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status = Podcast16291_PlaylistManager
                .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // Reload if older than one day.
            }
        }
    }

    /**
     * Keeps the list state from onSaveInstanceState; onResume applies it once.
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
     * Saves what onCreate reads back: the list state, the fetch in progress, the track info fields
     * and scroll offset, the spinner and refresh flags and the status text. The keys must match
     * those onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Only a fetch still running is saved, so onCreate sees it as pending and loads with an
        // age limit of 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is stored only while the dialog is open; otherwise the key is left
                // out and onCreate reads 0.
                trackInfoScrollY =
                    scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the four receivers; each step is skipped
     * when already done, so an onStart after onStop redoes only what onStop undid.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.onStart(this);

        ActionBarHelper.updateActionBar(getSupportActionBar(), trackIndex);

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        bindPlayerService();

        // audioCacheBinding stops a second bind while the first connection is pending.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent =
                new Intent(
                        "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START",
                        null,
                        this, AudioCacheService.class);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction(
                    "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction(
                    "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
            filter.addAction(
                    "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
            filter.addAction(
                    "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
            filter.addAction(
                    "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered without a handler, so onReceive runs on the main thread alongside the
            // activity's own code.
            cacheReceiver = new Podcast16291$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            // Set up a receiver for player notifications.
            IntentFilter filter =
                new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Podcast16291$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast16291$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16291.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast16291$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache load,
     * unbinds both services, detaches the adapter from the cache store, unregisters all receivers
     * and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Podcast16291_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }
        // bindPending counts too, since a bind whose connection has not arrived must still be
        // undone with unbindService.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        if (adapter != null) {
            // The adapter stops reading the cache service, which is unbound next.
            adapter.setStateStore(null);
        }
        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();

        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service =
                playerService;
    }

    /**
     * Takes the bound AudioService, hands it this playlist when it holds none or the same one,
     * and redraws the rows and the menu, which depend on the service.
     */
    private static final class PlayerConnection implements ServiceConnection {
        private final Podcast16291 activity;

        PlayerConnection(Podcast16291 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to CacheBinder, so the player service must return that binder
            // type.
            activity.playerService = (AudioService) ((CacheBinder) binder).getService();
            activity.serviceBound = true;
            if (activity.playlist != null) {
                // Hands over the playlist only if the player holds none or a matching one,
                // carrying over its current track.
                Podcast16291.syncServicePlaylist(activity, activity.playlist);
            }
            // Rebinding also starts track 0 when needsReload asks for it, now that the player
            // exists.
            activity.bindListAdapter(activity.getListView());
            activity.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself stays registered after a disconnect, so onStop still unbinds.
            activity.playerService = null;
            activity.serviceBound = false;
        }
    }

    /**
     * Takes the bound AudioCacheService and asks it for this screen's cache file, whose LOADED
     * broadcast starts the cache load task. The rows get the cache states at once.
     */
    private static final class CacheConnection implements ServiceConnection {
        private final Podcast16291 activity;

        CacheConnection(Podcast16291 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            activity.cacheService = (AudioCacheService) ((CacheBinder) binder).getService();
            activity.audioCacheBound = true;
            activity.cacheService.requestCache("Podcast16291_cache.dat");
            activity.bindListAdapter(activity.getListView());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.cacheService = null;
            activity.audioCacheBound = false;
        }
    }

    /** Blinks the elapsed time while the timer runs. */
    private static final class ProgressTimerCallback implements ProgressTimer.ICallback {
        private final Podcast16291 activity;

        ProgressTimerCallback(Podcast16291 activity) {
            this.activity = activity;
        }

        @Override
        public void onBlink(boolean on) {
            // on hides the text and off shows it, so alternating calls make it blink.
            if (activity.timeCurrentView != null) {
                activity.timeCurrentView.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /** Shows the service's position on the seek bar and in the time text. */
    private static final class RefreshRunnable implements Runnable {
        private final Podcast16291 activity;

        RefreshRunnable(Podcast16291 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Skipped when the seek bar is gone or the player is on another list;
            // isPlayingPlaylist being true means playerService is non-null.
            if (activity.seekBar != null && activity.isPlayingPlaylist()) {
                int position = activity.playerService.getPosition();
                activity.seekBar.setProgress(position);
                if (activity.timeCurrentView != null) {
                    activity.timeCurrentView.setText(TimeFormatter.formatTime(position));
                }
            }
        }
    }

    /**
     * Brings the cache states in line with the disk and the player, as CacheRefreshTask does for
     * Podcast16299: a downloaded flag whose file is gone is dropped, queued items go to the
     * downloader, stale playing marks are reset and the service's current item is marked. The rows
     * are redrawn only when an entry changed.
     */
    static final class CacheLoadTask extends AsyncTask<Void, Void, Boolean>
            implements PlaylistCacheCheck.CachedFile {
        private final Podcast16291 activity;

        CacheLoadTask(Podcast16291 activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            // Runs on a background thread and reads the activity's playlist and services as they
            // are at that moment; this task is passed twice, once as the task and once as the
            // CachedFile whose exists checks the disk.
            return PlaylistCacheCheck.run(this, activity.playlist, activity.cacheService, activity.playerService, this);
        }

        @Override
        public boolean exists(String uri) {
            return Podcast16291.isDownloaded(activity, uri);
        }

        @Override
        protected void onPostExecute(Boolean refreshList) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            // A cancelled task does not reach here, since AsyncTask calls onCancelled instead of
            // onPostExecute.
            if (refreshList && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Replaces the working dialog with the track info dialog, filled from the fetch result. */
    private static final class TrackInfoPoster implements Runnable {
        private final Podcast16291 activity;
        private final AudioItem item;
        private final TrackMetadata metadata;

        TrackInfoPoster(Podcast16291 activity, AudioItem item, TrackMetadata metadata) {
            this.activity = activity;
            this.item = item;
            this.metadata = metadata;
        }

        @Override
        public void run() {
            Podcast16291.applyTrackMetadata(activity, item, metadata);
            // removeDialog, unlike dismissDialog, accepts a dialog that was never shown.
            activity.removeDialog(DIALOG_LOAD_TRACK_INFO);
            // showingTrackInfo is set before showDialog so onPrepareDialog fills the fields.
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** OK closes the track info dialog. */
    private static final class InfoOkListener implements DialogInterface.OnClickListener {
        private final Podcast16291 activity;

        InfoOkListener(Podcast16291 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The cleared flag is what onSaveInstanceState saves, so a recreated screen no longer
            // counts the dialog as open.
            activity.showingTrackInfo = false;
        }
    }

    /** Back closes the track info dialog. */
    private static final class InfoCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast16291 activity;

        InfoCancelListener(Podcast16291 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            activity.showingTrackInfo = false;
        }
    }

    /** Back on the working dialog stops the fetch, so it is not started again on recreation. */
    private static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast16291 activity;

        ProgressCancelListener(Podcast16291 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (activity.pendingTask != null) {
                activity.pendingTask.cancel(true);
            }
            // With trackInfoItem cleared, onSaveInstanceState leaves out GettingTrackInfo.
            activity.pendingTask = null;
            activity.trackInfoItem = null;
        }
    }

    /** Scrolls the description back to where it was before the activity was recreated. */
    private static final class ScrollRunnable implements Runnable {
        private final Podcast16291 activity;
        private final ScrollView scrollView;

        ScrollRunnable(Podcast16291 activity, ScrollView scrollView) {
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
     * lastHtml, so it is not fetched again, and the dialog shows the item alone.
     */
    private static final class HtmlLoadCallback implements TrackInfoTask.Callback {
        private final Podcast16291 activity;
        private final AudioItem item;

        HtmlLoadCallback(Podcast16291 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata metadata) {
            if (metadata == null) {
                activity.lastHtml = item.getUri();
                metadata = TrackMetadata.empty();
            }
            activity.showTrackInfo(item, metadata);
        }
    }

    /** Result of reading a file's tags; without tags the dialog shows the item alone. */
    private static final class TrackInfoCallback implements TrackInfoTask.Callback {
        private final Podcast16291 activity;
        private final AudioItem item;

        TrackInfoCallback(Podcast16291 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata metadata) {
            activity.showTrackInfo(item, metadata != null ? metadata : TrackMetadata.empty());
        }
    }

    /** An asset that cannot be opened shows the track info dialog from the item alone. */
    private static final class FallbackPoster implements Runnable {
        private final Podcast16291 activity;
        private final AudioItem item;

        FallbackPoster(Podcast16291 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, TrackMetadata.empty());
        }
    }

    /** The working dialog came up with no track to fetch: it is closed again. */
    private static final class NullItemPoster implements Runnable {
        private final Podcast16291 activity;

        NullItemPoster(Podcast16291 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_LOAD_TRACK_INFO);
            // removeDialog also discards the dialog, so the next request builds a new one.
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /** Starts the screen the intent names. */
    private static final class IntentRunnable implements Runnable {
        private final Podcast16291 activity;
        private final Intent intent;

        IntentRunnable(Podcast16291 activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }

        @Override
        public void run() {
            activity.startActivity(intent);
        }
    }
}
