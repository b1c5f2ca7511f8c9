/*
 * Shows one podcast's track list and drives playback, caching, sharing and track-info lookups by
 * sending intents to background services and reacting to their broadcasts. onCreate either builds
 * the playlist from resource arrays or asks the playlist manager service to load or expand it;
 * results come back through the manager's static current playlist plus a broadcast that
 * PlaylistManagerReceiver applies. onStart binds the audio and cache services and registers four
 * receivers, and onStop undoes them, so audioService and audioCacheService may be null at any
 * call. Track info uses managed dialog 3 for progress and dialog 2 for the result.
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
import android.widget.ListAdapter;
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
 * The activity is its own click listener; onClick dispatches on the view id of the play, pause,
 * stop, prev, next, shuffle and repeat controls.
 */
public class Podcast16295 extends SherlockListActivity implements
        View.OnClickListener {
    /**
     * Static, so one value serves every instance of this screen; while it is true,
     * onCreateContextMenu may add the download-and-play and download-only entries (groups 11 and
     * 12) for uncached downloadable items.
     */
    private static boolean showDownloadOptions = true;

    /**
     * Static helper shared by every instance; onCreate asks it to resolve the "classic" theme for
     * the action bar.
     */
    private static ThemeHelper themeProvider = new ThemeHelper();

    /**
     * Passed to ActionBarHelper when onStart updates the action bar, and when the fallback
     * "listening to" share text is built from the screen title.
     */
    int selectedIndex = -1;

    // Which type of player to use, stream or download.
    private PlayMode playerType = PlayMode.STREAM;

    // For control of audio playback.
    PlaylistListener playlistListener;
    /**
     * The list shown on screen; it is replaced wholesale when the playlist manager broadcasts a
     * loaded or expanded list, and handed to the audio service whenever playback starts from this
     * screen.
     */
    Playlist playlist;
    /**
     * Last text given to setTrackTitle; saved as "StatusText" so onCreate can put it back after
     * the activity is recreated.
     */
    private String statusText;
    // For caching of streaming audio.
    AudioCacheService audioCacheService;
    /**
     * Paired with audioCacheBinding: the binding flag is raised when bindService is called and the
     * bound flag once the connection arrives; onStop unbinds when either is set, so a bind still
     * in flight is released as well.
     */
    boolean audioCacheBound = false;
    private boolean audioCacheBinding;
    /**
     * Background check started by the cache LOADED broadcast; a newer load cancels the previous
     * task, and onStop cancels the running one.
     */
    CacheLoadTask cacheLoadTask;
    /**
     * Created on first use by setRepeatMode and reused afterwards, so repeated taps replace the
     * text of one toast rather than queuing several.
     */
    private Toast statusToast = null;
    /**
     * Set by AudioServiceConnection on connect and cleared on disconnect and in onDestroy; every
     * use in this class is guarded by a null check or by isPlayingFromPlaylist.
     */
    AudioService audioService;
    boolean serviceBound = false;
    /**
     * Raised by bindAudioService and playTrack before bindService, so a second bind is not issued
     * while the first is pending; onStop clears it together with serviceBound.
     */
    private boolean bindingInProgress = false;
    /**
     * Gate the ringtone, notification and alarm entries (groups 1 to 3) in onContextItemSelected;
     * setAsRingtone runs only while the matching flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls whether onCreateContextMenu adds the share entry (group 4) and whether
     * onContextItemSelected acts on it.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action item instead of wiring a
     * ShareActionProvider to it.
     */
    private boolean shareMenuEnabled = false;
    boolean restoreSelectionPending;
    // For track metadata display.
    boolean showingTrackInfo = false;
    /**
     * Inflated by onCreateDialog for id 2 and filled by onPrepareDialog; onSaveInstanceState reads
     * its scroll view to capture the description scroll offset.
     */
    private View trackInfoView;
    /**
     * Text fields of the track info dialog. applyTrackMetadata fills them, onSaveInstanceState
     * saves them and onCreate restores them, so the dialog can be rebuilt after recreation; an
     * empty or null field hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description, captured in onSaveInstanceState and applied by
     * ScrollRestoreRunnable after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched; non-null only between the request and its result, so
     * onSaveInstanceState saves it as "GettingTrackInfo" and onCreate treats a restored value as a
     * pending lookup.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared by postTrackInfo when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose status page gave no metadata; isNewHtml compares against
     * it to skip refetching. Being volatile, a write on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    boolean trackInfoRequested = false;

    /**
     * ListView state taken from the saved bundle in onRestoreInstanceState and applied once in
     * onResume, which then clears it.
     */
    private Parcelable listState;

    // For regeneration of the playlist.
    private boolean playlistExpandable;
    /**
     * The refresh action item, kept only while needsRefreshAction is true, so showRefreshing and
     * hideRefreshing can swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh must show progress but the menu is not built yet; onCreateOptionsMenu
     * then calls showRefreshing. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * True for an expandable playlist; decides whether the options menu keeps the refresh item at
     * all.
     */
    private boolean needsRefreshAction;

    // Detect configuration changes.
    private boolean configurationRetained;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Added to a list position to get the playlist index in the context menu handlers and in
     * onListItemClick; for example an offset of 0 and a tap on row 3 gives index 3.
     */
    private int listOffset;
    // For updating the UI.
    private final Handler mainHandler = new Handler();
    /**
     * Connections are created once per instance and reused for every bind and unbind, because
     * unbindService must receive the same ServiceConnection object that was bound.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(
            this);
    private ServiceConnection audioCacheConnection = new AudioCacheConnection(
            this);
    private ProgressTimer progressTimer = new ProgressTimer(
            new ProgressTimerCallback(this));
    /**
     * Receivers are created and registered in onStart only while the field is null, and
     * unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    Runnable refreshRunnable = new RefreshRunnable(this);
    // Status indicator fields.
    TextView timeCurrentView;
    SeekBar seekBar;
    private TextView trackTitleView;
    private ImageView backgroundImage;

    /**
     * Build a description of a selected audio item.
     */
    private String describeItem(final AudioItem selectedItem) {
        // Starts empty, so a null item still yields the listening_to text with an empty track
        // part.
        String track = "";
        if (selectedItem != null) {
            track = selectedItem.getTitle();
            // With a title, the result is the title, an optional parenthesised album, artist and
            // date group, a space and the uri; for example title "Ep 1", album "A", artist "B" and
            // no date give "Ep 1 (A, B) " followed by the uri.
            if (track != null && track.length() > 0) {
                String album = selectedItem.getAlbum();
                String artist = selectedItem.getArtist();
                String datePublished = selectedItem.getDate();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDatePublished = datePublished != null
                        && datePublished.length() > 0;
                // Each part after the first present one is preceded by ", "; a date is parsed by
                // DateParser and formatted with abbreviated names showing the date only, so artist
                // "B" plus a date gives "(B, " then the formatted date and ")".
                if (hasAlbum || hasArtist || hasDatePublished) {
                    track += " (";
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasDatePublished) {
                            track += ", "
                                    + DateUtils
                                    .formatDateTime(
                                            Podcast16295.this,
                                            DateParser.parse(datePublished).getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                                    | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        track += artist;
                        if (hasDatePublished) {
                            track += ", "
                                    + DateUtils
                                    .formatDateTime(
                                            Podcast16295.this,
                                            DateParser.parse(datePublished).getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                                    | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDatePublished) {
                        track += DateUtils
                                .formatDateTime(
                                        Podcast16295.this,
                                        DateParser.parse(datePublished).getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL
                                                | DateUtils.FORMAT_SHOW_DATE);
                    }
                    track += ")";
                }
                // The title is non-empty on this branch, so a space always separates it from the
                // uri.
                if (track.length() > 0) {
                    track += " ";
                }
                track += selectedItem.getUri();
            } else {
                // Without a title the uri alone is used, or an empty string when the uri is null
                // or empty.
                track = selectedItem.getUri();
                if (track == null || track.length() <= 0) {
                    track = "";
                } else {
                    track = selectedItem.getUri();
                }
            }
        }
        // The track text is substituted into the listening_to format string.
        String text = getString(R.string.listening_to, track);
        return text;
    }

    /**
     * Asks SetRingtoneService to install the item at selectedIndex as the sound given by type, one
     * of the three RingtoneManager constants that ringtoneTypeName accepts. Each refused case
     * shows a long toast: storage not mounted, no playlist, invalid index, a live stream, or a
     * ringtone on a device whose phone type is none.
     */
    private void setAsRingtone(final int selectedIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            final AudioItem item;
            if (playlist != null) {
                // The index is validated first, so getItem is not reached with an index outside
                // the list.
                boolean isItem = playlist.isValidIndex(selectedIndex);
                if (isItem) {
                    item = playlist.getItem(selectedIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type));
                        Toast.makeText(Podcast16295.this, message,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only a device without phone hardware cannot take a ringtone.
                        boolean enabled = true;
                        // When the telephony service is absent, the flag stays true and the
                        // request goes ahead.
                        TelephonyManager telephony = (TelephonyManager) getSystemService(Podcast16295.TELEPHONY_SERVICE);
                        if (telephony != null
                                && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            enabled = false;
                        }

                        // Notification and alarm sounds pass on any device; only TYPE_RINGTONE is
                        // blocked by the phone type check.
                        if ((enabled || type != RingtoneManager.TYPE_RINGTONE)) {
                            final Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            // The item, the playlist folder and the type travel as extras; the
                            // service answers with RINGTONE_SET or ERROR broadcasts, which
                            // SetRingtoneReceiver is registered for.
                            intent.putExtra(
                                    "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra(
                                    "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                    Podcast16295.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Podcast16295.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast16295.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type));
            Toast.makeText(Podcast16295.this, message, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Read the playlist from its persisted state.
     */
    private void loadPlaylist(long pauseTime) {
        // Asks the playlist manager service to read the saved playlist file; pauseTime is sent as
        // MAX_AGE_MILLISECS, and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the
        // latter making PlaylistManagerReceiver expand a fresh list.
        Intent intent = new Intent(
                "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16295.PlaylistManager.action.LOAD", null,
                this, Podcast16295_PlaylistManager.class);
        // The same file name that savePlaylist and expandPlaylist use for writing.
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
                "Podcast16295_playlist.json");
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS",
                (long) pauseTime);
        startService(intent);
    }

    /**
     * Ensure that the ListView contents are populated, and create the custom
     * adapter.
     */
    private void setupList(ListView listView) {
        // A null list view skips both adapter setup and scroll restore.
        if (listView != null) {
            // The adapter is created once; later calls reuse it and swap in the current playlist
            // and, when bound, the cache service as its state store, so the repeated calls from
            // service connections and playlist broadcasts do not rebuild the list.
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast16295);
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

            // Restores the scroll position written by saveListPosition; with no saved values both
            // default to 0, the top of the list.
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                int listIndex = state.getInt("listIndex", 0);
                int listTop = state.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (restoreSelectionPending && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean advance = audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist);
                if (advance) {
                    playTrack(0);
                }
                restoreSelectionPending = false;
            }
        }
    }

    /**
     * Called by the lookup callbacks with a result; it forgets the task and the pending item, then
     * posts TrackInfoRunnable to mainHandler, which was created on the thread that built the
     * activity, so the dialogs change on that thread rather than the caller's.
     */
    private void postTrackInfo(final AudioItem item,
                               final TrackMetadata metadata) {
        metadataTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new TrackInfoRunnable(this, item, metadata));
        }
    }

    /**
     * Fill the track info fields from the item and its stream metadata.
     */
    void applyTrackMetadata(final AudioItem item,
                            final TrackMetadata metadata) {
        // Null and the empty marker are treated alike: only the item's own title is shown and the
        // stream status block is blanked.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is added after a blank line, so item "Radio X" with song
            // "Tune" gives "Radio X", an empty line, then "Tune".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline
                        + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Five lines: online or offline (any non-zero status counts as online), current and
            // unique listeners, peak, maximum and bitrate, each through its format string.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(),
                            metadata.getUniqueListeners()))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.getPeakListeners()))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.getMaxListeners()))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.getBitrate()))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on every call, so onPrepareDialog hides those rows;
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Applies the repeat mode to the service and playlist when each is present, stores the enum
     * name under REPEAT_MODE in the shared preferences file named below, and shows message only
     * when it is non-empty; the options menu passes null to change the mode silently.
     */
    private void setRepeatMode(RepeatMode type, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(type);
        }
        if (playlist != null) {
            playlist.setRepeatMode(type);
        }
        // Save the selected repeat mode.
        SharedPreferences preferences = getSharedPreferences(
                "com.evterio.khaibaharmp3.khaibaharvideos.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", type.name());
                editor.commit();
            }
        }

        // Notify the user.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (statusToast == null) {
                    statusToast = Toast.makeText(Podcast16295.this, "",
                            Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Get a value indicating whether the audio item has a downloaded file in the cache.
     */
    boolean hasCachedFile(final String uri) {
        // True only when the cache service is bound, the uri is non-empty and a file exists at the
        // path the cache maps the uri to; CacheLoadTask reaches it from its background work
        // through exists.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True for any non-null uri other than the one held in lastBadHtml, so onPrepareDialog fetches
     * a stream's status page again unless that very uri last produced no metadata.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the text for saving and looks the title view up lazily; playTrack and onStop set the
     * cached view to null, so the next call finds it again.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Get the name of the ringtone type.
     *
     * @return - The ringtone type name.
     */
    private String ringtoneTypeName(int type) {
        // Maps a RingtoneManager type to its display string for the toasts in setAsRingtone; any
        // other value throws IllegalArgumentException, so callers pass only the three types
        // handled here.
        String name = "";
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
     * Play an item from the playlist, and bind to the service.
     */
    private void playTrack(int position) {
        // Ensure that the playlist knows that the user selected
        // something.
        if (playlist != null) {
            // The playlist's current index is moved first, so it matches the track the service is
            // told to play.
            playlist.setCurrentIndex(position);
        }
        // Start playback of the selected track.
        ListAdapter adapter = getListAdapter();
        // Reads the item through the list adapter, so the adapter must already be set; the
        // position indexes the adapter rows.
        AudioItem item = (AudioItem) adapter.getItem(position);
        if (item != null && audioService != null) {
            // The service is given this playlist, refreshed and marked active before the play
            // intent, so the TRACK_INDEX extra refers to this list.
            audioService.setPlaylist(playlist);

            audioService.refresh();
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(
                    "com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX",
                    position);
            if (audioCacheService != null) {
                // A saved position from the cache service is sent as SEEK_TO so playback resumes
                // there; negative values are not sent.
                int seekTo = audioCacheService.getProgress(item.getUri());
                if (seekTo >= 0) {
                    intent.putExtra(
                            "com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO",
                            seekTo);
                }
            }
            // Starting the service before binding lets playback continue after onStop unbinds,
            // since a started service outlives its bindings.
            startService(intent);
            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;
            // Binds only when not bound yet; the connection then syncs the playlist and redraws
            // the list.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Build the playlist and ask the playlist manager to expand it.
     */
    final void expandPlaylist() {
        // Expansion builds the playlist in the manager service from resource arrays of files,
        // titles, descriptions and track types; the result arrives as PLAYLIST_EXPANDED or as an
        // ERROR broadcast.
        Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16295.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast16295_PlaylistManager.class);

        // The builder gets the folder, manual expand mode, the current shuffle mode, repeat OFF
        // and the episode activity class name, but no tracks; the manager fills those from the
        // resource ids below.
        Playlist playlist = new PlaylistExpander(this)
                .setFolder("Podcast16295/podcast_playlist_538926_454869_16295")
                .setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF).setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16295_Episode")
                .build();

        if (playlist != null) {
            // The configured playlist is published through the manager's static slot before the
            // service is started, so the service finds it when it handles the intent.
            Podcast16295_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast16295_track_files);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast16295_track_titles);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast16295_track_descriptions);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast16295_track_types);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
                    "Podcast16295_playlist.json");
            // The manager also writes the expanded list to the JSON file, which is why the
            // PLAYLIST_EXPANDED handler does not save again.
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            // Starts the refresh indicator; PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
            // hides it.
            showRefreshing();
        } else {
            // When the builder returns null, the list is set up from whatever playlist the
            // activity already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            setupList(getListView());
        }
    }

    /**
     * Get the currently selected shuffle mode.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Persist the current ListView scroll position, and the current playlist
     * state.
     */
    private void saveListPosition() {
        // Saves the first visible row and the pixel top of the first child; for example row 5
        // scrolled 20 px above the edge stores 5 and -20, which setupList hands to
        // setSelectionFromTop. An empty list stores a top of 0.
        int position = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = view == null ? 0 : view.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // Player state is stored by enum name together with whatever getCurrentIndex
                    // returns, -1 included.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Get a value indicating whether audio is currently playing from the
     * activity's playlist.
     */
    final boolean isPlayingFromPlaylist() {
        // True only when both the service and the playlist exist and the service's playlist is the
        // same list as this screen's. AudioServiceReceiver drops every broadcast while it is
        // false, and prev and next use it to choose between the service and the local cursor.
        boolean fromPlaylist = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService
                .getPlaylist());
        return fromPlaylist;
    }

    /**
     * Set the share intent.  The extra text is described differently depending on whether
     * audio is currently playing.
     */
    private Intent createShareIntent() {
        // Share the currently-playing track, if any.
        String extraText = "";
        // Three sources in order: the active service's now-playing text and current item uri;
        // otherwise the playlist's current item through describeItem; otherwise the screen title.
        // For example a playing track "Ep 1" at uri u gives the listening_to text for "Ep 1", a
        // space and u.
        if (audioService != null && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            // The no_track placeholder is not treated as a title, so only the uri is shared in
            // that case.
            if (title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                extraText = getString(R.string.listening_to, title);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                if (extraText.length() > 0) {
                    extraText += " ";
                }
                extraText += audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            extraText = describeItem(playlist.getCurrentItem());
        }
        // Covers a service that is active but reports neither a title nor a current item.
        if (extraText.length() == 0) {
            extraText = getString(R.string.listening_to,
                    ActionBarHelper.getTitle(this, selectedIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        return shareIntent;
    }

    /**
     * Show the refresh icon as a progress bar.
     */
    private void showRefreshing() {
        // Show the action bar with indeterminate progress.  If the action
        // bar is not ready yet, defer starting the progress animation.
        if (refreshMenuItem != null) {
            // With the menu built, the refresh icon is swapped for the indeterminate progress
            // layout at once and the deferred flag is cleared.
            refreshMenuItem
                    .setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Hide the refresh icon as a progress bar.
     */
    final void hideRefreshing() {
        // Clearing the action view restores the normal icon; the flag is cleared even without a
        // menu, so onCreateOptionsMenu does not start the animation later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Save the playlist to its persisted state.
     */
    final void savePlaylist() {
        // Publishes this screen's playlist through the manager's static slot before starting the
        // save, which writes it to the same JSON file that loadPlaylist reads.
        Intent intent = new Intent(
                "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16295.PlaylistManager.action.SAVE", null,
                this, Podcast16295_PlaylistManager.class);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
                "Podcast16295_playlist.json");
        Podcast16295_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Bind to the audio service if not currently bound.
     */
    final void bindAudioService() {
        // The two flags prevent a second bind while one is active or pending; onStop clears both
        // when it unbinds.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent audioIntent = new Intent(
                    "com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START",
                    null, this, AudioService.class);
            // Player type 2 is the same value that onClick and the cache autoplay path send with
            // their play intents.
            audioIntent.putExtra(
                    "com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE",
                    2);
            bindService(audioIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Hand a loaded playlist to the audio service, keeping the service's current
     * track selected if it plays the same list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens unless both the service and the new list exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no list on the service yet, the new list is handed over directly without index
            // matching.
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service already holds this screen's playlist object, the index is
                // shared already, so only the state copy and hand-over follow.
                if (servicePlaylist != playlist) {
                    // A service playing some other list keeps it; the method returns without
                    // handing over the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when the item there matches the service's
                    // current item; otherwise that item is looked up in the new list, first as an
                    // item and then by uri, so a reordered or re-expanded list still selects the
                    // playing track.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state, so the rows reflect what the
                // service is doing.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        // Every request code goes to the superclass.
        switch (requestCode) {
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The hook runs before the superclass handles the back press.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        // Playback buttons send explicit intents to the bound service's class with the action
        // strings it reports, so they do nothing until the service is connected.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this screen's playlist to the service so TRACK_INDEX, the
                    // playlist's current index or 0 without a playlist, refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra(
                            "com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX",
                            playlist != null ? playlist
                                    .getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE",
                            2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service;
                // otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                if (isPlayingFromPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast16295.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingFromPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast16295.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                ShuffleMode mode = getShuffleMode();
                String message;
                if (mode == ShuffleMode.SEQUENTIAL) {
                    mode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                // service's mode or OFF when unbound; for example a service in ONE_TRACK moves to
                // ALL_TRACKS with the repeating_all_songs message.
                RepeatMode mode = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        setRepeatMode(mode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        // Starts as handled, so every recognised group returns true even when its guard stops the
        // action.
        boolean handled = true;
        Intent shareIntent;
        AudioItem selectedItem;

        // onCreateContextMenu puts the row position in the item id and the action in the group id.
        int index = item.getItemId();
        if (index != -1) {
            // The row position becomes a playlist index by adding listOffset, as
            // onCreateContextMenu does.
            index = index + listOffset;
            switch (item.getGroupId()) {
                // Set as ringtone.
                case 1:
                    if (ringtoneEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                // Set as notification sound.
                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                // Set as alarm sound.
                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                // Share the selected audio.
                case 4:
                    // Shares a text built by describeItem for the chosen item, falling back to the
                    // screen title when that text is empty.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String extraText = describeItem(audioItem);
                                if (extraText.length() == 0) {
                                    extraText = getString(
                                            R.string.listening_to,
                                            ActionBarHelper.getTitle(Podcast16295.this,
                                                    selectedIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        extraText);
                            } else {
                                shareIntent = null;
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            shareIntent = null;
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Show the track info.
                case 6:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.getTrackType().isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads trackInfoItem to pick and start the lookup task.
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Downloads are only requested for downloadable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.getTrackType().isLiveStream()) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts the service with the uri and an AUTOPLAY flag.
                            // AudioCacheServiceReceiver starts playback when a DOWNLOADED or
                            // ALREADY_IN_CACHE broadcast carries AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(
                                        audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Download only.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(
                                        audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem
                                    .getUri());
                        }
                    }
                    break;
                case 14:
                    // Stream and play both go through playTrack.
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                case 16:
                    // Pause and stop act only when the service plays this list and the chosen row
                    // is its current track, so they cannot interrupt a different track.
                    if (audioService != null
                            && playlist != null
                            && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                            .isCurrentIndex(index))) {
                        audioService.refresh();
                        audioService.setActive(true);
                        Intent audioIntent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(audioIntent);
                    }
                    break;
                case 17:
                    if (audioService != null
                            && playlist != null
                            && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                            .isCurrentIndex(index))) {
                        audioService.refresh();
                        audioService.setActive(true);
                        Intent audioIntent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(audioIntent);
                    }
                    break;
                case 18:
                    boolean change = false;
                    // Rewind on the playing track seeks the service to 0 and clears its saved
                    // cache progress; on any other track it only clears the saved progress, which
                    // playTrack would otherwise send as SEEK_TO. Either way the list is redrawn.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService
                                .getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.refresh();
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(index), 0);
                            }
                            change = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(index), 0);
                            change = true;
                        }
                    }
                    if (change) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Delete the selected audio file.
                case 19:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Deletion goes through the bound cache service when available,
                            // otherwise through a DELETE intent; the DELETED broadcast then shows
                            // a toast if the uri belongs to this list.
                            if (audioCacheService != null) {
                                audioCacheService
                                        .deleteItem(selectedItem.getUri());
                            } else {
                                Intent intent = new Intent(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                                        selectedItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Groups not handled here go to the superclass.
                    handled = super.onContextItemSelected(item);
            }
        } else {
            // A -1 item id does not come from this screen's row entries and goes to the
            // superclass.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before getListView and the findViewById calls below.
        setContentView(R.layout.audio_list);

        int action = selectedIndex;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper
                    .setupActionBar(actionBar, true, themeProvider
                            .resolveTheme(this, "classic"));
            ActionBarHelper.setTitle(actionBar,
                    R.string.Podcast16295_activity_title);
        }

        ListView listView = getListView();
        // Registering the list makes long presses call onCreateContextMenu with an
        // AdapterContextMenuInfo.
        registerForContextMenu(listView);

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }

        boolean showInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            showInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String message = "got mLastBad7Html: " + lastBadHtml;

            // A restored pending item means a lookup was running when the activity was destroyed,
            // so showInfo is raised even if the dialog itself was not showing.
            trackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Putting the saved status text back also caches the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Get progress bar state.
            refreshInProgress = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            // Refresh and expandability flags are restored here; the branch below may overwrite
            // them.
            needsRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        restoreSelectionPending = false;
        // While the manager is already loading, no new request is sent; the list is taken from the
        // manager's broadcast when PlaylistManagerReceiver receives it.
        if (!Podcast16295_PlaylistManager.isLoading(this)) {
            // Only a list that Playlist.isExpandable reports as expandable, judged from the track
            // type and file arrays, goes through the manager.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast16295_track_types, R.array.Podcast16295_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, sent as the maximum age of the
                // saved file.
                long pauseTime = 24 * 60 * 60 * 1000;
                // When the track info dialog or a lookup is being restored, the age is sent as 0
                // instead.
                if (showingTrackInfo || showInfo) {
                    pauseTime = 0;
                }
                loadPlaylist(pauseTime);
            } else {
                // A fixed list is built in place from the four resource arrays with the same
                // settings expandPlaylist uses, then shown at once.
                playlist = new PlaylistExpander(this)
                        .setFolder("Podcast16295/podcast_playlist_538926_454869_16295")
                        .setTracks(this,
                                R.array.Podcast16295_track_files,
                                R.array.Podcast16295_track_titles,
                                R.array.Podcast16295_track_descriptions,
                                R.array.Podcast16295_track_types)
                        .setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16295_Episode")
                        .build();
                setupList(listView);
            }
        } else {
            // During a running load, a fresh start still computes expandability; a restored
            // instance keeps its saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast16295_track_types, R.array.Podcast16295_track_files);
                needsRefreshAction = playlistExpandable;
            }
            // An expansion in progress restarts the refresh indicator, which showRefreshing defers
            // until the menu exists.
            if (Podcast16295_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentLayout);
        ActivityHooks.attachAds(this, mainLayout);

        ScreenHelper.setup(this);
        WindowManager wm = (WindowManager) getSystemService(Podcast16295.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Only the list is registered for context menus, so menuInfo is an AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        // Entries are added with the row position as their id; onContextItemSelected adds
        // listOffset again to reach the playlist index.
        int index = listOffset + position;
        // A missing playlist or invalid index yields a menu without header or entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Every cache-dependent entry needs the bound cache service; without it only the share
            // entry can appear.
            if (audioCacheService != null) {
                // This branch covers downloadable remote items not yet in the cache; cached, local
                // or non-downloadable items take the playback branch below.
                if (item != null && item.isDownloadable() && !item.isLocal()
                        && !audioCacheService.isCached(item.getUri())) {
                    // ***** Audio cache download and streaming options.
                    if (showDownloadOptions) {
                        // Allow the user to select download options if cache status != Queued,
                        // Downloading, Downloaded, or Playing.
                        String fromUri = item.getUri();
                        boolean allowDownloads = false;
                        if (audioCacheService != null) {
                            CacheStatus status = audioCacheService
                                    .getStatus(fromUri);
                            // Download choices are hidden while the item is queued, downloading,
                            // downloaded or playing, and download-and-play also while streaming.
                            // For example a QUEUED item gets neither download entry and no cancel
                            // entry, but does get the stream entry, since QUEUED is not among the
                            // stream exclusions.
                            allowDownloads = status != CacheStatus.QUEUED
                                    && status != CacheStatus.DOWNLOADING
                                    && status != CacheStatus.DOWNLOADED
                                    && status != CacheStatus.PLAYING;
                        }
                        if (allowDownloads) {
                            if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
                                menu.add(
                                        11,
                                        info.position,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(
                                    12,
                                    info.position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Allow the user to cancel the download if it is in progress.
                    String fromUri = item.getUri();
                    boolean isDownloading = false;
                    if (audioCacheService != null
                            && audioCacheService.getStatus(fromUri) == CacheStatus.DOWNLOADING) {
                        isDownloading = true;
                    }
                    if (isDownloading) {
                        menu.add(13, info.position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    // Provide a stream option if not currently streaming, downloading, downloaded,
                    // or otherwise playing.
                    String uri = item.getUri();
                    boolean isStreamable = false;
                    if (audioCacheService != null) {
                        CacheStatus status = audioCacheService.getStatus(uri);
                        // Stream is offered unless the item is streaming, downloading, downloaded
                        // or playing.
                        isStreamable = status != CacheStatus.STREAMING
                                && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED
                                && status != CacheStatus.PLAYING;
                    }
                    if (isStreamable) {
                        menu.add(14,
                                info.position, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // Allow the user to pause it.
                    boolean isCurrentPlaylist = false;
                    if (audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isCurrentPlaylist = true;
                    }
                    // Pause, stop and rewind depend on the row being the current track of the list
                    // the service plays.
                    boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(index);
                    if (isCurrentItem && audioService.isPlaying()) {
                        menu.add(16, info.position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    // Allow the user to stop it.
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        // Rewind appears for the current track only when the service position is
                        // past 0, and for other tracks when the cache holds saved progress above
                        // 0.
                        menu.add(17, info.position, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(18,
                                    info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.getUri()) > 0) {
                        menu.add(18, info.position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // It's cached, so just set options for playback, pause, and stop.
                    boolean isCurrentPlaylist = false;
                    if (audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()))
                        isCurrentPlaylist = true;
                    boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(index);
                    // In this branch the state comes from the playlist's player state, which
                    // syncServicePlaylist copies from the service.
                    PlayerState playerState = playlist.getPlayerState();
                    // Play is offered unless this row is the current track and already Playing.
                    if (!isCurrentItem || playerState != PlayerState.Playing) {
                        menu.add(15, info.position, 0,
                                R.string.audio_context_menu_play);
                    }
                    // Allow the user to pause and stop it.
                    if (isCurrentItem) {
                        // Pause appears while Playing or Preparing, and stop in any state except
                        // Stopped.
                        if (playerState == PlayerState.Playing
                                || playerState == PlayerState.Preparing) {
                            menu.add(16,
                                    info.position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playerState != PlayerState.Stopped) {
                            menu.add(17,
                                    info.position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(18,
                                    info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.getUri()) > 0) {
                        menu.add(18, info.position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Allow the user to delete it.
                    if (item != null && audioCacheService.isCached(item.getUri())) {
                        // Delete appears only for items the cache reports as stored.
                        menu.add(19, info.position,
                                0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Allow the user to share it.
            if (shareEnabled) {
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        // Managed dialogs: id 0 comes from DialogFactory, 2 shows track info and 3 shows lookup
        // progress; onPrepareDialog fills 2 and starts the lookup for 3 each time they are shown.
        switch (id) {
            case 0:
                dialog = DialogFactory.createDialog(Podcast16295.this);
                break;
            // Show track information.
            case 2:
                // The view is inflated each time dialog 2 is created and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                // The OK and cancel listeners both clear showingTrackInfo, so a later save does
                // not bring the dialog back.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new OkListener(this))
                        .setOnCancelListener(
                                new InfoCancelListener(this))
                        .create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                // Indeterminate because lookups report no progress; cancelling the dialog stops
                // the running task through ProgressCancelListener.
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new ProgressCancelListener(
                                this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The podcast options menu is inflated first; optional items are then removed from it.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(
                R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu
                    .findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem
                        .getActionProvider();
                if (shareProvider != null) {
                    // The provider keeps its share history in this file; the share intent is built
                    // when the menu is created, so it reflects playback at that moment.
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // ActionBarHelper adds its items after the screen's own.
        ActionBarHelper.setupMenu(inflater, menu, true);
        // Save the reference to the refresh item in case it should animate.
        if (needsRefreshAction) {
            // The refresh item is looked up only for expandable lists, and a pending indicator
            // request is honoured now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshing();
            }
        } else {
            // Clearing the reference keeps showRefreshing on its deferred path for fixed lists.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Hook first, then the superclass.
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        AudioService audioService = this.audioService;

        // A running lookup is cancelled, and the pending item and service references are dropped
        // so they do not outlive the activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;

        // Release the background image.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView list, final View view,
                                   final int position, long id) {
        // Handle selection from the ListView.
        int index = listOffset + position;
        // Any non-negative index opens the episode screen with CLEAR_TOP and TRACK_INDEX; the
        // playlist is published through the manager's static slot first so that screen can read
        // it.
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast16295_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(
                    "TRACK_INDEX",
                    index);
            Podcast16295_PlaylistManager.setCurrentPlaylist(playlist);
            // The start is wrapped in IntentRunnable and handed to ActivityHooks.launch.
            ActivityHooks.launch(this, new IntentRunnable(this, intent));
        }

        super.onListItemClick(list, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(
            final com.actionbarsherlock.view.MenuItem item) {
        boolean handled = false;
        Intent intent;

        // Items not handled here fall through to ActionBarHelper and then to the superclass.
        switch (item.getItemId()) {
            // Stop playback.
            case R.id.stop:
                // Works like the stop button: an explicit stop intent when the service is bound.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Display the preference activity.
            case R.id.preferences:
                intent = new Intent(Podcast16295.this,
                        PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            // Regenerate the playlist.  Show the refresh button in the Cab
            // as a progress bar.
            case R.id.refresh:
                // The list position is saved first so setupList can restore it once
                // PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            // Share the current track.
            case R.id.share: {
                intent = createShareIntent();
                startActivity(intent);
                handled = true;
            }
            break;
            // Placeholder shuffle on/off option.
            case R.id.shuffle_mode_on:
                ShuffleMode on = ShuffleMode.SHUFFLE;
                handled = false;
                break;
            // Turn shuffle mode off.
            case R.id.shuffle_mode_off:
                ShuffleMode off = ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            // Turn repeat mode off.
            case R.id.repeat_mode_off:
                // Repeat items need a playlist and change the mode without a toast.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Repeat only the current track.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Repeat the entire playlist.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Navigate to the Episode activity to display the current track.
            case R.id.goto_current_track:
                // Same rule as onPrepareOptionsMenu: the service must play this list and the list
                // must have a current track; otherwise a toast says there is none.
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && trackIndex != -1) {
                        Intent episodeIntent = new Intent(this, Podcast16295_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent
                                .putExtra(
                                        "TRACK_INDEX",
                                        trackIndex);
                        Podcast16295_PlaylistManager.setCurrentPlaylist(playlist);
                        this.startActivity(episodeIntent);
                    } else {
                        Toast
                                .makeText(
                                        this,
                                        R.string.no_current_track,
                                        Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = ActionBarHelper.handleMenuItem(this, item);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // Hook before the superclass, then the list position is saved.
        ActivityHooks.onPause(this);
        super.onPause();
        // Save the place in the list.
        saveListPosition();
        // Indicate that the activity is no longer in the midst of a
        // configuration change.
        configurationRetained = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Customize the TrackInfoDialog view before it is displayed.
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set and its view exists;
                // TrackInfoRunnable sets the flag before calling showDialog(2).
                if (showingTrackInfo && trackInfoView != null) {
                    // Always show the title field.
                    TextView titleView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            String message = getString(R.string.track_has_no_title);
                            titleView.setText(message);
                        }
                    }

                    // Set fields conditionally.
                    View artistHeadingView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // Each optional field follows one rule: a non-empty value shows its heading,
                    // divider and text; an empty or null value hides all three with GONE, so they
                    // take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView
                            .findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView
                            .findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is applied in a posted runnable so it runs after the new
                            // description has been laid out.
                            ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new ScrollRestoreRunnable(this,
                                        scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Fetch the metadata for the selected track.
            case 3:
                // Dialog 3 starts the lookup for trackInfoItem each time it is shown: live streams
                // read the stream status page, assets are read from the app's assets and other
                // items from their uri. Results reach postTrackInfo through a callback.
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        // A stream whose uri last produced no metadata is not fetched again; empty
                        // metadata is shown at once.
                        if (isNewHtml(item.getUri())) {
                            trackInfoItem = item;
                            MetadataCallback callback = new MetadataCallback(
                                    this, item);
                            HtmlLoadTask task = new HtmlLoadTask(
                                    callback);
                            metadataTask = task;
                            task.execute(item.getUri());
                        } else {
                            postTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this,
                                item);
                        if (item.isAsset()) {
                            AssetLoadTask task = new AssetLoadTask(
                                    callback);
                            metadataTask = task;
                            try {
                                String fileName = item.getUri();
                                // The asset path is the playlist folder, or the default folder
                                // without a playlist, joined to the file name with "/"; for
                                // example folder F and file a.mp3 give F/a.mp3.
                                String audioPath = playlist != null ? playlist.getFolder()
                                        : "Podcast16295/podcast_playlist_538926_454869_16295";
                                if (audioPath != null && !"".equals(audioPath)) {
                                    audioPath += "/";
                                    audioPath += fileName;
                                    fileName = audioPath;
                                }
                                // openFd may throw IOException, handled below.
                                task
                                        .execute(getAssets()
                                                .openFd(fileName));
                            } catch (IOException e) {
                                // On failure the lookup is dropped and AssetErrorRunnable shows
                                // the dialog from the item alone.
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler
                                            .post(new AssetErrorRunnable(
                                                    this, item));
                                }
                            }
                        } else {
                            RemoteLoadTask loadTask = new RemoteLoadTask(
                                    callback);
                            metadataTask = loadTask;
                            loadTask.execute(item.getUri());
                        }
                    }
                } else {
                    // Without an item, the progress dialog is removed and an error toast shown,
                    // through the handler.
                    if (mainHandler != null) {
                        mainHandler.post(new ClearTrackRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Ensure that the navigate playlist choice is visible if a valid audio
        // item is available.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        // The jump-to-track item is visible only while the service plays this list and the list
        // has a current track.
        boolean visible = false;
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int id = playlist.getCurrentIndex();
                visible = isCurrentPlaylist && id != -1;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-expand or reload an expandable playlist depending on its stored status.
        if (playlistExpandable) {
            // Only expandable lists are reloaded on restart; the stored status picks the action.
            ActivityHooks.onRestart();
            PlaylistStatus playlistStatus = Podcast16295_PlaylistManager
                    .readStoredStatus(this);

            // An EXPANDED status runs expansion again; SAVED reloads the file with a one-day
            // maximum age of 86,400,000 ms; any other status leaves the current list.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long pauseTime = 24 * 60 * 60 * 1000;
                loadPlaylist(pauseTime);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Applied in onResume and then cleared, so it is used once per restore.
        listState = (Parcelable) savedInstanceState
                .getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restore the state of the ListView.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Indicate that this activity is in the midst of a configuration change.
        configurationRetained = true;
        // Raises the flag and returns the superclass object; onPause clears the flag.
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the state of the ListView.
        listState = getListView().onSaveInstanceState();
        // Bundle keys here must match those read in onCreate and onRestoreInstanceState.
        savedInstanceState.putParcelable("listState", listState);
        // The pending lookup item is saved only while one is running.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(
                    "GettingTrackInfo", trackInfoItem);
        }

        // Save the state of the metadata dialog and other track information.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        // The live scroll offset is read only while the dialog is shown; otherwise
        // TrackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);

        // Preserve the state of the refresh action and playlist.
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needsRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        // Save status text.
        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), selectedIndex);

        // The default play mode is read from the preferences on every start.
        playerType = PodcastPreferences
                .getDefaultPlayMode(this);
        // Binding happens on each start because onStop unbinds.
        bindAudioService();
        // Bind to cache service if not already bound.
        if (!audioCacheBound && !audioCacheBinding) {
            // The flag is raised before bindService so a repeated start cannot bind twice before
            // the connection arrives.
            audioCacheBinding = true;
            Intent cacheIntent = new Intent(
                    "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            bindService(cacheIntent, audioCacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Start listening for audio cache events.
        if (audioCacheReceiver == null) {
            // The cache receiver listens for seven actions, each handled in
            // AudioCacheServiceReceiver; CANCELLED is accepted and ignored.
            IntentFilter filter = new IntentFilter(
                    "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT, so broadcasts with no category or with that
            // category match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Start listening for audio service events.
        if (audioServiceReceiver == null) {
            // Audio service broadcasts: state, now-playing text, position, track change and error;
            // the receiver acts on state, position and error.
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

        // Handle ringtone and playlist events.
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
            // Playlist manager results for this podcast: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter filter = new IntentFilter(
                    "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16295.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16295.PlaylistManager.broadcast.ERROR");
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

        // An expandable list is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Podcast16295_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }
        // Releases the connection even if onServiceConnected has not run yet.
        if (serviceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
            // The adapter drops its reference to the cache service before the cache is unbound.
            adapter.setStateStore(null);
        }
        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so later lookups find them again.
        trackTitleView = null;
        seekBar = null;
        // The indicator is hidden and its deferred flag cleared, so onCreateOptionsMenu does not
        // restart it.
        hideRefreshing();
        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }

    /**
     * Receives the cache service's broadcasts between onStart and onStop: it redraws the list,
     * starts autoplay after downloads, reports deletions and errors, and starts CacheLoadTask when
     * this screen's cache file is loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        final Podcast16295 activity;

        public AudioCacheServiceReceiver(final Podcast16295 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Any status change redraws the rows so they show the new cache state.
            if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Refresh the list rows if they are visible.
                BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                // Retrieve the item name from the intent.
                String fromUri;
                fromUri = intent
                        .getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
                // Only broadcasts whose uri appears in this playlist are acted on; a uri from
                // another list gives position -1 and is ignored.
                if (fromUri != null && fromUri.length() > 0) {
                    // Find the item in the playlist.
                    int pos = -1;
                    if (this.activity.playlist != null) {
                        pos = this.activity.playlist.indexOfUri(fromUri);
                    }
                    // If found and autoplay is true, play the item.
                    if (pos != -1) {
                        // Check autoplay mode.
                        boolean autoPlay = intent
                                .getBooleanExtra(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY",
                                        false);
                        // AUTOPLAY defaults to false, so a broadcast without it only ends the
                        // download.
                        if (autoPlay) {
                            // Start the selected track playing.
                            if (this.activity.audioService != null) {
                                this.activity.audioService
                                        .setPlaylist(this.activity.playlist);
                                this.activity.audioService.refresh();
                                this.activity.audioService.setActive(true);
                            }
                            // The PLAY intent names the service class directly, so it starts the
                            // service even when unbound; TRACK_INDEX pos refers to this list,
                            // which a bound service was given just above, and bindAudioService
                            // then connects if needed.
                            Intent serviceIntent = new Intent(
                                    "com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY",
                                    null, this.activity,
                                    AudioService.class);
                            serviceIntent
                                    .putExtra(
                                            "com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX",
                                            pos);
                            serviceIntent
                                    .putExtra(
                                            "com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE",
                                            2);
                            this.activity.startService(serviceIntent);
                            this.activity.bindAudioService();
                        }
                    }
                }
            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action)) {
                // Retrieve the item name from the intent.
                String fromUri;
                fromUri = intent
                        .getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");

                // If it is found in the playlist, notify the user that it was deleted.
                if (fromUri != null && fromUri.length() > 0) {
                    // The toast appears only for uris in this playlist.
                    if (this.activity.playlist != null
                            && this.activity.playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(this.activity,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
                // Only this screen's cache file starts the check; other file names are ignored.
                if (fileName != null
                        && fileName.equals("Podcast16295_cache.dat")) {
                    // Load caches to find downloaded audio items.
                    if (this.activity.cacheLoadTask != null) {
                        // A still-running check is cancelled so only the newest reports; its
                        // onPostExecute then skips the redraw.
                        this.activity.cacheLoadTask.cancel(true);
                    }
                    this.activity.cacheLoadTask = new CacheLoadTask(
                            this.activity);
                    if (this.activity.cacheLoadTask != null)
                        this.activity.cacheLoadTask.execute();
                    // The list is also redrawn at once, before the background check finishes.
                    BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Do nothing by default.
            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)) {
                // Display the error message.
                String errorMessage = intent
                        .getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
                // Empty or missing messages are not shown.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Applies the audio service's broadcasts to this screen, but only while the service plays this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        final Podcast16295 activity;

        public AudioServiceReceiver(final Podcast16295 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (activity.isPlayingFromPlaylist()) {
                if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent
                            .getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.STATE");
                    int playerType = intent
                            .getIntExtra(
                                    "com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE",
                                    0);

                    // Force the ListView contents to update.
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    // A state change redraws every row.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED".equals(action)) {
                    if (activity.seekBar != null) {
                        // The seek bar and the current-time text are updated only while a seek bar
                        // is held; the time view is looked up lazily and the position defaults to
                        // 0.
                        int seekPosition = intent
                                .getIntExtra(
                                        "com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_POSITION",
                                        0);
                        activity.seekBar.setProgress(seekPosition);
                        if (activity.timeCurrentView == null) {
                            activity.timeCurrentView = (TextView) activity
                                    .findViewById(R.id.time_current);
                        }
                        if (activity.timeCurrentView != null) {
                            activity.timeCurrentView.setText(TimeFormatter
                                    .formatTime(seekPosition));
                        }
                    }
                } else if ("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent
                            .getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
                    // An error replaces the track title text, which is then saved as StatusText.
                    if (errorMessage != null) {
                        activity.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: takes over the loaded or expanded playlist from the
     * manager's static slot, re-syncs the audio service and list, and ends the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        final Podcast16295 activity;

        public PlaylistManagerReceiver(final Podcast16295 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16295.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the activity's playlist is replaced, so it compares the
                // service's list with the old one; a service with no list counts as playing it.
                boolean wasPlayingCurrentPlaylist = this.activity.audioService != null
                        && (this.activity.audioService.getPlaylist() == null || this.activity.audioService
                        .getPlaylist().isSamePlaylist(this.activity.playlist));
                // A loaded list is reset to repeat OFF and the current shuffle mode.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = this.activity.getShuffleMode();
                Playlist playlist = Podcast16295_PlaylistManager
                        .getCurrentPlaylist();
                if (playlist != null) {
                    // The activity holds the same object as the manager's static slot.
                    this.activity.playlist = playlist;
                    this.activity.playlist.setRepeatMode(repeatMode);
                    this.activity.playlist.setShuffleMode(shuffleMode);

                    // If the audio service is playing the loaded playlist, synch position.
                    this.activity.syncServicePlaylist(this.activity.playlist);

                    // setupList swaps the new list into the existing adapter; the list is then
                    // saved so the file reflects the applied settings.
                    this.activity.setupList(this.activity.getListView());
                    this.activity.savePlaylist();

                    // Hand the playlist to the service if it was playing from it.
                    if (wasPlayingCurrentPlaylist) {
                        // When the service was playing the old list, it is given the new one even
                        // if syncServicePlaylist kept its own.
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.refresh();
                    }

                    this.activity.invalidateOptionsMenu();
                }

            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Create a new playlist.
                this.activity.expandPlaylist();
            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16295.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded case but without saving, since expansion was requested
                // with SAVE_AFTER_EXPANDING; the refresh indicator is hidden afterwards even when
                // the manager holds no playlist.
                boolean wasPlayingCurrentPlaylist = this.activity.audioService != null
                        && (this.activity.audioService.getPlaylist() == null || this.activity.audioService
                        .getPlaylist().isSamePlaylist(this.activity.playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = this.activity.getShuffleMode();
                Playlist playlist = Podcast16295_PlaylistManager
                        .getCurrentPlaylist();
                if (playlist != null) {
                    this.activity.playlist = playlist;
                    this.activity.playlist.setRepeatMode(repeatMode);
                    this.activity.playlist.setShuffleMode(shuffleMode);

                    // If the audio service is playing the expanded playlist, synch position.
                    this.activity.syncServicePlaylist(this.activity.playlist);

                    this.activity.setupList(this.activity.getListView());

                    // Hand the playlist to the service if it was playing from it.
                    if (wasPlayingCurrentPlaylist) {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.refresh();
                    }

                    this.activity.invalidateOptionsMenu();
                }
                this.activity.hideRefreshing();
            } else if ("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16295.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent
                        .getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must hold a PlaylistStatus constant name; only
                    // ERROR_EXPANDING changes the screen, by hiding the refresh indicator.
                    PlaylistStatus statusResult = PlaylistStatus.valueOf(statusString);
                    switch (statusResult) {
                        case ERROR_EXPANDING:
                            this.activity.hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        final Podcast16295 activity;

        public SetRingtoneReceiver(final Podcast16295 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * Player connection. Once bound, the service takes over this playlist (keeping its current
     * track when it plays the same list) and the list and options menu are redrawn.
     */
    private static final class AudioServiceConnection implements ServiceConnection {
        private final Podcast16295 activity;

        AudioServiceConnection(Podcast16295 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Both services return a CacheBinder, whose service is cast to the expected class.
            activity.audioService = (AudioService) ((CacheBinder) service).getService();
            activity.serviceBound = true;

            // Without a playlist yet, PlaylistManagerReceiver performs the sync when the list
            // arrives.
            if (activity.playlist != null) {
                activity.syncServicePlaylist(activity.playlist);
                activity.setupList(activity.getListView());
            }

            activity.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field makes every null check in the activity treat the service as gone.
            activity.audioService = null;
            activity.serviceBound = false;
        }
    }

    /**
     * Cache connection. Once bound, the cache service is asked for this screen's own cache file,
     * whose LOADED broadcast starts CacheLoadTask, and the adapter gets the cache as its state store.
     */
    private static final class AudioCacheConnection implements ServiceConnection {
        private final Podcast16295 activity;

        AudioCacheConnection(Podcast16295 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            activity.audioCacheService = (AudioCacheService) ((CacheBinder) service).getService();
            activity.audioCacheBound = true;
            // The file name matches the one AudioCacheServiceReceiver checks in the LOADED
            // broadcast.
            activity.audioCacheService.requestCache("Podcast16295_cache.dat");

            // Running setupList again hands the cache service to the adapter as its state store.
            if (activity.playlist != null) {
                activity.setupList(activity.getListView());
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
    private static final class ProgressTimerCallback implements ProgressTimer.ICallback {
        private final Podcast16295 activity;

        ProgressTimerCallback(Podcast16295 activity) {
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
        private final Podcast16295 activity;

        RefreshRunnable(Podcast16295 activity) {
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
        private final Podcast16295 activity;

        CacheLoadTask(Podcast16295 activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            // Runs the check off the main thread, passing this task both as the task and as the
            // file-existence callback; the result says whether the list needs redrawing.
            return PlaylistCacheCheck.run(this, activity.playlist, activity.audioCacheService, activity.audioService, this);
        }

        @Override
        public boolean exists(String uri) {
            // Delegates to hasCachedFile, which needs only the bound cache service and the file
            // system.
            return activity.hasCachedFile(uri);
        }

        @Override
        protected void onPostExecute(Boolean refreshList) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

            // A cancelled task or a false result leaves the list as it is.
            if (!isCancelled() && refreshList && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Posted by postTrackInfo: fills the track info fields, closes the progress dialog and shows the
     * track info dialog.
     */
    private static final class TrackInfoRunnable implements Runnable {
        private final Podcast16295 activity;
        private final AudioItem item;
        private final TrackMetadata metadata;

        TrackInfoRunnable(Podcast16295 activity, AudioItem item, TrackMetadata metadata) {
            this.activity = activity;
            this.item = item;
            this.metadata = metadata;
        }

        @Override
        public void run() {
            activity.applyTrackMetadata(item, metadata);
            // removeDialog, unlike dismissDialog, accepts a dialog that was never shown.
            activity.removeDialog(3);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * OK button of the track info dialog, which closes itself.
     */
    private static final class OkListener implements DialogInterface.OnClickListener {
        private final Podcast16295 activity;

        OkListener(Podcast16295 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Clearing the flag keeps onSaveInstanceState from bringing the dialog back after it
            // was closed.
            activity.showingTrackInfo = false;
        }
    }

    /**
     * Back key on the track info dialog.
     */
    private static final class InfoCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast16295 activity;

        InfoCancelListener(Podcast16295 activity) {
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
        private final Podcast16295 activity;

        ProgressCancelListener(Podcast16295 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (activity.metadataTask != null) {
                activity.metadataTask.cancel(true);
            }

            activity.metadataTask = null;
            activity.trackInfoItem = null;
        }
    }

    /**
     * Restores the description's saved scroll position once the text is laid out.
     */
    private static final class ScrollRestoreRunnable implements Runnable {
        private final Podcast16295 activity;
        private final ScrollView scrollView;

        ScrollRestoreRunnable(Podcast16295 activity, ScrollView scrollView) {
            this.activity = activity;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            // trackInfoScrollY holds the offset restored in onCreate or captured in
            // onSaveInstanceState.
            scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
    }

    /**
     * Result of a live stream's status page. A page that gives no metadata is remembered in
     * lastBadHtml, so the same page is not fetched again, and empty metadata is shown.
     */
    private static final class MetadataCallback implements TrackInfoTask.Callback {
        private final Podcast16295 activity;
        private final AudioItem item;

        MetadataCallback(Podcast16295 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata metadata) {
            if (metadata == null) {
                // For example a stream at uri s that yields no metadata sets lastBadHtml to s, and
                // the next request for s shows empty metadata without a fetch.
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
        private final Podcast16295 activity;
        private final AudioItem item;

        TrackInfoCallback(Podcast16295 activity, AudioItem item) {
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
    private static final class AssetErrorRunnable implements Runnable {
        private final Podcast16295 activity;
        private final AudioItem item;

        AssetErrorRunnable(Podcast16295 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Same sequence as TrackInfoRunnable with empty metadata, so only the item's title and
            // description appear.
            activity.applyTrackMetadata(item, TrackMetadata.empty());
            activity.removeDialog(3);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Posted when the progress dialog opens with no item to look up.
     */
    private static final class ClearTrackRunnable implements Runnable {
        private final Podcast16295 activity;

        ClearTrackRunnable(Podcast16295 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // removeDialog also discards the dialog instance, so the next showDialog(3) creates a
            // fresh one.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the episode screen; run by the launch hook.
     */
    private static final class IntentRunnable implements Runnable {
        private final Podcast16295 activity;
        private final Intent intent;

        IntentRunnable(Podcast16295 activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }

        @Override
        public void run() {
            activity.startActivity(intent);
        }
    }
}
