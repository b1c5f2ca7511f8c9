/*
 * Checks the launcher list and the preferences screen under Robolectric. The first test reads
 * MainActivity's list adapter and clicks a row, expecting the started activity to be the class at
 * the same position in ActionBarHelper.SECTION_CLASSES. The second sets the DEFAULT_PLAY_MODE list
 * preference and checks that the summary, PodcastPreferences.getDefaultPlayMode and the stored
 * string all follow it.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void launcherListsTheSectionsAndOpensTheOneClicked()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.getListView();
        // 26 rows, from "Podcast 16288" at position 0 to "Website 345040" at position 25.
        assertEquals(26, list.getAdapter().getCount());
        assertEquals("Podcast 16288", list.getAdapter().getItem(0));
        assertEquals("Website 345040", list.getAdapter().getItem(25));

        // Position and id are both 13; the assertion ties row 13 to index 13 of SECTION_CLASSES,
        // so the list and that array have to stay in the same order.
        list.performItemClick(null, 13, 13);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ActionBarHelper.SECTION_CLASSES[13], started.getComponent().getClassName());
    }

    @Test
    public void preferencesShowAndSaveTheDefaultPlayMode()
    {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        ListPreference mode = (ListPreference) controller.get().findPreference("DEFAULT_PLAY_MODE");
        // With nothing saved yet, the summary shows the Stream entry and getDefaultPlayMode gives
        // STREAM.
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(controller.get()));

        // The stored value is the raw "DOWNLOAD", while the summary shows its entry label
        // "Download".
        mode.setValue("DOWNLOAD");
        assertEquals("Download", mode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(controller.get()));
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(controller.get())
                .getString("DEFAULT_PLAY_MODE", null));
    }
}
