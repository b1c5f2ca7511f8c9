package com.evterio.khaibaharmp3.khaibaharvideos;

import android.media.MediaPlayer;

/**
 * The transport controls of AudioService's MediaPlayer: an action is allowed only while the
 * player holds a prepared track, and seeking only when that track has a length (not a live
 * stream).
 */
final class MediaControls
{
    private final AudioService service;
    private final MediaPlayer mediaPlayer;

    MediaControls(AudioService service, MediaPlayer mediaPlayer)
    {
        this.service = service;
        this.mediaPlayer = mediaPlayer;
    }

    boolean supports(MediaAction action)
    {
        return service.isPrepared() && (action != MediaAction.SEEK_TO || mediaPlayer.getDuration() > 0);
    }

    /** Position in ms. */
    void seekTo(int position)
    {
        mediaPlayer.seekTo(position);
    }
}
