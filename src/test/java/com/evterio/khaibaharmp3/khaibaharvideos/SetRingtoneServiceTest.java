/*
 * Runs SetRingtoneService synchronously through Robolectric and reads back the last broadcast
 * action it sent. An asset name that isn't in the bundled folder must give the ERROR action and
 * leave no default alarm sound, and an existing one must give RINGTONE_SET and set the alarm URI.
 * The helper builds the extras the list screens send, each keyed by the service's class-name
 * prefix.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService, started with the extras the list screens send. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Every extra key and broadcast action is this prefix plus a suffix, for example P + "ERROR".
     */
    private static final String P = "com.evterio.khaibaharmp3.khaibaharvideos.SetRingtoneService.";

    @Test
    public void aBundledTrackBecomesTheAlarmSoundAndAMissingOneIsAnError()
    {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(P + "ERROR", setAlarm(app, "missing.mp3"));
        // The failing call runs first, so a null default here shows that the error changed no
        // setting.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        assertEquals(P + "RINGTONE_SET", setAlarm(app, "intro.mp3"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** Runs the service on a bundled track of Podcast16288 and gives the action it broadcast. */
    private static String setAlarm(Application app, String file)
    {
        AudioItem item = new AudioItem(file, "Introduction", "", "", "", "", 0, TrackType.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Podcast16288/podcast_playlist_538926_454869_16288")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // handleIntent runs the work on the test thread, so the broadcast is recorded by the time
        // it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Earlier calls leave their broadcasts in the list, so only the last one counts: the
        // second call sees ERROR and then RINGTONE_SET, and reads RINGTONE_SET.
        return sent.get(sent.size() - 1).getAction();
    }
}
