/*
 * Turns the audio cache service's broadcasts into updates on the Podcast16291 list screen. A
 * status change redraws the rows. A finished or already-cached download of a track in this
 * playlist, if it was asked for with autoplay, hands the playlist to the player and starts that
 * track. A deletion of one of this playlist's files shows a toast. A loaded cache file for this
 * screen restarts the cache load task, and error messages appear as toasts. The activity registers
 * it in onStart and unregisters it in onStop, so broadcasts reach it only while the screen is
 * started.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast16291$AudioCacheServiceReceiver extends BroadcastReceiver
{
 /**
  * The screen whose list, playlist, player service and cache task this receiver reads and changes;
  * registerReceiver without a handler delivers onReceive on that activity's main thread.
  */
 final Podcast16291 activity;
 public Podcast16291$AudioCacheServiceReceiver(Podcast16291 activity)
 {
  super();
  this.activity = activity;
 }

 @Override
 public void onReceive(Context context, Intent intent)
 {
  String action = intent.getAction();
  if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
   // The adapter draws each row's cache state, so a status change needs only a redraw, not a new
   // adapter; before bindListAdapter has run the adapter is null and the redraw is skipped.
   BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
   if (adapter != null) {
    adapter.notifyDataSetChanged();
   }
  } else if (("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
   String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
   if ((uri != null) && (uri.length() > 0)) {
    // -1 stands for not found, as the check below reads it, and is also used when there is no
    // playlist yet, so downloads of tracks outside this list never start playback here.
    int trackIndex = this.activity.playlist == null ? -1 : this.activity.playlist.indexOfUri(uri);
    // Only downloads requested with AUTOPLAY true play on arrival; the download-only menu action
    // sends false, and a missing extra counts as false.
    if ((trackIndex != -1) && (intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false))) {
     // When the player is bound it gets this playlist first, so the TRACK_INDEX sent below points
     // into the same list.
     if (this.activity.playerService != null) {
      this.activity.playerService.setPlaylist(this.activity.playlist);
      this.activity.playerService.refresh();
      this.activity.playerService.setActive(true);
     }
     // The PLAY intent goes out even when the player is not bound yet: startService creates the
     // service, and bindPlayerService then connects, after which PlayerConnection hands over the
     // playlist.
     Intent startPlayIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, this.activity, AudioService.class);
     startPlayIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", trackIndex);
     startPlayIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
     this.activity.startService(startPlayIntent);
     this.activity.bindPlayerService();
    }
   }
  } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action)) {
   String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
   if ((uri != null) && (uri.length() > 0) && (this.activity.playlist != null)) {
    int trackIndex = this.activity.playlist.indexOfUri(uri);
    // The toast appears only when the deleted URI is in this playlist.
    if (trackIndex != -1)
     Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
   }
  } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action)) {
   String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
   // Only this screen's own cache file counts; the name is the one CacheConnection requests, and
   // LOADED broadcasts for other files are ignored.
   if ((filename != null) && (filename.equals("Podcast16291_cache.dat"))) {
    // A load still running is cancelled first, so the newer load takes its place.
    if (this.activity.cacheLoadTask != null) {
     this.activity.cacheLoadTask.cancel(true);
    }
    this.activity.cacheLoadTask = new Podcast16291.CacheLoadTask(this.activity);
    if (this.activity.cacheLoadTask != null) {
     this.activity.cacheLoadTask.execute(new Void[0]);
    }
    BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
    if (adapter != null) {
     adapter.notifyDataSetChanged();
    }
   }
  } else if (!"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action)) {
   if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)) {
    String message = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
    if ((message != null) && (message.length() > 0))
     Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
   }
  }
 }
}
