/*
 * Shows the podcast settings screen from an XML resource, keeps each list preference's summary
 * showing its chosen entry, and exposes the stored default play mode to other code. The change
 * listener is registered on the default shared preferences in onResume and removed in onPause, so
 * summaries update only while the screen is in the foreground. onResume also sets the play mode
 * summary once, so a value changed while the screen was away is shown on return.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Shows the podcast preferences and keeps the list summaries up to date.
 */
public class PodcastPreferences extends SherlockPreferenceActivity
                                implements SharedPreferences.OnSharedPreferenceChangeListener
{

    // the list preference for the default play mode preference
    private ListPreference playModePreference = null;

    /**
     * Reads DEFAULT_PLAY_MODE from the default shared preferences, falling back to STREAM when
     * unset; the stored value must be a PlayMode constant name, since valueOf throws otherwise.
     */
    public static PlayMode getDefaultPlayMode(Context context)
    {
        PlayMode defaultMode = PlayMode.STREAM;

        // get the global shared preferences
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs != null)
        {
            defaultMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }

        return defaultMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // load the preferences xml file
        addPreferencesFromResource(R.xml.podcast_prefs);


        ActionBar actionBar = this.getSupportActionBar();
        // set the up navigation option
        if (actionBar != null)
        {
            ActionBarHelper.setupActionBar(actionBar, true, R.style.AppTheme);
            ActionBarHelper.setTitle(actionBar, this.getString(R.string.app_name));

            // turn off the home button
            actionBar.setHomeButtonEnabled(false);
        }

        // Kept for onResume, which dereferences it and its entry, so the key must exist in
        // podcast_prefs with a selected value.
        this.playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Setup the initial values
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());

        // get the global shared preferences
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefs != null)
        {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key)
    {
        // Called for every changed key; findPreference returns null for keys not on this screen,
        // which fails the instanceof test, so only list preferences get a new summary.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference)
        {

            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefs != null)
        {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        ActivityHooks.onStop(this);

    }
}
