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
 * List screen for one podcast playlist. It keeps a Playlist, binds AudioService and
 * AudioCacheService between onStart and onStop, and listens for four groups of broadcasts while
 * started. The playlist reaches Podcast16290_PlaylistManager and the episode screen through the
 * static setPlaylist/getPlaylist handoff, not through intent extras.
 */
public class Podcast16290 extends SherlockListActivity
    implements View.OnClickListener
{
    private static boolean cacheEnabled = true;
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * Started when the cache service reports this screen's cache file as LOADED. It is held here
     * so onStop can cancel it.
     */
    CacheLoadTask cacheLoadTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's ScrollView. It is saved only while that dialog is
     * showing and defaults to 0 on restore.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info fetch is pending. onSaveInstanceState persists it, and onCreate
     * then treats the dialog as in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask pendingTask;
    /**
     * URI of a live stream whose status page is not fetched again (see isNewStatusText). It is
     * saved under the key "LastBad7Html", and onCreate must read the same spelling.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the next updateListAdapter with both playlist and service present may start track
     * 0. It is cleared after one attempt.
     */
    boolean needsInitialSync;
    private boolean retainingConfig;
    private Parcelable savedListState;
    private MenuItem refreshMenuItem;
    /**
     * A spinner was requested before the options menu existed. onCreateOptionsMenu replays the
     * request.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to context-menu and list-click positions to get a playlist index. Every
     * position-to-index mapping must add it the same way.
     */
    private int listOffset;
    Playlist playlist;
    PlaylistListener adapterListener;
    SeekBar progressBar;
    TextView currentTimeView;
    private TextView trackTitleView;
    private ImageView albumArtView;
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
     * Starts at -1 and is passed to ActionBarHelper for the title.
     */
    int currentIndex;
    private PlayMode playbackSource;
    private Toast statusToast;
    /**
     * serviceBound and serviceBinding together stop a second bindService while a bind is in
     * flight. The same pairing applies to audioCacheBound and audioCacheBinding.
     */
    boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    boolean loadingFlag;
    /**
     * Created in the constructor, so it posts to the thread that built the activity.
     */
    private final Handler mainHandler;
    private int displayRotation;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    private ProgressTimer playerController;
    Runnable updateRunnable;

    /**
     * Defaults used before onCreate. currentIndex -1 means no index, and shareEnabled is the only
     * share flag on by default.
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
     * Builds the share text for one item, always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem audioitem)
    {
        // With no title, the label is the bare URI, or "" when that is empty too. A null item also
        // gives "".
        String s;
        String s1;
        String s2;
        String s3;
        boolean flag;
        boolean flag1;
        boolean flag2;
        String s4;
        if(audioitem != null)
        {
            s1 = audioitem.getTitle();
            if(s1 == null || s1.length() <= 0)
            {
                s = audioitem.getUri();
                if(s == null || s.length() <= 0)
                    s = "";
                else
                    s = audioitem.getUri();
            } else
            {
                s2 = audioitem.getArtist();
                s3 = audioitem.getAlbum();
                s4 = audioitem.getDate();
                if(s2 != null && s2.length() > 0)
                    flag = true;
                else
                    flag = false;
                if(s3 != null && s3.length() > 0)
                    flag1 = true;
                else
                    flag1 = false;
                if(s4 != null && s4.length() > 0)
                    flag2 = true;
                else
                    flag2 = false;
                // The parentheses are added only when at least one of artist, album or date is
                // non-empty. A title alone gets no "()".
                if(flag || flag1 || flag2)
                {
                    String s5 = s1 + " (";
                    if(flag)
                    {
                        String s8 = s5 + s2;
                        if(flag1)
                        {
                            String s12 = s8 + ", " + s3;
                            s5 = s12;
                        } else
                        {
                            s5 = s8;
                        }
                        if(flag2)
                        {
                            // All three branches format the date with the same DateUtils flags, so
                            // labels stay consistent whichever fields are present.
                            String s11 = s5 + ", " + DateUtils.formatDateTime(this, DateParser.parse(s4).getTime(), 0x80010);
                            s5 = s11;
                        }
                    } else
                    if(flag1)
                    {
                        String s7 = s5 + s3;
                        if(flag2)
                        {
                            String s10 = s7 + ", " + DateUtils.formatDateTime(this, DateParser.parse(s4).getTime(), 0x80010);
                            s5 = s10;
                        } else
                        {
                            s5 = s7;
                        }
                    } else
                    if(flag2)
                    {
                        String s6 = s5 + DateUtils.formatDateTime(this, DateParser.parse(s4).getTime(), 0x80010);
                        s5 = s6;
                    }
                    s5 += ")";
                    s1 = s5;
                }
                s = s1;
                // Always true here because the title is non-empty. The space keeps the title apart
                // from the URI.
                if(s.length() > 0)
                {
                    String s9 = s + " ";
                    s = s9;
                }
                s += audioitem.getUri();
            }
        } else
        {
            s = "";
        }
        return getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.listening_to, new Object[] {
            s
        });
    }

    /**
     * i is a playlist index. j is a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm.
     */
    private void setRingtone(int i, int j)
    {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem audioitem = null;
                if(playlist.isValidIndex(i))
                    audioitem = playlist.getItem(i);
                if(audioitem != null) {
                    TelephonyManager telephonymanager;
                    boolean flag;
                    if(audioitem.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeName(j)
                        }), 1).show();
                        return;
                    }
                    telephonymanager = (TelephonyManager)getSystemService("phone");
                    // PHONE_TYPE_NONE (0) means the device has no telephony radio. Only a phone
                    // ringtone is refused then; notification and alarm sounds still go through.
                    if(telephonymanager != null && telephonymanager.getPhoneType() == 0)
                        flag = false;
                    else
                        flag = true;
                    if(!flag && j == 1) {
                        Toast.makeText(this, com.evterio.khaibaharmp3.khaibaharvideos.R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the type. Its
                    // outcome comes back as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_TYPE", j);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, com.evterio.khaibaharmp3.khaibaharvideos.R.string.error_could_not_get_selected_item, 1).show();
                    return;
                }
            } else {
                Toast.makeText(this, com.evterio.khaibaharmp3.khaibaharvideos.R.string.error_no_playlist, 1).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(j)
            }), 1).show();
            return;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. l is the maximum age in
     * milliseconds: 0 when track info is showing or pending, 0x5265c00 = 86,400,000 ms = 24 h
     * otherwise.
     */
    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.action.LOAD", null, this, Podcast16290_PlaylistManager.class);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", "Podcast16290_playlist.json");
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call only. Later calls swap in the current playlist, and
     * they replace the state store only while the cache service is bound.
     */
    void updateListAdapter(ListView listview)
    {
        if(listview == null) {
            return;
        }
        if(getListAdapter() == null) {
            PlaylistAdapter playlistadapter = new PlaylistAdapter(this, playlist, audioCacheService, com.evterio.khaibaharmp3.khaibaharvideos.R.layout.podcast_list_row_podcast16290);
            setListAdapter(playlistadapter);
        } else {
            PlaylistAdapter playlistadapter1 = (PlaylistAdapter)getListAdapter();
            if(playlistadapter1 != null) {
                playlistadapter1.setPlaylist(playlist);
                if(audioCacheService != null)
                    playlistadapter1.setStateStore(audioCacheService);
            }
        }
        // Restores the scroll position written by saveListPosition: first visible row, and that
        // row's top offset in pixels.
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            int j = sharedpreferences.getInt("listTop", 0);
            getListView().setSelectionFromTop(i, j);
        }
        if(needsInitialSync && playlist != null && audioService != null) {
            boolean flag;
            if(playlist.isSamePlaylist(audioService.getPlaylist()))
                flag = true;
            else
                flag = false;
            // Autoplay from track 0 happens when the service is idle, or when it is paused on a
            // different playlist. A paused service on this playlist keeps its position.
            if(audioService.isStopped() || audioService.isPaused() && !flag)
                playTrack(0);
            needsInitialSync = false;
        }
    }

    /**
     * Clears the pending task and item before posting. This way a save after this point does not
     * record a fetch that has already finished. The result is applied later on the handler's
     * thread.
     */
    void queueTrackInfo(AudioItem audioitem, TrackMetadata trackmetadata)
    {
        pendingTask = null;
        trackInfoItem = null;
        if(mainHandler != null)
            mainHandler.post(new TrackInfoResultRunnable(this, audioitem, trackmetadata));
    }

    /**
     * audioitem must be non-null. An absent metadata object or the TrackMetadata.empty() instance
     * gives the item's own title and no stream section.
     */
    void applyTrackMetadata(AudioItem audioitem, TrackMetadata trackmetadata)
    {
        if(trackmetadata != null && trackmetadata != TrackMetadata.empty())
        {
            String s = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line, for example
            // "Station" + "\n\n" + "Song".
            if(trackmetadata.getSongTitle().length() > 0)
                trackInfoTitle = audioitem.getTitle() + s + s + trackmetadata.getSongTitle();
            else
                trackInfoTitle = audioitem.getTitle();
            // Stream section, one value per line: online/offline status, current and unique
            // listeners, peak, maximum, then bitrate.
            trackInfoShoutcast = (new StringBuilder())
                .append(trackmetadata.getStatus() != 0
                    ? getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.metadata_status_online)
                    : getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.metadata_status_offline))
                .append(s)
                .append(getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.metadata_current_listeners, new Object[] {
                    Integer.valueOf(trackmetadata.getCurrentListeners()), Integer.valueOf(trackmetadata.getUniqueListeners())
                })).append(s)
                .append(getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.metadata_peak_listeners, new Object[] {
                    Integer.valueOf(trackmetadata.getPeakListeners())
                })).append(s)
                .append(getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.metadata_max_listeners, new Object[] {
                    Integer.valueOf(trackmetadata.getMaxListeners())
                })).append(s)
                .append(getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.metadata_bitrate, new Object[] {
                    Integer.valueOf(trackmetadata.getBitrate())
                })).toString();
        } else
        {
            trackInfoTitle = audioitem.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.getDescription();
    }

    /**
     * False when the cache service is not bound or the URI is null or empty. Otherwise it checks
     * whether the cache file is on disk.
     */
    boolean cacheFileExists(String s)
    {
        return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getFilePath(s)).exists();
    }

    /**
     * i is used both as the playlist index and as the adapter position, so the adapter must
     * already be set. The playlist's current index is set before the service receives the
     * playlist.
     */
    void playTrack(int i)
    {
        if(playlist != null)
            playlist.setCurrentIndex(i);
        AudioItem audioitem = (AudioItem)getListAdapter().getItem(i);
        if(audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", i);
            if(audioCacheService != null) {
                // A saved position is sent as SEEK_TO only when it is 0 or more. A negative value
                // starts playback at the track's beginning.
                int j = audioCacheService.getProgress(audioitem.getUri());
                if(j >= 0)
                    intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO", j);
            }
            startService(intent);
            // Dropped so the next setStatusText looks the view up again.
            trackTitleView = null;
            // Binding uses BIND_AUTO_CREATE. serviceBinding marks the bind as in flight until the
            // connection callback runs.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, 1);
            }
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. This does nothing when either is
     * null, or when the service holds a different playlist. A service with no playlist simply
     * receives the new one.
     */
    static void bindPlaylistToService(Podcast16290 podcast16290, Playlist playlist1)
    {
label0:
        {
label1:
            {
                if(podcast16290.audioService == null || playlist1 == null)
                    break label0;
                Playlist playlist2 = podcast16290.audioService.getPlaylist();
                if(playlist2 == null)
                    break label1;
                Playlist.prepareComparison();
                // When the service already holds this same object, index reconciliation is
                // skipped. Only the player state is copied.
                if(playlist2 != podcast16290.playlist)
                {
                    if(!playlist2.isSamePlaylist(playlist1))
                        break label0;
                    // The service's own index is kept only if it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by URI.
                    int i = playlist2.getCurrentIndex();
                    if(i == -1 || !AudioItem.isSameItem(playlist2.getItem(i), podcast16290.audioService.getCurrentItem())) {
                        AudioItem audioitem = podcast16290.audioService.getCurrentItem();
                        if(audioitem != null) {
                            i = playlist1.indexOf(audioitem);
                            if(i == -1)
                                i = playlist1.indexOfUri(audioitem.getUri());
                        } else
                        {
                            i = -1;
                        }
                    }
                    // A lookup that finds nothing (-1) leaves the new playlist's current index
                    // unchanged.
                    if(playlist1.isValidIndex(i))
                        playlist1.setCurrentIndex(i);
                }
                playlist1.setPlayerState(podcast16290.audioService.getState());
            }
            podcast16290.audioService.setPlaylist(playlist1);
            podcast16290.audioService.refresh();
        }
    }

    /**
     * Remembers the text so it can be saved across recreation. The title view is looked up lazily
     * because onStop and playTrack drop the cached reference.
     */
    void setStatusText(String s)
    {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Only 1, 2 and 4 have names. Any other value, such as 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int i)
    {
        String s;
        switch(i)
        {
        case 1:
            s = getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.ringtone);
            break;

        case 2:
            s = getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.notification_sound);
            break;

        case 4:
            s = getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());
        }
        return s;
    }

    /**
     * Rebuilds the playlist skeleton and asks the manager to expand it from the resource arrays
     * and then save it. The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast.
     */
    final void expandPlaylist()
    {
        Intent intent;
        intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast16290_PlaylistManager.class);
        Playlist playlist1 = (new PlaylistExpander(this)).setFolder("Podcast16290/podcast_playlist_538926_454869_16290").setExpandMode(ExpandMode.MANUAL).setShuffleMode(getPlaybackMode()).setRepeatMode(RepeatMode.OFF).setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290_Episode").build();
        // When the build fails, the list is redrawn from the playlist already held, and no expand
        // request is sent.
        if(playlist1 == null) {
            Toast.makeText(this, com.evterio.khaibaharmp3.khaibaharvideos.R.string.unable_to_expand_playlist, 1).show();
            updateListAdapter(getListView());
            return;
        }
        // The manager reads the playlist from this static slot, so it must be set before
        // startService.
        Podcast16290_PlaylistManager.setCurrentPlaylist(playlist1);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID", com.evterio.khaibaharmp3.khaibaharvideos.R.array.Podcast16290_track_files);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID", com.evterio.khaibaharmp3.khaibaharvideos.R.array.Podcast16290_track_titles);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.evterio.khaibaharmp3.khaibaharvideos.R.array.Podcast16290_track_descriptions);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.evterio.khaibaharmp3.khaibaharvideos.R.array.Podcast16290_track_types);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", "Podcast16290_playlist.json");
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgress();
    }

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
     * Stores the first visible row, its top pixel offset (0 with no child views), and the
     * playlist's player state and current track. commit() writes synchronously.
     */
    private void saveListPosition()
    {
        int i = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int j;
        if(view == null)
            j = 0;
        else
            j = view.getTop();
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                editor.putInt("listIndex", i);
                editor.putInt("listTop", j);
                if(playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    int k = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", k);
                }
                editor.commit();
            }
        }
    }

    final boolean isPlayingThisPlaylist()
    {
        boolean flag;
        if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * Share text, in priority order: the service's now-playing text with the item URI appended;
     * otherwise the label of the playlist's current item; otherwise the activity title.
     */
    private Intent buildShareIntent()
    {
        Object obj = "";
        if(audioService != null && audioService.isActive()) {
            String s = audioService.getNowPlayingText();
            // The no_track placeholder is not shared as a track name.
            if(s != null && s.length() > 0 && !s.equals(getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.no_track)))
                obj = getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.listening_to, new Object[] {
                    s
                });
            AudioItem audioitem = audioService.getCurrentItem();
            if(audioitem != null) {
                // A space separates the text from the URI only when some text already precedes it.
                if(((String) (obj)).length() > 0)
                    obj = obj + " ";
                obj = obj + audioitem.getUri();
            }
        } else
        if(playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem audioitem1 = playlist.getCurrentItem();
            obj = buildTrackLabel(audioitem1);
        }
        if(((String) (obj)).length() == 0) {
            obj = getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.listening_to, new Object[] {
                ActionBarHelper.getTitle(this, currentIndex)
            });
        }
        Intent intent;
        intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", ((String) (obj)));
        return intent;
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu. Until then the request is remembered
     * in progressPending.
     */
    private void showProgress()
    {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(com.evterio.khaibaharmp3.khaibaharvideos.R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else
        {
            progressPending = true;
        }
    }

    /**
     * Safe to call before the menu exists. It always clears the pending request.
     */
    final void hideProgress()
    {
        if(refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        progressPending = false;
    }

    /**
     * The manager saves whatever is in the static slot, so the current playlist is placed there
     * first.
     */
    final void savePlaylist()
    {
        Intent intent;
        intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.action.SAVE", null, this, Podcast16290_PlaylistManager.class);
        intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME", "Podcast16290_playlist.json");
        Podcast16290_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing while bound or already binding. onStop clears both flags when it unbinds.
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
            bindService(intent, serviceConnection, 1);
            return;
        }
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        super.onActivityResult(i, j, intent);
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
        int i = view.getId();
        // Play sends the playlist's current index, or 0 when there is no playlist.
        if(i == com.evterio.khaibaharmp3.khaibaharvideos.R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                Intent intent11 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int l4;
                if(playlist != null)
                    l4 = playlist.getCurrentIndex();
                else
                    l4 = 0;
                intent11.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", l4);
                intent11.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
                startService(intent11);
            }
        } else
        if(i == com.evterio.khaibaharmp3.khaibaharvideos.R.id.pause)
        {
            if(audioService != null)
            {
                Intent intent10 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent10);
            }
        } else
        if(i == com.evterio.khaibaharmp3.khaibaharvideos.R.id.stop)
        {
            if(audioService != null)
            {
                Intent intent9 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent9);
            }
        } else
        if(i == com.evterio.khaibaharmp3.khaibaharvideos.R.id.prev)
        {
            // When the service is playing this playlist, it moves the track. Otherwise only the
            // list's selection moves, and the rows are redrawn to show it.
            if(isPlayingThisPlaylist())
            {
                Intent intent8 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent8);
            } else
            if(playlist != null)
            {
                playlist.previous();
                BaseAdapter baseadapter3 = (BaseAdapter)getListAdapter();
                if(baseadapter3 != null)
                    baseadapter3.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, com.evterio.khaibaharmp3.khaibaharvideos.R.string.error_no_playlist, 1).show();
            }
        } else
        if(i == com.evterio.khaibaharmp3.khaibaharvideos.R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                Intent intent7 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent7);
            } else
            if(playlist != null)
            {
                playlist.next(AdvanceMode.MANUAL);
                BaseAdapter baseadapter2 = (BaseAdapter)getListAdapter();
                if(baseadapter2 != null)
                    baseadapter2.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, com.evterio.khaibaharmp3.khaibaharvideos.R.string.error_no_playlist, 1).show();
            }
        } else
        if(i == com.evterio.khaibaharmp3.khaibaharvideos.R.id.indicator_shuffle_box)
        {
            if(getPlaybackMode() == ShuffleMode.SEQUENTIAL)
            {
                ShuffleMode shufflemode = ShuffleMode.SHUFFLE;
                getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.audio_shuffle_is_on);
            } else
            {
                ShuffleMode shufflemode1 = ShuffleMode.SEQUENTIAL;
                getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.audio_shuffle_is_off);
            }
        } else
        if(i == com.evterio.khaibaharmp3.khaibaharvideos.R.id.indicator_repeat_box)
        {
            RepeatMode repeatmode = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
            switch(repeatmode)
            {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the adapter position. Returning true
     * consumes the selection even when the action is disabled.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuitem)
    {
        boolean flag;
        int k = menuitem.getItemId();
        if(k == -1) {
            flag = super.onContextItemSelected(menuitem);
            return flag;
        }
        int i = k + listOffset;
        switch(menuitem.getGroupId())
        {
        case 1:
            // Groups 1, 2 and 3 map to ringtone types 1, 2 and 4.
            if(ringtoneEnabled) {
                setRingtone(i, 1);
                break;
                }
            flag = true;
            return flag;

        case 2:
            if(notificationEnabled) {
                setRingtone(i, 2);
                break;
                }
            flag = true;
            return flag;

        case 3:
            if(alarmEnabled) {
                setRingtone(i, 4);
                break;
                }
            flag = true;
            return flag;

        case 4:
            // Shares the pressed row's item, not the track currently playing.
            if(shareEnabled)
            {
                Intent intent1 = null;
                if(playlist != null)
                {
                    AudioItem audioitem2 = playlist.getItem(i);
                    if(audioitem2 != null)
                    {
                        String s = buildTrackLabel(audioitem2);
                        String s1;
                        if(s.length() == 0)
                        {
                            s1 = getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.listening_to, new Object[] {
                                ActionBarHelper.getTitle(this, currentIndex)
                            });
                        } else
                        {
                            s1 = s;
                        }
                        intent1 = new Intent("android.intent.action.SEND");
                        intent1.setType("text/plain");
                        intent1.putExtra("android.intent.extra.TEXT", s1);
                    } else
                    {
                        Toast.makeText(this, com.evterio.khaibaharmp3.khaibaharvideos.R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else
                {
                    Toast.makeText(this, com.evterio.khaibaharmp3.khaibaharvideos.R.string.error_no_playlist, 1).show();
                }
                if(intent1 != null)
                    startActivity(intent1);
            }
            break;

        case 6:
            if(playlist != null)
            {
                AudioItem audioitem6 = playlist.getItem(i);
                if(audioitem6 != null)
                {
                    audioitem6.getTrackType().isLiveStream();
                    trackInfoItem = audioitem6;
                    // Dialog 3 is the progress dialog. onPrepareDialog starts the fetch for
                    // trackInfoItem, so that field must be set before showDialog.
                    showDialog(3);
                }
            }
            break;

        case 11:
            if(playlist != null)
            {
                AudioItem audioitem1 = playlist.getItem(i);
                // Only downloadable, non-live items are queued. The flag after false is AUTOPLAY:
                // true for group 11, false for group 12.
                if(audioitem1 != null && audioitem1.isDownloadable() && !audioitem1.getTrackType().isLiveStream())
                    if(audioCacheService != null)
                    {
                        audioCacheService.downloadAudio(audioitem1.getUri(), false, true);
                    } else
                    {
                        // Without a bound cache service, the same request goes as an intent. The
                        // service then reports DOWNLOADED and playback starts from the receiver.
                        Intent intent8 = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent8.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", audioitem1.getUri());
                        intent8.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", true);
                        startService(intent8);
                    }
            }
            break;

        case 12:
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if(audioitem != null && audioitem.isDownloadable() && !audioitem.getTrackType().isLiveStream())
                    if(audioCacheService != null)
                    {
                        audioCacheService.downloadAudio(audioitem.getUri(), false, false);
                    } else
                    {
                        Intent intent7 = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent7.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", audioitem.getUri());
                        intent7.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
                        startService(intent7);
                    }
            }
            break;

        case 13:
            if(playlist != null && audioCacheService != null)
            {
                AudioItem audioitem3 = playlist.getItem(i);
                if(audioitem3 != null)
                    audioCacheService.cancelDownload(audioitem3.getUri());
            }
            break;

        case 14:
            playTrack(i);
            break;

        case 15:
            playTrack(i);
            break;

        case 16:
            // Pause, and stop below, act only when the service is playing this playlist and the
            // row is its current track.
            if(audioService != null && playlist != null)
            {
                boolean flag1;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                    flag1 = true;
                else
                    flag1 = false;
                if(flag1)
                {
                    audioService.refresh();
                    audioService.setActive(true);
                    Intent intent6 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent6);
                }
            }
            break;

        case 17:
            if(audioService != null && playlist != null)
            {
                boolean flag2;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                    flag2 = true;
                else
                    flag2 = false;
                if(flag2)
                {
                    audioService.refresh();
                    audioService.setActive(true);
                    Intent intent5 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent5);
                }
            }
            break;

        case 18:
            if(audioService != null && playlist != null)
            {
                boolean flag4 = false;
                boolean flag3;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                    flag3 = true;
                else
                    flag3 = false;
                // Rewinding the current track seeks the player to 0 and clears the saved position.
                // Other rows only have their saved position cleared, which needs the cache
                // service.
                if(flag3)
                {
                    audioService.refresh();
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(i), 0);
                    flag4 = true;
                } else
                if(audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(i), 0);
                    flag4 = true;
                }
                if(flag4)
                {
                    BaseAdapter baseadapter = (BaseAdapter)getListAdapter();
                    if(baseadapter != null)
                        baseadapter.notifyDataSetChanged();
                }
            }
            break;

        case 19:
            if(playlist != null)
            {
                AudioItem audioitem5 = playlist.getItem(i);
                if(audioitem5 != null)
                    if(audioCacheService != null)
                    {
                        audioCacheService.deleteItem(audioitem5.getUri());
                    } else
                    {
                        Intent intent4 = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent4.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI", audioitem5.getUri());
                        startService(intent4);
                    }
            }
            break;

        default:
            flag = super.onContextItemSelected(menuitem);
            return flag;
        }
        flag = true;
        return flag;
    }

    /**
     * Restores dialog and menu state, then either starts a playlist load or builds the playlist
     * directly from resources.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(com.evterio.khaibaharmp3.khaibaharvideos.R.layout.audio_list);
        int i = currentIndex;
        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null)
        {
            ActionBarHelper.setupActionBar(actionbar, true, themeHelper.resolveTheme(this, "classic"));
            ActionBarHelper.setTitle(actionbar, com.evterio.khaibaharmp3.khaibaharvideos.R.string.Podcast16290_activity_title);
        }
        ListView listview = getListView();
        registerForContextMenu(listview);
        View view = findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.background_frosting);
        // 0x7f alpha is 127/255, about half-transparent, over dark grey.
        if(view != null)
            view.setBackgroundColor(0x7f333333);
        boolean flag = false;
        if(bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            boolean flag1;
            if(showingTrackInfo)
                flag1 = true;
            else
                flag1 = false;
            lastBadHtml = bundle.getString("LastBad7Html");
            String as[] = new String[1];
            as[0] = (new StringBuilder()).append("got mLastBad7Html: ").append(lastBadHtml).toString();
            trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            flag = flag1;
            // A fetch left pending at save time counts like an open dialog when choosing the load
            // age.
            if(trackInfoItem != null)
                flag = true;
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
        // Always cleared here, so no autoplay happens during creation.
        needsInitialSync = false;
        // While the manager is already running, no second load is started. Its broadcast delivers
        // the playlist.
        if(!Podcast16290_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.evterio.khaibaharmp3.khaibaharvideos.R.array.Podcast16290_track_types, com.evterio.khaibaharmp3.khaibaharvideos.R.array.Podcast16290_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                long l;
                // With info showing or pending, max age 0 is passed. Otherwise a saved playlist up
                // to 24 hours old is accepted.
                if(!showingTrackInfo && !flag)
                    l = 0x5265c00L;
                else
                    l = 0L;
                loadPlaylist(l);
            } else
            {
                // A non-expandable playlist is fixed by the resource arrays, so it is built
                // synchronously and the list filled at once.
                playlist = (new PlaylistExpander(this)).setFolder("Podcast16290/podcast_playlist_538926_454869_16290").setTracks(this, com.evterio.khaibaharmp3.khaibaharvideos.R.array.Podcast16290_track_files, com.evterio.khaibaharmp3.khaibaharvideos.R.array.Podcast16290_track_titles, com.evterio.khaibaharmp3.khaibaharvideos.R.array.Podcast16290_track_descriptions, com.evterio.khaibaharmp3.khaibaharvideos.R.array.Podcast16290_track_types).setExpandMode(ExpandMode.MANUAL).setShuffleMode(getPlaybackMode()).setRepeatMode(RepeatMode.OFF).setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290_Episode").build();
                updateListAdapter(listview);
            }
        } else
        {
            if(bundle == null)
            {
                // On a fresh start with the manager busy, expandability is read from resources.
                // After recreation it comes from the bundle.
                boolean flag2 = Playlist.isExpandable(this, com.evterio.khaibaharmp3.khaibaharvideos.R.array.Podcast16290_track_types, com.evterio.khaibaharmp3.khaibaharvideos.R.array.Podcast16290_track_files);
                playlistExpandable = flag2;
                needRefreshAction = flag2;
            }
            if(Podcast16290_PlaylistManager.isExpanding(this))
                showProgress();
        }
        // Hardware volume keys control STREAM_MUSIC (3) while this screen is in front.
        setVolumeControlStream(3);
        ActivityHooks.attachAds(this, (LinearLayout)findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.contentLayout));
        ScreenHelper.setup(this);
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Menu items use the adapter position as their id and the action as their group.
     * onContextItemSelected adds listOffset to recover the index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        AdapterView.AdapterContextMenuInfo adaptercontextmenuinfo = (AdapterView.AdapterContextMenuInfo)contextmenuinfo;
        int i = adaptercontextmenuinfo.position;
        int j = listOffset + i;
        if(playlist != null && playlist.isValidIndex(j)) {
            AudioItem audioitem = playlist.getItem(j);
            if(audioitem != null)
                contextmenu.setHeaderTitle(audioitem.getTitle());
            else
                contextmenu.setHeaderTitle(com.evterio.khaibaharmp3.khaibaharvideos.R.string.audio_context_menu_title);
            if(audioCacheService != null) {
                // This branch covers remote, downloadable items not yet cached. The else branch
                // covers local, cached or non-downloadable items.
                if(audioitem != null && audioitem.isDownloadable() && !audioitem.isLocal() && !audioCacheService.isCached(audioitem.getUri())) {
                    if(cacheEnabled) {
                        String s2 = audioitem.getUri();
                        CacheStatus cachestatus;
                        boolean flag7;
                        // Download choices appear only when nothing is queued, downloading,
                        // downloaded or playing from cache. "Download and play" is also hidden
                        // while streaming.
                        if(audioCacheService != null && (cachestatus = audioCacheService.getStatus(s2)) != CacheStatus.QUEUED && cachestatus != CacheStatus.DOWNLOADING && cachestatus != CacheStatus.DOWNLOADED && cachestatus != CacheStatus.PLAYING)
                            flag7 = true;
                        else
                            flag7 = false;
                        if(flag7) {
                            if(audioCacheService.getStatus(audioitem.getUri()) != CacheStatus.STREAMING)
                                contextmenu.add(11, adaptercontextmenuinfo.position, 0, com.evterio.khaibaharmp3.khaibaharvideos.R.string.audio_context_menu_download_and_play);
                            contextmenu.add(12, adaptercontextmenuinfo.position, 0, com.evterio.khaibaharmp3.khaibaharvideos.R.string.audio_context_menu_download);
                        }
                    }
                    String s1 = audioitem.getUri();
                    boolean flag6;
                    if(audioCacheService != null && audioCacheService.getStatus(s1) == CacheStatus.DOWNLOADING)
                        flag6 = true;
                    else
                        flag6 = false;
                    if(flag6) {
                        contextmenu.add(13, adaptercontextmenuinfo.position, 0, com.evterio.khaibaharmp3.khaibaharvideos.R.string.audio_context_menu_cancel_download);
                    }
                    String s = audioitem.getUri();
                    CacheStatus cachestatus1;
                    boolean flag4;
                    if(audioCacheService != null && (cachestatus1 = audioCacheService.getStatus(s)) != CacheStatus.STREAMING && cachestatus1 != CacheStatus.DOWNLOADING && cachestatus1 != CacheStatus.DOWNLOADED && cachestatus1 != CacheStatus.PLAYING)
                        flag4 = true;
                    else
                        flag4 = false;
                    if(flag4) {
                        contextmenu.add(14, adaptercontextmenuinfo.position, 0, com.evterio.khaibaharmp3.khaibaharvideos.R.string.audio_context_menu_stream);
                    }
                    boolean flag5;
                    if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(j))
                        flag5 = true;
                    else
                        flag5 = false;
                    // Pause needs this row to be the service's current track and playing. Stop
                    // also accepts paused.
                    if(flag5 && audioService.isPlaying()) {
                        contextmenu.add(16, adaptercontextmenuinfo.position, 0, com.evterio.khaibaharmp3.khaibaharvideos.R.string.audio_context_menu_pause);
                    }
                    if(flag5 && (audioService.isPlaying() || audioService.isPaused())) {
                        contextmenu.add(17, adaptercontextmenuinfo.position, 0, com.evterio.khaibaharmp3.khaibaharvideos.R.string.audio_context_menu_stop);
                        // Rewind is offered for a live position above 0, or else for a saved
                        // position above 0.
                        if(audioService != null && audioService.getPosition() > 0)
                            contextmenu.add(18, adaptercontextmenuinfo.position, 0, com.evterio.khaibaharmp3.khaibaharvideos.R.string.audio_context_menu_rewind);
                    } else
                    if(audioCacheService.getProgress(audioitem.getUri()) > 0)
                        contextmenu.add(18, adaptercontextmenuinfo.position, 0, com.evterio.khaibaharmp3.khaibaharvideos.R.string.audio_context_menu_rewind);
                } else {
                    boolean flag;
                    if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(j))
                        flag = true;
                    else
                        flag = false;
                    PlayerState playerstate = playlist.getPlayerState();
                    // Play is hidden only for the current row while it is Playing. Pause also
                    // appears while Preparing.
                    if(!flag || playerstate != PlayerState.Playing) {
                        contextmenu.add(15, adaptercontextmenuinfo.position, 0, com.evterio.khaibaharmp3.khaibaharvideos.R.string.audio_context_menu_play);
                    }
                    if(flag) {
                        if(playerstate == PlayerState.Playing || playerstate == PlayerState.Preparing) {
                            contextmenu.add(16, adaptercontextmenuinfo.position, 0, com.evterio.khaibaharmp3.khaibaharvideos.R.string.audio_context_menu_pause);
                        }
                        if(playerstate != PlayerState.Stopped) {
                            contextmenu.add(17, adaptercontextmenuinfo.position, 0, com.evterio.khaibaharmp3.khaibaharvideos.R.string.audio_context_menu_stop);
                        }
                        if(audioService != null && audioService.getPosition() > 0) {
                            contextmenu.add(18, adaptercontextmenuinfo.position, 0, com.evterio.khaibaharmp3.khaibaharvideos.R.string.audio_context_menu_rewind);
                        }
                    } else
                    if(audioCacheService.getProgress(audioitem.getUri()) > 0) {
                        contextmenu.add(18, adaptercontextmenuinfo.position, 0, com.evterio.khaibaharmp3.khaibaharvideos.R.string.audio_context_menu_rewind);
                    }
                    if(audioitem != null && audioCacheService.isCached(audioitem.getUri())) {
                        contextmenu.add(19, adaptercontextmenuinfo.position, 0, com.evterio.khaibaharmp3.khaibaharvideos.R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is offered even when the cache service is unbound, but only for a valid index.
            if(shareEnabled) {
                contextmenu.add(4, adaptercontextmenuinfo.position, 0, com.evterio.khaibaharmp3.khaibaharvideos.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog ids: 0 is created by DialogFactory, 2 is the track info, 3 is the fetch progress.
     * Dialog 2's view is kept so onPrepareDialog and onSaveInstanceState can reach its fields.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        Dialog dialog;
        dialog = null;

        switch(i)
        {
        case 0:
            dialog = DialogFactory.createDialog(this);
            break;

        case 2:
            LayoutInflater layoutinflater = LayoutInflater.from(this);
            trackInfoView = layoutinflater.inflate(com.evterio.khaibaharmp3.khaibaharvideos.R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setTitle(com.evterio.khaibaharmp3.khaibaharvideos.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoDismissListener(this)).setOnCancelListener(new TrackInfoCancelListener(this)).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
            break;

        default:
            dialog = super.onCreateDialog(i);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getSupportMenuInflater();
        menuinflater.inflate(com.evterio.khaibaharmp3.khaibaharvideos.R.menu.podcast_list_options_menu, menu);
        // The share provider is given the current share intent when the menu is built.
        if(shareMenuEnabled) {
            MenuItem menuitem = menu.findItem(com.evterio.khaibaharmp3.khaibaharvideos.R.id.share);
            if(menuitem != null) {
                ShareActionProvider shareactionprovider = (ShareActionProvider)menuitem.getActionProvider();
                if(shareactionprovider != null) {
                    shareactionprovider.setShareHistoryFileName("share_history.xml");
                    Intent intent = buildShareIntent();
                    shareactionprovider.setShareIntent(intent);
                }
            }
        } else
        {
            menu.removeItem(com.evterio.khaibaharmp3.khaibaharvideos.R.id.share);
        }
        ActionBarHelper.setupMenu(menuinflater, menu, true);
        // Refresh exists only for expandable playlists. A spinner requested earlier is shown now
        // that the item exists.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(com.evterio.khaibaharmp3.khaibaharvideos.R.id.refresh);
            if(progressPending)
                showProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(com.evterio.khaibaharmp3.khaibaharvideos.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // Any pending track-info task is cancelled so its result does not reach a destroyed
        // activity.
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
            // Clearing both drawables drops the image references held by the view.
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listview, View view, int i, long l)
    {
        // Negative indexes are ignored, but the superclass still receives the click.
        int j = listOffset + i;
        if(j >= 0)
        {
            Intent intent = new Intent(this, Podcast16290_Episode.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing episode screen instead of stacking
            // another.
            intent.addFlags(0x4000000);
            intent.putExtra("TRACK_INDEX", j);
            // The episode screen reads the playlist from the static slot.
            Podcast16290_PlaylistManager.setCurrentPlaylist(playlist);
            ActivityHooks.launch(this, new IntentRunnable(this, intent));
        }
        super.onListItemClick(listview, view, i, l);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean flag;
        switch(menuitem.getItemId())
        {
        case com.evterio.khaibaharmp3.khaibaharvideos.R.id.stop:
            if(audioService != null)
            {
                Intent intent9 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent9);
            }
            flag = true;
            break;

        case com.evterio.khaibaharmp3.khaibaharvideos.R.id.preferences:
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            flag = true;
            break;

        case com.evterio.khaibaharmp3.khaibaharvideos.R.id.refresh:
            // The list position is saved first so the reloaded list reopens at the same row.
            saveListPosition();
            expandPlaylist();
            flag = true;
            break;

        case com.evterio.khaibaharmp3.khaibaharvideos.R.id.share:
            startActivity(buildShareIntent());
            flag = true;
            break;

        case com.evterio.khaibaharmp3.khaibaharvideos.R.id.shuffle_mode_on:
        {
            ShuffleMode shufflemode = ShuffleMode.SHUFFLE;
            flag = false;
            break;
        }

        case com.evterio.khaibaharmp3.khaibaharvideos.R.id.shuffle_mode_off:
        {
            ShuffleMode shufflemode1 = ShuffleMode.SEQUENTIAL;
            flag = false;
            break;
        }

        case com.evterio.khaibaharmp3.khaibaharvideos.R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                flag = true;
            } else
            {
                flag = false;
            }
            break;

        case com.evterio.khaibaharmp3.khaibaharvideos.R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                flag = true;
            } else
            {
                flag = false;
            }
            break;

        case com.evterio.khaibaharmp3.khaibaharvideos.R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                flag = true;
            } else
            {
                flag = false;
            }
            break;

        case com.evterio.khaibaharmp3.khaibaharvideos.R.id.goto_current_track:
        {
            if(playlist != null && audioService != null)
            {
                boolean flag2 = playlist.isSamePlaylist(audioService.getPlaylist());
                int k = playlist.getCurrentIndex();
                if(flag2 && k != -1)
                {
                    Intent intent1 = new Intent(this, Podcast16290_Episode.class);
                    intent1.addFlags(0x4000000);
                    intent1.putExtra("TRACK_INDEX", k);
                    Podcast16290_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent1);
                } else
                {
                    Toast.makeText(this, com.evterio.khaibaharmp3.khaibaharvideos.R.string.no_current_track, 1).show();
                }
            } else
            {
                Toast.makeText(this, com.evterio.khaibaharmp3.khaibaharvideos.R.string.no_current_track, 1).show();
            }
            flag = true;
            break;
        }

        default:
            flag = false;
            break;
        }
        return flag || ActionBarHelper.handleMenuItem(this, menuitem) || super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause()
    {
        ActivityHooks.onPause(this);
        super.onPause();
        // Saved on every pause so updateListAdapter can restore the position after a reload.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        // Shows each section's heading, divider line and text only when its value is non-empty.
        // Otherwise all three are GONE (8).
        if(i == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textview = (TextView)trackInfoView.findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.title_text);
                if(textview != null)
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textview.setText(trackInfoTitle);
                    else
                        textview.setText(getString(com.evterio.khaibaharmp3.khaibaharvideos.R.string.track_has_no_title));
                View view = trackInfoView.findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.artist_heading);
                View view1 = trackInfoView.findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.artist_line);
                TextView textview1 = (TextView)trackInfoView.findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(view != null)
                        view.setVisibility(0);
                    if(view1 != null)
                        view1.setVisibility(0);
                    if(textview1 != null)
                    {
                        textview1.setText(trackInfoArtist);
                        textview1.setVisibility(0);
                    }
                } else
                {
                    if(view != null)
                        view.setVisibility(8);
                    if(view1 != null)
                        view1.setVisibility(8);
                    if(textview1 != null)
                        textview1.setVisibility(8);
                }
                View view2 = trackInfoView.findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.album_heading);
                View view3 = trackInfoView.findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.album_line);
                TextView textview2 = (TextView)trackInfoView.findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(view2 != null)
                        view2.setVisibility(0);
                    if(view3 != null)
                        view3.setVisibility(0);
                    if(textview2 != null)
                    {
                        textview2.setText(trackInfoAlbum);
                        textview2.setVisibility(0);
                    }
                } else
                {
                    if(view2 != null)
                        view2.setVisibility(8);
                    if(view3 != null)
                        view3.setVisibility(8);
                    if(textview2 != null)
                        textview2.setVisibility(8);
                }
                View view4 = trackInfoView.findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.year_heading);
                View view5 = trackInfoView.findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.year_line);
                TextView textview3 = (TextView)trackInfoView.findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(view4 != null)
                        view4.setVisibility(0);
                    if(view5 != null)
                        view5.setVisibility(0);
                    if(textview3 != null)
                    {
                        textview3.setText(trackInfoYear);
                        textview3.setVisibility(0);
                    }
                } else
                {
                    if(view4 != null)
                        view4.setVisibility(8);
                    if(view5 != null)
                        view5.setVisibility(8);
                    if(textview3 != null)
                        textview3.setVisibility(8);
                }
                View view6 = trackInfoView.findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.shoutcast_heading);
                View view7 = trackInfoView.findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.shoutcast_line);
                TextView textview4 = (TextView)trackInfoView.findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(view6 != null)
                        view6.setVisibility(0);
                    if(view7 != null)
                        view7.setVisibility(0);
                    if(textview4 != null)
                    {
                        textview4.setText(trackInfoShoutcast);
                        textview4.setVisibility(0);
                    }
                } else
                {
                    if(view6 != null)
                        view6.setVisibility(8);
                    if(view7 != null)
                        view7.setVisibility(8);
                    if(textview4 != null)
                        textview4.setVisibility(8);
                }
                View view8 = trackInfoView.findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.description_heading);
                View view9 = trackInfoView.findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.description_line);
                TextView textview5 = (TextView)trackInfoView.findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(view8 != null)
                        view8.setVisibility(0);
                    if(view9 != null)
                        view9.setVisibility(0);
                    if(textview5 != null)
                    {
                        textview5.setText(trackInfoDescription);
                        textview5.setVisibility(0);
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.scrollview);
                        if(scroller != null)
                            scroller.post(new ScrollRestoreRunnable(this, scroller));
                    }
                } else
                {
                    if(view8 != null)
                        view8.setVisibility(8);
                    if(view9 != null)
                        view9.setVisibility(8);
                    if(textview5 != null)
                        textview5.setVisibility(8);
                }
            }
        } else
        if(i == 3)
        {
            AudioItem audioitem = trackInfoItem;
            if(audioitem != null)
            {
                // For a live stream, the status page is fetched unless this URI is lastBadHtml, in
                // which case empty metadata is shown straight away.
                if(audioitem.getTrackType().isLiveStream())
                    if(isNewStatusText(audioitem.getUri()))
                    {
                        trackInfoItem = audioitem;
                        StreamInfoListener streaminfolistener = new StreamInfoListener(this, audioitem);
                        HtmlLoadTask htmlloadtask = new HtmlLoadTask(streaminfolistener);
                        pendingTask = htmlloadtask;
                        String as[] = new String[1];
                        as[0] = audioitem.getUri();
                        htmlloadtask.execute(as);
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
                            // Asset path is folder + "/" + uri, or the bare uri when the folder is
                            // empty. For example, "Podcast16290/x" and "a.mp3" give
                            // "Podcast16290/x/a.mp3".
                            String s = audioitem.getUri();
                            String s1 = playlist != null ? playlist.getFolder() : "Podcast16290/podcast_playlist_538926_454869_16290";
                            if(s1 == null || "".equals(s1))
                            {
                                s1 = s;
                            } else
                            {
                                String s3 = s1 + "/";
                                String s4 = s3 + s;
                                s1 = s4;
                            }
                            AssetFileDescriptor assetfiledescriptor = getAssets().openFd(s1);
                            AssetFileDescriptor aassetfiledescriptor[] = new AssetFileDescriptor[1];
                            aassetfiledescriptor[0] = assetfiledescriptor;
                            assetloadtask.execute(aassetfiledescriptor);
                        }
                        catch(IOException ioexception)
                        {
                            // On open failure, pending state is cleared before posting the error,
                            // so a later save does not record a dead fetch.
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
                        String as1[] = new String[1];
                        as1[0] = audioitem.getUri();
                        remoteloadtask.execute(as1);
                    }
                }
            } else
            if(mainHandler != null)
                mainHandler.post(new MissingTrackInfoRunnable(this));
        }
    }

    /**
     * False for a null URI or for the URI in lastBadHtml.
     */
    boolean isNewStatusText(String s)
    {
        boolean flag;
        if(s != null && !s.equals(lastBadHtml))
            flag = true;
        else
            flag = false;
        return flag;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // "Go to current track" is visible only when the service is playing this playlist and an
        // index is set.
        MenuItem menuitem = menu.findItem(com.evterio.khaibaharmp3.khaibaharvideos.R.id.goto_current_track);
        if(menuitem != null)
            if(playlist != null && audioService != null)
            {
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                int i = playlist.getCurrentIndex();
                if(flag && i != -1)
                    menuitem.setVisible(true);
                else
                    menuitem.setVisible(false);
            } else
            {
                menuitem.setVisible(false);
            }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists react. EXPANDED status triggers a fresh expand, and SAVED
        // reloads with the 24-hour age limit.
        if(playlistExpandable)
        {
            ActivityHooks.onRestart();
            PlaylistStatus playliststatus = Podcast16290_PlaylistManager.getStoredStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if(playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(0x5265c00L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
        // Held until onResume because the list may not have an adapter yet. It is applied once,
        // then cleared.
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
        // Set during a configuration change and cleared again in onPause.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Keys here must match the ones onCreate and onRestoreInstanceState read.
        savedListState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", savedListState);
        if(trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(com.evterio.khaibaharmp3.khaibaharvideos.R.id.scrollview);
            if(view != null)
            {
                int i = view.getScrollY();
                trackInfoScrollY = i;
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

    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityHooks.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), currentIndex);
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);
        // Both service binds are guarded by their binding flags, so a repeated onStart does not
        // bind twice.
        bindAudioService();
        if(!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheServiceConnection, 1);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, which keeps register and unregister paired.
        if(audioCacheReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
            intentfilter2.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
            intentfilter2.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentfilter2.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
            intentfilter2.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
            intentfilter2.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
            intentfilter2.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new Podcast16290$AudioCacheServiceReceiver(this);
            if(audioCacheReceiver != null)
                registerReceiver(audioCacheReceiver, intentfilter2);
        }
        if(audioServiceReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
            intentfilter1.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter1.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
            intentfilter1.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
            intentfilter1.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Podcast16290$AudioServiceReceiver(this);
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentfilter1);
        }
        if(ringtoneReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new Podcast16290$SetRingtoneReceiver(this);
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentfilter);
        }
        if(playlistReceiver == null) {
            IntentFilter intentfilter3 = new IntentFilter("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter3.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter3.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter3.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter3.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16290.PlaylistManager.broadcast.ERROR");
            intentfilter3.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new Podcast16290$PlaylistManagerReceiver(this);
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, intentfilter3);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is not saved while the manager is busy, so it does not compete with a
        // running load or expand.
        if(playlistExpandable && !Podcast16290_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheLoadTask != null)
        {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }
        if(serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        PlaylistAdapter playlistadapter = (PlaylistAdapter)getListAdapter();
        // The adapter drops the cache service before that service is unbound.
        if(playlistadapter != null)
            playlistadapter.setStateStore((PlaylistListener)null);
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
        // Cleared views make the receivers skip UI updates until they are looked up again.
        trackTitleView = null;
        progressBar = null;
        hideProgress();
        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService audioservice = audioService;
    }

    /**
     * Applies the mode to the service and the playlist, and persists it as REPEAT_MODE. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatmode, String s)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.setRepeatMode(repeatmode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.evterio.khaibaharmp3.khaibaharvideos.SoundBoardActivity", 0);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
        {
            // One toast is reused, so rapid changes replace its text instead of queueing toasts.
            if(statusToast == null)
                statusToast = Toast.makeText(this, "", 0);
            if(statusToast != null)
            {
                statusToast.setText(s);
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
