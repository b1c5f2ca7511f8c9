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

/**
 * Lists the tracks of the Podcast16298 playlist and lets the user play, download,
 * share and inspect them through the audio service and the audio cache service.
 */
public class Podcast16298 extends SherlockListActivity
        implements View.OnClickListener {
    // --------------------------------------------------------------------------------------
    // Context menu groups and dialog ids
    // --------------------------------------------------------------------------------------

    private static final int CONTEXTMENU_GROUPID_RINGTONE = 1;
    /**
     * Each group id must stay distinct, because onContextItemSelected picks the action from the
     * group id alone. The item id of every entry carries the list row instead.
     */
    private static final int CONTEXTMENU_GROUPID_NOTIFICATION = 2;
    private static final int CONTEXTMENU_GROUPID_ALARM = 3;
    private static final int CONTEXTMENU_GROUPID_SHARE = 4;
    private static final int CONTEXTMENU_GROUPID_ABOUT = 6;
    private static final int CONTEXTMENU_GROUPID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_GROUPID_DOWNLOAD = 12;
    private static final int CONTEXTMENU_GROUPID_CANCEL = 13;
    private static final int CONTEXTMENU_GROUPID_STREAM_IF_NEEDED = 14;
    private static final int CONTEXTMENU_GROUPID_PLAY = 15;
    private static final int CONTEXTMENU_GROUPID_PAUSE = 16;
    private static final int CONTEXTMENU_GROUPID_STOP = 17;
    private static final int CONTEXTMENU_GROUPID_REWIND = 18;
    private static final int CONTEXTMENU_GROUPID_DELETE = 19;

    /**
     * These ids are passed to showDialog, and onCreateDialog and onPrepareDialog switch on them,
     * so no two may share a value.
     */
    private static final int DIALOG_LOADING = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Used for managing refresh menu item, progress bar. */
    private MenuItem refreshMenuItem;
    /** Saved instance state for list view scroll position. */
    private Parcelable listState;

    // --------------------------------------------------------------------------------------
    // Variables for show/hide progress on refresh action
    // --------------------------------------------------------------------------------------

    /** Remember whether we were asked to start the progress indicator when the options menu was not yet ready. */
    private boolean progressPending;
    /** Remember whether the refresh action is shown. */
    private boolean refreshNeeded;
    /** Remember whether the playlist is expandable. */
    private boolean playlistExpandable;

    // --------------------------------------------------------------------------------------
    // Synchronization
    // --------------------------------------------------------------------------------------

    private final Handler handler = new Handler();

    // -------------------------------------------------------------------------------------
    // Variables related to handling configuration (e.g. rotation) changes.
    // --------------------------------------------------------------------------------------

    /** Screen rotation when the activity was created. */
    private int displayRotation = -1;

    /** Set while the activity is being recreated for a configuration change. */
    private boolean configurationChanging;

    boolean pendingRefresh = false;

    // --------------------------------------------------------------------------------------
    // Variables related to options and context menus
    // --------------------------------------------------------------------------------------

    /** Remember which ringtone type features are enabled. */
    private boolean ringtoneOnWifiEnabled = false;
    /**
     * Each of these flags gates its context menu group in onContextItemSelected. While a flag is
     * false, that selection is still reported as handled but does nothing.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /** Remember the share playlist item. */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the menu entirely.
     */
    private boolean shareMenuEnabled = false;

    /** Whether the context menu offers downloads. */
    private static boolean downloadEnabled = true;

    // --------------------------------------------------------------------------------------
    // Variables for Playlist Manager
    // --------------------------------------------------------------------------------------

    Playlist playlist;

    PlaylistListener itemListener;

    // --------------------------------------------------------------------------------------
    // Variables for binding to and playing audio track
    // --------------------------------------------------------------------------------------

    /** Whether we need to synchronize the playing audio track on the service to the
     * user's last selection in the list view. */
    boolean needsStateRestore;
    /** Remember the selected position in the list view. */
    int selectedPosition = ListView.INVALID_POSITION;

    /** Audio service instance for binding and playing music. */
    AudioService audioService;
    /** Default play mode from the preferences. */
    private PlayMode streamMode = PlayMode.STREAM;

    /** Toast for showing messages. */
    private Toast toast = null;

    /** Seek bar for current track. */
    SeekBar seekBar;
    /** Current position in time. */
    TextView timeCurrentView;

    /** Whether the service is bound. */
    boolean serviceBound = false;
    /** Whether binding has been requested. */
    private boolean bindingRequested = false;

    /**
     * Each connection is created once per activity so that the same object reaches both
     * bindService and unbindService, which requires the identical instance.
     */
    private ServiceConnection serviceConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new AudioCacheConnection(this);

    // --------------------------------------------------------------------------------------
    // Variables for managing audio service BroadcastReceivers.
    // --------------------------------------------------------------------------------------

    /** Receiver for changes to play state, now playing text, and track changes. */
    private Podcast16298$AudioServiceReceiver audioReceiver;

    /** Receiver for tracking when a ringtone is set. */
    private Podcast16298$SetRingtoneReceiver ringtoneReceiver;

    /**
     * Like the other receivers, this one is registered in onStart and unregistered in onStop. Null
     * means it is not currently registered.
     */
    private Podcast16298$PlaylistManagerReceiver playlistReceiver;

    // --------------------------------------------------------------------------------------
    // Variables used for refreshing UI time elements
    // --------------------------------------------------------------------------------------

    private ProgressTimer progressTimer =
            new ProgressTimer(new ProgressTimerCallback(this));

    Runnable refreshRunnable = new RefreshRunnable(this);

    // --------------------------------------------------------------------------------------
    // Variables used for using the AudioCache Service
    // --------------------------------------------------------------------------------------

    private Podcast16298$AudioCacheServiceReceiver cacheReceiver;
    AudioCacheService audioCache;
    /**
     * audioCacheBinding marks a bind that has been requested. onStart binds only when neither flag
     * is set, and onStop clears both after unbinding.
     */
    boolean audioCacheBound = false;
    private boolean audioCacheBinding = false;

    // --------------------------------------------------------------------------------------
    // Variables for reading track metadata
    // --------------------------------------------------------------------------------------

    /** Whether the Track Info dialog is showing. */
    boolean showingTrackInfo = false;

    /** Task for loading and parsing media if necessary to display metadata. */
    TrackInfoTask metadataTask;
    /** Task started when the audio cache has been loaded. */
    CacheLoadTask cacheLoadTask;
    /** Last address whose track info could not be read. */
    volatile String lastHtml;

    /** Current track info view. */
    private View trackInfoView;
    /** Item whose track info is being fetched. */
    AudioItem trackInfoItem;

    /** Current track info. */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /** Current scroll position. */
    int trackInfoScrollY;

    // --------------------------------------------------------------------------------------
    // Views
    // --------------------------------------------------------------------------------------

    /** Text box for title of currently playing track. */
    private TextView trackTitleView;

    /** Image view for podcast image. */
    private ImageView imageView;

    private static ThemeHelper themeHelper = new ThemeHelper();

    /** Offset added to list positions to get playlist indexes. */
    private int listOffset;

    // --------------------------------------------------------------------------------------
    // Variables used to preserve state during rotation.
    // --------------------------------------------------------------------------------------

    private String statusText;

    // --------------------------------------------------------------------------------------
    // Package scope and private methods.
    // --------------------------------------------------------------------------------------

    /**
     * Returns a user-friendly string representation of the selected item, if available.
     *
     * @param selectedItem the currently selected playlist item.
     * @return a description to put in a status bar, shared on social media, etc.
     */
    private String formatTrackText(AudioItem selectedItem) {
        // Starts empty, so a null item still produces the listening_to text with an empty
        // argument.
        String selectedItemStatus = "";
        if (selectedItem != null) {
            String name = selectedItem.getTitle();
            if (name != null && name.length() > 0) {
                String album = selectedItem.getAlbum();
                String artist = selectedItem.getArtist();
                String year = selectedItem.getDate();

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when album, artist or year is present, and absent
                // parts are dropped along with their comma. Example: title "Intro", album "A", no
                // artist, year set gives "Intro (A, <date>)".
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            // The year string is parsed into a date and shown in the locale's
                            // abbreviated date format.
                            name += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        name += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    name += ")";
                }
                if (name.length() > 0) {
                    name += " ";
                }
                // The path is always appended after the title and its details, separated by one
                // space.
                name += selectedItem.getUri();
            } else {
                // With no title, the path alone is used, or an empty string if there is no path
                // either.
                String path = selectedItem.getUri();
                if (path != null && path.length() > 0) {
                    name = selectedItem.getUri();
                } else {
                    name = "";
                }
            }
            selectedItemStatus = name;
        }
        // The result is always wrapped in the listening_to format, even for a null item.
        return getString(R.string.listening_to, selectedItemStatus);
    }

    /**
     * Set the current file as the ringtone for a call from anyone,
     * for a notification alert, or for an alarm.
     *
     * @param trackPosition the track position in the playlist.
     * @param ringtoneType one of RingtoneManager.TYPE_RINGTONE (1),
     * RingtoneManager.TYPE_NOTIFICATION (2), or RingtoneManager.TYPE_ALARM (4).
     */
    private void setRingtone(int trackPosition, int ringtoneType) {
        // Make sure we have an external storage that is not shared by a remote device.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The checks run in this order: storage mounted, playlist present, valid index, not a
            // live stream, and phone present for ringtones. Each failure shows its own toast.
            if (playlist != null) {
                // An out-of-range position is treated as a missing item instead of being passed to
                // getItem.
                final AudioItem item =
                        playlist.isValidIndex(trackPosition)
                                ? playlist.getItem(trackPosition) : null;

                if (item != null) {
                    // A live stream can't be used as a ringtone.
                    if (item.getTrackType().isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Make sure we have a phone, not just a media-only device.
                        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as having a phone. Only a device
                        // reporting PHONE_TYPE_NONE is refused, and only for TYPE_RINGTONE;
                        // notification and alarm sounds are allowed either way.
                        boolean hasPhone = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                        if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // We don't have a radio so we can't do a ringtone.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The actual work is handed to SetRingtoneService. Its RINGTONE_SET or
                            // ERROR broadcast comes back to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for anything other than the three RingtoneManager types,
            // so ringtoneType must be one of them on every path.
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis the maximum age of a saved playlist that may be used.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Loading runs inside the playlist manager service. The outcome arrives at the playlist
        // receiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.action.LOAD",
                null, this, Podcast16298_PlaylistManager.class);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
                "Podcast16298_playlist.json");
        // The same file name is used by expandPlaylist and savePlaylist, so all three operations
        // share one saved playlist.
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /** Set up the array adapter to power the list view. */
    void bindListAdapter(ListView view) {
        // A null view leaves the adapter, the scroll position and playback untouched.
        if (view != null) {
            // Since we use a custom row template for media items, bind the adapter here.
            if (this.getListAdapter() == null) {
                // The adapter is created only once. Later calls reuse it and swap in the current
                // playlist and cache.
                PlaylistAdapter listAdapter = new PlaylistAdapter(this, playlist, audioCache,
                        R.layout.podcast_list_row_podcast16298);
                setListAdapter(listAdapter);
            } else {
                PlaylistAdapter listAdapter =
                        (PlaylistAdapter)getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                    // A null cache is not passed on, so an adapter that already has a state store
                    // keeps it.
                    if (audioCache != null) {
                        listAdapter.setStateStore(audioCache);
                    }
                }
            }
            // Scroll to the last top item from preferences.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Both default to 0 on first run, which scrolls to the top. savePlaybackState
                // writes these keys.
                int prefsListIndex = prefs.getInt("listIndex", 0);
                int prefsListTop = prefs.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(prefsListIndex, prefsListTop);
            }

            // Start the first track if the service is stopped, or paused on another playlist.
            if (needsStateRestore && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts only when the service is stopped, or paused on a different
                // playlist. A track of this playlist that is playing or paused is left alone.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
                needsStateRestore = false;
            }
        }
    }

    /**
     * Shows the track info dialog for the given item on the UI thread.
     */
    void showTrackInfo(AudioItem item, TrackMetadata data) {
        // Clearing the task and item marks the fetch as finished, so onSaveInstanceState no longer
        // records the item as still being fetched.
        metadataTask = null;
        trackInfoItem = null;
        if (this.handler != null) {
            // The dialog update is posted to the handler's thread rather than run in the caller.
            handler.post(new TrackInfoRunnable(this, item, data));
        }
    }

    /**
     * Fills the track info fields from the item and, when available, the stream metadata.
     */
    void setTrackInfo(AudioItem item, TrackMetadata data) {
        // The check is by identity, so only the shared TrackMetadata.empty() instance skips the
        // stream details.
        if (data != null && data != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty stream title goes below the item title, after one blank line.
            if (data.getSongTitle().length() > 0) {
                trackTitle = item.getTitle() + separator + separator + data.getSongTitle();
            } else {
                trackTitle = item.getTitle();
            }
            // This builds five lines: online or offline, current and unique listeners, peak,
            // maximum and bitrate. A status of 0 counts as offline.
            trackShoutcast = new StringBuilder()
                    .append(data.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(data.getCurrentListeners()),
                            Integer.valueOf(data.getUniqueListeners())))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(data.getPeakListeners())))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(data.getMaxListeners())))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(data.getBitrate())))
                    .toString();
        } else {
            trackTitle = item.getTitle();
            trackShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those rows for
        // every track.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.getDescription();
    }

    /**
     * Set up the repeat mode.
     *
     * @param newMode the requested repeat mode for selection or track advance.
     * @param toastText text to show, or null for none.
     */
    private void setRepeatMode(RepeatMode newMode, String toastText) {
        // The service and the playlist are updated independently, so whichever is non-null gets
        // the mode.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(newMode);
        }

        // Remember the repeat mode in the preferences.
        SharedPreferences prefs = this.getSharedPreferences("com.evterio.khaibaharmp3.khaibaharvideos.SoundBoardActivity",
                Context.MODE_PRIVATE);
        // The mode is persisted by enum name under REPEAT_MODE. A reader must apply
        // RepeatMode.valueOf to the same preferences file.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // A single Toast is reused, so repeated taps replace its text instead of queueing
                // several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Checks whether the cache holds a file for the given address.
     */
    boolean hasCachedFile(String path) {
        // Returns false for a null or empty path or a missing cache. Otherwise it checks for the
        // file on disk, not the cache's recorded status.
        return audioCache != null && path != null && path.length() > 0
                && new File(audioCache.getFilePath(path)).exists();
    }

    /**
     * Check whether HTML is null or new.
     * @param html the given page
     * @return true if the html is not null and not what we had previously loaded
     */
    boolean isNewHtml(String html) {
        // A null lastHtml makes every non-null address count as new.
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Plays the given track through the audio service.
     */
    void playTrack(int trackIndex) {
        // Set the play list in its player state, and make sure the service is bound.
        if (playlist != null) {
            // The index is set on the playlist even when the service is not yet available.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = (AudioItem) this.getListAdapter().
                getItem(trackIndex);
        if (item != null && audioService != null) {
            // The service receives this playlist and saves its state before the play intent is
            // sent, so TRACK_INDEX refers to this list.
            audioService.setPlaylist(this.playlist);
            audioService.refresh();
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra(
                    "com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX",
                    trackIndex);

            // See if we previously stored state for this item.
            if (audioCache != null) {
                int currentPosition = audioCache.getProgress(item.getUri());
                // Any non-negative saved position, including 0, is sent as SEEK_TO. A negative
                // value means nothing was stored.
                if (currentPosition >= 0) {
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", currentPosition);
                }
            }

            startService(intent);
            // The cached title view is dropped, so setStatusText looks it up again.
            trackTitleView = null;

            // The same intent both starts and binds the service, so a started service keeps
            // running after the later unbind in onStop.
            if (!serviceBound) {
                // bindingRequested stops bindAudioService from issuing a second bind before
                // serviceBound becomes true.
                bindingRequested = true;
                this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Passes a freshly loaded playlist to the audio service, carrying over the
     * service's current track when the service uses an equivalent playlist.
     */
    void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepareComparison();
                // When the service's list already matches ours, the new list is handed over
                // without index adjustment.
                if (serviceList != playlist) {
                    // A service on an unrelated playlist keeps it, and the new list is not pushed
                    // at all.
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise that item is looked up in the new list.
                    if (index == -1 || !AudioItem.isSameItem(serviceList.getItem(index), audioService.getCurrentItem())) {
                        // Look the service's item up in the new list, first by item, then by path.
                        AudioItem lastItem = audioService.getCurrentItem();
                        if (lastItem != null) {
                            // Matching by path is the fallback when the item itself is not found
                            // in the new list.
                            index = newList.indexOf(lastItem);
                            if (index == -1) {
                                index = newList.indexOfUri(lastItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When no match is found, index stays -1 and the new list keeps its own
                    // current index.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's player state is carried onto the new list whenever the service
                // already had a playlist.
                newList.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newList);
            audioService.refresh();
        }
    }

    /** Shows the text in the track title view. */
    void setStatusText(String text) {
        // The text is kept so onSaveInstanceState can restore it after recreation.
        this.statusText = text;
        if (trackTitleView == null) {
            // The view is looked up lazily and cached. playTrack and onStop reset it to null.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Gets a user-facing description of a ringtone type.
     *
     * @param type one of RingtoneManager.TYPE_RINGTONE (1),
     *             RingtoneManager.TYPE_NOTIFICATION (2), or RingtoneManager.TYPE_ALARM (4).
     *
     * @return string naming the type such as "Ringtone", "Notification sound", or "Alarm sound."
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE : {
                name = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION : {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM : {
                name = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                // Only the three RingtoneManager types are accepted; any other value throws
                // instead of returning a label.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * Builds a new playlist and asks the playlist manager to expand and save it.
     */
    final void expandPlaylist() {
        // Expansion runs in the playlist manager. PLAYLIST_EXPANDED or an ERROR with
        // ERROR_EXPANDING reaches the playlist receiver, which hides the progress.
        Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast16298_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistExpander(this)
                .setFolder("Podcast16298/podcast_playlist_538926_454869_16298")
                .setExpandMode(ExpandMode.MANUAL)
                .setShuffleMode(getPlaybackMode())
                .setRepeatMode(RepeatMode.OFF)
                .setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298_Episode")
                .build();
        if (newPlaylist != null) {
            // The new playlist is passed through the manager's static current playlist, which is
            // set before the service starts.
            Podcast16298_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast16298_track_files);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast16298_track_titles);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast16298_track_descriptions);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast16298_track_types);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
                    "Podcast16298_playlist.json");
            // SAVE_AFTER_EXPANDING targets the same JSON file that loadPlaylist reads.
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            // If the refresh item does not exist yet, showProgress only records the request for
            // onCreateOptionsMenu.
            showProgress();
        } else {
            // If the builder returns null, the list is bound to whatever playlist the activity
            // already has.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    /**
     * Returns the shuffle mode. The playlist, service and fallback lookups apply
     * only when no default mode is set.
     *
     * @return a ShuffleMode enum suitable for use in the playlist manager or playlist expander.
     */
    final ShuffleMode getPlaybackMode() {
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
     * Separate method for saving state since we do it in both onPause()
     * and the refresh action.
     */
    private void savePlaybackState() {
        // Save the list view state so that if the user returns to the activity later,
        // he can continue where he left from.
        int index = this.getListView().getFirstVisiblePosition();
        // The first row's top offset restores the list to the exact pixel, not just the row. It is
        // 0 when the list has no rows.
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // The player state is stored by enum name, so a reader needs valueOf on the
                    // same enum.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Returns true if the bound audio service is using this activity's playlist.
     *
     * @return true if the service plays this playlist, false otherwise.
     */
    final boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Creates an intent suitable for use with an action provider.
     * If you only have a menu item handle, not an action provider,
     * you can directly start it using startActivity().
     *
     * @return suitable intent configured for simple text shares.
     */
    private Intent createShareIntent() {
        String status = "";

        // Report the status of the playlist as the user would see it in the app.
        if (audioService != null && audioService.isActive()) {
            // The no_track placeholder is excluded, so the text never reads as listening to
            // nothing.
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null
                    && trackTitle.length() > 0
                    && !trackTitle.equals(getString(R.string.no_track))) {
                status = getString(R.string.listening_to, trackTitle);
            }
            AudioItem selectedItem = audioService.getCurrentItem();
            if (selectedItem != null) {
                // If we have both a now playing text and a track path,
                // separate by a space.
                if (status.length() > 0) {
                    // The path follows the now-playing text after a single space, or stands alone
                    // if there was no text.
                    status += " ";
                }
                status += selectedItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Otherwise if the user selected something, even if we're not playing
            // because they didn't hit Play, we want to share that too.
            status = formatTrackText(this.playlist.getCurrentItem());
        }

        // When nothing produced text, the action bar title for selectedPosition is used.
        if (status.length() == 0) {
            status = getString(R.string.listening_to,
                    ActionBarHelper.getTitle(this, selectedPosition));
        }
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, status);
        return shareIntent;
    }

    /**
     * Before the menu exists, the request is kept in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * The pending flag is always cleared, so a later menu build does not show a stale spinner.
     */
    final void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * The manager saves whatever sits in its static current playlist, so that slot is set before
     * the service starts.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.action.SAVE", null,
                this, Podcast16298_PlaylistManager.class);
        intent.putExtra(
                "com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", "Podcast16298_playlist.json");
        Podcast16298_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Binds at most once until onStop resets the flags. bindingRequested covers the gap before
     * serviceBound is set.
     */
    final void bindAudioService() {
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE",
                    2);
            this.bindService(intent,
                    serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    // --------------------------------------------------------------------------------------
    // Overridden methods
    // --------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The hooks run before the default back handling finishes the activity.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play needs the bound service; a tap before binding completes does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.refresh();
                    // Start the service for the current track.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // With no playlist, track 0 is requested.
                    intent.putExtra(
                            "com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE",
                            2);

                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service plays this playlist, it moves the track itself. Otherwise only
                // the local selection moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    BaseAdapter adapter =
                            (BaseAdapter)this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter =
                            (BaseAdapter)this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                ShuffleMode mode;
                String text;
                if (getPlaybackMode() == ShuffleMode.SEQUENTIAL) {
                    mode = ShuffleMode.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode newMode = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
                switch (newMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    /**
     * Handles a selection in the long-press context menu of a playlist item.
     * @param menuItem the menu item that was selected.
     * @return true if the menu item was handled here, otherwise the super class's result.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean result = false;

        // Entries carry the raw list row as their item id, and adding listOffset turns it into a
        // playlist index.
        int menuItemIndex = menuItem.getItemId();
        // An item id of -1 is not a row and is passed to the superclass.
        if (menuItemIndex != -1) {
            menuItemIndex += listOffset;

            switch (menuItem.getGroupId()) {
                case CONTEXTMENU_GROUPID_RINGTONE: {
                    // The action runs only while its flag is on. result is still set to true below
                    // either way.
                    if (ringtoneOnWifiEnabled) {
                        setRingtone(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case CONTEXTMENU_GROUPID_NOTIFICATION: {
                    if (notificationEnabled) {
                        setRingtone(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case CONTEXTMENU_GROUPID_ALARM: {
                    if (alarmEnabled) {
                        setRingtone(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case CONTEXTMENU_GROUPID_SHARE: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(menuItemIndex);
                            if (selectedItem != null) {
                                String trackText = formatTrackText(selectedItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to,
                                            ActionBarHelper.getTitle(Podcast16298.this,
                                                    selectedPosition));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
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
                }
                case CONTEXTMENU_GROUPID_ABOUT: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            item.getTrackType().isLiveStream();
                            trackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUPID_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        // Only remote items that are not live streams can be downloaded.
                        if (item != null && item.isDownloadable() &&
                                !item.getTrackType().isLiveStream()) {
                            // Download and play, through the bound service if we have one.
                            if (audioCache != null) {
                                // With a bound cache, the request goes straight to it. Otherwise
                                // an intent starts the cache service with the same path.
                                audioCache.downloadAudio(item.getUri(), false, true);
                            } else {
                                String path = item.getUri();

                                Intent intent = new Intent(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                // Pass the URI we were given to download.
                                intent.putExtra(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                                        path);
                                // AUTOPLAY true makes the cache receiver start this track once
                                // DOWNLOADED or ALREADY_IN_CACHE arrives for its path.
                                intent.putExtra(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);

                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUPID_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null && item.isDownloadable() &&
                                !item.getTrackType().isLiveStream()) {
                            // Download the file without playing.
                            if (audioCache != null) {
                                audioCache.downloadAudio(item.getUri(), false, false);
                            } else {
                                String path = item.getUri();
                                Intent intent = new Intent(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                                        path);
                                // AUTOPLAY false means the cache receiver only records the
                                // download and does not start playback.
                                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUPID_CANCEL: {
                    // Cancelling needs the bound cache; there is no intent fallback.
                    if (playlist != null && audioCache != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            audioCache.cancelDownload(item.getUri());
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUPID_STREAM_IF_NEEDED: {
                    // Stream-if-needed and play both go through playTrack, which decides nothing
                    // about caching itself.
                    playTrack(menuItemIndex);
                    break;
                }
                case CONTEXTMENU_GROUPID_PLAY: {
                    playTrack(menuItemIndex);
                    break;
                }
                case CONTEXTMENU_GROUPID_PAUSE: {
                    // Pause and stop act only when this row is the service's current track in this
                    // playlist, so playback of another list is not touched.
                    boolean playing =
                            audioService != null
                                    && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(menuItemIndex);
                    if (playing) {
                        audioService.refresh();
                        audioService.setActive(true);
                        this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case CONTEXTMENU_GROUPID_STOP: {
                    boolean playing =
                            audioService != null
                                    && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(menuItemIndex);
                    if (playing) {
                        audioService.refresh();
                        audioService.setActive(true);
                        this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case CONTEXTMENU_GROUPID_REWIND: {
                    boolean changed = false;

                    if (audioService != null && playlist != null) {
                        // First, check whether we're still playing.
                        boolean playing =
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(menuItemIndex);
                        if (playing) {
                            audioService.refresh();
                            audioService.setActive(true);
                            // Reset our position so we can start back at
                            // the beginning, per the menu label.
                            audioService.seekTo(0);
                            // The saved position is reset as well, or playTrack would seek back to
                            // it on the next play.
                            if (audioCache != null) {
                                audioCache.setProgress(playlist.getUri(menuItemIndex), 0);
                            }
                            // Force a redisplay of the playlist.
                            changed = true;
                        } else {
                            // This isn't the current song, but if its position is
                            // persisted, reset it to the beginning.
                            if (audioCache != null) {
                                // Without a cache there is nothing to reset, and the list is not
                                // redrawn.
                                audioCache.setProgress(playlist.getUri(menuItemIndex), 0);
                                changed = true;
                            }
                        }
                        // Now redisplay.
                        if (changed) {
                            BaseAdapter adapter =
                                    (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUPID_DELETE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            // Let the service do the work of deleting the file.
                            if (audioCache != null) {
                                // Deletion is done by the cache service, whether bound or started
                                // by intent. DELETED comes back to the cache receiver.
                                audioCache.deleteItem(item.getUri());
                            } else {
                                String path = item.getUri();
                                Intent intent =
                                        new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", path);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // An unknown group returns the superclass result directly.
                    return super.onContextItemSelected(menuItem);
                }
            }
            // Every known group counts as handled, even when its guard skipped the action.
            result = true;
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.audio_list);

        int requestedPosition = selectedPosition;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, true, themeHelper.resolveTheme(this, "classic"));
            ActionBarHelper.setTitle(actionBar, R.string.Podcast16298_activity_title);
        }

        final ListView listView = getListView();
        // Registration routes long presses on rows to onCreateContextMenu.
        registerForContextMenu(listView);

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // Semi-transparent dark gray.
            frostingView.setBackgroundColor(0x7F333333);
        }

        // If we have saved state such as list view position, including
        // when rotating the device, get it.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // Check whether we were showing the Track Info dialog.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Get the address whose track info failed earlier.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            String debugMsg = "got mLastBad7Html: " + lastHtml;

            // A saved item means a track info fetch was still running. It forces the fresh
            // playlist load below.
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }

            // Fetch any saved track info.
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            // Restore scroll position if present.
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Fetch the last status, if any.
            statusText = savedInstanceState.getString("StatusText");
            // setStatusText finds the title view itself, so this works before the list is bound.
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reset on every create, so bindListAdapter does not start playback on this pass.
        needsStateRestore = false;

        // If the playlist manager is busy with our playlist, it will broadcast when done.
        if (!Podcast16298_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether we have the ability to expand.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Podcast16298_track_types,
                            R.array.Podcast16298_track_files);
            // An expandable playlist is loaded in the background from the saved file. A fixed one
            // is built at once from the resource arrays.
            if (playlistExpandable) {
                refreshNeeded = true;

                // While track info is showing or being fetched, only a fresh playlist is accepted.
                boolean useFreshCache = showingTrackInfo
                        || trackInfoPending;
                // maxAgeDays 0 gives a maximum age of 0 ms. Otherwise it is one day: 1 × 24 × 60 ×
                // 60 × 1000 = 86,400,000 ms.
                int maxAgeDays = useFreshCache ? 0 : 1;
                // Load playlist on a background thread.
                loadPlaylist(maxAgeDays * 24L * 60L * 60L * 1000L);
            } else {
                // This list is built synchronously, so the adapter is bound right away without
                // waiting for a broadcast.
                playlist = new PlaylistExpander(this)
                        .setFolder("Podcast16298/podcast_playlist_538926_454869_16298")
                        .setTracks(this,
                                R.array.Podcast16298_track_files,
                                R.array.Podcast16298_track_titles,
                                R.array.Podcast16298_track_descriptions,
                                R.array.Podcast16298_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setShuffleMode(this.getPlaybackMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298_Episode")
                        .build();
                bindListAdapter(listView);
            }
        } else {
            // After recreation the restored flags are kept, and only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast16298_track_types,
                                R.array.Podcast16298_track_files);
            }

            // An expansion still running gets its spinner back, and the playlist receiver hides it
            // when done.
            if (Podcast16298_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }


        /*
         * Bind receivers in onStart and unbind in onStop since both start and stop
         * are always called.
         */

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.attachAds(this, (LinearLayout)findViewById(R.id.contentLayout));

        ScreenHelper.setup(this);

        // Remember the current screen rotation.
        final WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press context menu for a playlist item.
     *
     * @param menu the long-press context menu to create.
     * @param view the source of the context menu.
     * @param menuInfo extra information about the context menu.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu,
            View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The cast relies on the registered list view, which supplies AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Find the item being pressed-and-held, and use its text as the header.
        int position = info.position + listOffset;

        // An invalid index produces no entries at all, not even share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache, only the share entry is offered.
            if (audioCache != null) {
                // A remote item that isn't local can be downloaded.
                boolean hasSource = item != null
                        && item.isDownloadable()
                        && !item.isLocal();
                // Find out whether we already have a copy.
                boolean hasCopy = hasSource
                        && audioCache.isCached(item.getUri());
                // If we have a remote file, offer to download and play.
                if (hasSource && !hasCopy) {
                    if (downloadEnabled) {
                        String path = item.getUri();
                        CacheStatus cStatus =
                                audioCache != null ? audioCache.getStatus(path) : CacheStatus.QUEUED;
                        // If we're not queued, downloading, downloaded, or playing, we can download.
                        boolean mayDownload = cStatus != CacheStatus.QUEUED
                                && cStatus != CacheStatus.DOWNLOADING
                                && cStatus != CacheStatus.DOWNLOADED
                                && cStatus != CacheStatus.PLAYING;
                        // Download entries appear only when the file is not queued, downloading,
                        // downloaded or playing.
                        if (mayDownload) {
                            CacheStatus status = audioCache.getStatus(item.getUri());
                            // Playing after download is not offered while streaming.
                            if (status != CacheStatus.STREAMING) {
                                // The item id is the raw list row; onContextItemSelected adds
                                // listOffset back.
                                menu.add(CONTEXTMENU_GROUPID_DOWNLOAD_AND_PLAY,
                                        info.position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXTMENU_GROUPID_DOWNLOAD,
                                    info.position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // If the file is downloading, also offer to cancel the download.
                    boolean playlistItemIsDownloading = item != null
                            && audioCache != null
                            && audioCache.getStatus(item.getUri()) == CacheStatus.DOWNLOADING;
                    if (playlistItemIsDownloading) {
                        menu.add(CONTEXTMENU_GROUPID_CANCEL,
                                info.position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String path = item.getUri();
                    CacheStatus cStatus =
                            audioCache != null ? audioCache.getStatus(path) : CacheStatus.QUEUED;
                    // If we're not streaming, downloading, downloaded, or playing, we can stream.
                    boolean mayStream = cStatus != CacheStatus.STREAMING
                            && cStatus != CacheStatus.DOWNLOADING
                            && cStatus != CacheStatus.DOWNLOADED
                            && cStatus != CacheStatus.PLAYING;
                    // Stream is hidden while the file is streaming, downloading, downloaded or
                    // playing.
                    if (mayStream) {
                        menu.add(CONTEXTMENU_GROUPID_STREAM_IF_NEEDED,
                                info.position, 0, R.string.audio_context_menu_stream);
                    }

                    // If this item is the service's current item,
                    // also offer to pause, stop and rewind.
                    boolean playing = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // Pause needs active playback, while stop below also accepts a paused track.
                    boolean playlistItemIsPlaying = playing
                            && audioService.isPlaying();

                    if (playlistItemIsPlaying) {
                        menu.add(CONTEXTMENU_GROUPID_PAUSE, info.position, 0,
                                R.string.audio_context_menu_pause);
                    }

                    boolean playlistItemIsPlayingOrPaused = playing
                            && (audioService.isPlaying()
                            || audioService.isPaused());
                    if (playlistItemIsPlayingOrPaused) {
                        menu.add(CONTEXTMENU_GROUPID_STOP, info.position, 0,
                                R.string.audio_context_menu_stop);

                        // Rewind is offered when the live position is past the start. For a row
                        // that is not playing, the saved position is used instead.
                        if (audioService != null &&
                                audioService.getPosition() > 0) {
                            menu.add(CONTEXTMENU_GROUPID_REWIND, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int currentPosition = audioCache.getProgress(item.getUri());
                        if (currentPosition > 0) {
                            menu.add(CONTEXTMENU_GROUPID_REWIND, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Local, cached or missing items: offer the playback controls.
                    boolean playlistItemIsPlaying = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    // Play is offered unless this row is the service's current track and the
                    // playlist reports Playing.
                    PlayerState playerState = playlist.getPlayerState();
                    if (!playlistItemIsPlaying ||
                            playerState != PlayerState.Playing) {
                        menu.add(CONTEXTMENU_GROUPID_PLAY, info.position, 0,
                                R.string.audio_context_menu_play);
                    }

                    boolean showContinue = playlistItemIsPlaying;
                    if (showContinue) {
                        // Pause is offered while Preparing too, so a track can be paused before it
                        // starts sounding.
                        if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
                            menu.add(CONTEXTMENU_GROUPID_PAUSE, info.position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        // Offer to stop unless we're already stopped.
                        if (playerState != PlayerState.Stopped) {
                            menu.add(CONTEXTMENU_GROUPID_STOP, info.position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        // Offer to rewind if we aren't at the beginning.
                        if (audioService != null &&
                                audioService.getPosition() > 0) {
                            menu.add(CONTEXTMENU_GROUPID_REWIND, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int currentPosition = audioCache.getProgress(item.getUri());
                        if (currentPosition > 0) {
                            menu.add(CONTEXTMENU_GROUPID_REWIND, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    // If we have a cached copy, add delete ability.
                    if (item != null && audioCache.isCached(item.getUri())) {
                        // Delete is offered only when a cached copy exists.
                        menu.add(CONTEXTMENU_GROUPID_DELETE, info.position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Offer to share the item.
            if (shareEnabled) {
                // Share is offered for any valid row while enabled, whatever the cache state.
                menu.add(CONTEXTMENU_GROUPID_SHARE, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /** Create on-demand reusable dialogs. */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Each id is created once and then reused, so content that changes per show belongs in
        // onPrepareDialog.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_LOADING: {
                dialog = DialogFactory.createDialog(this);
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                        .setOnCancelListener(new TrackInfoCancelListener(this))
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Creates the options menu for the action bar.
     * @param menu for the action bar.
     * @return the super class's result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                ShareActionProvider provider = (ShareActionProvider)menuItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    // The share intent reflects the state at menu creation; it is rebuilt only
                    // when the menu is.
                    provider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.setupMenu(inflater, menu, true);

        // The refresh action is only shown when the playlist can be expanded.
        if (refreshNeeded) {
            // The item is kept so showProgress and hideProgress can swap its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // This replays a progress request made before the menu existed.
            if (progressPending) {
                showProgress();
            }
        } else {
            // Nulled so the progress methods do not touch an item that was removed.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Method onDestroy releases references to other objects and cancels the metadata task.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();

        AudioService service = this.audioService;
        // The running metadata task is cancelled and dropped before the activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;
        // Drawables are detached so the image view no longer holds them.
        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
            imageView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView list, View v, int position, long id) {
        // Launch the Podcast Episode activity with the selected index.
        int trackIndex = position + listOffset;
        // A negative index after the offset is ignored.
        if (trackIndex >= 0) {
            Intent intent = new Intent(this, Podcast16298_Episode.class);
            // CLEAR_TOP reuses an episode activity already on the back stack instead of stacking
            // another.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("TRACK_INDEX", trackIndex);

            // The episode screen reads its playlist from the manager's static slot, so the slot is
            // set before launch.
            Podcast16298_PlaylistManager.setCurrentPlaylist(playlist);

            ActivityHooks.launch(this, new LaunchIntentRunnable(this, intent));
        }
        super.onListItemClick(list, v, position, id);
    }

    /**
     * Row selection in option menu
     * @param menuItem  the menu item that was selected.
     * @return true if the menu item was handled here; false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        switch (menuItem.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
            case R.id.share: {
                final Intent shareIntent = createShareIntent();
                startActivity(shareIntent);

                result = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                result = true;
                break;
            }
            case R.id.refresh: {
                // State is saved before expanding, so the list position survives the playlist
                // being replaced.
                savePlaybackState();

                // Expand the playlist again.
                expandPlaylist();

                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle mode is not changed here.
                ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                // The shuffle mode is not changed here.
                ShuffleMode newMode = ShuffleMode.SHUFFLE;
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Without a playlist, the repeat items fall through to the helper and the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                // If the service plays this playlist and has a current track, open it.
                if (playlist != null && audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    int lastIndex = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track.
                    if (playing && lastIndex != -1) {
                        Intent intent = new Intent(this, Podcast16298_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        intent.putExtra(
                                "TRACK_INDEX",
                                lastIndex);

                        Podcast16298_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        // If no item was handled here, let the action bar helper
        // and then the superclass have a crack at it.
        if (!result) {
            // Short-circuit: the superclass sees the item only when the helper did not handle it.
            result = ActionBarHelper.handleMenuItem(this, menuItem)
                    || super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Saves the list position when leaving the activity.
     */
    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        // Saved on every pause, because the process may be killed afterwards.
        savePlaybackState();

        // This is no longer changing configurations.
        configurationChanging = false;
    }

    /**
     * Fills the track info dialog, or starts fetching the track info.
     * @param id the dialog id for existing reusable Dialogs.
     * @param dialog the reusable Dialog to modify when invoked.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // This runs on every show of the reusable dialog. Each section is shown only when its
            // text is non-empty and hidden otherwise, so values from the previous track do not
            // linger.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleView.setText(trackTitle);
                    } else {
                        String defaultTitle = getString(R.string.track_has_no_title);
                        titleView.setText(defaultTitle);
                    }
                }

                final View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                final View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                final View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                final TextView albumText =
                        (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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

                final View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                final View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                final TextView yearText =
                        (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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

                // Ditto for the shoutcast details.
                final View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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

                final View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text just set has been
                            // laid out.
                            scrollView.post(new ScrollPositionRunnable(this, scrollView));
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = trackInfoItem;
            if (item == null) {
                // This can happen during a rotation.
                if (handler != null) {
                    // Run from a posted runnable rather than inline, so it happens after this
                    // preparation returns.
                    handler.post(new MissingItemRunnable(this));
                }
            } else if (item.getTrackType().isLiveStream()) {
                // An address equal to lastHtml is not fetched again; empty metadata is shown
                // instead.
                String address = item.getUri();
                // No reason to try the same failed URL over and over, e.g. while rotating.
                if (isNewHtml(address)) {
                    trackInfoItem = item;

                    HtmlInfoCallback htmlCallback = new HtmlInfoCallback(this, item);
                    HtmlLoadTask htmlTask = new HtmlLoadTask(htmlCallback);
                    metadataTask = htmlTask;
                    htmlTask.execute(address);
                } else {
                    showTrackInfo(item, TrackMetadata.empty());
                }
            } else {
                this.trackInfoItem = item;

                TrackInfoCallback infoCallback = new TrackInfoCallback(this, item);

                // Asset items are opened from the packaged assets. Remote items are read by path
                // in the background.
                if (item.isAsset()) {
                    AssetLoadTask assetTask = new AssetLoadTask(infoCallback);
                    metadataTask = assetTask;

                    try {
                        // The file is in the packaged assets, possibly in the playlist's audio folder.
                        String localPath = item.getUri();
                        String audioFolder = playlist != null ? playlist.getFolder()
                                : "Podcast16298/podcast_playlist_538926_454869_16298";
                        // Example: folder "audio" and path "a.mp3" open "audio/a.mp3". A null or
                        // empty folder uses the path unchanged.
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            localPath = audioFolder + "/" + localPath;
                        }
                        // openFd throws for an asset stored compressed, which lands in the catch
                        // below.
                        final AssetFileDescriptor fd = getAssets().openFd(localPath);

                        // Read the file in a background thread.
                        assetTask.execute(fd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Both are cleared so the item is not saved as in progress, and the error
                        // is shown from a posted runnable.
                        metadataTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new AssetErrorRunnable(this, item));
                        }
                    }
                } else {
                    // Read the metadata of the remote file in the background.
                    RemoteLoadTask remoteTask = new RemoteLoadTask(infoCallback);
                    metadataTask = remoteTask;
                    remoteTask.execute(item.getUri());
                }
            }
        }
    }

    /**
     * Method onPrepareOptionsMenu verifies whether goto-current-item is available.
     * @param menu the Options menu to prepare.
     * @return the super class's menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Verify we're able to jump back to the current track. If not, hide that item.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int lastIndex = playlist.getCurrentIndex();
                // Visible only while the service plays this playlist and it has a current index.
                gotoItem.setVisible(playing && lastIndex != -1);
            } else {
                gotoItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If we can reload the playlist after leaving, do so now.
        if (playlistExpandable) {
            ActivityHooks.onRestart();

            PlaylistStatus status =
                    Podcast16298_PlaylistManager.getStatus(this);

            // EXPANDED rebuilds the playlist; SAVED reloads it, accepting a copy up to 86,400,000
            // ms (one day) old. Any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * Method onRestoreInstanceState restores state from the previous instance (before rotating)
     * @param savedInstanceState Bundle containing the previous state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, which applies it to the list and then clears it.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore the list position saved in onSaveInstanceState.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            // Cleared so a later resume without a new save does not jump back.
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Method onSaveInstanceState does exactly what its name says. Saves state.
     * @param outState Bundle where the previous state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            // A saved item tells onCreate that a fetch was in progress.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If the user asked to see the track info dialog, remember it so we can
        // show it if the device is rotated.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Written only while the dialog shows; otherwise onCreate falls back to 0.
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

        // These flags are restored in onCreate so the refresh action and spinner match after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.onStart(this);

        ActionBarHelper.updateActionBar(getSupportActionBar(), selectedPosition);
        // Read on every start, so a preference change applies when the user returns.
        this.streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Start and bind to the audio service.
        bindAudioService();
        // Bound here and unbound in onStop. The two flags prevent a second bind while one is
        // pending.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null, this, AudioCacheService.class);
            this.bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Add a receiver for the audio cache service's downloads and status changes.
        if (cacheReceiver == null) {
            // Each receiver is registered only while null. onStop unregisters and nulls it,
            // pairing every register with exactly one unregister.
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.cacheReceiver = new Podcast16298$AudioCacheServiceReceiver(this);
            if (this.cacheReceiver != null) {
                registerReceiver(this.cacheReceiver, filter);
            }
        }

        // Add a receiver for changes in the audio service's Play state, titles, and tracks.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new Podcast16298$AudioServiceReceiver(this);
            if (this.audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Receiver for the ringtone service's results.
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Podcast16298$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16298.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Podcast16298$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved on stop unless the manager is already saving or expanding this playlist.
        if (playlistExpandable && !Podcast16298_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }
        if (serviceBound || bindingRequested) {
            // The flags are reset after unbinding so onStart can bind again.
            this.unbindService(serviceConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        // Remove the adapter's reference to the state store.
        PlaylistAdapter adapter =
                (PlaylistAdapter)getListAdapter();
        if (adapter != null) {
            // The adapter drops the state store before the cache is unbound, so it stops reading
            // from it.
            adapter.setStateStore(null);
        }
        if (audioCacheBound || audioCacheBinding) {
            this.unbindService(cacheConnection);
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

        // Drop the view references.
        trackTitleView = null;
        // Views are looked up again on demand. POSITION_CHANGED skips the seek bar while it is
        // null.
        seekBar = null;

        // This also clears any pending progress request.
        hideProgress();

        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = this.audioService;
    }

    /**
     * Takes the bound AudioService, hands it this playlist with the service's track carried over,
     * and redraws the rows and the menu, which depend on the service.
     */
    private static final class AudioServiceConnection implements ServiceConnection {
        private final Podcast16298 podcast;

        AudioServiceConnection(Podcast16298 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            podcast.audioService = (AudioService) ((CacheBinder) binder).getService();
            podcast.serviceBound = true;
            if (podcast.playlist != null) {
                podcast.syncServicePlaylist(podcast.playlist);
            }
            podcast.bindListAdapter(podcast.getListView());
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
     * broadcast starts the cache refresh task. The rows get the cache states at once.
     */
    private static final class AudioCacheConnection implements ServiceConnection {
        private final Podcast16298 podcast;

        AudioCacheConnection(Podcast16298 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            podcast.audioCache = (AudioCacheService) ((CacheBinder) binder).getService();
            podcast.audioCacheBound = true;
            podcast.audioCache.requestCache("Podcast16298_cache.dat");
            podcast.bindListAdapter(podcast.getListView());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            podcast.audioCache = null;
            podcast.audioCacheBound = false;
        }
    }

    /** Blinks the elapsed time while the timer runs. */
    private static final class ProgressTimerCallback implements ProgressTimer.ICallback {
        private final Podcast16298 podcast;

        ProgressTimerCallback(Podcast16298 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onBlink(boolean on) {
            if (podcast.timeCurrentView != null) {
                podcast.timeCurrentView.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /** Shows the service's position on the seek bar and in the time text. */
    private static final class RefreshRunnable implements Runnable {
        private final Podcast16298 podcast;

        RefreshRunnable(Podcast16298 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void run() {
            if (podcast.seekBar != null && podcast.isPlayingThisPlaylist()) {
                int position = podcast.audioService.getPosition();
                podcast.seekBar.setProgress(position);
                if (podcast.timeCurrentView != null) {
                    podcast.timeCurrentView.setText(TimeFormatter.formatTime(position));
                }
            }
        }
    }

    /**
     * Brings the cache states in line with the disk and the player, as CacheRefreshTask does for
     * Podcast16299: a downloaded flag whose file is gone is dropped, queued items go to the
     * downloader, stale playing marks are reset and the service's current item is marked. The rows
     * are redrawn only when an entry changed. The cache receiver starts it; onStop cancels it.
     */
    static final class CacheLoadTask extends AsyncTask<Void, Void, Boolean>
            implements PlaylistCacheCheck.CachedFile {
        private final Podcast16298 podcast;

        CacheLoadTask(Podcast16298 podcast) {
            this.podcast = podcast;
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            return PlaylistCacheCheck.run(this, podcast.playlist, podcast.audioCache, podcast.audioService, this);
        }

        @Override
        public boolean exists(String uri) {
            return podcast.hasCachedFile(uri);
        }

        @Override
        protected void onPostExecute(Boolean refreshList) {
            BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            if (refreshList && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Replaces the working dialog with the track info dialog, filled from the fetch result. */
    private static final class TrackInfoRunnable implements Runnable {
        private final Podcast16298 podcast;
        private final AudioItem item;
        private final TrackMetadata data;

        TrackInfoRunnable(Podcast16298 podcast, AudioItem item, TrackMetadata data) {
            this.podcast = podcast;
            this.item = item;
            this.data = data;
        }

        @Override
        public void run() {
            podcast.setTrackInfo(item, data);
            // removeDialog, unlike dismissDialog, accepts a dialog that was never shown.
            podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
            podcast.showingTrackInfo = true;
            podcast.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** OK closes the track info dialog. */
    private static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
        private final Podcast16298 podcast;

        TrackInfoOkListener(Podcast16298 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            podcast.showingTrackInfo = false;
        }
    }

    /** Back closes the track info dialog. */
    private static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast16298 podcast;

        TrackInfoCancelListener(Podcast16298 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            podcast.showingTrackInfo = false;
        }
    }

    /** Back on the working dialog stops the fetch, so it is not started again on recreation. */
    private static final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast16298 podcast;

        TrackInfoProgressCancelListener(Podcast16298 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (podcast.metadataTask != null) {
                podcast.metadataTask.cancel(true);
            }
            podcast.metadataTask = null;
            podcast.trackInfoItem = null;
        }
    }

    /** Scrolls the description back to where it was before the activity was recreated. */
    private static final class ScrollPositionRunnable implements Runnable {
        private final Podcast16298 podcast;
        private final ScrollView scrollView;

        ScrollPositionRunnable(Podcast16298 podcast, ScrollView scrollView) {
            this.podcast = podcast;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            scrollView.scrollTo(0, podcast.trackInfoScrollY);
        }
    }

    /**
     * Result of a live stream's status page. A page without stream info is remembered in
     * lastHtml, so it is not fetched again, and the dialog shows the item alone.
     */
    private static final class HtmlInfoCallback implements TrackInfoTask.Callback {
        private final Podcast16298 podcast;
        private final AudioItem item;

        HtmlInfoCallback(Podcast16298 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata metadata) {
            if (metadata == null) {
                podcast.lastHtml = item.getUri();
                metadata = TrackMetadata.empty();
            }
            podcast.showTrackInfo(item, metadata);
        }
    }

    /** Result of reading a file's tags; without tags the dialog shows the item alone. */
    private static final class TrackInfoCallback implements TrackInfoTask.Callback {
        private final Podcast16298 podcast;
        private final AudioItem item;

        TrackInfoCallback(Podcast16298 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata metadata) {
            podcast.showTrackInfo(item, metadata != null ? metadata : TrackMetadata.empty());
        }
    }

    /** An asset that cannot be opened shows the track info dialog from the item alone. */
    private static final class AssetErrorRunnable implements Runnable {
        private final Podcast16298 podcast;
        private final AudioItem item;

        AssetErrorRunnable(Podcast16298 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public void run() {
            podcast.showTrackInfo(item, TrackMetadata.empty());
        }
    }

    /** The working dialog came up with no track to fetch: it is closed again. */
    private static final class MissingItemRunnable implements Runnable {
        private final Podcast16298 podcast;

        MissingItemRunnable(Podcast16298 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void run() {
            podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(podcast, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /** Starts the screen the intent names. */
    private static final class LaunchIntentRunnable implements Runnable {
        private final Podcast16298 podcast;
        private final Intent intent;

        LaunchIntentRunnable(Podcast16298 podcast, Intent intent) {
            this.podcast = podcast;
            this.intent = intent;
        }

        @Override
        public void run() {
            podcast.startActivity(intent);
        }
    }
}
