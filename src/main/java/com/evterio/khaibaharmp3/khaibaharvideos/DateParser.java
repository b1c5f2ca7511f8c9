package com.evterio.khaibaharmp3.khaibaharvideos;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the dates found in podcast feeds and track data: RFC 822 dates of RSS pubDate
 * ("Tue, 10 Jun 2014 04:00:00 GMT", "... +0000"), ISO 8601 dates and plain years ("2014").
 */
public final class DateParser
{
    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm Z",
        "EEE, d MMM yyyy HH:mm z",
        "d MMM yyyy HH:mm:ss Z",
        "d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy",
        "d MMM yyyy",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy-MM",
        "yyyy"
    };

    private DateParser()
    {
    }

    /** The date, or null when the string is null or in none of the known forms. */
    public static Date parse(String text)
    {
        if (text == null)
        {
            return null;
        }
        String s = text.trim();
        for (String pattern : PATTERNS)
        {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            // Dates without a zone are read as UTC, so they do not move with the device zone.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            if (date != null && position.getIndex() == s.length())
            {
                return date;
            }
        }
        return null;
    }
}
