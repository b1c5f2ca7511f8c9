/*
 * Shows one podcast's tracks in a list and drives playback, downloads, ringtones, sharing and a
 * track info dialog for them. The playlist is either built here in onCreate or, when it is
 * expandable, loaded or expanded by the playlist manager service, which answers with broadcasts
 * that Podcast16289$PlaylistManagerReceiver applies. onStart binds the audio and audio cache
 * services and registers four receivers, and onStop saves, unbinds and unregisters them. Context
 * menu items carry the list position as item id and the action as group id. Track info runs a
 * background task behind progress dialog 3, then swaps it for info dialog 2.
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

/**
 * Displays a list of AudioItems and allows them to be played.
 */
public class Podcast16289 extends SherlockListActivity implements View.OnClickListener {
    // Group IDs for context menu items.
    private static final int CTX_AS_RINGTONE_ID      = 1;
    private static final int CTX_AS_NOTIFICATION_ID  = 2;
    private static final int CTX_AS_ALARM_ID         = 3;
    private static final int CTX_SHARE_ID            = 4;
    private static final int CTX_INFO_ID             = 6;
    /**
     * onContextItemSelected switches on these group ids, so each new group needs its own case
     * there or it falls through to the superclass.
     */
    private static final int CTX_DOWNLOAD_PLAY_ID    = 11;
    private static final int CTX_DOWNLOAD_ID         = 12;
    private static final int CTX_CANCEL_DOWNLOAD_ID  = 13;
    private static final int CTX_STREAM_ID           = 14;
    private static final int CTX_PLAY_ID             = 15;
    private static final int CTX_PAUSE_ID            = 16;
    private static final int CTX_STOP_ID             = 17;
    private static final int CTX_REWIND_ID           = 18;
    private static final int CTX_DELETE_ID           = 19;

    // Current playlist file.
    private static final String PLAYLIST_FILE = "Podcast16289_playlist.json";

    // Tells whether download items are offered in the context menu.
    private static boolean downloadEnabled = true;

    // Theme helper.
    private static ThemeHelper themeHelper = new ThemeHelper();

    // Cache load task.
    CacheLoadTask cacheLoadTask;

    // Track info dialog view.
    private View trackInfoView;

    // Current information on the track, used in the TrackInfo dialog.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * trackInfoItem is also the pending-fetch marker: it is set before dialog 3 opens, saved as
     * GettingTrackInfo, and cleared when the result is shown or the fetch is cancelled.
     */
    AudioItem trackInfoItem;

    // Track info task.
    TrackInfoTask trackInfoTask;

    // The last bad HTML received.
    volatile String lastErrorHtml;

    // Tells whether this playlist is expandable.
    private boolean playlistExpandable;

    // Tells whether the current track needs to have its state restored.
    boolean needsStateRestore;

    // Tells whether the activity is retaining configuration.
    private boolean retainingConfig;

    // Saved ListView state.
    private Parcelable listState;

    // Refresh action menu item.
    private MenuItem refreshMenuItem;

    // Tells whether playlist progress should be shown when the refresh menu item is ready.
    private boolean refreshPending;

    // Tells whether the refresh menu item is present.
    private boolean needRefreshAction;

    // Tells whether the TrackInfo dialog is showing.
    boolean showingTrackInfo;

    // The offset of the first track in the current playlist.
    private int playlistOffset;

    // Current playlist.
    Playlist playlist;

    // Current playlist listener.
    PlaylistListener playlistListener;

    // SeekBar.
    SeekBar seekBar;

    // Time current view.
    TextView timeCurrentView;

    // Track title view.
    private TextView trackTitleView;

    private ImageView frostingImage;
    /**
     * Kept apart from the view so the last status survives recreation through StatusText.
     */
    private String statusText;

    // Audio service.
    AudioService audioService;

    // Audio service broadcast receiver.
    private Podcast16289$AudioServiceReceiver audioServiceReceiver;

    // Tells whether audio cache service is bound.
    boolean audioCacheBound;

    // Tells whether audio cache service was asked to bind.
    private boolean audioCacheBinding;

    // Audio cache service.
    AudioCacheService audioCacheService;

    // Audio cache service broadcast receiver.
    private Podcast16289$AudioCacheServiceReceiver audioCacheReceiver;

    // Ringtone service broadcast receiver.
    private Podcast16289$SetRingtoneReceiver ringtoneReceiver;

    // Playlist manager broadcast receiver.
    private Podcast16289$PlaylistManagerReceiver playlistManagerReceiver;

    // Index of selected item in list.
    int selectedIndex = -1;

    // Type of source to play from.
    private PlayMode sourceType = PlayMode.STREAM;

    /**
     * One toast is reused by setRepeatMode, so quick repeated taps replace its text instead of
     * stacking toasts.
     */
    private Toast toast = null;

    // Tells whether the audio service is bound.
    boolean audioServiceBound = false;

    // Tells whether the audio service was already asked to bind.
    private boolean bindingRequested = false;

    // Types of audio destinations.
    private boolean ringtoneEnabled     = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled        = false;
    /**
     * shareEnabled adds the Share context item; shareMenuEnabled separately decides whether the
     * action bar keeps its share item.
     */
    private boolean shareEnabled        = true;
    private boolean shareMenuEnabled    = false;

    boolean pauseOnStart = false;

    // The handler for the main thread.
    private final Handler handler = new Handler();

    // Display rotation (from default display). -1 indicates uninitialized.
    private int displayRotation = -1;

    /**
     * Each connection object is created once per activity, and the same instance must reach both
     * bindService and unbindService for the unbind to match.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
    private ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerCallback(this));
    Runnable progressRunnable = new ProgressUpdateRunnable(this);

    /**
     * Builds the share sentence for a track: the title, a parenthesised list of the non-empty
     * album, artist and date, then the URI. Title "T" with artist "A" and no album or date gives
     * "T (A) uri" inside listening_to. A track without a title gives just its URI, and a null
     * track gives listening_to with an empty argument.
     */
    private String buildTrackTitle(AudioItem selectedTrack) {
        String trackTitle;

        String CurrentTrackTitle;
        if (selectedTrack != null) {
            CurrentTrackTitle = selectedTrack.getTitle();

            if (CurrentTrackTitle != null && CurrentTrackTitle.length() > 0) {
                final String CurrentAlbumName = selectedTrack.getAlbum();
                final String CurrentArtistName = selectedTrack.getArtist();
                final String CurrentTrackYear = selectedTrack.getDate();
                final boolean hasAlbum;
                final boolean hasArtist;
                final boolean hasYear;

                if (CurrentAlbumName != null && CurrentAlbumName.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }

                if (CurrentArtistName != null && CurrentArtistName.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }

                if (CurrentTrackYear != null && CurrentTrackYear.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }

                // The parentheses are added only when at least one of album, artist or date is
                // present, so "T ()" never appears.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder titleBuilder = new StringBuilder(CurrentTrackTitle).append(" (");

                    if (hasAlbum) {
                        titleBuilder.append(CurrentAlbumName);
                        if (hasArtist) {
                            titleBuilder.append(", ").append(CurrentArtistName);
                        }
                        if (hasYear) {
                            // The date text is parsed with DateParser and shown as an abbreviated
                            // date in the device locale.
                            titleBuilder.append(", ").append(DateUtils.formatDateTime(this,
                                    DateParser.parse(CurrentTrackYear).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasArtist) {
                        titleBuilder.append(CurrentArtistName);
                        if (hasYear) {
                            titleBuilder.append(", ").append(DateUtils.formatDateTime(this,
                                    DateParser.parse(CurrentTrackYear).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasYear) {
                        titleBuilder.append(DateUtils.formatDateTime(this,
                                DateParser.parse(CurrentTrackYear).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }

                    titleBuilder.append(")");

                    CurrentTrackTitle = titleBuilder.toString();
                }

                // Follow the title with the track's location.
                CurrentTrackTitle = (CurrentTrackTitle.length() > 0 ? CurrentTrackTitle + " " : CurrentTrackTitle)
                        + selectedTrack.getUri();
            } else {
                // With no title the URI stands alone, and a null or empty URI becomes the empty
                // string.
                CurrentTrackTitle = selectedTrack.getUri();
                if (CurrentTrackTitle == null || CurrentTrackTitle.length() <= 0) {
                    CurrentTrackTitle = "";
                } else {
                    CurrentTrackTitle = selectedTrack.getUri();
                }
            }
        } else {
            CurrentTrackTitle = "";
        }

        // The result always passes through the listening_to format.
        trackTitle = getString(R.string.listening_to, CurrentTrackTitle);

        return trackTitle;
    }

    /**
     * Asks the ringtone service to set a track as a ringtone, notification or alarm sound.
     *
     * @param selectedIndex     index of the track in the playlist
     * @param ringtoneType      type of ringtone to set (ringtone, notification, alarm sound)
     */
    private void setAsRingtone(int selectedIndex, int ringtoneType) {
        // Do nothing if no external storage exists.
        String state = Environment.getExternalStorageState();
        // External storage must be mounted because the ringtone service saves the track there;
        // otherwise a toast names the wanted ringtone type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedTrack;

            if (playlist != null) {
                // An index outside the playlist gives a null track and the could-not-get-item
                // toast.
                if (playlist.isValidIndex(selectedIndex)) {
                    selectedTrack = playlist.getItem(selectedIndex);
                } else {
                    selectedTrack = null;
                }

                if (selectedTrack != null) {
                    // Live streams have no fixed file, so they cannot become a ringtone.
                    if (selectedTrack.getTrackType().isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A device with no phone radio reports PHONE_TYPE_NONE, and a null manager
                        // counts as no phone too.
                        boolean hasTelephone = telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // set on any device.
                        if (hasTelephone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service gets the track, its playlist folder and the type, and
                            // reports back with RINGTONE_SET or ERROR broadcasts.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_ITEM",
                                    selectedTrack);
                            ringtoneIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            ringtoneIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(ringtoneIntent);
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
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillisecs    if the saved playlist is older than this then a new one will be created
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver
        // expands the playlist on the second.
        Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.action.LOAD",
                null, this, Podcast16289_PlaylistManager.class);
        // Same file name as savePlaylist and expandPlaylist, so a load reads what they wrote.
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Creates the PlaylistAdapter on the first call and afterwards only swaps in the current
     * playlist and the cache service as state store. It then restores the scroll saved by
     * saveListState. It runs after each playlist change and each service connection, so either
     * service may still be unbound.
     */
    void setupListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast16289));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();

                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);

                    // A null cache service leaves the adapter's previous state store in place;
                    // onStop clears it explicitly.
                    if (audioCacheService != null) {
                        listAdapter.setStateStore(audioCacheService);
                    }
                }
            }

            // Restore the old first visible item and scroll.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Missing keys default to row 0 with offset 0, the top of the list.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (needsStateRestore && playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingThisPlaylist)) {

                    playTrack(0);
                }
                needsStateRestore = false;
            }
        }
    }

    /**
     * Ends a track info fetch: clearing the task and item means a recreation no longer restarts
     * it, and the dialog swap is posted as its own main-thread message.
     */
    void showTrackMetadata(AudioItem contextItem, TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new PostTrackRunnable(this, contextItem, metadata));
        }
    }

    /**
     * Fills the track info fields from an item and its stream metadata.
     */
    void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The comparison is by identity, so only the very object returned by empty() counts as no
        // metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title is shown under the item title after a blank line.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // A status of 0 reads as offline and any other value as online; listener counts, peak,
            // maximum and bitrate follow, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared every time, so onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Sets the repeat mode on the service and the playlist and stores its enum name under
     * REPEAT_MODE. A non-empty message is shown in the shared toast; the options menu passes null
     * to skip the toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Set the repeat mode at both the audio service and playlist level.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        // Store the repeat mode as a preference.
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.evterio.khaibaharmp3.khaibaharvideos.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display a toast to the user.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // The toast is made lazily with empty text and gets its message on each call.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Tells whether the file for a track has been downloaded to the cache.
     */
    boolean isDownloaded(String uri) {
        // Checks the cache file on disk for the URI; CacheLoadTask calls this from its background
        // thread.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Tells whether this HTML looks different than the last HTML received. Used so that
     * users don't have to click Ok multiple times when attempting to play bad items.
     *
     * @param   html    string to analyze
     * @return  true if this HTML is different than the last HTML
     */
    boolean isNewBadHtml(String html) {
        // Tells whether a live stream's URI differs from lastErrorHtml, which MetadataCallback
        // sets to the last URI whose status page gave no metadata. A null input or a repeat of
        // that URI returns false, and onPrepareDialog then shows the item without fetching again.
        boolean result;

        if (html == null || html.equals(lastErrorHtml)) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Plays a row: marks it current, gives the service this playlist, then starts the service's
     * play action with the index and any saved resume position. It binds the service if not bound
     * yet. The row index must be valid for the list adapter, which must already exist.
     */
    void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                // The cache service keeps a per-URI progress, and a negative value is not sent, so
                // playback then starts from the service's default.
                int seekTo = audioCacheService.getProgress(item.getUri());
                if (seekTo >= 0) {
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);

            // Dropping the cached view makes the next setStatusText look it up again with
            // findViewById.
            trackTitleView = null;

            // The play intent doubles as the bind intent, and bindingRequested keeps
            // bindAudioService from binding a second time.
            if (!audioServiceBound) {
                bindingRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands a new playlist to the audio service, keeping the current track when the
     * service is already playing the same playlist.
     */
    void syncPlaylistWithService(Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping the current track when the service
        // already plays an equal playlist. If the service plays an unrelated playlist, nothing
        // changes. Example: the service plays item X at index 3 of its old list, and the new list
        // has one track inserted in front; indexOf finds X at index 4, which becomes the new
        // current index.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareComparison();
                // When the service already holds this very object, index and state are already
                // shared, so no lookup is needed.
                if (currentPlaylist != playlist) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        // An unrelated playlist in the service is left alone: no setPlaylist and
                        // no refresh.
                        return;
                    }
                    int activeIndex = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise that item is searched for.
                    if (activeIndex == -1
                            || !AudioItem.isSameItem(currentPlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
                        AudioItem trackToPlay = audioService.getCurrentItem();
                        if (trackToPlay != null) {
                            activeIndex = newPlaylist.indexOf(trackToPlay);
                            if (activeIndex == -1) {
                                // The search falls back to matching by URI when object matching
                                // fails, for example after the list was rebuilt from resources.
                                activeIndex = newPlaylist.indexOfUri(trackToPlay.getUri());
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }
                    // -1 or an index past the end leaves the new playlist's own current index as
                    // it was.
                    if (newPlaylist.isValidIndex(activeIndex)) {
                        newPlaylist.setCurrentIndex(activeIndex);
                    }
                }
                // The player state is copied so rows and the context menu show playing or paused
                // for the right track.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState still saves it.
     */
    void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label string; any other type throws
     * IllegalArgumentException, so callers pass only the three constants below.
     */
    private String getRingtoneTypeLabel(int type) {
        String typeLabel;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:     typeLabel = getString(R.string.ringtone);           break;
        case RingtoneManager.TYPE_NOTIFICATION: typeLabel = getString(R.string.notification_sound); break;
        case RingtoneManager.TYPE_ALARM:        typeLabel = getString(R.string.alarm_sound);        break;
        default:                                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    final void expandPlaylist() {
        // Starts a rebuild of the playlist by the manager service. A trackless playlist carrying
        // the folder and modes is stored as the manager's current playlist, and the intent carries
        // the resource array ids from which the manager fills in the tracks. The manager answers
        // with PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both end the spinner.
        Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast16289_PlaylistManager.class);
        Playlist playlist = new PlaylistExpander(this)
                                .setFolder("Podcast16289/podcast_playlist_538926_454869_16289")
                                .setExpandMode(ExpandMode.MANUAL)
                                .setShuffleMode(getPlayMode())
                                .setRepeatMode(RepeatMode.OFF)
                                .setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289_Episode")
                                .build();
        if (playlist != null) {
            // The manager reads this static value, so it must be set before the service is
            // started.
            Podcast16289_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast16289_track_files);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast16289_track_titles);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast16289_track_descriptions);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast16289_track_types);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
            // The manager writes the expanded playlist to PLAYLIST_FILE itself, so the receiver
            // does not save again on PLAYLIST_EXPANDED.
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);

            // Show the active progress indicator.
            showRefreshProgress();
        } else {
            // When building fails, the list is still set up from whatever playlist the activity
            // already has.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            setupListAdapter(getListView());
        }
    }

    final ShuffleMode getPlayMode() {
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
     * Saves the list position and the playlist state to the preferences.
     */
    private void saveListState() {
        // Saves the first visible row and how far its top is offset, plus the player state and
        // current track. Example: row 12 is first with 30 px scrolled out of view, so listIndex 12
        // and listTop -30 are stored, and setSelectionFromTop(12, -30) brings the view back.
        int listIndex = getListView().getFirstVisiblePosition();
        View listView = getListView().getChildAt(0);
        int listTop = listView == null ? 0 : listView.getTop();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                if (playlist != null) {
                    // The player state is stored by enum name and the current track as an index,
                    // -1 for none.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist equal to this one; the audio
     * receiver and progress updates ignore other playlists with it.
     */
    final boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates a share intent for the current track.
     */
    private Intent buildShareIntent() {
        // Picks the share text in order: the active service's now-playing text with the playing
        // URI, then this playlist's current track, then the action bar title.
        String trackTitle = "";
        if (audioService != null && audioService.isActive()) {
            String nowPlayingText = audioService.getNowPlayingText();
            // The no_track placeholder is not worth sharing, so the text then holds only the URI,
            // if there is one.
            if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                trackTitle = getString(R.string.listening_to, nowPlayingText);
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                if (trackTitle.length() > 0) {
                    trackTitle = trackTitle + " ";
                }

                trackTitle = trackTitle + audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            trackTitle = buildTrackTitle(playlist.getCurrentItem());
        }

        // If there's nothing to share then use the title bar.
        String shareText = trackTitle.length() == 0
                ? getString(R.string.listening_to, ActionBarHelper.getTitle(this, selectedIndex)) : trackTitle;

        // A plain-text ACTION_SEND lets any app that takes shared text receive it.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);

        return intent;
    }

    /**
     * The view is looked up once and cached, and a missing view is simply skipped.
     */
    void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Shows the indeterminate progress bar for expanding the playlist.
     */
    private void showRefreshProgress() {
        // refreshMenuItem exists only after onCreateOptionsMenu, so before that the request is
        // kept in refreshPending, which is also saved across recreation.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            // The menu isn't ready yet, so show progress when it is.
            refreshPending = true;
        }
    }

    /**
     * Hides the indeterminate progress bar for expanding the playlist.
     */
    final void hideRefreshProgress() {
        // Clearing refreshPending keeps a later onCreateOptionsMenu from showing a spinner again.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Only one cache check runs at a time: a running one is cancelled with interruption before the
     * new one starts.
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

    /**
     * The manager reads the playlist from its static current playlist and writes it to
     * PLAYLIST_FILE; the PLAYLIST_SAVED broadcast that follows has no branch in the receiver.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.action.SAVE",
                null, this, Podcast16289_PlaylistManager.class);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Podcast16289_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds to the audio service unless it is already bound or binding.
     */
    final void bindAudioService() {
        // bindingRequested covers the gap between bindService and onServiceConnected; onStop
        // unbinds when either flag is set and then resets both.
        if (!audioServiceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // The hook runs before super.onBackPressed, which by default finishes the activity.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            // Play sends this playlist's current index, or 0 without a playlist, to the service's
            // play action.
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
                // When the service plays another playlist, Previous and Next only move this
                // playlist's cursor and redraw, without sound.
                if (isPlayingThisPlaylist()) {
                    // Let the audio service handle it.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Let the audio service handle it.
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (getPlayMode() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The mode is read
                // from the service, so without a service the first tap always gives ONE_TRACK.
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

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        // The item id is the list position set in onCreateContextMenu, and playlistOffset turns it
        // into a playlist index. Example: offset 5 and position 2 give track 7.
        int position = item.getItemId();

        if (position != -1) {
            int trackIndex = position + playlistOffset;

            switch (item.getGroupId()) {
            case CTX_AS_RINGTONE_ID:
                if (ringtoneEnabled) {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            break;

            case CTX_AS_NOTIFICATION_ID:
                if (notificationEnabled) {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;

            case CTX_AS_ALARM_ID:
                if (alarmEnabled) {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
            break;

            // Share builds the same sentence as buildTrackTitle for this row and falls back to the
            // action bar title when the text is empty.
            case CTX_SHARE_ID:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String text = buildTrackTitle(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, selectedIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            break;

            case CTX_INFO_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.getTrackType().isLiveStream();
                        // onPrepareDialog reads trackInfoItem to start the fetch, so it must be
                        // set before showDialog(3).
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            break;

            case CTX_DOWNLOAD_PLAY_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only downloadable, non-live items are fetched. A bound cache service is
                    // called directly; otherwise a DOWNLOAD intent with AUTOPLAY true is sent, and
                    // the cache receiver plays the track when DOWNLOADED or ALREADY_IN_CACHE comes
                    // back.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(audioItem.getUri(), false, true);
                        } else {
                            Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
            break;

            case CTX_DOWNLOAD_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            // Same checks as download-and-play, but AUTOPLAY false means the
                            // finished download only updates the rows.
                            audioCacheService.downloadAudio(audioItem.getUri(), false, false);
                        } else {
                            Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            break;

            case CTX_CANCEL_DOWNLOAD_ID:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
            break;

            case CTX_STREAM_ID:
                // Stream and Play both go through playTrack; the cache service decides whether the
                // file or the network is used.
                playTrack(trackIndex);
            break;

            case CTX_PLAY_ID:
                playTrack(trackIndex);
            break;

            case CTX_PAUSE_ID:
                // Pause and Stop act only when this row is the track the service holds; otherwise
                // the item does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.refresh();
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            break;

            case CTX_STOP_ID:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.refresh();
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            break;

            // For the track the service holds, Rewind seeks to 0 and clears the saved progress.
            // For any other track it clears only the saved progress, and without a cache service
            // nothing happens and the rows are not redrawn.
            case CTX_REWIND_ID:
                if (audioService != null && playlist != null) {
                    boolean rewound;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.refresh();
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        rewound = true;
                    } else {
                        rewound = false;
                    }

                    if (rewound) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            break;

            case CTX_DELETE_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Delete the downloaded file.
                        if (audioCacheService != null) {
                            // The cache service reports a DELETED broadcast, and the cache
                            // receiver shows a toast for tracks of this playlist.
                            audioCacheService.deleteItem(audioItem.getUri());
                        } else {
                            Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", audioItem.getUri());
                            startService(intent);
                        }
                    }
                }
            break;

            default:
                // Unknown groups return the superclass result directly, skipping handled = true.
                return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            // An item id of -1 carries no list position, so the superclass handles it.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Initializes the activity.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Recreation after rotation restores track info, status text and the refresh flags from
        // the saved Bundle before the playlist is requested.
        setContentView(R.layout.audio_list);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, true, themeHelper.resolveTheme(this, "classic"));
            ActionBarHelper.setTitle(actionBar, R.string.Podcast16289_activity_title);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        // Makes the frosting less see-through.
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }

        boolean trackInfoPending;

        if (state != null) {
            boolean showingTrackInfo = this.showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState.
            this.lastErrorHtml = state.getString("LastBad7Html");
            String debugMessage = "got mLastBad7Html: " + this.lastErrorHtml;
            this.trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            // Track info counts as pending when a fetch item was saved or the info dialog was
            // showing.
            trackInfoPending = this.trackInfoItem != null ? true : showingTrackInfo;
            this.trackInfoTitle = state.getString("TrackInfoTitle");
            this.trackInfoAlbum = state.getString("TrackInfoAlbum");
            this.trackInfoArtist = state.getString("TrackInfoArtist");
            this.trackInfoYear = state.getString("TrackInfoYear");
            this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            this.trackInfoDescription = state.getString("TrackInfoDescription");
            this.trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            this.statusText = state.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(statusText);
            }
            // refreshPending and needRefreshAction come back so onCreateOptionsMenu can show the
            // spinner if an expansion is still running.
            this.refreshPending = state.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = state.getBoolean("NeedRefreshAction");
            this.playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // No restore of the playing track is wanted on a new instance.
        this.needsStateRestore = false;

        // If the service is already loading or expanding the playlist, just update the progress indicator.
        if (!Podcast16289_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, the track types and files decide whether the list is
            // expandable, meaning it is loaded from or built by the manager.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16289_track_types, R.array.Podcast16289_track_files);
            if (this.playlistExpandable) {
                // The refresh menu item is kept only for expandable playlists.
                this.needRefreshAction = true;
                // Reload the saved playlist regardless of age when track info is pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Create the playlist since it's not expandable.
                this.playlist = new PlaylistExpander(this)
                                    .setFolder("Podcast16289/podcast_playlist_538926_454869_16289")
                                    .setTracks(this, R.array.Podcast16289_track_files, R.array.Podcast16289_track_titles,
                                            R.array.Podcast16289_track_descriptions, R.array.Podcast16289_track_types)
                                    .setExpandMode(ExpandMode.MANUAL)
                                    .setShuffleMode(getPlayMode())
                                    .setRepeatMode(RepeatMode.OFF)
                                    .setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289_Episode")
                                    .build();
                // Services are not bound yet, so the adapter starts without a state store and gets
                // one in AudioCacheConnection.
                setupListAdapter(listView);
            }
        } else {
            if (state == null) {
                // With no saved state the flags are worked out again; with saved state the values
                // restored above are kept.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast16289_track_types, R.array.Podcast16289_track_files);
            }

            if (Podcast16289_PlaylistManager.isExpanding(this)) {
                // Only an expansion gets the spinner; a load in progress shows nothing.
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.attachAds(this, (LinearLayout) findViewById(R.id.contentLayout));
        ScreenHelper.setup(this);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The list view registered in onCreate supplies AdapterContextMenuInfo, and the position
        // is added to playlistOffset as in onContextItemSelected.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int selectedIndex = playlistOffset + info.position;
        // An invalid index gives no header and no items.
        if (playlist != null && playlist.isValidIndex(selectedIndex)) {
            AudioItem item = playlist.getItem(selectedIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service no status is known, so only Share is offered.
            if (audioCacheService != null) {
                // Remote, downloadable, uncached tracks get download, cancel and stream choices;
                // local, non-downloadable or cached ones fall to the play-control branch below.
                if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isCached(item.getUri())) {
                    if (downloadEnabled) {
                        String uri = item.getUri();
                        CacheStatus status;
                        // Downloading is offered unless the track is already queued, downloading,
                        // downloaded or playing.
                        boolean canDownload = audioCacheService != null
                                && (status = audioCacheService.getStatus(uri)) != CacheStatus.QUEUED
                                && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED
                                && status != CacheStatus.PLAYING;

                        if (canDownload) {
                            // A track that is streaming can be downloaded but not
                            // downloaded-and-played.
                            if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
                                menu.add(CTX_DOWNLOAD_PLAY_ID, info.position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CTX_DOWNLOAD_ID, info.position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.getUri();
                    if (audioCacheService != null && audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING) {
                        menu.add(CTX_CANCEL_DOWNLOAD_ID, info.position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String streamUri = item.getUri();
                    CacheStatus status;
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && (status = audioCacheService.getStatus(streamUri)) != CacheStatus.STREAMING
                            && status != CacheStatus.DOWNLOADING
                            && status != CacheStatus.DOWNLOADED
                            && status != CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(CTX_STREAM_ID, info.position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is playable here only when the service holds this playlist and this
                    // row is its current track.
                    boolean isPlayable = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex);

                    if (isPlayable && audioService.isPlaying()) {
                        menu.add(CTX_PAUSE_ID, info.position, 0, R.string.audio_context_menu_pause);
                    }

                    if (isPlayable && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CTX_STOP_ID, info.position, 0, R.string.audio_context_menu_stop);
                        // Rewind is offered only once the position has moved past 0.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CTX_REWIND_ID, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.getUri()) > 0) {
                        // Any other track with saved progress above 0 can still be rewound to its
                        // start.
                        menu.add(CTX_REWIND_ID, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isPlayable = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedIndex);
                    // The playlist's player state is the copy made by syncPlaylistWithService from
                    // the service.
                    PlayerState playbackState = playlist.getPlayerState();

                    // Play is offered for any other row, and for the current row when it is not
                    // playing.
                    if (!isPlayable || playbackState != PlayerState.Playing) {
                        menu.add(CTX_PLAY_ID, info.position, 0, R.string.audio_context_menu_play);
                    }

                    if (isPlayable) {
                        // Pause is offered while playing or still preparing.
                        if (playbackState == PlayerState.Playing || playbackState == PlayerState.Preparing) {
                            menu.add(CTX_PAUSE_ID, info.position, 0, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != PlayerState.Stopped) {
                            menu.add(CTX_STOP_ID, info.position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CTX_REWIND_ID, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.getUri()) > 0) {
                        // Allow the user to rewind to the start of a saved position.
                        menu.add(CTX_REWIND_ID, info.position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for a track in the cache.
                    if (item != null && audioCacheService.isCached(item.getUri())) {
                        menu.add(CTX_DELETE_ID, info.position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added whenever it is enabled, even without a cache service.
            if (shareEnabled) {
                menu.add(CTX_SHARE_ID, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 0 comes from DialogFactory, 2 is the track info dialog and 3 the progress dialog
        // shown while info is fetched.
        switch (id) {
        case 0:
            dialog = DialogFactory.createDialog(this);
            break;

        case 2:
            // The view is kept in a field because onPrepareDialog fills it and onSaveInstanceState
            // reads its scroll position.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new OkClickListener(this))
                .setOnCancelListener(new CancelListener(this))
                .create();
            break;

        case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and clears the pending item.
                progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;
            }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    // Set the name of the file that will hold the share history.
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built when the menu is created; invalidateOptionsMenu
                    // calls rebuild it with the current track.
                    shareActionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.setupMenu(inflater, menu, true);

        if (needRefreshAction) {
            // The refresh item is stored so showRefreshProgress can put the spinner in it, and a
            // request made before the menu existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            // Non-expandable playlists have nothing to refresh, so the item is removed and the
            // field cleared.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Any running fetch is stopped and the service reference dropped after the framework
        // teardown.
        ActivityHooks.onDestroy(this);
        super.onDestroy();

        AudioService audioService = this.audioService;

        // Cancel the TrackInfoTask.
        if (trackInfoTask != null) {
            // Any fetch still running is stopped, and trackInfoItem is cleared with it so that
            // nothing remains marked as pending.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        // Code that checks audioService for null then skips the service.
        this.audioService = null;

        if (frostingImage != null) {
            frostingImage.setImageDrawable(null);
            frostingImage.setBackgroundDrawable(null);
            frostingImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // A click opens the episode screen for the track. The playlist is handed over through the
        // manager's static current playlist, which must be set before launch.
        int trackIndex = position + playlistOffset;
        if (trackIndex >= 0) {
            Intent intent = new Intent(this, Podcast16289_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);

            Podcast16289_PlaylistManager.setCurrentPlaylist(playlist);
            // The launch runs through ActivityHooks, which receives the start as a Runnable
            // instead of calling startActivity here.
            ActivityHooks.launch(this, new IntentRunnable(this, intent));
        }
        super.onListItemClick(list, view, position, id);
    }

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
                // The list position is saved first, so setupListAdapter returns to the same row
                // when PLAYLIST_EXPANDED arrives.
                saveListState();
                expandPlaylist();
                handled = true;
            break;

            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
            break;

            case R.id.shuffle_mode_on:
                {
                    ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                    handled = false;
                    break;
                }

            case R.id.shuffle_mode_off:
                {
                    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    handled = false;
                    break;
                }

            // The repeat items need a playlist and pass a null message, so no toast is shown.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
            break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
            break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
            break;

            case R.id.goto_current_track:
                // Goto opens the episode screen for the service's current track only when the
                // service holds this playlist and it has a current index; otherwise a toast is
                // shown.
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist && trackIndex != -1) {
                        Intent intent = new Intent(this, Podcast16289_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast16289_PlaylistManager.setCurrentPlaylist(playlist);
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

        // Items not handled here go to ActionBarHelper and then the superclass.
        return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity loses focus.
     */
    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        // The list position and player state are written each time the screen leaves the
        // foreground.
        saveListState();

        retainingConfig = false;
    }

    /**
     * Fills the track info dialog, or starts getting track info for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each section
        // hides its heading, separator line and text when the value is empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrollTo clamps to the content height, so an earlier scroll
                            // could stop short.
                            scrollView.post(new ScrollRestoreRunnable(this, scrollView));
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
        } else if (id == 3) {
            // Dialog 3 starts the fetch for trackInfoItem, which the caller must set before
            // showDialog(3).
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // Live streams read their status page. A URI whose page gave no metadata last time
                // is shown at once with empty metadata instead of being fetched again.
                if (item.getTrackType().isLiveStream()) {
                    if (isNewBadHtml(item.getUri())) {
                        trackInfoItem = item;

                        MetadataCallback callback = new MetadataCallback(this, item);
                        HtmlLoadTask metadataLoader = new HtmlLoadTask(callback);

                        trackInfoTask = metadataLoader;
                        metadataLoader.execute(new String[]{item.getUri()});
                    } else {
                        showTrackMetadata(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackCallback callback = new TrackCallback(this, item);

                    // Asset tracks are opened from the playlist folder. Example: folder "F" and
                    // file "a.mp3" give "F/a.mp3", and an empty folder leaves the file name alone.
                    if (item.isAsset()) {
                        AssetLoadTask assetLoader = new AssetLoadTask(callback);
                        trackInfoTask = assetLoader;
                        try {
                            String fileName = item.getUri();
                            String playlistFolder = playlist != null ? playlist.getFolder() : "Podcast16289/podcast_playlist_538926_454869_16289";
                            String path = playlistFolder != null && !"".equals(playlistFolder)
                                    ? playlistFolder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset is missing, and the catch
                            // below then shows the item without tags.
                            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new TrackErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Anything not in the assets is read from its URI by RemoteLoadTask.
                        RemoteLoadTask remoteLoader = new RemoteLoadTask(callback);
                        trackInfoTask = remoteLoader;
                        remoteLoader.execute(new String[]{item.getUri()});
                    }
                }
            } else if (handler != null) {
                // With no item there is nothing to fetch, so the progress dialog is closed and a
                // toast shown.
                handler.post(new NoTrackRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto is visible only when the service holds this playlist and it has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                item.setVisible(playingThisPlaylist && trackIndex != -1);
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion, SAVED reloads the file if it is over a day old, and other statuses change
        // nothing.
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status = Podcast16289_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist if it's over a day old.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // The list state is applied in onResume, once the list is ready for it.
        listState = state.getParcelable("listState");
    }

    /**
     * Restore the UI state when the activity is recreated.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The list state is applied once and cleared so a later resume does not jump back to it.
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

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save visible list item state.
        listState = getListView().onSaveInstanceState();
        // The list state is kept in the field as well as in the Bundle.
        state.putParcelable("listState", listState);

        // The pending-fetch item is saved only while a fetch is pending, so onCreate restarts only
        // that case.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        state.putString("LastBad7Html", lastErrorHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll is read from the live view so the recreated dialog can return to it
                // through ScrollRestoreRunnable.
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), selectedIndex);

        sourceType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound on every start, and the cache service below likewise, unless
        // already bound or binding.
        bindAudioService();

        // Bind to the cache service.
        if (!audioCacheBound && !audioCacheBinding) {
            // The flag is set before bindService so a second start cannot bind twice before
            // onServiceConnected.
            audioCacheBinding = true;
            bindService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null,
                        this, AudioCacheService.class),
                        audioCacheConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // Receive download updates from the cache service.
        if (audioCacheReceiver == null) {
            // Each receiver is created only when its field is null, which onStop restores, so one
            // start registers it once.
            IntentFilter cacheFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast16289$AudioCacheServiceReceiver(this);

            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        // Receive state updates from the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast16289$AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Receive events from the ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast16289$SetRingtoneReceiver(this);

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Receive events from the playlist manager service.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16289.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Podcast16289$PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast16289_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        if (audioServiceBound || bindingRequested) {
            // Unbinding a pending bind cancels it as well, which is why either flag triggers the
            // unbind.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingRequested  = false;
        }

        // Stop listening for playlist updates.
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
            // The adapter stops reading cache states from the service that is being unbound.
            adapter.setStateStore(null);
        }

        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound   = false;
            audioCacheBinding = false;
        }

        // Clean up receivers.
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

        // The cached views are dropped so the next setStatusText or seek update looks them up
        // again.
        trackTitleView = null;
        seekBar        = null;

        // A spinner still showing is removed, and no pending request survives the stop.
        hideRefreshProgress();

        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }

    /**
     * Takes the bound AudioService, hands it this playlist when it holds none or the same one,
     * and redraws the rows and the menu, which depend on the service.
     */
    private static final class AudioServiceConnection implements ServiceConnection {
        private final Podcast16289 activity;

        AudioServiceConnection(Podcast16289 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Both services hand out a CacheBinder whose getService returns the service instance.
            activity.audioService = (AudioService) ((CacheBinder) binder).getService();
            activity.audioServiceBound = true;
            if (activity.playlist != null) {
                // The playlist is synced before the list is rebuilt so the rows show the service's
                // player state.
                activity.syncPlaylistWithService(activity.playlist);
            }
            activity.setupListAdapter(activity.getListView());
            // The goto-current-track item needs the service, so the menu is prepared again.
            activity.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioService = null;
            // bindingRequested keeps its value, so bindAudioService does not bind again until
            // onStop resets both flags.
            activity.audioServiceBound = false;
        }
    }

    /**
     * Takes the bound AudioCacheService and asks it for this screen's cache file, whose LOADED
     * broadcast starts the cache load task. The rows get the cache states at once.
     */
    private static final class AudioCacheConnection implements ServiceConnection {
        private final Podcast16289 activity;

        AudioCacheConnection(Podcast16289 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            activity.audioCacheService = (AudioCacheService) ((CacheBinder) binder).getService();
            activity.audioCacheBound = true;
            activity.audioCacheService.requestCache("Podcast16289_cache.dat");
            // The adapter is rebuilt so it gets the cache service as its state store.
            activity.setupListAdapter(activity.getListView());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioCacheService = null;
            activity.audioCacheBound = false;
        }
    }

    /** Blinks the elapsed time while the timer runs. */
    private static final class ProgressTimerCallback implements ProgressTimer.ICallback {
        private final Podcast16289 activity;

        ProgressTimerCallback(Podcast16289 activity) {
            this.activity = activity;
        }

        @Override
        public void onBlink(boolean on) {
            if (activity.timeCurrentView != null) {
                // An on blink hides the time and an off blink shows it.
                activity.timeCurrentView.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /** Shows the service's position on the seek bar and in the time text. */
    private static final class ProgressUpdateRunnable implements Runnable {
        private final Podcast16289 activity;

        ProgressUpdateRunnable(Podcast16289 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Runs only while the seek bar exists and the service plays this playlist, so another
            // playlist's position is never shown.
            if (activity.seekBar != null && activity.isPlayingThisPlaylist()) {
                int position = activity.audioService.getPosition();
                activity.seekBar.setProgress(position);
                activity.setCurrentTimeText(TimeFormatter.formatTime(position));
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
        private final Podcast16289 activity;

        CacheLoadTask(Podcast16289 activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            // Runs on a background thread with the playlist and services the activity holds at
            // that moment.
            return PlaylistCacheCheck.run(this, activity.playlist, activity.audioCacheService, activity.audioService, this);
        }

        @Override
        public boolean exists(String uri) {
            // Each cached URI is checked against its file on disk through isDownloaded.
            return activity.isDownloaded(uri);
        }

        @Override
        protected void onPostExecute(Boolean refreshList) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            // The rows are redrawn only when the check reports a change.
            if (refreshList && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Replaces the working dialog with the track info dialog, filled from the fetch result. */
    private static final class PostTrackRunnable implements Runnable {
        private final Podcast16289 activity;
        private final AudioItem item;
        private final TrackMetadata metadata;

        PostTrackRunnable(Podcast16289 activity, AudioItem item, TrackMetadata metadata) {
            this.activity = activity;
            this.item = item;
            this.metadata = metadata;
        }

        @Override
        public void run() {
            activity.setTrackInfo(item, metadata);
            // removeDialog, unlike dismissDialog, accepts a dialog that was never shown.
            activity.removeDialog(3);
            // The flag is set before showDialog because onPrepareDialog fills dialog 2 only while
            // it is true.
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /** OK closes the track info dialog. */
    private static final class OkClickListener implements DialogInterface.OnClickListener {
        private final Podcast16289 activity;

        OkClickListener(Podcast16289 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Clearing the flag stops onSaveInstanceState from reopening the dialog after
            // recreation.
            activity.showingTrackInfo = false;
        }
    }

    /** Back closes the track info dialog. */
    private static final class CancelListener implements DialogInterface.OnCancelListener {
        private final Podcast16289 activity;

        CancelListener(Podcast16289 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            activity.showingTrackInfo = false;
        }
    }

    /** Back on the working dialog stops the fetch, so it is not started again on recreation. */
    private static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast16289 activity;

        ProgressCancelListener(Podcast16289 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (activity.trackInfoTask != null) {
                activity.trackInfoTask.cancel(true);
            }
            // Clearing the item keeps onCreate from treating the fetch as pending after
            // recreation.
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
        }
    }

    /** Scrolls the description back to where it was before the activity was recreated. */
    private static final class ScrollRestoreRunnable implements Runnable {
        private final Podcast16289 activity;
        private final ScrollView scrollView;

        ScrollRestoreRunnable(Podcast16289 activity, ScrollView scrollView) {
            this.activity = activity;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            // trackInfoScrollY comes from the saved Bundle or the last save, and is 0 when nothing
            // was saved.
            scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
    }

    /**
     * Result of a live stream's status page. A page without stream info is remembered in
     * lastErrorHtml, so it is not fetched again, and the dialog shows the item alone.
     */
    private static final class MetadataCallback implements TrackInfoTask.Callback {
        private final Podcast16289 activity;
        private final AudioItem item;

        MetadataCallback(Podcast16289 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata metadata) {
            // A null result means the status page had no stream info. Its URI is remembered so
            // isNewBadHtml skips it next time, and the dialog shows the item alone.
            if (metadata == null) {
                activity.lastErrorHtml = item.getUri();
                metadata = TrackMetadata.empty();
            }
            activity.showTrackMetadata(item, metadata);
        }
    }

    /** Result of reading a file's tags; without tags the dialog shows the item alone. */
    private static final class TrackCallback implements TrackInfoTask.Callback {
        private final Podcast16289 activity;
        private final AudioItem item;

        TrackCallback(Podcast16289 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata metadata) {
            // Missing tags become empty metadata, so setTrackInfo shows just the item's title and
            // description.
            activity.showTrackMetadata(item, metadata != null ? metadata : TrackMetadata.empty());
        }
    }

    /** An asset that cannot be opened shows the track info dialog from the item alone. */
    private static final class TrackErrorRunnable implements Runnable {
        private final Podcast16289 activity;
        private final AudioItem item;

        TrackErrorRunnable(Podcast16289 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.showTrackMetadata(item, TrackMetadata.empty());
        }
    }

    /** The working dialog came up with no track to fetch: it is closed again. */
    private static final class NoTrackRunnable implements Runnable {
        private final Podcast16289 activity;

        NoTrackRunnable(Podcast16289 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // removeDialog drops dialog 3 so the next showDialog(3) builds it afresh.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /** Starts the screen the intent names. */
    private static final class IntentRunnable implements Runnable {
        private final Podcast16289 activity;
        private final Intent intent;

        IntentRunnable(Podcast16289 activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }

        @Override
        public void run() {
            // Runs when ActivityHooks.launch calls it, not when the click happens.
            activity.startActivity(intent);
        }
    }
}
