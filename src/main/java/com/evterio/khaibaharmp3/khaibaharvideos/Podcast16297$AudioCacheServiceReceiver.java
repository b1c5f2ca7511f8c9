/*
 * Relays the cache service's broadcasts to the podcast list screen it was built with. A status
 * change redraws the list. A finished or already-cached download of a track in the current
 * playlist hands the playlist to the bound player and starts playback at that track, but only when
 * the broadcast asks for autoplay. Deleting a playlist track shows a notice. Loading this screen's
 * own cache file starts the activity's cache check and redraws the list. A non-empty error message
 * is shown as a toast.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/** Broadcast receiver that listens for AudioCacheService intents */
public class Podcast16297$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The screen whose list, playlist and player this receiver reads and drives; onStart builds a
     * new receiver each time it registers one.
     */
    final Podcast16297 activity;

    public Podcast16297$AudioCacheServiceReceiver(Podcast16297 activity) {
      this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String uri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          // -1 stands for both "no playlist yet" and "URI not in the playlist", so either case
          // skips playback.
          int trackIndex = -1;
          if (this.activity.playlist != null) {
            trackIndex = this.activity.playlist.indexOfUri(uri);
          }

          if (trackIndex != -1) {
            boolean autoPlay = intent.getBooleanExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.AUTOPLAY", false);
            if (autoPlay) {
              // Without a bound player, the handoff of the playlist is skipped but the PLAY intent
              // below still starts the service.
              if (this.activity.audioService != null) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                this.activity.audioService.setActive(true);
              }

              Intent playIntent = new Intent("com.evterio.khaibaharmp3.khaibaharvideos.audio.action.PLAY", null, this.activity, AudioService.class);
              playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.TRACK_INDEX", trackIndex);
              // Player type 2 is the same value that bindAudioService and onClick send to the
              // player.
              playIntent.putExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.PLAYER_TYPE", 2);
              this.activity.startService(playIntent);
              // Binding after the start lets the service connection sync the playlist if the
              // player was not bound yet; bindAudioService does nothing while a binding is already
              // made or pending.
              this.activity.bindAudioService();
            }
          }
        }
      } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.DELETED".equals(action)) {
        String deletedUri = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FROM_URI");
        // Deletions of URIs that are not in the current playlist are ignored without a message.
        if (deletedUri != null && deletedUri.length() > 0 && this.activity.playlist != null
            && this.activity.playlist.indexOfUri(deletedUri) != -1) {
          Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        }
      } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.FILENAME");
        // The LOADED broadcast names the file that was loaded, and only the file that
        // AudioCacheConnection requests for this screen starts the check.
        if (filename != null && filename.equals("Podcast16297_cache.dat")) {
          // startCacheLoad cancels a check that is still running before it starts a new one.
          this.activity.startCacheLoad();

          BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.evterio.khaibaharmp3.khaibaharvideos.AudioCache.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.evterio.khaibaharmp3.khaibaharvideos.extra.ERROR_MESSAGE");
        // A missing or empty message produces no toast.
        if (message != null && message.length() > 0) {
          Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
        }
      }

    }
  }
