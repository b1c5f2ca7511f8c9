/*
 * Checks every Website section, found by ".Website" in ActionBarHelper.SECTION_CLASSES. The first
 * test opens each one from the launcher as a user would, then drives the WebView's shadow and
 * clients through refresh, links, mailto, downloads, alerts and Back. The second test starts each
 * one directly with a NAVIGATION_PAGE extra and checks which URL loads. The helpers build the
 * activity the launcher's intent names, resolving it by reflection, and send Back as a key press
 * and release followed by draining the main looper.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest
{
    /**
     * Extra naming the page to open, appended to the screen's asset folder.
     */
    private static final String NAVIGATION_PAGE = "com.evterio.khaibaharmp3.khaibaharvideos.NAVIGATION_PAGE";

    /** Starts the screen the launcher opens for a list position. */
    private static Activity openFromLauncher(int position)
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.getListView();
        list.performItemClick(null, position, position);
        Intent started = shadowOf(main).getNextStartedActivity();
        // Robolectric only records the launcher's intent, so the activity has to be built from it
        // here.
        return start(started);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent)
    {
        try
        {
            // The class name comes from the intent; if no such class exists, the test fails with
            // an AssertionError instead of a checked exception.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    private static void back(Activity activity)
    {
        // A full press is sent, down and then up, as a device sends it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling the main looper runs whatever the key posted, so the next assertion sees the
        // finishing state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyWebsiteOpensFromTheLauncherWithItsPageRefreshAndBack() throws Exception
    {
        int websites = 0;
        for (int position = 0; position < ActionBarHelper.SECTION_CLASSES.length; position++)
        {
            if (!ActionBarHelper.SECTION_CLASSES[position].contains(".Website"))
            {
                continue;
            }
            websites++;
            // Each website is opened from a new launcher, so no state carries over from the
            // previous one.
            Activity activity = openFromLauncher(position);
            String name = activity.getClass().getSimpleName();
            WebView webView = (WebView) activity.findViewById(R.id.webView1);
            ShadowWebView web = shadowOf(webView);
            assertEquals(name, "file:///android_asset/" + name + "/index.html", web.getLastLoadedUrl());
            // Opening the asset shows the page really is bundled, not only that its URL was
            // requested; a missing file throws and fails the test.
            activity.getAssets().open(name + "/index.html").close();

            // The refresh item reloads; it holds the spinner while a page loads.
            Menu menu = new RoboMenu(activity);
            // Filling a RoboMenu gives a real refresh item to pass to onOptionsItemSelected.
            activity.onCreateOptionsMenu(menu);
            MenuItem refresh = menu.findItem(R.id.refresh);
            assertTrue(activity.onOptionsItemSelected(refresh));
            // Exactly one reload, because each activity has its own new WebView.
            assertEquals(1, web.getReloadInvocations());
            web.getWebViewClient().onPageStarted(webView, "file:///android_asset/" + name + "/index.html", null);
            assertNotNull(name, refresh.getActionView());
            web.getWebChromeClient().onProgressChanged(webView, 100);
            // onPageStarted puts an action view on the refresh item, and progress 100 removes it.
            assertNull(name, refresh.getActionView());

            // A link loads in the WebView, even one with an "@" in it; a mailto link goes to an email app.
            String link = "file:///android_asset/" + name + "/index.html?from=someone@example.com";
            // True means the client handled the link itself and loaded it in the same WebView.
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, link));
            assertEquals(link, web.getLastLoadedUrl());
            web.getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:someone@example.com");
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            // The chooser wraps the email intent in EXTRA_INTENT, and the address after "mailto:"
            // becomes the first EXTRA_EMAIL entry.
            Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("someone@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

            // A download goes to another app; a JavaScript alert shows as a dialog.
            web.getDownloadListener().onDownloadStart("file:///android_asset/a.mp3", null, null, "audio/mpeg", 1);
            // The download is passed on as an ACTION_VIEW intent for the same URL.
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("file:///android_asset/a.mp3", view.getDataString());
            assertTrue(web.getWebChromeClient().onJsAlert(webView, link, "Hello", null));
            // The alert counts as handled, and it is the latest dialog, now showing.
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

            // Back walks the page history first, then leaves.
            web.pushEntryToHistory("file:///android_asset/" + name + "/index.html");
            // With two entries, the first Back calls goBack and leaves the activity open; the
            // second Back then finishes it.
            web.pushEntryToHistory("file:///android_asset/" + name + "/index.html#top");
            back(activity);
            assertEquals(1, web.getGoBackInvocations());
            assertFalse(name, activity.isFinishing());
            back(activity);
            assertTrue(name, activity.isFinishing());
        }
        // 14 of the 26 launcher sections are websites; the count fails if a section stops matching
        // ".Website".
        assertEquals(14, websites);
    }

    @Test
    public void navigationPageLoadsTheBundledPageItNamesUnlessItLeavesTheFolder()
    {
        for (String className : ActionBarHelper.SECTION_CLASSES)
        {
            if (!className.contains(".Website"))
            {
                continue;
            }
            String folder = "file:///android_asset/" + className.substring(className.lastIndexOf('.') + 1);
            Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), className);
            // The page keeps its leading slash, so "/index.html#top" loads folder +
            // "/index.html#top".
            Activity activity = start(intent.putExtra(NAVIGATION_PAGE, "/index.html#top"));
            assertEquals(folder + "/index.html#top", shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
            // 345026 checks the page stays under its folder, 345037 and 345040 that it doesn't climb
            // out with ".."; a page they reject falls back to the start page.
            String[] rejected = className.endsWith("345026") ? new String[] {"/../Website345000/index.html", "0/index.html"}
                    : className.endsWith("345037") || className.endsWith("345040") ? new String[] {"/../Website345000/index.html"}
                    : new String[0];
            for (String page : rejected)
            {
                // The same intent is reused and its extra replaced. For example, "0/index.html"
                // under Website345026 would give Website3450260/index.html, a folder beside its
                // own, so 345026 has to reject it.
                activity = start(intent.putExtra(NAVIGATION_PAGE, page));
                String loaded = shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
                // A rejected page falls back to folder + "/index.html", with no part of the
                // rejected suffix.
                assertEquals(className + page, folder + "/index.html", loaded);
            }
        }
    }
}
