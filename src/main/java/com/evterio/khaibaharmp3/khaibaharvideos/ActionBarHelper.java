package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The table of the app's sections (activity class name and title) and the action bar and menu
 * steps that every screen shares. An index is a position in that table; -1 means none.
 */
public final class ActionBarHelper
{
    private static final String PACKAGE = "com.evterio.khaibaharmp3.khaibaharvideos.";

    static final String[] SECTION_CLASSES = {
        PACKAGE + "Podcast16288", PACKAGE + "Podcast16289", PACKAGE + "Podcast16290",
        PACKAGE + "Podcast16291", PACKAGE + "Podcast16292", PACKAGE + "Podcast16293",
        PACKAGE + "Podcast16294", PACKAGE + "Podcast16295", PACKAGE + "Podcast16296",
        PACKAGE + "Podcast16297", PACKAGE + "Podcast16298", PACKAGE + "Podcast16299",
        PACKAGE + "Website345000", PACKAGE + "Website345001", PACKAGE + "Website345002",
        PACKAGE + "Website345003", PACKAGE + "Website345011", PACKAGE + "Website345013",
        PACKAGE + "Website345015", PACKAGE + "Website345026", PACKAGE + "Website345028",
        PACKAGE + "Website345029", PACKAGE + "Website345030", PACKAGE + "Website345031",
        PACKAGE + "Website345037", PACKAGE + "Website345040",
    };

    private static final int[] SECTION_TITLES = {
        R.string.Podcast16288_activity_title, R.string.Podcast16289_activity_title,
        R.string.Podcast16290_activity_title, R.string.Podcast16291_activity_title,
        R.string.Podcast16292_activity_title, R.string.Podcast16293_activity_title,
        R.string.Podcast16294_activity_title, R.string.Podcast16295_activity_title,
        R.string.Podcast16296_activity_title, R.string.Podcast16297_activity_title,
        R.string.Podcast16298_activity_title, R.string.Podcast16299_activity_title,
        R.string.Website345000_title, R.string.Website345001_title, R.string.Website345002_title,
        R.string.Website345003_title, R.string.Website345011_title, R.string.Website345013_title,
        R.string.Website345015_title, R.string.Website345026_title, R.string.Website345028_title,
        R.string.Website345029_title, R.string.Website345030_title, R.string.Website345031_title,
        R.string.Website345037_title, R.string.Website345040_title,
    };

    private ActionBarHelper()
    {
    }

    /** Index of the section whose activity has this fully qualified class name, or -1. */
    public static int getTitleIndex(Context context, String className)
    {
        for (int i = 0; i < SECTION_CLASSES.length; i++)
        {
            if (SECTION_CLASSES[i].equals(className))
            {
                return i;
            }
        }
        return -1;
    }

    /** The section title at index, or the app name when the index is outside the table. */
    public static String getTitle(Context context, int index)
    {
        if (index < 0 || index >= SECTION_TITLES.length)
        {
            return context.getString(R.string.app_name);
        }
        return context.getString(SECTION_TITLES[index]);
    }

    /** The section index of the given screen itself. */
    public static int getSectionIndex(Context context)
    {
        return getTitleIndex(context, context.getClass().getName());
    }

    public static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int theme)
    {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setHomeButtonEnabled(true);
    }

    public static void configureActionBar(Activity activity, ActionBar actionBar, int index)
    {
        actionBar.setTitle(getTitle(activity, index));
    }

    public static void updateActionBar(ActionBar actionBar, int index)
    {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    public static void setTitle(ActionBar actionBar, int resId)
    {
        actionBar.setTitle(resId);
    }

    public static void setTitle(ActionBar actionBar, CharSequence title)
    {
        actionBar.setTitle(title);
    }

    /** The shared entries come after the screen's own; there are none besides the screen's own. */
    public static void setupMenu(MenuInflater inflater, Menu menu, boolean withPreferences)
    {
    }

    /** Home/up goes back to the launcher; every other item is left to the screen. */
    public static boolean handleMenuItem(Activity activity, MenuItem item)
    {
        if (item.getItemId() != android.R.id.home)
        {
            return false;
        }
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
        return true;
    }
}
