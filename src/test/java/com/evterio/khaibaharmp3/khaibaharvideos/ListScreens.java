/*
 * Opens podcast list screens from the launcher with a real AudioService and AudioCacheService that
 * answer bindService. runServices() drains the started-service queue: playlist manager requests
 * run at once on the test thread, and every other start is kept in started for checks. open() and
 * contextMenu() call runServices() after each step. By then the screen's list and the broadcasts
 * that follow have run, and the intents the screen sent can be read through lastStarted().
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a podcast list screen from the launcher with AudioService and AudioCacheService bound,
 * runs the playlist manager requests it sends, and keeps every other service start it makes.
 */
final class ListScreens
{
    static final String P = "com.evterio.khaibaharmp3.khaibaharvideos.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once and returned for every bind with the AudioCache START intent.
     */
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    final AudioService player;
    /** Service starts other than the playlist manager's, oldest first. */
    final List<Intent> started = new ArrayList<Intent>();

    ListScreens()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new CacheBinder(cache));
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        player = Robolectric.buildService(AudioService.class, start).create().get();
        shadow.setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), player.onBind(start.putExtra(P + "extra.PLAYER_TYPE", 2)));
    }

    /** Clicks the screen's section in the launcher and starts the screen it opens. */
    <T extends Activity> T open(Class<T> type)
    {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // Clicks the launcher row whose index ActionBarHelper gives for this screen class, and
        // checks the launcher starts exactly that class.
        shadowOf(launcher.getListView()).performItemClick(ActionBarHelper.getTitleIndex(app, type.getName()));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the playlist manager requests the new screen sent, so its list is filled before the
        // caller looks.
        runServices();
        return screen;
    }

    /**
     * Runs the playlist manager requests as its worker thread would, with the broadcasts that
     * follow, until none is left.
     */
    void runServices()
    {
        // Runs posted work first, so that any service starts it makes are queued before the loop
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            String name = intent.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager"))
            {
                try
                {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
                            .create().handleIntent();
                }
                catch (ClassNotFoundException e)
                {
                    // An unloadable manager class fails the test instead of being skipped.
                    throw new AssertionError(e);
                }
            }
            else
            {
                started.add(intent);
            }
            // Delivers the broadcasts each request causes; any service starts they make join the
            // queue and are drained by this same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The last start of this service, or null. */
    Intent lastStarted(Class<?> service)
    {
        // Drains pending starts first, so a start the last action made is included.
        runServices();
        for (int i = started.size() - 1; i >= 0; i--)
        {
            if (service.getName().equals(started.get(i).getComponent().getClassName()))
            {
                return started.get(i);
            }
        }
        return null;
    }

    /** The titles the list's rows show. */
    static List<String> titles(ListView list)
    {
        List<String> titles = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses a row and picks the context menu entry with this text. */
    void contextMenu(ListView list, int position, int entry)
    {
        // Creates the list's child views, which the long-press below needs.
        shadowOf(list).populateItems();
        // getChildAt counts only visible rows, so the adapter position is shifted by the first
        // visible one.
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        // Here the context menu shows as the latest AlertDialog, whose rows are MenuItems.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        // entry is a string resource id, and matching is on its text in the current locale.
        String text = app.getString(entry);
        for (int i = 0; i < entries.getCount(); i++)
        {
            if (text.equals(((MenuItem) entries.getItem(i)).getTitle().toString()))
            {
                shadowOf(menu).clickOnItem(i);
                runServices();
                return;
            }
        }
        // Fails when no row has the text, rather than picking nothing.
        throw new AssertionError("no context menu entry " + text);
    }
}
