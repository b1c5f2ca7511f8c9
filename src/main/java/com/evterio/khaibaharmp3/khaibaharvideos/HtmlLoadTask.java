package com.evterio.khaibaharmp3.khaibaharvideos;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's host, whose body holds
 * seven comma-separated values: current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate and song title. A page that does not hold them gives a null result.
 */
final class HtmlLoadTask extends TrackInfoTask<String>
{
    HtmlLoadTask(Callback callback)
    {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls)
    {
        try
        {
            URL stream = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // The status page is only served to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try
            {
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine())
                {
                    page.append(line);
                }
            }
            finally
            {
                reader.close();
                connection.disconnect();
            }
            // The song title may hold commas itself, so it takes the rest of the line.
            String[] values = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (values.length < 7)
            {
                return null;
            }
            return new TrackMetadata(values[6].trim(), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[0].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[5].trim()));
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
