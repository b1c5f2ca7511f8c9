package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Formats player times, track durations and download sizes for display. */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /** A player position or duration in milliseconds as "m:ss" (or "h:mm:ss"). */
    public static String formatTime(int millis)
    {
        return formatDuration(millis / 1000);
    }

    /** A track duration in seconds as "m:ss" (or "h:mm:ss"). */
    public static String formatDuration(int seconds)
    {
        if (seconds < 0)
        {
            seconds = 0;
        }
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** The share of a duration reached at a position, both in seconds, as a whole percent. */
    public static String formatPercent(int seconds, int durationSeconds)
    {
        if (durationSeconds <= 0)
        {
            return "0";
        }
        return String.valueOf((int) (100L * seconds / durationSeconds));
    }

    /** Download bytes scaled to kilobytes, so a ProgressBar's int does not overflow. */
    public static int toProgressUnits(long bytes)
    {
        return (int) Math.min(Integer.MAX_VALUE, bytes / 1024);
    }

    /** Fills a "Downloading %1$s of %2$s" format with readable sizes. */
    public static String formatProgress(Context context, long done, long total, String format)
    {
        return String.format(format, Formatter.formatFileSize(context, done),
                Formatter.formatFileSize(context, total));
    }

    /** Fills a "Downloading %1$s" format with a readable size, for an unknown total. */
    public static String formatProgress(Context context, long done, String format)
    {
        return String.format(format, Formatter.formatFileSize(context, done));
    }
}
