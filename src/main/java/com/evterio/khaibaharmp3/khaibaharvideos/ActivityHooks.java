package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad and analytics service the screens report to: the lifecycle hooks do
 * nothing, no ad is placed, and the launch hook runs its runnable at once.
 */
public final class ActivityHooks
{
    private ActivityHooks()
    {
    }

    public static void onCreate(Activity activity)
    {
    }

    public static void attachAds(Activity activity, LinearLayout container, AdPlacement placement)
    {
    }

    public static void attachAds(Activity activity, LinearLayout container)
    {
        attachAds(activity, container, AdPlacement.NONE);
    }

    public static void onStart(Activity activity)
    {
    }

    public static void onResume(Activity activity)
    {
    }

    public static void onPause(Activity activity)
    {
    }

    public static void onStop(Activity activity)
    {
    }

    public static void onDestroy(Activity activity)
    {
    }

    public static void onRestart()
    {
    }

    public static void onBackPressed(Activity activity)
    {
    }

    public static void launch(Activity activity, Runnable launch)
    {
        launch.run();
    }
}
