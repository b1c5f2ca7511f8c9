/*
 * Turns the audio cache service's broadcasts into updates on the playlist screen it holds. A
 * status change redraws the rows, and a deletion of one of this playlist's tracks or an error
 * message shows a toast. When this screen's cache file has loaded, a cache refresh starts. A
 * finished or already cached download that asked for autoplay starts that track in the audio
 * service. The screen registers the receiver in onStart and unregisters it in onStop, so it only
 * acts while the screen is started.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast16299$AudioCacheServiceReceiver extends BroadcastReceiver
{
   /**
    * Screen whose adapter, playlist and audio service the broadcasts act on. These are read when
    * each broadcast arrives, so a null playlist or service is checked there and not here.
    */
   final Podcast16299 activity;

   public Podcast16299$AudioCacheServiceReceiver(Podcast16299 activity)
   {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
         BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
         if (adapter != null)
            adapter.notifyDataSetChanged();
      }
      else if ((!"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action)) && (!"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
         // Every action except STATUS_CHANGE, DOWNLOADED and ALREADY_IN_CACHE ends up here. Those
         // last two fall through to the final else.
         if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
            // indexOfUri returns -1 for uris outside this playlist, so other tracks' deletions
            // stay silent.
            if ((fromUri != null) && (fromUri.length() > 0) && (this.activity.playlist != null) && (this.activity.playlist.indexOfUri(fromUri) != -1))
               Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
         }
         else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action))
         {
            String fileName = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
            // Only the cache file this screen asks for when the cache service connects counts.
            // LOADED broadcasts for other files, or with no file name, are ignored.
            if ((fileName != null) && (fileName.equals("Podcast16299_cache.dat")))
            {
               // The refresh starts before the rows redraw, and startCacheRefresh cancels any
               // refresh that is already running.
               this.activity.startCacheRefresh();
               BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
         else if ((!"com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.CANCELLED".equals(action)) && ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)))
         {
            // A missing or empty message shows nothing.
            String errorMessage = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
            if ((errorMessage != null) && (errorMessage.length() > 0))
               Toast.makeText(this.activity, errorMessage, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         // This branch is reached for DOWNLOADED and ALREADY_IN_CACHE. The download's source uri
         // picks the track, and a uri that is not in this playlist gives -1, so nothing plays.
         String fromUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
         if ((fromUri != null) && (fromUri.length() > 0))
         {
            int trackIndex;
            if (this.activity.playlist != null)
               trackIndex = this.activity.playlist.indexOfUri(fromUri);
            else
               trackIndex = -1;
            // Item was queued for download and play; play it now
            if ((trackIndex != -1) && (intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false)))
            {
               // A bound service gets this playlist before the PLAY intent, so the track index
               // refers to this playlist's items. Without a bound service the intent is still
               // sent, and the bind below follows it.
               if (this.activity.audioService != null)
               {
                  this.activity.audioService.setPlaylist(this.activity.playlist);
                  this.activity.audioService.refresh();
                  AudioService service = this.activity.audioService;
                  service.setActive(true);
               }
               Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, this.activity, AudioService.class);
               playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", trackIndex);
               // Player type 2 is the same value that the screen's own play and bind intents send.
               playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
               this.activity.startService(playIntent);
               // bindAudioService does nothing when the service is already bound or a bind is
               // pending.
               this.activity.bindAudioService();
            }
         }
      }
   }
}
