/*
 * Podcast list screen: it shows one playlist's tracks, drives AudioService for playback and
 * AudioCacheService for downloads and saved positions, and fills a track info dialog. onCreate
 * either builds the playlist from resource arrays or, for expandable lists, asks
 * Podcast16290_PlaylistManager to load the saved JSON playlist. The manager answers by broadcast,
 * and PlaylistManagerReceiver installs the result. onStart binds both services and registers four
 * receivers, and onStop saves the playlist and undoes both. The playlist, audioService and
 * audioCacheService fields are shared by the receivers, service connections and tasks that update
 * the screen.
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

public class Podcast16290 extends SherlockListActivity
    implements View.OnClickListener
{
    /**
     * Gates the download entries in onCreateContextMenu; static, so every instance shares it.
     */
    private static boolean cacheEnabled = true;
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * Latest cache check: replaced on each LOADED broadcast for this screen's cache file and
     * cancelled in onStop.
     */
    CacheLoadTask cacheLoadTask;
    /**
     * Inflated when dialog 2 is created and filled by onPrepareDialog; null before that.
     */
    private View trackInfoView;
    /**
     * Description scroll offset, saved in the bundle and reapplied by ScrollRestoreRunnable.
     */
    int trackInfoScrollY;
    /**
     * Text of the track info dialog's sections; a null or empty value hides its section. The
     * fields go into the bundle, so the dialog's content survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before the working dialog opens and cleared when
     * a result is queued or the fetch is cancelled. A non-null value in the bundle makes onCreate
     * treat a fetch as still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch in flight, cancelled by the working dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose status page gave no metadata; isNewStatusText refuses to
     * fetch it again. It is written by StreamInfoListener.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that needs expanding. Such playlists go
     * through the manager's load, expand and save cycle, while others are built directly in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next updateListAdapter that has both a playlist and a service starts track 0
     * if the player is idle, then clears it.
     */
    boolean needsInitialSync;
    private boolean retainingConfig;
    /**
     * List scroll state from the bundle, applied once in onResume and then dropped.
     */
    private Parcelable savedListState;
    /**
     * Refresh action item; null before the menu exists or when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showProgress runs before the menu exists, so onCreateOptionsMenu can start the
     * spinner later.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh action; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to each list position to get the playlist index.
     */
    private int listOffset;
    /**
     * Playlist shown in the list. The playlist receiver replaces it when the manager answers, and
     * it can be null until then.
     */
    Playlist playlist;
    PlaylistListener adapterListener;
    /**
     * Seek bar and elapsed-time text. onStop clears the bar, and the audio receiver looks the time
     * view up lazily.
     */
    SeekBar progressBar;
    TextView currentTimeView;
    /**
     * Cached status view; dropped on each playTrack and in onStop, so setStatusText looks it up
     * again.
     */
    private TextView trackTitleView;
    private ImageView albumArtView;
    /**
     * Last status text, kept for onSaveInstanceState.
     */
    private String statusText;
    AudioService audioService;
    private Podcast16290$AudioServiceReceiver audioServiceReceiver;
    boolean audioCacheBound;
    private boolean audioCacheBinding;
    AudioCacheService audioCacheService;
    private Podcast16290$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast16290$SetRingtoneReceiver ringtoneReceiver;
    private Podcast16290$PlaylistManagerReceiver playlistReceiver;
    /**
     * Index given to ActionBarHelper for the bar title and the share fallback; starts at -1.
     */
    int currentIndex;
    private PlayMode playbackSource;
    /**
     * One toast reused for repeat-mode messages, so quick taps replace its text instead of
     * queueing toasts.
     */
    private Toast statusToast;
    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. Either flag stops another bind and makes onStop unbind.
     */
    boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Switches for context actions: each gates its group in onContextItemSelected, and
     * shareEnabled also adds the share entry.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When false, onCreateOptionsMenu removes the share action provider item.
     */
    private boolean shareMenuEnabled;
    boolean loadingFlag;
    /**
     * Created with the activity on the main thread, so runnables posted to it may touch views.
     */
    private final Handler mainHandler;
    private int displayRotation;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    private ProgressTimer playerController;
    Runnable updateRunnable;

    /**
     * Field defaults. The two ServiceConnection objects are made once per activity because
     * unbindService must receive the same instance that bindService did.
     */
    public Podcast16290()
    {
        currentIndex = -1;
        playbackSource = PlayMode.STREAM;
        statusToast = null;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareMenuEnabled = false;
        loadingFlag = false;
        mainHandler = new Handler();
        displayRotation = -1;
        serviceConnection = new AudioServiceConnection(this);
        cacheServiceConnection = new AudioCacheServiceConnection(this);
        playerController = new ProgressTimer(new ProgressUpdater(this));
        updateRunnable = new UpdateRunnable(this);
    }

    /**
     * Builds the text for sharing one item: the title, then a parenthesized list of the non-empty
     * artist, album and formatted date, then the URI, all placed into the listening_to string.
     * Example: title "Ep 1", artist "A", no album and a date give "Ep 1 (A, <date>) <uri>". With
     * no title, the URI alone is the label. With neither, the label is empty, but the listening_to
     * text is still returned around it. A null item also gives an empty label.
     */
    private String buildTrackLabel(AudioItem audioitem)
    {
        String label;
        String title;
        String artist;
        String album;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasDate;
        String date;
        if(audioitem != null)
        {
            title = audioitem.getTitle();
            if(title == null || title.length() <= 0)
            {
                label = audioitem.getUri();
                if(label == null || label.length() <= 0)
                    label = "";
                else
                    label = audioitem.getUri();
            } else
            {
                artist = audioitem.getArtist();
                album = audioitem.getAlbum();
                date = audioitem.getDate();
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if(date != null && date.length() > 0)
                    hasDate = true;
                else
                    hasDate = false;
                // The parentheses are added only when at least one detail exists, so a bare title
                // never gets "()".
                if(hasArtist || hasAlbum || hasDate)
                {
                    String titleWithDetails = title + " (";
                    if(hasArtist)
                    {
                        String withArtist = titleWithDetails + artist;
                        if(hasAlbum)
                        {
                            titleWithDetails = withArtist + ", " + album;
                        } else
                        {
                            titleWithDetails = withArtist;
                        }
                        if(hasDate)
                        {
                            // The date is parsed by DateParser and shown as an abbreviated date
                            // with no time of day.
                            titleWithDetails = titleWithDetails + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else
                    if(hasAlbum)
                    {
                        String withAlbum = titleWithDetails + album;
                        if(hasDate)
                        {
                            titleWithDetails = withAlbum + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        } else
                        {
                            titleWithDetails = withAlbum;
                        }
                    } else
                    if(hasDate)
                    {
                        titleWithDetails = titleWithDetails + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    titleWithDetails += ")";
                    title = titleWithDetails;
                }
                label = title;
                // The title is non-empty on this path, so a space always separates it from the
                // URI.
                if(label.length() > 0)
                {
                    label = label + " ";
                }
                label += audioitem.getUri();
            }
        } else
        {
            label = "";
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * index is a playlist index. type is a RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private void setRingtone(int index, int type)
    {
        // Checks run in order: external storage mounted, playlist present, item found, not a live
        // stream, and telephony present for a phone ringtone. Each failure shows its own toast and
        // returns.
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem audioitem = null;
                if(playlist.isValidIndex(index))
                    audioitem = playlist.getItem(index);
                if(audioitem != null) {
                    TelephonyManager telephonymanager;
                    boolean hasTelephony;
                    if(audioitem.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // "phone" is Context.TELEPHONY_SERVICE. With no TelephonyManager, the device
                    // is treated as having telephony.
                    telephonymanager = (TelephonyManager)getSystemService("phone");
                    // PHONE_TYPE_NONE means the device has no telephony radio. Only a phone
                    // ringtone is refused then; notification and alarm sounds still go through.
                    if(telephonymanager != null && telephonymanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                        hasTelephony = false;
                    else
                        hasTelephony = true;
                    if(!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is handed to SetRingtoneService along with the item, the playlist
                    // folder and the type; the screen listens for its RINGTONE_SET and ERROR
                    // broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            // getRingtoneTypeName throws for an unknown type even on this error path.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAgeMillis is the maximum age in
     * milliseconds: 0 when track info is showing or pending, DateUtils.DAY_IN_MILLIS (24 h)
     * otherwise.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. On the second, the
        // playlist receiver calls expandPlaylist.
        Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.action.LOAD", null, this, Podcast16290_PlaylistManager.class);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", "Podcast16290_playlist.json");
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the PlaylistAdapter on the first call, and on later calls swaps in the current
     * playlist and, when bound, the cache service. It then restores the saved scroll position. It
     * is called after every playlist replacement and every service connection, in whatever order
     * those arrive.
     */
    void updateListAdapter(ListView listview)
    {
        if(listview == null) {
            return;
        }
        // The first adapter gets audioCacheService as it is now, possibly null. Later calls set
        // the store only when the service is bound, so only onStop clears it.
        if(getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast16290));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
                if(audioCacheService != null)
                    adapter.setStateStore(audioCacheService);
            }
        }
        // listIndex and listTop come from saveListPosition; with nothing saved, the list goes to
        // row 0 at offset 0. This runs on every call, so a playlist update scrolls back to the
        // saved spot.
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedpreferences != null) {
            int index = sharedpreferences.getInt("listIndex", 0);
            int top = sharedpreferences.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
        }
        if(needsInitialSync && playlist != null && audioService != null) {
            boolean playlistIsActive;
            if(playlist.isSamePlaylist(audioService.getPlaylist()))
                playlistIsActive = true;
            else
                playlistIsActive = false;
            // && binds tighter than ||: a stopped player, or one paused on another playlist,
            // starts track 0 here.
            if(audioService.isStopped() || audioService.isPaused() && !playlistIsActive)
                playTrack(0);
            // Cleared after the first check, so later adapter updates never start playback.
            needsInitialSync = false;
        }
    }

    /**
     * Ends a fetch. Clearing pendingTask and trackInfoItem first means a recreation after this
     * point does not restart it. The dialog swap is posted to the main thread through mainHandler.
     */
    void queueTrackInfo(AudioItem audioitem, TrackMetadata trackmetadata)
    {
        pendingTask = null;
        trackInfoItem = null;
        if(mainHandler != null)
            mainHandler.post(new TrackInfoResultRunnable(this, audioitem, trackmetadata));
    }

    /**
     * Fills the dialog fields from the item and the fetched metadata. The shared empty instance,
     * compared by identity, counts as no metadata: the title is the item's alone and the stream
     * section is empty. Otherwise a non-empty song title follows after a blank line, and the
     * stream section lists online state, listener counts and bitrate, one per line. Artist, album
     * and year are set empty on both paths, so those sections stay hidden.
     */
    void applyTrackMetadata(AudioItem audioitem, TrackMetadata trackmetadata)
    {
        if(trackmetadata != null && trackmetadata != TrackMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if(trackmetadata.getSongTitle().length() > 0)
                trackInfoTitle = audioitem.getTitle() + lineSeparator + lineSeparator + trackmetadata.getSongTitle();
            else
                trackInfoTitle = audioitem.getTitle();
            trackInfoShoutcast = (new StringBuilder())
                .append(trackmetadata.getStatus() != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners, trackmetadata.getCurrentListeners(), trackmetadata.getUniqueListeners())).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, trackmetadata.getPeakListeners())).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, trackmetadata.getMaxListeners())).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, trackmetadata.getBitrate())).toString();
        } else
        {
            trackInfoTitle = audioitem.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.getDescription();
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and its mapped file is on
     * disk. With no service, every item counts as missing; CacheLoadTask relies on this check.
     */
    boolean cacheFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * index is used both as the playlist index and as the adapter position, so the adapter must
     * already be set. The playlist's current index is set before the service receives the
     * playlist.
     */
    void playTrack(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem audioitem = (AudioItem)getListAdapter().getItem(index);
        if(audioitem != null && audioService != null) {
            // The service gets the playlist and is made active before the play intent, so
            // TRACK_INDEX resolves against this list.
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", index);
            // A saved position of 0 or more from the cache service becomes SEEK_TO; a negative
            // value adds no extra.
            if(audioCacheService != null) {
                int savedPosition = audioCacheService.getProgress(audioitem.getUri());
                if(savedPosition >= 0)
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", savedPosition);
            }
            startService(intent);
            // Dropped so the next setStatusText looks the view up again.
            trackTitleView = null;
            // The play intent itself is used for binding. Once bound, later calls only start the
            // service.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands newPlaylist to the bound service while keeping its playback position. With no service
     * or no new playlist, nothing happens. A service with no playlist simply takes the new one. A
     * service holding a different list keeps it untouched. One holding an equal list first passes
     * its current track and player state into newPlaylist. One already holding the screen's
     * playlist object passes only its state.
     */
    static void bindPlaylistToService(Podcast16290 podcast, Playlist newPlaylist)
    {
label0:
        {
label1:
            {
                if(podcast.audioService == null || newPlaylist == null)
                    break label0;
                Playlist servicePlaylist = podcast.audioService.getPlaylist();
                if(servicePlaylist == null)
                    break label1;
                Playlist.prepareComparison();
                // The service already holds the screen's own playlist object, so no index needs
                // carrying over.
                if(servicePlaylist != podcast.playlist)
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        break label0;
                    // The service's index is trusted only when its item matches the service's
                    // current item. Otherwise the current item is looked up in newPlaylist, first
                    // with indexOf and then by URI. Example: the service's index is 3, but its
                    // current item is at 5 in the new list, so the index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), podcast.audioService.getCurrentItem())) {
                        AudioItem audioitem = podcast.audioService.getCurrentItem();
                        if(audioitem != null) {
                            index = newPlaylist.indexOf(audioitem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(audioitem.getUri());
                        } else
                        {
                            index = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves newPlaylist's current index unchanged.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.setPlayerState(podcast.audioService.getState());
            }
            podcast.audioService.setPlaylist(newPlaylist);
            podcast.audioService.refresh();
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in track_title. The view is looked up
     * lazily because playTrack and onStop drop it.
     */
    void setStatusText(String text)
    {
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Only TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) have names. Any other value,
     * such as 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;
        switch(type)
        {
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
     * Builds an unexpanded playlist for the folder and places it in the manager's static slot. It
     * then asks the manager to expand it from the four track resource arrays and save the result
     * to the JSON file. The spinner runs until PLAYLIST_EXPANDED or ERROR arrives. If the builder
     * returns null, a toast shows and the list is refreshed with the old playlist.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16290_PlaylistManager.class);
        Playlist newPlaylist = (new PlaylistExpander(this)).setFolder("Podcast16290/podcast_playlist_538926_454869_16290").setExpandMode(ExpandMode.MANUAL).setShuffleMode(getPlaybackMode()).setRepeatMode(RepeatMode.OFF).setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290_Episode").build();
        if(newPlaylist == null) {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
            return;
        }
        // The playlist travels through the manager's static slot, and the receiver reads the
        // expanded result back from the same slot.
        Podcast16290_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast16290_track_files);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast16290_track_titles);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast16290_track_descriptions);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast16290_track_types);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", "Podcast16290_playlist.json");
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgress();
    }

    /**
     * Shuffle mode given to every playlist this screen builds or installs.
     */
    final ShuffleMode getPlaybackMode()
    {
        ShuffleMode shufflemode = ShuffleMode.SEQUENTIAL;
        if(shufflemode == null) {
            if(playlist != null)
                shufflemode = playlist.getShuffleMode();
            else
            if(audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Stores the first visible row and its pixel offset, so updateListAdapter can land on the same
     * spot with setSelectionFromTop. It also stores the playlist's player state and current index.
     * Example: row 7 scrolled 20 px up is stored as listIndex 7 and listTop -20. commit writes
     * synchronously.
     */
    private void saveListPosition()
    {
        int index = getListView().getFirstVisiblePosition();
        View firstRow = getListView().getChildAt(0);
        int top;
        // An empty list has no child view, so offset 0 is stored.
        if(firstRow == null)
            top = 0;
        else
            top = firstRow.getTop();
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if(playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service is bound and holds a playlist equal to this one. The receivers use it
     * to gate updates, and onClick uses it to route prev and next.
     */
    final boolean isPlayingThisPlaylist()
    {
        boolean playing;
        if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            playing = true;
        else
            playing = false;
        return playing;
    }

    /**
     * Takes the text from the first available source: the active service's now-playing text plus
     * its current item's URI, then the playlist's current item through buildTrackLabel, then the
     * listening_to text with the bar title. A now-playing text equal to no_track is skipped.
     */
    private Intent buildShareIntent()
    {
        String shareText = "";
        if(audioService != null && audioService.isActive()) {
            String nowPlaying = audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                shareText = getString(R.string.listening_to, nowPlaying);
            AudioItem audioitem = audioService.getCurrentItem();
            if(audioitem != null) {
                if(shareText.length() > 0)
                    shareText = shareText + " ";
                shareText = shareText + audioitem.getUri();
            }
        } else
        if(playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = buildTrackLabel(playlist.getCurrentItem());
        }
        if(shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, currentIndex));
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        return intent;
    }

    /**
     * Turns the refresh item into a spinner. Before the menu exists, it only sets progressPending,
     * which onCreateOptionsMenu and the bundle carry forward.
     */
    private void showProgress()
    {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else
        {
            progressPending = true;
        }
    }

    /**
     * Also clears a pending request, so a menu built later does not start spinning.
     */
    final void hideProgress()
    {
        if(refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        progressPending = false;
    }

    /**
     * The playlist goes through the manager's static slot; the intent names only the file.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.action.SAVE", null, this, Podcast16290_PlaylistManager.class);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", "Podcast16290_playlist.json");
        Podcast16290_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * serviceBinding is set before bindService because the connection arrives later.
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    final void bindAudioService()
    {
        if(serviceBound || serviceBinding)
        {
            return;
        } else
        {
            serviceBinding = true;
            Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int viewId = view.getId();
        // Play re-sends the screen's playlist and plays its current index, which is -1 when there
        // is no current track. With no playlist, the index is 0.
        if(viewId == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex;
                if(playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                else
                    trackIndex = 0;
                playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                startService(playIntent);
            }
        } else
        if(viewId == R.id.pause)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else
        if(viewId == R.id.stop)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else
        if(viewId == R.id.prev)
        {
            // While the service plays this list, prev and next go to the service. Otherwise only
            // the playlist's current index moves and the rows redraw, so nothing starts playing.
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else
            if(playlist != null)
            {
                playlist.previous();
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(viewId == R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else
            if(playlist != null)
            {
                playlist.next(AdvanceMode.MANUAL);
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(viewId == R.id.indicator_shuffle_box)
        {
            if(getPlaybackMode() == ShuffleMode.SEQUENTIAL)
            {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else
            {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else
        if(viewId == R.id.indicator_repeat_box)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
            // service's mode, or from OFF when unbound. Each step shows a toast.
            RepeatMode repeatmode = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
            switch(repeatmode)
            {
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

    /**
     * The item id is the list position, and the group id picks the action, matching the groups
     * onCreateContextMenu adds. Listed groups report handled even when their action is switched
     * off; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuitem)
    {
        boolean handled;
        int position = menuitem.getItemId();
        // An id of -1 is not one of this menu's entries.
        if(position == -1) {
            handled = super.onContextItemSelected(menuitem);
            return handled;
        }
        int index = position + listOffset;
        switch(menuitem.getGroupId())
        {
        case 1:
            // Groups 1, 2 and 3 map to the ringtone types TYPE_RINGTONE, TYPE_NOTIFICATION and
            // TYPE_ALARM.
            if(ringtoneEnabled) {
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
                }
            handled = true;
            return handled;

        case 2:
            if(notificationEnabled) {
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
                }
            handled = true;
            return handled;

        case 3:
            if(alarmEnabled) {
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
                }
            handled = true;
            return handled;

        // Shares the tapped row, not the playing track, as plain text.
        case 4:
            if(shareEnabled)
            {
                Intent shareIntent = null;
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if(item != null)
                    {
                        String label = buildTrackLabel(item);
                        String shareText;
                        if(label.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, currentIndex));
                        } else
                        {
                            shareText = label;
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(shareIntent != null)
                    startActivity(shareIntent);
            }
            break;

        // The item is stored and the working dialog is shown; onPrepareDialog for id 3 then starts
        // the fetch.
        case 6:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if(item != null)
                {
                    item.getTrackType().isLiveStream();
                    trackInfoItem = item;
                    showDialog(3);
                }
            }
            break;

        // Download and play, through the bound cache service or by starting it with a DOWNLOAD
        // intent. The cache receiver starts playback when the resulting broadcast carries
        // AUTOPLAY. Items that are not downloadable, and live streams, are ignored without a
        // message.
        case 11:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if(item != null && item.isDownloadable() && !item.getTrackType().isLiveStream())
                    if(audioCacheService != null)
                    {
                        audioCacheService.downloadAudio(item.getUri(), false, true);
                    } else
                    {
                        Intent downloadIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", item.getUri());
                        downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);
                        startService(downloadIntent);
                    }
            }
            break;

        // Download only: the same two paths as group 11, with false in place of true.
        case 12:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if(item != null && item.isDownloadable() && !item.getTrackType().isLiveStream())
                    if(audioCacheService != null)
                    {
                        audioCacheService.downloadAudio(item.getUri(), false, false);
                    } else
                    {
                        Intent downloadIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", item.getUri());
                        downloadIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
            }
            break;

        // Cancelling needs the bound cache service; without it the tap does nothing.
        case 13:
            if(playlist != null && audioCacheService != null)
            {
                AudioItem item = playlist.getItem(index);
                if(item != null)
                    audioCacheService.cancelDownload(item.getUri());
            }
            break;

        // Stream and Play both go through playTrack.
        case 14:
            playTrack(index);
            break;

        case 15:
            playTrack(index);
            break;

        // Pause and stop act only on the row that is the service's current track in this list;
        // other rows do nothing.
        case 16:
            if(audioService != null && playlist != null)
            {
                boolean isCurrentTrack;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    isCurrentTrack = true;
                else
                    isCurrentTrack = false;
                if(isCurrentTrack)
                {
                    audioService.refresh();
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;

        case 17:
            if(audioService != null && playlist != null)
            {
                boolean isCurrentTrack;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    isCurrentTrack = true;
                else
                    isCurrentTrack = false;
                if(isCurrentTrack)
                {
                    audioService.refresh();
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

        // Rewind: the playing track seeks to 0. For any row, the cache service's saved position is
        // set to 0, so a later playTrack sends SEEK_TO 0. The rows then redraw.
        case 18:
            if(audioService != null && playlist != null)
            {
                boolean rewound = false;
                boolean isCurrentTrack;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    isCurrentTrack = true;
                else
                    isCurrentTrack = false;
                if(isCurrentTrack)
                {
                    audioService.refresh();
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    rewound = true;
                } else
                if(audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(index), 0);
                    rewound = true;
                }
                if(rewound)
                {
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // Delete goes through the bound service or a DELETE intent; a DELETED broadcast for a
        // playlist URI shows a toast.
        case 19:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(index);
                if(item != null)
                    if(audioCacheService != null)
                    {
                        audioCacheService.deleteItem(item.getUri());
                    } else
                    {
                        Intent deleteIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", item.getUri());
                        startService(deleteIntent);
                    }
            }
            break;

        default:
            handled = super.onContextItemSelected(menuitem);
            return handled;
        }
        handled = true;
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.audio_list);
        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null)
        {
            ActionBarHelper.setupActionBar(actionbar, true, themeHelper.resolveTheme(this, "classic"));
            ActionBarHelper.setTitle(actionbar, R.string.Podcast16290_activity_title);
        }
        ListView listview = getListView();
        registerForContextMenu(listview);
        View frosting = findViewById(R.id.background_frosting);
        if(frosting != null)
            frosting.setBackgroundColor(0x7f333333);
        boolean gettingTrackInfo = false;
        // A recreated activity takes back the track info state, status text and menu flags written
        // by onSaveInstanceState.
        if(bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            boolean trackInfoShown;
            if(showingTrackInfo)
                trackInfoShown = true;
            else
                trackInfoShown = false;
            lastBadHtml = bundle.getString("LastBad7Html");
            String logMessage = "got mLastBad7Html: " + lastBadHtml;
            trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A fetch counts as in progress if the info dialog was showing or an item was still
            // being fetched. Either one makes the playlist load below use maximum age 0.
            gettingTrackInfo = trackInfoShown;
            if(trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setStatusText(statusText);
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        needsInitialSync = false;
        // While the manager is already loading or expanding, no new request is sent; its answer is
        // left to the playlist receiver.
        if(!Podcast16290_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16290_track_types, R.array.Podcast16290_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if(!showingTrackInfo && !gettingTrackInfo)
                    maxAge = DateUtils.DAY_IN_MILLIS;
                else
                    maxAge = 0L;
                loadPlaylist(maxAge);
            } else
            {
                // A playlist that needs no expanding is built from the four resource arrays and
                // shown at once, with no manager round trip and no refresh action.
                playlist = (new PlaylistExpander(this)).setFolder("Podcast16290/podcast_playlist_538926_454869_16290").setTracks(this, R.array.Podcast16290_track_files, R.array.Podcast16290_track_titles, R.array.Podcast16290_track_descriptions, R.array.Podcast16290_track_types).setExpandMode(ExpandMode.MANUAL).setShuffleMode(getPlaybackMode()).setRepeatMode(RepeatMode.OFF).setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290_Episode").build();
                updateListAdapter(listview);
            }
        } else
        {
            // Only a fresh start recomputes the flags; a recreation keeps the bundle's values.
            if(bundle == null)
            {
                boolean expandable = Playlist.isExpandable(this, R.array.Podcast16290_track_types, R.array.Podcast16290_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            // An expansion that is already running gets its spinner back.
            if(Podcast16290_PlaylistManager.isExpanding(this))
                showProgress();
        }
        // Hardware volume keys control STREAM_MUSIC while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.attachAds(this, (LinearLayout)findViewById(R.id.contentLayout));
        ScreenHelper.setup(this);
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Builds the row's menu, with item id set to the list position and group id set to the action,
     * which onContextItemSelected reads back. Only a valid index gets entries. The cache and
     * playback entries need the bound cache service; share is added for any valid row when
     * enabled.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        AdapterView.AdapterContextMenuInfo adaptercontextmenuinfo = (AdapterView.AdapterContextMenuInfo)contextmenuinfo;
        int position = adaptercontextmenuinfo.position;
        int index = listOffset + position;
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioitem = playlist.getItem(index);
            if(audioitem != null)
                contextmenu.setHeaderTitle(audioitem.getTitle());
            else
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            if(audioCacheService != null) {
                // Two layouts. A downloadable remote item not yet cached gets download, cancel,
                // stream, pause, stop and rewind entries chosen by cache status. Any other item
                // gets play, pause, stop, rewind and delete entries chosen by player state.
                if(audioitem != null && audioitem.isDownloadable() && !audioitem.isLocal() && !audioCacheService.isCached(audioitem.getUri())) {
                    if(cacheEnabled) {
                        CacheStatus status;
                        boolean canDownload;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. "Download and play" is also hidden while it streams.
                        if(audioCacheService != null && (status = audioCacheService.getStatus(audioitem.getUri())) != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING)
                            canDownload = true;
                        else
                            canDownload = false;
                        if(canDownload) {
                            if(audioCacheService.getStatus(audioitem.getUri()) != CacheStatus.STREAMING)
                                contextmenu.add(11, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_download_and_play);
                            contextmenu.add(12, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading;
                    if(audioCacheService != null && audioCacheService.getStatus(audioitem.getUri()) == CacheStatus.DOWNLOADING)
                        isDownloading = true;
                    else
                        isDownloading = false;
                    if(isDownloading) {
                        contextmenu.add(13, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheStatus status;
                    boolean canStream;
                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing.
                    if(audioCacheService != null && (status = audioCacheService.getStatus(audioitem.getUri())) != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING)
                        canStream = true;
                    else
                        canStream = false;
                    if(canStream) {
                        contextmenu.add(14, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isCurrentTrack;
                    if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        isCurrentTrack = true;
                    else
                        isCurrentTrack = false;
                    if(isCurrentTrack && audioService.isPlaying()) {
                        contextmenu.add(16, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the current track playing or paused. Rewind needs a position
                    // above 0 on that track, or a saved cache position above 0 for any other row.
                    if(isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        contextmenu.add(17, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_stop);
                        if(audioService != null && audioService.getPosition() > 0)
                            contextmenu.add(18, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_rewind);
                    } else
                    if(audioCacheService.getProgress(audioitem.getUri()) > 0)
                        contextmenu.add(18, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_rewind);
                } else {
                    boolean isCurrentTrack;
                    if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        isCurrentTrack = true;
                    else
                        isCurrentTrack = false;
                    // This layout reads the playlist's stored player state, which
                    // bindPlaylistToService copies from the service.
                    PlayerState playerstate = playlist.getPlayerState();
                    // Play is shown unless this row is the current track and is playing.
                    if(!isCurrentTrack || playerstate != PlayerState.Playing) {
                        contextmenu.add(15, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_play);
                    }
                    if(isCurrentTrack) {
                        if(playerstate == PlayerState.Playing || playerstate == PlayerState.Preparing) {
                            contextmenu.add(16, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_pause);
                        }
                        if(playerstate != PlayerState.Stopped) {
                            contextmenu.add(17, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_stop);
                        }
                        if(audioService != null && audioService.getPosition() > 0) {
                            contextmenu.add(18, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else
                    if(audioCacheService.getProgress(audioitem.getUri()) > 0) {
                        contextmenu.add(18, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_rewind);
                    }
                    if(audioitem != null && audioCacheService.isCached(audioitem.getUri())) {
                        contextmenu.add(19, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if(shareEnabled) {
                contextmenu.add(4, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog ids: 0 comes from DialogFactory, 2 is the track info dialog and 3 is the working
     * dialog while info loads. The content is filled and the fetch started in onPrepareDialog,
     * which runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
        case 0:
            dialog = DialogFactory.createDialog(this);
            break;

        case 2:
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its text
            // fields and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoDismissListener(this)).setOnCancelListener(new TrackInfoCancelListener(this)).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getSupportMenuInflater();
        menuinflater.inflate(R.menu.podcast_list_options_menu, menu);
        if(shareMenuEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null) {
                ShareActionProvider shareactionprovider = (ShareActionProvider)menuitem.getActionProvider();
                if(shareactionprovider != null) {
                    shareactionprovider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built when the menu is created, so it shows the track of
                    // that moment until the menu is invalidated.
                    shareactionprovider.setShareIntent(buildShareIntent());
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.setupMenu(menuinflater, menu, true);
        // refreshMenuItem is captured so showProgress and hideProgress can swap its action view; a
        // spinner requested earlier starts now.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending)
                showProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the pending fetch and drops the service reference and the album art drawables.
     * Unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        AudioService audioservice = audioService;
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if(albumArtView != null)
        {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    /**
     * Opens the episode screen for the row. The playlist travels through the manager's static
     * slot, and CLEAR_TOP returns to an episode screen already in the task instead of stacking
     * another.
     */
    @Override
    protected void onListItemClick(ListView listview, View view, int position, long id)
    {
        int index = listOffset + position;
        if(index >= 0)
        {
            Intent intent = new Intent(this, Podcast16290_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast16290_PlaylistManager.setCurrentPlaylist(playlist);
            ActivityHooks.launch(this, new IntentRunnable(this, intent));
        }
        super.onListItemClick(listview, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        case R.id.stop:
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
            break;

        // The scroll position is saved before expanding, so the rebuilt list returns to it.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.share:
            startActivity(buildShareIntent());
            handled = true;
            break;

        case R.id.shuffle_mode_on:
        {
            ShuffleMode mode = ShuffleMode.SHUFFLE;
            handled = false;
            break;
        }

        case R.id.shuffle_mode_off:
        {
            ShuffleMode mode = ShuffleMode.SEQUENTIAL;
            handled = false;
            break;
        }

        // The repeat items change the mode without a toast, and are unhandled when there is no
        // playlist.
        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        // Uses the same test as onPrepareOptionsMenu: the service must be on this playlist and
        // have a current index.
        case R.id.goto_current_track:
        {
            if(playlist != null && audioService != null)
            {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if(playlistIsActive && currentTrackIndex != -1)
                {
                    Intent episodeIntent = new Intent(this, Podcast16290_Episode.class);
                    episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    episodeIntent.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast16290_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(episodeIntent);
                } else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        }

        default:
            handled = false;
            break;
        }
        // Unhandled items go to ActionBarHelper, then to the superclass.
        return handled || ActionBarHelper.handleMenuItem(this, menuitem) || super.onOptionsItemSelected(menuitem);
    }

    /**
     * The position is saved on every pause, so updateListAdapter restores it after a refresh or
     * restart.
     */
    @Override
    protected void onPause()
    {
        ActivityHooks.onPause(this);
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Shows each section's heading, divider line and text only when its value is non-empty.
        // Otherwise all three are GONE.
        if(id == 2)
        {
            // Filled only while showingTrackInfo is set, which TrackInfoResultRunnable does just
            // before showDialog(2).
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posting delays the scroll until the current pass finishes, so it applies
                        // to the laid-out description; the offset is the one onSaveInstanceState
                        // captured.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scroller != null)
                            scroller.post(new ScrollRestoreRunnable(this, scroller));
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
        if(id == 3)
        {
            AudioItem audioitem = trackInfoItem;
            if(audioitem != null)
            {
                if(audioitem.getTrackType().isLiveStream())
                    if(isNewStatusText(audioitem.getUri()))
                    {
                        trackInfoItem = audioitem;
                        StreamInfoListener streaminfolistener = new StreamInfoListener(this, audioitem);
                        HtmlLoadTask htmlloadtask = new HtmlLoadTask(streaminfolistener);
                        pendingTask = htmlloadtask;
                        htmlloadtask.execute(audioitem.getUri());
                    } else
                    {
                        queueTrackInfo(audioitem, TrackMetadata.empty());
                    }
                else
                {
                    trackInfoItem = audioitem;
                    FileInfoListener fileinfolistener = new FileInfoListener(this, audioitem);
                    if(audioitem.isAsset())
                    {
                        AssetLoadTask assetloadtask = new AssetLoadTask(fileinfolistener);
                        pendingTask = assetloadtask;
                        try
                        {
                            String fileName = audioitem.getUri();
                            // The asset path is the folder joined to the file name, or the file
                            // name alone when the folder is null or empty. Example: folder F and
                            // file a.mp3 give F/a.mp3.
                            String assetPath = playlist != null ? playlist.getFolder() : "Podcast16290/podcast_playlist_538926_454869_16290";
                            if(assetPath == null || "".equals(assetPath))
                            {
                                assetPath = fileName;
                            } else
                            {
                                assetPath = assetPath + "/" + fileName;
                            }
                            assetloadtask.execute(getAssets().openFd(assetPath));
                        }
                        catch(IOException ioexception)
                        {
                            // An asset that cannot be opened still opens the info dialog, from the
                            // item alone.
                            ioexception.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;
                            if(mainHandler != null)
                                mainHandler.post(new AssetInfoErrorRunnable(this, audioitem));
                        }
                    } else
                    {
                        RemoteLoadTask remoteloadtask = new RemoteLoadTask(fileinfolistener);
                        pendingTask = remoteloadtask;
                        remoteloadtask.execute(audioitem.getUri());
                    }
                }
            } else
            if(mainHandler != null)
                mainHandler.post(new MissingTrackInfoRunnable(this));
        }
    }

    /**
     * False for a null URI or for the URI in lastBadHtml, so a stream whose page gave nothing is
     * shown without a new fetch.
     */
    boolean isNewStatusText(String uri)
    {
        boolean isNew;
        if(uri != null && !uri.equals(lastBadHtml))
            isNew = true;
        else
            isNew = false;
        return isNew;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuitem = menu.findItem(R.id.goto_current_track);
        if(menuitem != null)
            if(playlist != null && audioService != null)
            {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if(playlistIsActive && currentTrackIndex != -1)
                    menuitem.setVisible(true);
                else
                    menuitem.setVisible(false);
            } else
            {
                menuitem.setVisible(false);
            }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Back from stopped, an expandable list follows the manager's stored status. EXPANDED expands
     * again, and SAVED reloads with a one-day limit; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            ActivityHooks.onRestart();
            PlaylistStatus playliststatus = Podcast16290_PlaylistManager.getStoredStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if(playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Kept until onResume applies it to the list.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
        savedListState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(savedListState != null)
        {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves every key onCreate reads back, so the key names in both methods must match exactly.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        savedListState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", savedListState);
        // Written only while a fetch is pending; onCreate restarts the fetch from it.
        if(trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // value is saved.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers four receivers, each step only if it is not already done,
     * so a repeated onStart never does one twice. onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityHooks.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), currentIndex);
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if(!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            bindService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
            // An intent with no categories still matches a filter that has DEFAULT, so plain
            // broadcasts get through.
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new Podcast16290$AudioCacheServiceReceiver(this);
            if(audioCacheReceiver != null)
                registerReceiver(audioCacheReceiver, cacheFilter);
        }
        if(audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Podcast16290$AudioServiceReceiver(this);
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioFilter);
        }
        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new Podcast16290$SetRingtoneReceiver(this);
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new Podcast16290$PlaylistManagerReceiver(this);
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter);
        }
    }

    /**
     * Teardown order: save the playlist unless the manager is already saving or expanding, cancel
     * the cache check and unbind the player. The adapter's state store is cleared before the cache
     * service is unbound, so the rows stop reading from it. Then the receivers are unregistered
     * and the view references dropped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Podcast16290_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheLoadTask != null)
        {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }
        // unbindService does not call onServiceDisconnected, so audioService keeps its value until
        // the next connection or onDestroy. Both flags are reset so onStart binds again.
        if(serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        PlaylistAdapter playlistadapter = (PlaylistAdapter)getListAdapter();
        if(playlistadapter != null)
            playlistadapter.setStateStore(null);
        if(audioCacheBound || audioCacheBinding)
        {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }
        if(audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        progressBar = null;
        // Clears the spinner and any pending spinner request.
        hideProgress();
        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService audioservice = audioService;
    }

    /**
     * Applies the mode to the service and the playlist, stores it under REPEAT_MODE in the
     * preferences file named after SoundBoardActivity, and shows a non-empty message through the
     * one reused toast.
     */
    private void setRepeatMode(RepeatMode repeatmode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.setRepeatMode(repeatmode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.evterio.khaibaharmp3.khaibaharvideos.SoundBoardActivity", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            if(statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Takes the bound AudioService, hands it this playlist when it holds none or the same one,
     * and redraws the rows and the menu, which depend on the service.
     */
    private static final class AudioServiceConnection implements ServiceConnection
    {
        private final Podcast16290 podcast;

        AudioServiceConnection(Podcast16290 podcast)
        {
            this.podcast = podcast;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            podcast.audioService = (AudioService) ((CacheBinder) binder).getService();
            podcast.serviceBound = true;
            if (podcast.playlist != null)
            {
                Podcast16290.bindPlaylistToService(podcast, podcast.playlist);
            }
            podcast.updateListAdapter(podcast.getListView());
            podcast.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the service's process goes away, not on unbindService.
            podcast.audioService = null;
            podcast.serviceBound = false;
        }
    }

    /**
     * Takes the bound AudioCacheService and asks it for this screen's cache file, whose LOADED
     * broadcast starts the cache load task. The rows get the cache states at once.
     */
    private static final class AudioCacheServiceConnection implements ServiceConnection
    {
        private final Podcast16290 podcast;

        AudioCacheServiceConnection(Podcast16290 podcast)
        {
            this.podcast = podcast;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            podcast.audioCacheService = (AudioCacheService) ((CacheBinder) binder).getService();
            podcast.audioCacheBound = true;
            podcast.audioCacheService.requestCache("Podcast16290_cache.dat");
            podcast.updateListAdapter(podcast.getListView());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            podcast.audioCacheService = null;
            podcast.audioCacheBound = false;
        }
    }

    /** Blinks the elapsed time while the timer runs. */
    private static final class ProgressUpdater implements ProgressTimer.ICallback
    {
        private final Podcast16290 podcast;

        ProgressUpdater(Podcast16290 podcast)
        {
            this.podcast = podcast;
        }

        @Override
        public void onBlink(boolean on)
        {
            if (podcast.currentTimeView != null)
            {
                // on hides the text and off shows it, so alternating calls make it blink.
                podcast.currentTimeView.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /** Shows the service's position on the seek bar and in the time text. */
    private static final class UpdateRunnable implements Runnable
    {
        private final Podcast16290 podcast;

        UpdateRunnable(Podcast16290 podcast)
        {
            this.podcast = podcast;
        }

        @Override
        public void run()
        {
            if (podcast.progressBar != null && podcast.isPlayingThisPlaylist())
            {
                // isPlayingThisPlaylist has already checked that audioService is non-null.
                int position = podcast.audioService.getPosition();
                podcast.progressBar.setProgress(position);
                if (podcast.currentTimeView != null)
                {
                    podcast.currentTimeView.setText(TimeFormatter.formatTime(position));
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
            implements PlaylistCacheCheck.CachedFile
    {
        private final Podcast16290 podcast;

        CacheLoadTask(Podcast16290 podcast)
        {
            this.podcast = podcast;
        }

        @Override
        protected Boolean doInBackground(Void... nothing)
        {
            // Runs on a worker thread and reads the screen's playlist and services as they are at
            // that moment. This task is also passed as the file-existence check.
            return PlaylistCacheCheck.run(this, podcast.playlist, podcast.audioCacheService, podcast.audioService, this);
        }

        @Override
        public boolean exists(String uri)
        {
            return podcast.cacheFileExists(uri);
        }

        @Override
        protected void onPostExecute(Boolean refreshList)
        {
            BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            // After cancel(true), AsyncTask calls onCancelled instead of this method, so a
            // replaced task does not redraw.
            if (refreshList && adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Replaces the working dialog with the track info dialog, filled from the fetch result. */
    private static final class TrackInfoResultRunnable implements Runnable
    {
        private final Podcast16290 podcast;
        private final AudioItem item;
        private final TrackMetadata metadata;

        TrackInfoResultRunnable(Podcast16290 podcast, AudioItem item, TrackMetadata metadata)
        {
            this.podcast = podcast;
            this.item = item;
            this.metadata = metadata;
        }

        @Override
        public void run()
        {
            podcast.applyTrackMetadata(item, metadata);
            // removeDialog, unlike dismissDialog, accepts a dialog that was never shown.
            podcast.removeDialog(3);
            podcast.showingTrackInfo = true;
            podcast.showDialog(2);
        }
    }

    /** OK closes the track info dialog. */
    private static final class TrackInfoDismissListener implements DialogInterface.OnClickListener
    {
        private final Podcast16290 podcast;

        TrackInfoDismissListener(Podcast16290 podcast)
        {
            this.podcast = podcast;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Cleared so onPrepareDialog and onCreate no longer treat the info as showing.
            podcast.showingTrackInfo = false;
        }
    }

    /** Back closes the track info dialog. */
    private static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener
    {
        private final Podcast16290 podcast;

        TrackInfoCancelListener(Podcast16290 podcast)
        {
            this.podcast = podcast;
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            podcast.showingTrackInfo = false;
        }
    }

    /** Back on the working dialog stops the fetch, so it is not started again on recreation. */
    private static final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener
    {
        private final Podcast16290 podcast;

        TrackInfoProgressCancelListener(Podcast16290 podcast)
        {
            this.podcast = podcast;
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            if (podcast.pendingTask != null)
            {
                podcast.pendingTask.cancel(true);
            }
            podcast.pendingTask = null;
            podcast.trackInfoItem = null;
        }
    }

    /** Scrolls the description back to where it was before the activity was recreated. */
    private static final class ScrollRestoreRunnable implements Runnable
    {
        private final Podcast16290 podcast;
        private final ScrollView scrollView;

        ScrollRestoreRunnable(Podcast16290 podcast, ScrollView scrollView)
        {
            this.podcast = podcast;
            this.scrollView = scrollView;
        }

        @Override
        public void run()
        {
            scrollView.scrollTo(0, podcast.trackInfoScrollY);
        }
    }

    /**
     * Result of a live stream's status page. A page without stream info is remembered in
     * lastBadHtml, so it is not fetched again, and the dialog shows the item alone.
     */
    private static final class StreamInfoListener implements TrackInfoTask.Callback
    {
        private final Podcast16290 podcast;
        private final AudioItem item;

        StreamInfoListener(Podcast16290 podcast, AudioItem item)
        {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata metadata)
        {
            if (metadata == null)
            {
                podcast.lastBadHtml = item.getUri();
                metadata = TrackMetadata.empty();
            }
            podcast.queueTrackInfo(item, metadata);
        }
    }

    /** Result of reading a file's tags; without tags the dialog shows the item alone. */
    private static final class FileInfoListener implements TrackInfoTask.Callback
    {
        private final Podcast16290 podcast;
        private final AudioItem item;

        FileInfoListener(Podcast16290 podcast, AudioItem item)
        {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata metadata)
        {
            podcast.queueTrackInfo(item, metadata != null ? metadata : TrackMetadata.empty());
        }
    }

    /** An asset that cannot be opened shows the track info dialog from the item alone. */
    private static final class AssetInfoErrorRunnable implements Runnable
    {
        private final Podcast16290 podcast;
        private final AudioItem item;

        AssetInfoErrorRunnable(Podcast16290 podcast, AudioItem item)
        {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public void run()
        {
            podcast.queueTrackInfo(item, TrackMetadata.empty());
        }
    }

    /** The working dialog came up with no track to fetch: it is closed again. */
    private static final class MissingTrackInfoRunnable implements Runnable
    {
        private final Podcast16290 podcast;

        MissingTrackInfoRunnable(Podcast16290 podcast)
        {
            this.podcast = podcast;
        }

        @Override
        public void run()
        {
            podcast.removeDialog(3);
            Toast.makeText(podcast, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /** Starts the screen the intent names. */
    private static final class IntentRunnable implements Runnable
    {
        private final Podcast16290 podcast;
        private final Intent intent;

        IntentRunnable(Podcast16290 podcast, Intent intent)
        {
            this.podcast = podcast;
            this.intent = intent;
        }

        @Override
        public void run()
        {
            podcast.startActivity(intent);
        }
    }
}
