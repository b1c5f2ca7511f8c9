package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives back the audio focus for AudioService, and tells it when another app takes
 * the focus or gives it back.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service)
    {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(int streamType)
    {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus()
    {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            service.onGainedAudioFocus();
        }
        else
        {
            // A transient loss that allows ducking lets the track go on, quieter.
            service.onLostAudioFocus(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        }
    }
}
