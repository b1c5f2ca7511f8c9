/*
 * Runs the list screen for one podcast's tracks. It builds or loads the playlist and shows it
 * through a PlaylistAdapter, and it drives playback, downloads, ringtones, sharing and track info
 * from buttons, menus and the context menu. onStart binds the audio and audio cache services and
 * registers four broadcast receivers; onStop saves an expandable playlist, then unbinds and
 * unregisters them all. The services arrive through the connection classes, which sync the
 * playlist and rebuild the adapter. Playback requests reach the audio service as intents, and
 * background tasks fetch track info and post the results through the handler to show dialogs.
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

public class Podcast16299 extends SherlockListActivity implements View.OnClickListener {

   /**
    * Dialog ids for showDialog. 2 is the filled track info dialog and 3 is the working dialog
    * shown while the info is fetched.
    */
   private static final int TRACK_INFO_DIALOG = 2;
   private static final int TRACK_FETCH_DIALOG = 3;

   /**
    * This flag is static, so every instance shares it. It gates the download entries of the
    * context menu.
    */
   private static boolean downloadOptionsEnabled = true;
   private static ThemeHelper themeHelper = new ThemeHelper();
   /**
    * Only one refresh runs at a time: startCacheRefresh cancels the previous task, and onStop
    * cancels it and clears this field.
    */
   CacheRefreshTask cacheLoadTask;
   private View trackInfoView;
   /**
    * Scroll offset of the track info description. It is saved with the instance state and applied
    * again by ScrollRestoreRunnable.
    */
   int trackInfoScrollY;
   /**
    * Texts of the track info dialog. loadTrackInfo fills them, the bundle keeps them across
    * recreation, and onPrepareDialog shows them; a null or empty text hides its whole section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is to be fetched, saved in the bundle while set. It is cleared once a result
    * is posted or the fetch is cancelled.
    */
   AudioItem trackInfoItem;
   /**
    * Running fetch task. The working dialog's cancel listener and onDestroy cancel it.
    */
   TrackInfoTask pendingTask;
   /**
    * Uri of a live stream whose status page gave no stream info; isNewHtml refuses to fetch it
    * again. The field is volatile because the fetch task's callback writes it.
    */
   volatile String lastHtml;
   /**
    * True when the track arrays need the playlist manager to expand them. Such playlists are
    * loaded, refreshed and saved through the manager service instead of being built in place.
    */
   private boolean playlistExpandable;
   /**
    * When this is set, setupAdapter starts track 0 if the service is stopped, or paused on another
    * playlist, and then clears it.
    */
   boolean needsSync;
   private boolean retainingConfig;
   /**
    * List view state taken from the bundle in onRestoreInstanceState and applied once in onResume.
    */
   private Parcelable listState;
   /**
    * Null until the options menu exists, and null when the menu drops the refresh item.
    * showProgress and hideProgress swap its action view.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a progress request made before the menu existed, so onCreateOptionsMenu can show the
    * spinner then.
    */
   private boolean showProgressOnReady;
   /**
    * Whether the options menu keeps the refresh item. It is set for expandable playlists and saved
    * in the bundle.
    */
   private boolean refreshAction;
   /**
    * True while the track info dialog is open. The OK and cancel listeners clear it, and it is
    * saved across recreation.
    */
   boolean showingTrackInfo;
   /**
    * Added to a list position to get the playlist index in the context menu and item click
    * handlers.
    */
   private int trackOffset;
   /**
    * Playlist shown in the list and handed to the audio service. The playlist receiver replaces it
    * after a load or an expansion.
    */
   Playlist playlist;
   PlaylistListener stateStore;
   SeekBar seekBar;
   TextView timeCurrentView;
   private TextView trackTitleView;
   private ImageView albumArtView;
   private String statusText;
   /**
    * Bound service, or null. AudioServiceConnection sets it, and a disconnect or onDestroy clears
    * it; every user checks it for null or through isPlayingThisPlaylist.
    */
   AudioService audioService;
   private Podcast16299$AudioServiceReceiver audioReceiver;
   /**
    * The bound flag and the binding flag let onStart skip a second bind, and they let onStop
    * unbind a connection that is still pending.
    */
   boolean audioCacheBound;
   private boolean audioCacheBinding;
   AudioCacheService audioCache;
   private Podcast16299$AudioCacheServiceReceiver audioCacheReceiver;
   private Podcast16299$SetRingtoneReceiver ringtoneReceiver;
   private Podcast16299$PlaylistManagerReceiver playlistReceiver;
   /**
    * Passed to ActionBarHelper for the action bar and for the fallback share title.
    */
   int currentIndex = -1;
   /**
    * Default play mode, read again from the preferences in each onStart.
    */
   private PlayMode playbackSource = PlayMode.STREAM;
   /**
    * A single toast that setRepeatMode reuses, so quick taps change its text instead of queuing
    * more toasts.
    */
   private Toast toast = null;
   /**
    * The same bound and binding pair as for the cache, used for the audio service by
    * bindAudioService, playTrack and onStop.
    */
   boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean setAsRingtoneEnabled = false;
   private boolean setAsNotificationEnabled = false;
   private boolean setAsAlarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareActionEnabled = false;
   boolean positionTickerRunning = false;
   /**
    * Created while the activity is constructed, so runnables posted from the fetch callbacks run
    * on that thread.
    */
   private final Handler handler = new Handler();
   private int lastRotation = -1;
   /**
    * Each connection and runnable is a static nested class that holds this activity and acts on
    * its fields.
    */
   private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
   private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection(this);
   private ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerCallback(this));
   Runnable updateRunnable = new UpdateRunnable(this);

   /**
    * Builds the share text for an item: the title, with any artist, album and date in parentheses,
    * then the uri. An item without a title gives the uri alone. Example: title "Ep", artist "A",
    * no album and no date give "Ep (A) " followed by the uri, which then fills the listening_to
    * template.
    */
   private String describeItem(AudioItem item){
      String result;
      if(item != null){
         String title = item.getTitle();
         if((title != null) && (title.length() > 0)){
            String artist = item.getArtist();
            String album = item.getAlbum();
            String year = item.getDate();

            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            // Only the parts that are present are joined with ", ". For example, artist A and
            // album B with no date give "Ep (A, B)".
            if(hasArtist || hasAlbum || hasYear){
               title += " (";
               if(hasArtist){
                  title += artist;
                  if(hasAlbum) title += ", " + album;
                  // The date string goes through DateParser and is shown as an abbreviated date
                  // with DateUtils.
                  if(hasYear) title += ", " + DateUtils.formatDateTime(Podcast16299.this,
                     DateParser.parse(year).getTime(),
                     (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
               } else if(hasAlbum){
                  title += album;
                  if(hasYear) title += ", " + DateUtils.formatDateTime(Podcast16299.this,
                     DateParser.parse(year).getTime(),
                     (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
               } else if(hasYear){
                  title += DateUtils.formatDateTime(Podcast16299.this,
                     DateParser.parse(year).getTime(),
                     (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
               }
               title += ")";
            }
            // The title is never empty at this point, so a space always separates it from the uri.
            result = (title.length() > 0 ? title + " " : title) + item.getUri();
         } else {
            String filename = item.getUri();
            if((filename != null) && (filename.length() > 0)){
               result = item.getUri();
            } else {
               result = "";
            }
         }
      } else {
         result = "";
      }

      // A null item, or an item with no title and no uri, fills the template with an empty string.
      return getString(R.string.listening_to, result);
   }

   /**
    * Asks SetRingtoneService to use the track at position for the given ringtone type. The checks
    * run in this order, and each failure shows its own toast: external storage mounted, a playlist
    * present, a valid index, not a live stream, and for TYPE_RINGTONE a device with a phone.
    */
   private void setAsRingtone(int position, int ringtoneType){
      // Make sure external storage is mounted
      if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
         if(playlist != null){
            AudioItem item = playlist.isValidIndex(position) ?
               playlist.getItem(position) : null;
            if(item != null){
               if(item.getTrackType().isLiveStream()){
                  // Live stream - can't do this
                  Toast.makeText(Podcast16299.this,
                     getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
               } else {
                  TelephonyManager manager =
                     (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                  // A device without telephony reports PHONE_TYPE_NONE. If there is no telephony
                  // manager at all, the device is treated as having a phone.
                  boolean noPhone =
                     (manager != null) &&
                     (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

                  if(noPhone && (ringtoneType == RingtoneManager.TYPE_RINGTONE)){
                     Toast.makeText(Podcast16299.this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                  } else {
                     // The service is given the item, the playlist folder and the ringtone type.
                     Intent intent = new Intent(Podcast16299.this,
                        SetRingtoneService.class);
                     intent.putExtra(
                        "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_ITEM",
                        item);
                     intent.putExtra(
                        "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.AUDIO_FOLDER",
                        playlist.getFolder());
                     intent.putExtra(
                        "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                     startService(intent);
                  }
               }
            } else {
               Toast.makeText(Podcast16299.this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(Podcast16299.this,
               R.string.error_no_playlist, Toast.LENGTH_LONG)
               .show();
         }
      } else {
         Toast.makeText(Podcast16299.this,
            getString(R.string.unable_to_set_no_external_storage,
               getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
            .show();
      }
   }

   /**
    * Asks the playlist manager to load the saved playlist file and passes maxAge in milliseconds.
    * onCreate passes 0 while track info is pending, and onRestart passes one day. The playlist
    * receiver handles the LOADED and NOT_LOADED replies.
    */
   private void loadPlaylist(long maxAge){
      Intent intent = new Intent(
         "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.action.LOAD", null,
         this, Podcast16299_PlaylistManager.class);
      intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
         "Podcast16299_playlist.json");
      intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAge);
      startService(intent);
   }

   /**
    * Creates the PlaylistAdapter on the first call, and after that only swaps its playlist and
    * cache. Each call restores the saved list position and, if needsSync is set, may start
    * playback. A null list view skips everything.
    */
   void setupAdapter(ListView listView){
      if(listView != null){
         if(getListAdapter() == null){
            setListAdapter(new PlaylistAdapter(this, playlist, audioCache,
               R.layout.podcast_list_row_podcast16299));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            if(adapter != null){
               adapter.setPlaylist(playlist);
               // A null cache leaves the adapter's previous state store in place; onStop clears it
               // explicitly.
               if(audioCache != null) adapter.setStateStore(audioCache);
            }
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if(prefs != null){
            // saveListPosition wrote these. On a first run both default to 0, which puts the list
            // at the top.
            int listIndex = prefs.getInt("listIndex", 0);
            int listTop = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(listIndex, listTop);
         }

         if(needsSync && (playlist != null) && (audioService != null)){
            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

            // Track 0 starts when the service is stopped, or paused on another playlist. A
            // playlist already paused here is left alone.
            if(audioService.isStopped() || (audioService.isPaused() && !isPlaying)){
               playTrack(0);
            }

            needsSync = false;
         }
      }
   }

   // Clears any pending lookup and shows the result on the UI thread
   void postTrackInfo(AudioItem item, TrackMetadata metadata){
      // Cleared before posting, so a saved instance no longer records a fetch in progress.
      pendingTask = null;
      trackInfoItem = null;
      if(handler != null){
         handler.post(new ShowTrackInfoRunnable(this, item, metadata));
      }
   }

   /**
    * Fills the dialog texts. With stream metadata, the title gains the current song after a blank
    * line, and the stream section lists status, listeners, peak, maximum and bitrate. Otherwise
    * only the title is set and the stream section is emptied. Artist, album and year are always
    * emptied, so those sections stay hidden.
    */
   void loadTrackInfo(AudioItem item, TrackMetadata metadata){
      // The comparison with TrackMetadata.empty() is by identity.
      if((metadata != null) && (metadata != TrackMetadata.empty())){
         String separator = System.getProperty("line.separator");
         if(metadata.getSongTitle().length() > 0){
            trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
         } else {
            trackInfoTitle = item.getTitle();
         }
         trackInfoShoutcast = new StringBuilder()
            .append(metadata.getStatus() != 0
               ? getString(R.string.metadata_status_online)
               : getString(R.string.metadata_status_offline))
            .append(separator)
            .append(getString(R.string.metadata_current_listeners,
               metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(separator)
            .append(getString(R.string.metadata_peak_listeners,
               metadata.getPeakListeners())).append(separator)
            .append(getString(R.string.metadata_max_listeners,
               metadata.getMaxListeners())).append(separator)
            .append(getString(R.string.metadata_bitrate,
               metadata.getBitrate())).toString();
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
    * Applies the mode to the service and to the playlist, then stores its name under REPEAT_MODE
    * in the named preferences file. It shows toastText unless that is null or empty; the options
    * menu passes null to stay silent.
    */
   private void setRepeatMode(RepeatMode newRepeatMode, String toastText){
      if(audioService != null){
         audioService.setRepeatMode(newRepeatMode);
      }
      if(playlist != null){
         playlist.setRepeatMode(newRepeatMode);
      }
      SharedPreferences prefs = getSharedPreferences(
         "com.evterio.khaibaharmp3.khaibaharvideos.SoundBoardActivity",
         MODE_PRIVATE);
      if(prefs != null){
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null){
            editor.putString("REPEAT_MODE", newRepeatMode.name());
            // commit writes the preference synchronously before the toast shows.
            editor.commit();
         }
      }
      if(toastText != null && toastText.length() > 0){
         if(toastText != null && toastText.length() > 0){
            if(toast == null) toast = Toast.makeText(Podcast16299.this, "", Toast.LENGTH_SHORT);
            if(toast != null){
               toast.setText(toastText);
               toast.show();
            }
         }
      }
   }

   /**
    * True only with a bound cache and a non-empty uri whose cache file path exists on disk.
    */
   boolean isCached(String uri){
      return (audioCache != null) && (uri != null) && (uri.length() > 0) &&
         new File(audioCache.getFilePath(uri)).exists();
   }

   /**
    * False for null, and for the uri last recorded as giving no stream info, so that page is not
    * fetched again.
    */
   boolean isNewHtml(String uri){
      return (uri != null) && !uri.equals(lastHtml);
   }

   /**
    * Starts the track at position through the service's play action, resuming at the cached
    * progress when there is one. It binds the service if it is not bound yet. Without a service
    * nothing is sent; only the playlist's current index moves.
    */
   void playTrack(int position){
      if(playlist != null) playlist.setCurrentIndex(position);
      // The item comes from the list adapter, so position is a list position and the adapter must
      // exist before this runs.
      AudioItem item = (AudioItem)getListAdapter().getItem(position);
      if((item != null) && (audioService != null)){
         audioService.setPlaylist(playlist);
         audioService.refresh();
         audioService.setActive(true);
         Intent serviceIntent = new Intent(
            audioService.getPlayAction(), null, this,
            audioService.getClass());
         serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX",
            position);
         if(audioCache != null){
            // Resume from the saved position if there is one
            int progress = audioCache.getProgress(item.getUri());
            // A negative progress adds no seek extra.
            if(progress >= 0){
               serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.SEEK_TO",
                  progress);
            }
         }
         startService(serviceIntent);
         // Cleared so that showStatusText looks the view up again.
         trackTitleView = null;
         if(!serviceBound){
            serviceBinding = true;
            // The play intent also serves as the bind intent.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   // Hands the current track over to a newly loaded playlist
   void syncPlaylist(Playlist newPlaylist){
      // If the service holds a different object that is not the same playlist, the method returns
      // and the service keeps its playlist. In every other case the player state is copied, and
      // the service takes the new playlist.
      if((audioService != null) && (newPlaylist != null)){
         Playlist oldPlaylist = audioService.getPlaylist();
         if(oldPlaylist != null){
            Playlist.prepareComparison();
            // When the service already holds this screen's playlist object, no index needs
            // carrying over.
            if(oldPlaylist != playlist){
               if(!oldPlaylist.isSamePlaylist(newPlaylist)){
                  return;
               }
               int trackIndex = oldPlaylist.getCurrentIndex();
               // The old index is trusted only if it still points at the service's current item.
               // Otherwise the item is looked up in the new playlist, first as the same item and
               // then by uri.
               if((trackIndex == -1) ||
                  !AudioItem.isSameItem(oldPlaylist.getItem(trackIndex),
                     audioService.getCurrentItem())){
                  AudioItem item = audioService.getCurrentItem();
                  if(item != null){
                     trackIndex = newPlaylist.indexOf(item);
                     if(trackIndex == -1){
                        trackIndex = newPlaylist.indexOfUri(item.getUri());
                     }
                  } else {
                     trackIndex = -1;
                  }
               }
               // An index of -1, or one out of range, leaves the new playlist's current index
               // unchanged.
               if(newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
            }
            newPlaylist.setPlayerState(audioService.getState());
         }
         audioService.setPlaylist(newPlaylist);
         audioService.refresh();
      }
   }

   /**
    * Keeps the text for the saved instance state and shows it in the track title view, which is
    * looked up on first use and cached.
    */
   void showStatusText(String statusText){
      this.statusText = statusText;
      if(trackTitleView == null) trackTitleView =
         (TextView)findViewById(R.id.track_title);
      if(trackTitleView != null){
         trackTitleView.setText(statusText);
      }
   }

   /**
    * Only the three RingtoneManager types are accepted; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType){
      String typeName = null;
      switch(ringtoneType){
         case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
         default:
            throw new IllegalArgumentException(
               "Invalid type: " + ringtoneType);
      }
      return typeName;
   }

   /**
    * Builds a playlist shell for the folder and publishes it as the manager's current playlist. It
    * then asks the manager service to fill the playlist from the four track arrays and save it to
    * the playlist file, and the spinner shows until the playlist receiver hides it. If the builder
    * returns null, a toast shows and the list is set up with the existing playlist.
    */
   final void expandPlaylist(){
      Intent intent = new Intent(
         "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Podcast16299_PlaylistManager.class);

      // This local variable shadows the field. The field changes only when the playlist receiver
      // takes the expanded result.
      Playlist playlist = new PlaylistExpander(this)
         .setFolder("Podcast16299/podcast_playlist_538926_454869_16299")
         .setExpandMode(ExpandMode.MANUAL)
         .setShuffleMode(getPlayOrder())
         .setRepeatMode(RepeatMode.OFF)
         .setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299_Episode")
         .build();

      if(playlist != null){
         Podcast16299_PlaylistManager.setCurrentPlaylist(playlist);
         intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast16299_track_files);
         intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast16299_track_titles);
         intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast16299_track_descriptions);
         intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast16299_track_types);
         intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
            "Podcast16299_playlist.json");
         intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
         startService(intent);

         showProgress();
      } else {
         Toast.makeText(this, R.string.unable_to_expand_playlist,
            Toast.LENGTH_LONG).show();
         setupAdapter(getListView());
      }
   }

   /**
    * Play order for new playlists and for the shuffle indicator; the starting value is SEQUENTIAL.
    */
   final ShuffleMode getPlayOrder(){
      ShuffleMode result = ShuffleMode.SEQUENTIAL;

      if(result == null){
         if(playlist != null) result = playlist.getShuffleMode();
         else if(audioService != null) result = audioService.getShuffleMode();
         else result = ShuffleMode.SEQUENTIAL;
      }

      return result;
   }

   /**
    * Stores the first visible row and its pixel offset, which setupAdapter reads back, plus the
    * player state and current track when there is a playlist. Example: with row 5 first and 12 px
    * of it scrolled off the top, it stores listIndex 5 and listTop -12.
    */
   private void saveListPosition(){
      int firstVisiblePosition = getListView().getFirstVisiblePosition();
      View firstView = getListView().getChildAt(0);
      // An empty list has no child, so its offset is 0.
      int top = firstView == null ? 0 : firstView.getTop();
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if(prefs != null){
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null){
            editor.putInt("listIndex", firstVisiblePosition);
            editor.putInt("listTop", top);
            if(playlist != null){
               editor.putString("playerState", playlist.getPlayerState().name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }

   /**
    * True only with a bound service and a playlist that isSamePlaylist matches to the service's.
    * The receivers and controls use it to decide whether this screen owns playback.
    */
   final boolean isPlayingThisPlaylist(){
      return (audioService != null) && (playlist != null) &&
         playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * With an active service, the text is the listening_to template around the now playing text,
    * then a space and the current uri. The now playing text is skipped when it is empty or the
    * no_track string, which leaves the uri alone. Without an active service, the playlist's
    * current item is described. If both give nothing, the action bar title fills the template.
    */
   private Intent buildShareIntent(){
      String text = "";
      if((audioService != null) && audioService.isActive()){
         String trackName = audioService.getNowPlayingText();
         if((trackName != null) && (trackName.length() > 0) &&
            !(trackName.equals(getString(R.string.no_track)))){
            text = getString(R.string.listening_to, trackName);
         }
         AudioItem item = audioService.getCurrentItem();
         if(item != null){
            if(text.length() > 0) text += " ";
            text += item.getUri();
         }
      } else if((playlist != null) && (playlist.getCurrentIndex() != -1)){
         text = describeItem(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0
         ? getString(R.string.listening_to, ActionBarHelper.getTitle(this, currentIndex)) : text;
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      return intent;
   }

   /**
    * The view is looked up on first use and cached; onStop does not clear it.
    */
   void setCurrentTimeText(String text){
      if(timeCurrentView == null) timeCurrentView =
         (TextView)findViewById(R.id.time_current);
      if(timeCurrentView != null) timeCurrentView.setText(text);
   }

   private void showProgress(){
      // Once the menu exists, the refresh item becomes an indeterminate spinner.
      if(refreshMenuItem != null){
         refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
         showProgressOnReady = false;
      } else {
         // Menu not created yet; show the progress once it is
         showProgressOnReady = true;
      }
   }

   /**
    * Also drops a pending request, so a menu created later does not start the spinner.
    */
   final void hideProgress(){
      if(refreshMenuItem != null){
         refreshMenuItem.setActionView(null);
      }
      showProgressOnReady = false;
   }

   /**
    * Cancels a running refresh, interrupting it, and starts a fresh one; the cache receiver calls
    * this when the cache file has loaded.
    */
   void startCacheRefresh(){
      if(cacheLoadTask != null) cacheLoadTask.cancel(true);
      cacheLoadTask = new CacheRefreshTask(this);
      if(cacheLoadTask != null) cacheLoadTask.execute(new Void[0]);
   }

   /**
    * The intent carries only the file name. The playlist is published as the manager's current
    * playlist just before the intent is sent.
    */
   final void savePlaylist(){
      Intent intent = new Intent(
         "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.action.SAVE", null,
         this, Podcast16299_PlaylistManager.class);
      intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.PlaylistManager.extra.FILENAME",
         "Podcast16299_playlist.json");

      Podcast16299_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Binds with a START intent for player type 2. The two flags stop repeated calls from binding
    * twice before the connection answers.
    */
   final void bindAudioService(){
      if(!serviceBound && !serviceBinding){
         serviceBinding = true;
         Intent intent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.START", null, this,
            AudioService.class);
         intent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data){
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed(){
      ActivityHooks.onBackPressed(this);
      super.onBackPressed();
   }

   /**
    * Play, pause and stop go to the service whenever it is bound. Previous and next go to the
    * service only while it plays this playlist; otherwise they move this playlist's current index
    * and redraw the rows.
    */
   @Override
   public void onClick(View v) {
      if(v != null){
         int id = v.getId();
         if(id == R.id.play){
            if(audioService != null){
               audioService.setPlaylist(playlist);
               audioService.refresh();
               Intent serviceIntent = new Intent(
                  audioService.getPlayAction(), null,
                  this, audioService.getClass());
               // Plays the playlist's current index, or 0 without a playlist; a current index of
               // -1 is passed unchanged.
               serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
               serviceIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE",
                  2);
               startService(serviceIntent);
            }
         } else if(id == R.id.pause){
            if(audioService != null){
               Intent serviceIntent = new Intent(
                  audioService.getPauseAction(), null,
                  this, audioService.getClass());
               startService(serviceIntent);
            }
         } else if(id == R.id.stop){
            if(audioService != null){
               Intent serviceIntent = new Intent(
                  audioService.getStopAction(), null,
                  this, audioService.getClass());
               startService(serviceIntent);
            }
         } else if(id == R.id.prev){
            if(isPlayingThisPlaylist()){
               Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                  null, this, audioService.getClass());
               startService(serviceIntent);
            } else if(playlist != null){
               // Without the service, only this playlist's current index moves.
               playlist.previous();
               BaseAdapter adapter = ((BaseAdapter)getListAdapter());
               if(adapter != null) adapter.notifyDataSetChanged();
            } else {
               Toast.makeText(Podcast16299.this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next){
            if(isPlayingThisPlaylist()){
               Intent serviceIntent = new Intent(
                  audioService.getNextAction(), null,
                  this, audioService.getClass());
               startService(serviceIntent);
            } else if(playlist != null){
               playlist.next(AdvanceMode.MANUAL);
               BaseAdapter adapter = ((BaseAdapter)getListAdapter());
               if(adapter != null) adapter.notifyDataSetChanged();
            } else {
               Toast.makeText(Podcast16299.this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle_box){
            if(getPlayOrder() == ShuffleMode.SEQUENTIAL){
               ShuffleMode newShuffleMode = ShuffleMode.SHUFFLE;
               getString(R.string.audio_shuffle_is_on);
            } else {
               ShuffleMode newShuffleMode = ShuffleMode.SEQUENTIAL;
               getString(R.string.audio_shuffle_is_off);
            }
         } else if(id == R.id.indicator_repeat_box){
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
            // service's mode, or from OFF without a service. For example, a service on ONE_TRACK
            // moves to ALL_TRACKS and the toast reads repeating_all_songs.
            RepeatMode repeatMode = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
            switch(repeatMode){
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK,
                     getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS,
                     getString(R.string.repeating_all_songs));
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

   /**
    * Each context item carries its action in the group id and the list position in the item id, as
    * onCreateContextMenu adds them. Adding trackOffset gives the playlist index, and every known
    * group counts as handled.
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem item){
      Intent shareIntent = null;
      int itemId = item.getItemId();
      boolean handled;
      if(itemId != -1){
         int position = itemId + trackOffset;
         switch(item.getGroupId()){
            // Groups 1 to 3 set the track as ringtone, notification or alarm, each only when its
            // own flag is on.
            case 1:
               if(setAsRingtoneEnabled){
                  setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
               }
               break;
            case 2:
               if(setAsNotificationEnabled){
                  setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               }
               break;
            case 3:
               if(setAsAlarmEnabled){
                  setAsRingtone(position, RingtoneManager.TYPE_ALARM);
               }
               break;
            // Share sends the same kind of text as buildShareIntent, but for the pressed track
            // instead of the playing one.
            case 4:
               if(shareEnabled){
                  if(playlist != null){
                     AudioItem audioItem = playlist.getItem(position);
                     if(audioItem != null){
                        String text = describeItem(audioItem);
                        String shareText = text.length() == 0
                           ? getString(R.string.listening_to,
                              ActionBarHelper.getTitle(this, currentIndex)) : text;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                     } else {
                        Toast.makeText(this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                  }
                  if(shareIntent != null){
                     startActivity(shareIntent);
                  }
               }
               break;
            // Remembers the item and opens the working dialog; onPrepareDialog then starts the
            // fetch for trackInfoItem.
            case 6:
               if(playlist != null){
                  AudioItem audioItem = playlist.getItem(position);
                  if(audioItem != null){
                     audioItem.getTrackType().isLiveStream();
                     trackInfoItem = audioItem;
                     showDialog(TRACK_FETCH_DIALOG);
                  }
               }
               break;
            // Group 11 downloads and then plays, and group 12 only downloads; live streams and
            // tracks that cannot be downloaded are skipped. The AUTOPLAY extra is the one the
            // cache receiver checks before it plays.
            case 11:
               if(playlist != null){
                  AudioItem audioItem = playlist.getItem(position);
                  if((audioItem != null) && audioItem.isDownloadable() &&
                     !audioItem.getTrackType().isLiveStream()){
                     if(audioCache != null){
                        // This break leaves the switch, so the fallback intent below is sent only
                        // when no cache is bound.
                        audioCache.downloadAudio(audioItem.getUri(), false, true);
                        break;
                     }
                     Intent cacheIntent = new Intent(
                        "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                        audioItem.getUri());
                     cacheIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY",
                        true);
                     startService(cacheIntent);
                  }
               }
               break;
            case 12:
               if(playlist != null){
                  AudioItem audioItem = playlist.getItem(position);
                  if((audioItem != null) && audioItem.isDownloadable() &&
                     !audioItem.getTrackType().isLiveStream()){
                     if(audioCache != null){
                        audioCache.downloadAudio(audioItem.getUri(), false, false);
                        break;
                     }
                     Intent cacheIntent = new Intent(
                        "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                        audioItem.getUri());
                     cacheIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY",
                        false);
                     startService(cacheIntent);
                  }
               }
               break;
            case 13:
               if((playlist != null) && (audioCache != null)){
                  AudioItem audioItem = playlist.getItem(position);
                  if(audioItem != null){
                     audioCache.cancelDownload(audioItem.getUri());
                  }
               }
               break;
            // Stream and play both start the track at once through playTrack.
            case 14:
               playTrack(position);
               break;
            case 15:
               playTrack(position);
               break;
            // Pause, stop and rewind act on the service only for the track it is playing from this
            // playlist.
            case 16:
               if((audioService != null) && (playlist != null) &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(position)){
                  audioService.refresh();
                  audioService.setActive(true);
                  startService(new Intent(audioService.getPauseAction(), null, this,
                     audioService.getClass()));
               }
               break;
            case 17:
               if((audioService != null) && (playlist != null) &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(position)){
                  audioService.refresh();
                  audioService.setActive(true);
                  startService(new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass()));
               }
               break;
            // For the playing track, rewind seeks to 0 and zeroes the saved progress. For any
            // other track it only zeroes the saved progress, which needs a bound cache. The rows
            // redraw only when something was reset.
            case 18:
               if((audioService != null) && (playlist != null)){
                  boolean rewound;
                  if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(position)){
                     audioService.refresh();
                     audioService.setActive(true);
                     audioService.seekTo(0);
                     if(audioCache != null){
                        audioCache.setProgress(playlist.getUri(position), 0);
                     }
                     rewound = true;
                  } else if(audioCache != null){
                     audioCache.setProgress(playlist.getUri(position), 0);
                     rewound = true;
                  } else {
                     rewound = false;
                  }
                  if(rewound){
                     BaseAdapter adapter = (BaseAdapter)getListAdapter();
                     if(adapter != null) adapter.notifyDataSetChanged();
                  }
               }
               break;
            // Deletes the cached file, either directly or, with no bound cache, through a DELETE
            // intent.
            case 19:
               if(playlist != null){
                  AudioItem audioItem = playlist.getItem(position);
                  if(audioItem != null){
                     if(audioCache != null){
                        audioCache.deleteItem(audioItem.getUri());
                        break;
                     }
                     Intent cacheIntent = new Intent(
                        "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI",
                        audioItem.getUri());
                     startService(cacheIntent);
                  }
               }
               break;
            // An unknown group goes to the superclass, and its result is returned as is.
            default:
               return super.onContextItemSelected(item);
         }
         handled = true;
      } else {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }

   /**
    * Sets up the action bar, the list and the context menu, and restores track info and flags from
    * the bundle. It then obtains the playlist: if the manager is still loading, the screen waits
    * for the receiver; an expandable playlist is loaded from its file; any other playlist is built
    * at once from the resource arrays.
    */
   @Override
   public void onCreate(Bundle bundle){
      super.onCreate(bundle);
      setContentView(R.layout.audio_list);
      int index = currentIndex;
      ActionBar supportActionBar = getSupportActionBar();
      if(supportActionBar != null){
         ActionBarHelper.setupActionBar(supportActionBar, true, themeHelper.resolveTheme(this, "classic"));
         ActionBarHelper.setTitle(supportActionBar, R.string.Podcast16299_activity_title);
      }
      ListView listView = getListView();
      registerForContextMenu(listView);
      View frosting = findViewById(R.id.background_frosting);
      if(frosting != null){
         // ARGB color 0x7F333333, a dark gray at about half opacity.
         frosting.setBackgroundColor(0x7F333333);
      }
      boolean gettingTrackInfo;
      if(bundle != null){
         boolean wasShowing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
         lastHtml = bundle.getString("LastBad7Html");
         String message = "got mLastBad7Html: " + lastHtml;
         trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
         // A saved fetch item, or a track info dialog that was open, counts as track info in
         // progress.
         gettingTrackInfo = trackInfoItem != null ? true : wasShowing;
         trackInfoTitle = bundle.getString("TrackInfoTitle");
         trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         trackInfoArtist = bundle.getString("TrackInfoArtist");
         trackInfoYear = bundle.getString("TrackInfoYear");
         trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         trackInfoDescription = bundle.getString("TrackInfoDescription");
         trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         statusText = bundle.getString("StatusText");
         // A saved status text goes back into the title view straight away.
         if(statusText != null){
            showStatusText(statusText);
         }
         showProgressOnReady = bundle.getBoolean("StartProgressWhenActionReady");
         refreshAction = bundle.getBoolean("NeedRefreshAction");
         playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      } else {
         gettingTrackInfo = false;
      }
      // needsSync stays false, so setupAdapter does not start playback on its own from here.
      needsSync = false;
      if(!Podcast16299_PlaylistManager.isLoading(this)){
         playlistExpandable = Playlist.isExpandable(this, R.array.Podcast16299_track_types,
            R.array.Podcast16299_track_files);
         if(playlistExpandable){
            refreshAction = true;
            // Accept a saved playlist up to a day old unless track info is pending
            loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
         } else {
            // A playlist that needs no expanding is built in place from the four track arrays and
            // shown straight away.
            playlist = new PlaylistExpander(this)
               .setFolder("Podcast16299/podcast_playlist_538926_454869_16299")
               .setTracks(this, R.array.Podcast16299_track_files,
                  R.array.Podcast16299_track_titles,
                  R.array.Podcast16299_track_descriptions,
                  R.array.Podcast16299_track_types)
               .setExpandMode(ExpandMode.MANUAL)
               .setShuffleMode(getPlayOrder())
               .setRepeatMode(RepeatMode.OFF)
               .setEpisodeActivity("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299_Episode")
               .build();
            setupAdapter(listView);
         }
      } else {
         if(bundle == null){
            // Without a bundle the flags are computed from the resources; with a bundle they were
            // restored above.
            refreshAction = playlistExpandable = Playlist.isExpandable(this,
               R.array.Podcast16299_track_types, R.array.Podcast16299_track_files);
         }
         // The spinner resumes if the manager is still expanding.
         if(Podcast16299_PlaylistManager.isExpanding(this)){
            showProgress();
         }
      }
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      ActivityHooks.attachAds(this, (LinearLayout)findViewById(R.id.contentLayout));
      ScreenHelper.setup(this);
      Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(defaultDisplay != null){
         lastRotation = defaultDisplay.getRotation();
      }
   }

   /**
    * Builds the menu for one track. Each entry's group id names the action for
    * onContextItemSelected, and its item id is the list position. Downloadable remote tracks that
    * are not cached get download, cancel, stream, pause, stop and rewind by cache status; other
    * tracks get play, pause, stop, rewind and delete by player state. Without a bound cache only
    * share is added.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info){
      super.onCreateContextMenu(menu, view, info);
      AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)info;
      int position = menuInfo.position;
      int index = trackOffset + position;
      if((playlist != null) && playlist.isValidIndex(index)){
         AudioItem item = playlist.getItem(index);
         if(item != null){
            menu.setHeaderTitle(item.getTitle());
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if(audioCache != null){
            if((item != null) && item.isDownloadable() && !item.isLocal() &&
               !audioCache.isCached(item.getUri())){
               if(downloadOptionsEnabled){
                  String uri = item.getUri();
                  CacheStatus status;
                  // Download is offered unless the uri is queued, downloading, downloaded or
                  // playing. Download and play is also hidden while the uri is streaming.
                  boolean canDownload = (audioCache != null) &&
                     ((status = audioCache.getStatus(uri)) != CacheStatus.QUEUED) &&
                     (status != CacheStatus.DOWNLOADING) &&
                     (status != CacheStatus.DOWNLOADED) &&
                     (status != CacheStatus.PLAYING);
                  if(canDownload){
                     if(audioCache.getStatus(item.getUri()) != CacheStatus.STREAMING){
                        menu.add(11, menuInfo.position, 0,
                           R.string.audio_context_menu_download_and_play);
                     }
                     menu.add(12, menuInfo.position, 0,
                        R.string.audio_context_menu_download);
                  }
               }
               String uri = item.getUri();
               if((audioCache != null) && (audioCache.getStatus(uri) == CacheStatus.DOWNLOADING)){
                  menu.add(13, menuInfo.position, 0,
                     R.string.audio_context_menu_cancel_download);
               }
               String streamUri = item.getUri();
               CacheStatus streamStatus;
               // Stream is offered unless the uri is already streaming, downloading, downloaded or
               // playing.
               boolean canStream = (audioCache != null) &&
                  ((streamStatus = audioCache.getStatus(streamUri)) != CacheStatus.STREAMING) &&
                  (streamStatus != CacheStatus.DOWNLOADING) &&
                  (streamStatus != CacheStatus.DOWNLOADED) &&
                  (streamStatus != CacheStatus.PLAYING);
               if(canStream){
                  menu.add(14, menuInfo.position, 0,
                     R.string.audio_context_menu_stream);
               }
               boolean isCurrent = (audioService != null) &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(index);
               if(isCurrent && audioService.isPlaying()){
                  menu.add(16, menuInfo.position, 0,
                     R.string.audio_context_menu_pause);
               }
               // Stop and rewind need the service's current track, and rewind also needs a
               // position past 0. A track that is not current gets rewind when the cache holds
               // progress above 0 for it.
               if(isCurrent && (audioService.isPlaying() || audioService.isPaused())){
                  menu.add(17, menuInfo.position, 0,
                     R.string.audio_context_menu_stop);
                  if((audioService != null) && (audioService.getPosition() > 0)){
                     menu.add(18, menuInfo.position, 0,
                        R.string.audio_context_menu_rewind);
                  }
               } else if(audioCache.getProgress(item.getUri()) > 0){
                  menu.add(18, menuInfo.position, 0,
                     R.string.audio_context_menu_rewind);
               }
            } else {
               boolean isCurrent = (audioService != null) &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(index);
               PlayerState state = playlist.getPlayerState();
               // Play is offered unless this is the current track and the playlist's state is
               // Playing.
               if(!isCurrent || (state != PlayerState.Playing)){
                  menu.add(15, menuInfo.position, 0,
                     R.string.audio_context_menu_play);
               }
               if(isCurrent){
                  // Pause is added for Playing or Preparing, and stop for any state but Stopped.
                  if((state == PlayerState.Playing) || (state == PlayerState.Preparing)){
                     menu.add(16, menuInfo.position, 0,
                        R.string.audio_context_menu_pause);
                  }
                  if(state != PlayerState.Stopped){
                     menu.add(17, menuInfo.position, 0,
                        R.string.audio_context_menu_stop);
                  }
                  if((audioService != null) && (audioService.getPosition() > 0)){
                     menu.add(18, menuInfo.position, 0,
                        R.string.audio_context_menu_rewind);
                  }
               } else if(audioCache.getProgress(item.getUri()) > 0){
                  menu.add(18, menuInfo.position, 0,
                     R.string.audio_context_menu_rewind);
               }
               // Delete appears only for tracks whose file is in the cache.
               if((item != null) && audioCache.isCached(item.getUri())){
                  menu.add(19, menuInfo.position, 0,
                     R.string.audio_context_menu_delete);
               }
            }
         }
         // Share is added for any valid index, whatever the cache state.
         if(shareEnabled){
            menu.add(4, menuInfo.position, 0,
               R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected Dialog onCreateDialog(int id){
      Dialog dialog = null;
      switch(id){

      // Id 0 is built by DialogFactory.
      case 0:
         dialog = DialogFactory.createDialog(Podcast16299.this);
         break;

      case TRACK_INFO_DIALOG:
         LayoutInflater inflater = LayoutInflater.from(Podcast16299.this);
         // A fresh view is inflated and kept in trackInfoView, for onPrepareDialog to fill each
         // time the dialog shows.
         trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(Podcast16299.this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
            .setOnCancelListener(new TrackInfoCancelListener(this))
            .create();
         break;

      case TRACK_FETCH_DIALOG:
         {
            // Indeterminate working dialog; cancelling it stops the fetch.
            ProgressDialog progressDialog =
               new ProgressDialog(Podcast16299.this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new TrackFetchCancelListener(this));
            break;
         }

      default:
         dialog = super.onCreateDialog(id);
         break;
      }
      return dialog;
   }

   /**
    * The share item stays only when shareActionEnabled is set, with the share text built now. The
    * refresh item stays only with refreshAction, and a spinner asked for before the menu existed
    * is shown now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu){
      MenuInflater supportMenuInflater = getSupportMenuInflater();
      supportMenuInflater.inflate(R.menu.podcast_list_options_menu, menu);
      if(shareActionEnabled){
         MenuItem item = menu.findItem(R.id.share);
         if(item != null){
            ShareActionProvider actionProvider = (ShareActionProvider)item.getActionProvider();
            if(actionProvider != null){
               actionProvider.setShareHistoryFileName("share_history.xml");
               actionProvider.setShareIntent(buildShareIntent());
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      ActionBarHelper.setupMenu(supportMenuInflater, menu, true);
      if(refreshAction){
         refreshMenuItem = menu.findItem(R.id.refresh);
         if(showProgressOnReady){
            showProgress();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onDestroy(){
      ActivityHooks.onDestroy(this);
      super.onDestroy();
      // Cancels a running fetch and drops the references to the service and the album art view.
      AudioService service = audioService;
      if(pendingTask != null){
         pendingTask.cancel(true);
         pendingTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      if(albumArtView != null){
         albumArtView.setImageDrawable(null);
         albumArtView.setBackgroundDrawable(null);
         albumArtView = null;
      }
   }

   /**
    * Opens the episode screen for the tapped track. The playlist goes through the manager's static
    * current playlist, and the intent carries only the index. CLEAR_TOP brings back an episode
    * screen already in the task instead of stacking a new one.
    */
   @Override
   protected void onListItemClick(ListView listView, View view, int position, long id){
      int index = trackOffset + position;
      if(index >= 0){
         Intent intent = new Intent(this, Podcast16299_Episode.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra("TRACK_INDEX", index);
         Podcast16299_PlaylistManager.setCurrentPlaylist(playlist);
         // ActivityHooks decides when the launcher runs.
         ActivityHooks.launch(this, new ActivityLauncher(this, intent));
      }
      super.onListItemClick(listView, view, position, id);
   }

   /**
    * Refresh saves the list position before expanding again, so setupAdapter can restore it.
    * Repeat items need a playlist and change the mode without a toast. Items not handled here go
    * to ActionBarHelper and then to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item){
      boolean handled;
      switch(item.getItemId()){
         case R.id.stop:
            if(audioService != null){
               startService(new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass()));
            }
            handled = true;
            break;
         case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
            break;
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
               ShuffleMode newShuffleMode = ShuffleMode.SHUFFLE;
               handled = false;
               break;
            }
         case R.id.shuffle_mode_off:
            {
               ShuffleMode newShuffleMode = ShuffleMode.SEQUENTIAL;
               handled = false;
               break;
            }
         case R.id.repeat_mode_off:
            if(playlist != null){
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.repeat_mode_single:
            if(playlist != null){
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.repeat_mode_all:
            if(playlist != null){
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.goto_current_track:
            // Opens the episode screen only when the service plays this playlist and a track is
            // current; otherwise a toast says there is none.
            if((playlist != null) && (audioService != null)){
               boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               int trackIndex = playlist.getCurrentIndex();
               if(isCurrentPlaylist && (trackIndex != -1)){
                  Intent intent = new Intent(this, Podcast16299_Episode.class);
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  intent.putExtra("TRACK_INDEX", trackIndex);
                  Podcast16299_PlaylistManager.setCurrentPlaylist(playlist);
                  startActivity(intent);
               } else {
                  Toast.makeText(this, R.string.no_current_track,
                     Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                  .show();
            }
            handled = true;
            break;
         default:
            handled = false;
            break;
      }
      return handled || ActionBarHelper.handleMenuItem(this, item) ||
         super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause(){
      ActivityHooks.onPause(this);
      super.onPause();
      // The list position is saved on every pause, so setupAdapter can restore it later.
      saveListPosition();
      retainingConfig = false;
   }

   /**
    * For the info dialog, fills each text section and shows it with its heading and line when
    * non-empty, or hides all three otherwise. For the working dialog, starts the fetch for
    * trackInfoItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog){
      super.onPrepareDialog(id, dialog);

      switch(id){

      case TRACK_INFO_DIALOG:
         // Nothing is filled unless showingTrackInfo is set and the view has been inflated.
         if(showingTrackInfo && (trackInfoView != null)){
            TextView titleText = (TextView)trackInfoView.findViewById(
               R.id.title_text);
            if(titleText != null){
               if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)){
                  titleText.setText(trackInfoTitle);
               } else {
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = trackInfoView.findViewById(
               R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(
               R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(
               R.id.artist_text);

            if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)){
               if(artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);
               if(artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);
               if(artistText != null){
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null)
                  artistHeading.setVisibility(View.GONE);
               if(artistLine != null)
                  artistLine.setVisibility(View.GONE);
               if(artistText != null)
                  artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(
               R.id.album_heading);
            View albumLine = trackInfoView.findViewById(
               R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(
               R.id.album_text);

            if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)){
               if(albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);
               if(albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);
               if(albumText != null){
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null)
                  albumHeading.setVisibility(View.GONE);
               if(albumLine != null)
                  albumLine.setVisibility(View.GONE);
               if(albumText != null)
                  albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(
               R.id.year_heading);
            View yearLine = trackInfoView.findViewById(
               R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(
               R.id.year_text);

            if((trackInfoYear != null) && (trackInfoYear.length() > 0)){
               if(yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);
               if(yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);
               if(yearText != null){
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null)
                  yearHeading.setVisibility(View.GONE);
               if(yearLine != null)
                  yearLine.setVisibility(View.GONE);
               if(yearText != null)
                  yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(
               R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(
               R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(
               R.id.shoutcast_text);

            if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)){
               if(shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);
               if(shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);
               if(shoutcastText != null){
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);
               if(shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);
               if(shoutcastText != null)
                  shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(
               R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(
               R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(
               R.id.description_text);

            if((trackInfoDescription != null) &&
               (trackInfoDescription.length() > 0)){
               if(descriptionHeading != null)
                  descriptionHeading.setVisibility(View.VISIBLE);
               if(descriptionLine != null)
                  descriptionLine.setVisibility(View.VISIBLE);
               if(descriptionText != null){
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // Restore scroll position
                  ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                     R.id.scrollview);
                  if(scrollView != null){
                     // Posted so that the scroll runs after layout, once the description has its
                     // height.
                     scrollView.post(new ScrollRestoreRunnable(this, scrollView));
                  }
               }
            } else {
               if(descriptionHeading != null)
                  descriptionHeading.setVisibility(View.GONE);
               if(descriptionLine != null)
                  descriptionLine.setVisibility(View.GONE);
               if(descriptionText != null)
                  descriptionText.setVisibility(View.GONE);
            }
         }
         break;

      case TRACK_FETCH_DIALOG:
         // A live stream fetches its status page unless that uri has already given none. A bundled
         // asset is read from the playlist folder, and any other track is read from its uri. Each
         // task reports to a listener that posts the result.
         final AudioItem item = trackInfoItem;
         if(item != null){
            if(item.getTrackType().isLiveStream()){
               if(isNewHtml(item.getUri())){
                  trackInfoItem = item;
                  LiveTrackInfoListener listener = new LiveTrackInfoListener(this, item);
                  HtmlLoadTask task = new HtmlLoadTask(listener);
                  pendingTask = task;
                  task.execute(new String[]{item.getUri()});
               } else {
                  postTrackInfo(item, TrackMetadata.empty());
               }
            } else {
               trackInfoItem = item;
               TrackInfoListener listener = new TrackInfoListener(this, item);
               if(item.isAsset()){
                  AssetLoadTask task = new AssetLoadTask(listener);
                  pendingTask = task;
                  try {
                     String filename = item.getUri();
                     String audioFolder = playlist != null ? playlist.getFolder()
                        : "Podcast16299/podcast_playlist_538926_454869_16299";
                     // A null or empty folder leaves the bare file name. For example, folder F and
                     // file a.mp3 give F/a.mp3.
                     String path = (audioFolder != null) && !("".equals(audioFolder))
                        ? audioFolder + "/" + filename : filename;
                     task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     pendingTask = null;
                     trackInfoItem = null;
                     if(handler != null){
                        handler.post(new TrackInfoErrorRunnable(this, item));
                     }
                  }
               } else {
                  RemoteLoadTask task = new RemoteLoadTask(listener);
                  pendingTask = task;
                  task.execute(new String[]{item.getUri()});
               }
            }
         } else {
            // With no item, the working dialog is closed again and a toast shows.
            if(handler != null){
               handler.post(new NoTrackInfoRunnable(this));
            }
         }
         break;
      }
   }

   /**
    * Go to current track is visible only when the service plays this playlist and a track is
    * current.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu){
      MenuItem item = menu.findItem(R.id.goto_current_track);
      if(item != null){
         if((playlist != null) && (audioService != null)){
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            int trackIndex = playlist.getCurrentIndex();
            item.setVisible(isCurrentPlaylist && (trackIndex != -1));
         } else {
            item.setVisible(false);
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * For an expandable playlist, acts on the manager's last status: an expanded playlist is
    * expanded again, and a saved one is loaded again with a one-day limit.
    */
   @Override
   protected void onRestart(){
      super.onRestart();
      if(playlistExpandable){
         ActivityHooks.onRestart();
         PlaylistStatus status = Podcast16299_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED){
            expandPlaylist();
         } else if(status == PlaylistStatus.SAVED){
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle){
      super.onRestoreInstanceState(bundle);
      // Held until onResume, then applied to the list once.
      listState = bundle.getParcelable("listState");
   }

   @Override
   protected void onResume(){
      super.onResume();
      if(listState != null){
         getListView().onRestoreInstanceState(listState);
         listState = null;
      }
      ActivityHooks.onResume(this);
   }

   @Override
   public Object onRetainNonConfigurationInstance(){
      // Marks a configuration change; onPause clears the flag again.
      retainingConfig = true;
      return super.onRetainNonConfigurationInstance();
   }

   /**
    * Saves the list state, any fetch in progress, the track info texts and scroll offset, and the
    * progress and refresh flags. onCreate reads them back under the same keys.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle){
      super.onSaveInstanceState(bundle);
      listState = getListView().onSaveInstanceState();
      bundle.putParcelable("listState", listState);
      if(trackInfoItem != null){
         bundle.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      bundle.putString("LastBad7Html", lastHtml);
      bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if(showingTrackInfo && (trackInfoView != null)){
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null){
            // The scroll offset is taken only while the dialog is open; otherwise the last value
            // stays in the field.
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
      bundle.putBoolean("StartProgressWhenActionReady", showProgressOnReady);
      bundle.putBoolean("NeedRefreshAction", refreshAction);
      bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
      bundle.putString("StatusText", statusText);
   }

   /**
    * Reads the play mode, binds both services unless they are bound or binding, and registers the
    * four receivers. onStop undoes each of these steps.
    */
   @Override
   protected void onStart(){
      super.onStart();
      ActivityHooks.onStart(this);
      ActionBarHelper.updateActionBar(getSupportActionBar(), currentIndex);
      playbackSource = PodcastPreferences.getDefaultPlayMode(this);
      bindAudioService();
      if(!audioCacheBound && !audioCacheBinding){
         audioCacheBinding = true;
         bindService(new Intent("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.action.START", null,
            this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver is created and registered only when its field is null, so a second onStart
      // without an onStop does not register it twice.
      if(audioCacheReceiver == null){
         IntentFilter filter = new IntentFilter(
            "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED");
         filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED");
         filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheReceiver = new Podcast16299$AudioCacheServiceReceiver(this);
         if(audioCacheReceiver != null){
            registerReceiver(audioCacheReceiver, filter);
         }
      }
      if(audioReceiver == null){
         IntentFilter filter = new IntentFilter(
            "com.evterio.khaibaharmp3.khaibaharvideos.broadcast.STATE_CHANGED");
         filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.POSITION_CHANGED");
         filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.TRACK_CHANGED");
         filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new Podcast16299$AudioServiceReceiver(this);
         if(audioReceiver != null){
            registerReceiver(audioReceiver, filter);
         }
      }
      if(ringtoneReceiver == null){
         IntentFilter filter = new IntentFilter(
            "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new Podcast16299$SetRingtoneReceiver(this);
         if(ringtoneReceiver != null){
            registerReceiver(ringtoneReceiver, filter);
         }
      }
      if(playlistReceiver == null){
         IntentFilter filter = new IntentFilter(
            "com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.evterio.khaibaharmp3.khaibaharvideos.Podcast16299.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new Podcast16299$PlaylistManagerReceiver(this);
         if(playlistReceiver != null){
            registerReceiver(playlistReceiver, filter);
         }
      }
   }

   @Override
   protected void onStop(){
      super.onStop();
      // Saves an expandable playlist unless the manager is already saving one.
      if(playlistExpandable && !Podcast16299_PlaylistManager.isSaving(this)){
         savePlaylist();
      }
      if(cacheLoadTask != null){
         cacheLoadTask.cancel(true);
         cacheLoadTask = null;
      }
      // Unbinds even while a bind is still pending, and resets both flags so the next onStart
      // binds again.
      if(serviceBound || serviceBinding){
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
      if(adapter != null){
         // The adapter stops reading cache states from the service that is about to be unbound.
         adapter.setStateStore(null);
      }
      if(audioCacheBound || audioCacheBinding){
         unbindService(cacheServiceConnection);
         audioCacheBound = false;
         audioCacheBinding = false;
      }
      if(audioCacheReceiver != null){
         unregisterReceiver(audioCacheReceiver);
         audioCacheReceiver = null;
      }
      if(audioReceiver != null){
         unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if(ringtoneReceiver != null){
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if(playlistReceiver != null){
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // The views are looked up again on next use, and the spinner is removed along with any
      // pending request.
      trackTitleView = null;
      seekBar = null;
      hideProgress();
      ActivityHooks.onStop(this);
   }

   @Override
   protected void onUserLeaveHint(){
      AudioService service = audioService;
   }

   /**
    * Takes the bound AudioService, hands it this playlist with the service's track carried over,
    * and redraws the rows and the menu, which depend on the service.
    */
   private static final class AudioServiceConnection implements ServiceConnection {
      private final Podcast16299 activity;

      AudioServiceConnection(Podcast16299 activity){
         this.activity = activity;
      }

      @Override
      public void onServiceConnected(ComponentName name, IBinder binder){
         // Both service connections expect a CacheBinder and take the service from it.
         activity.audioService = (AudioService)((CacheBinder)binder).getService();
         activity.serviceBound = true;
         if(activity.playlist != null){
            activity.syncPlaylist(activity.playlist);
         }
         // Rebuilding the adapter runs the needsSync check now that a service exists, and the menu
         // is rebuilt for go to current track.
         activity.setupAdapter(activity.getListView());
         activity.invalidateOptionsMenu();
      }

      @Override
      public void onServiceDisconnected(ComponentName name){
         // With the field cleared, the controls and receivers treat the service as absent until it
         // connects again.
         activity.audioService = null;
         activity.serviceBound = false;
      }
   }

   /**
    * Takes the bound AudioCacheService and asks it for this screen's cache file, whose LOADED
    * broadcast starts CacheRefreshTask. The rows get the cache states at once.
    */
   private static final class AudioCacheServiceConnection implements ServiceConnection {
      private final Podcast16299 activity;

      AudioCacheServiceConnection(Podcast16299 activity){
         this.activity = activity;
      }

      @Override
      public void onServiceConnected(ComponentName name, IBinder binder){
         activity.audioCache = (AudioCacheService)((CacheBinder)binder).getService();
         activity.audioCacheBound = true;
         // The rows get the service as their state store at once; the states from the requested
         // file follow on the cache refresh.
         activity.audioCache.requestCache("Podcast16299_cache.dat");
         activity.setupAdapter(activity.getListView());
      }

      @Override
      public void onServiceDisconnected(ComponentName name){
         // The adapter keeps its previous state store, because setupAdapter only replaces it with
         // a non-null cache.
         activity.audioCache = null;
         activity.audioCacheBound = false;
      }
   }

   /** Blinks the elapsed time while the timer runs. */
   private static final class ProgressTimerCallback implements ProgressTimer.ICallback {
      private final Podcast16299 activity;

      ProgressTimerCallback(Podcast16299 activity){
         this.activity = activity;
      }

      @Override
      public void onBlink(boolean on){
         if(activity.timeCurrentView != null){
            // Hidden on each "on" blink and shown on each "off" blink, so the time text flashes.
            activity.timeCurrentView.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
         }
      }
   }

   /** Shows the service's position on the seek bar and in the time text. */
   private static final class UpdateRunnable implements Runnable {
      private final Podcast16299 activity;

      UpdateRunnable(Podcast16299 activity){
         this.activity = activity;
      }

      @Override
      public void run(){
         // Skipped while the seek bar is absent or the service plays another playlist.
         if((activity.seekBar != null) && activity.isPlayingThisPlaylist()){
            int position = activity.audioService.getPosition();
            activity.seekBar.setProgress(position);
            activity.setCurrentTimeText(TimeFormatter.formatTime(position));
         }
      }
   }

   /** Replaces the working dialog with the track info dialog, filled from the fetch result. */
   private static final class ShowTrackInfoRunnable implements Runnable {
      private final Podcast16299 activity;
      private final AudioItem item;
      private final TrackMetadata metadata;

      ShowTrackInfoRunnable(Podcast16299 activity, AudioItem item, TrackMetadata metadata){
         this.activity = activity;
         this.item = item;
         this.metadata = metadata;
      }

      @Override
      public void run(){
         activity.loadTrackInfo(item, metadata);
         // removeDialog, unlike dismissDialog, accepts a dialog that was never shown.
         activity.removeDialog(TRACK_FETCH_DIALOG);
         // Set before showDialog so that onPrepareDialog fills the view.
         activity.showingTrackInfo = true;
         activity.showDialog(TRACK_INFO_DIALOG);
      }
   }

   /** OK closes the track info dialog. */
   private static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
      private final Podcast16299 activity;

      TrackInfoOkListener(Podcast16299 activity){
         this.activity = activity;
      }

      @Override
      public void onClick(DialogInterface dialog, int which){
         activity.showingTrackInfo = false;
      }
   }

   /** Back closes the track info dialog. */
   private static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
      private final Podcast16299 activity;

      TrackInfoCancelListener(Podcast16299 activity){
         this.activity = activity;
      }

      @Override
      public void onCancel(DialogInterface dialog){
         activity.showingTrackInfo = false;
      }
   }

   /** Back on the working dialog stops the fetch, so it is not started again on recreation. */
   private static final class TrackFetchCancelListener implements DialogInterface.OnCancelListener {
      private final Podcast16299 activity;

      TrackFetchCancelListener(Podcast16299 activity){
         this.activity = activity;
      }

      @Override
      public void onCancel(DialogInterface dialog){
         if(activity.pendingTask != null){
            activity.pendingTask.cancel(true);
         }
         activity.pendingTask = null;
         activity.trackInfoItem = null;
      }
   }

   /** Scrolls the description back to where it was before the activity was recreated. */
   private static final class ScrollRestoreRunnable implements Runnable {
      private final Podcast16299 activity;
      private final ScrollView scrollView;

      ScrollRestoreRunnable(Podcast16299 activity, ScrollView scrollView){
         this.activity = activity;
         this.scrollView = scrollView;
      }

      @Override
      public void run(){
         scrollView.scrollTo(0, activity.trackInfoScrollY);
      }
   }

   /**
    * Result of a live stream's status page. A page without stream info is remembered in
    * lastHtml, so it is not fetched again, and the dialog shows the item alone.
    */
   private static final class LiveTrackInfoListener implements TrackInfoTask.Callback {
      private final Podcast16299 activity;
      private final AudioItem item;

      LiveTrackInfoListener(Podcast16299 activity, AudioItem item){
         this.activity = activity;
         this.item = item;
      }

      @Override
      public void onTrackInfo(TrackMetadata metadata){
         if(metadata == null){
            // Recording the uri makes isNewHtml false for it, so the next request posts empty
            // metadata without fetching.
            activity.lastHtml = item.getUri();
            metadata = TrackMetadata.empty();
         }
         activity.postTrackInfo(item, metadata);
      }
   }

   /** Result of reading a file's tags; without tags the dialog shows the item alone. */
   private static final class TrackInfoListener implements TrackInfoTask.Callback {
      private final Podcast16299 activity;
      private final AudioItem item;

      TrackInfoListener(Podcast16299 activity, AudioItem item){
         this.activity = activity;
         this.item = item;
      }

      @Override
      public void onTrackInfo(TrackMetadata metadata){
         activity.postTrackInfo(item, metadata != null ? metadata : TrackMetadata.empty());
      }
   }

   /** An asset that cannot be opened shows the track info dialog from the item alone. */
   private static final class TrackInfoErrorRunnable implements Runnable {
      private final Podcast16299 activity;
      private final AudioItem item;

      TrackInfoErrorRunnable(Podcast16299 activity, AudioItem item){
         this.activity = activity;
         this.item = item;
      }

      @Override
      public void run(){
         activity.postTrackInfo(item, TrackMetadata.empty());
      }
   }

   /** The working dialog came up with no track to fetch: it is closed again. */
   private static final class NoTrackInfoRunnable implements Runnable {
      private final Podcast16299 activity;

      NoTrackInfoRunnable(Podcast16299 activity){
         this.activity = activity;
      }

      @Override
      public void run(){
         activity.removeDialog(TRACK_FETCH_DIALOG);
         Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
   }

   /** Starts the screen the intent names. */
   private static final class ActivityLauncher implements Runnable {
      private final Podcast16299 activity;
      private final Intent intent;

      ActivityLauncher(Podcast16299 activity, Intent intent){
         this.activity = activity;
         this.intent = intent;
      }

      @Override
      public void run(){
         activity.startActivity(intent);
      }
   }
}
