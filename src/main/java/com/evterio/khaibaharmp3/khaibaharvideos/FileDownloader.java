/*
 * Runs each start intent's download on one background thread, so requests queue in arrival order
 * while onStartCommand returns at once. The pending counter rises in onStartCommand and falls in a
 * handler post after each download, both on the main thread, and the service stops itself when it
 * reaches zero. A CANCEL only writes cancelUrl, which the copy loop on the worker checks after
 * every read. currentUrl and cancelUrl are volatile because the main thread and the worker share
 * them.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, and reports through FileDownloader
 * broadcasts: DOWNLOADING when the transfer starts, PROGRESS while it runs, then DOWNLOADED (with
 * AUTOPLAY echoed), CANCELLED or ERROR. Answers of an UNACCEPTABLE_MIME_TYPES type are refused,
 * and an existing TO_PATH is replaced only with OVERWRITE. The CANCEL action stops the running
 * download of its FROM_URI.
 */
public class FileDownloader extends Service
{
    /**
     * Joined to every action, broadcast and extra name, so senders and receivers must build the
     * same strings.
     */
    private static final String PREFIX = "com.evterio.khaibaharmp3.khaibaharvideos.";

    /**
     * A single thread means a second download waits until the first has ended.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler();
    /** Uri of the download in progress, and the uri a CANCEL asked to stop. */
    private volatile String currentUrl;
    private volatile String cancelUrl;
    /**
     * Count of download intents accepted but not yet finished; it is only read and written on the
     * main thread, so it needs no lock.
     */
    private int pending;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction()))
        {
            String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            // Only the running download can be cancelled: a CANCEL for a uri still queued or
            // already finished changes nothing, and that queued download still runs.
            if (url != null && url.equals(currentUrl))
            {
                cancelUrl = url;
            }
            // With nothing pending, only this CANCEL start kept the service up, so it stops again.
            if (pending == 0)
            {
                stopSelf(startId);
            }
        }
        else if (intent != null)
        {
            pending++;
            worker.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    download(intent);
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Example: two intents make pending 2; the first finish leaves 1, the
                            // second 0, and only then does the service stop.
                            if (--pending == 0)
                            {
                                stopSelf();
                            }
                        }
                    });
                }
            });
        }
        // If the process is killed, queued downloads are not delivered again.
        return START_NOT_STICKY;
    }

    private void download(Intent intent)
    {
        String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false);
        ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
        // A missing path leaves target null, which the check below turns into an ERROR broadcast.
        File target = toPath != null ? new File(toPath) : null;
        // Set before connecting, so a CANCEL that arrives while the connection opens already
        // matches.
        currentUrl = url;
        HttpURLConnection connection = null;
        boolean opened = false;
        try
        {
            if (url == null || target == null)
            {
                throw new IOException("No uri or target path");
            }
            // Throwing here leaves opened false, so the catch keeps the existing file.
            if (target.exists() && !overwrite)
            {
                throw new IOException(target.getName() + " already exists");
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so refused types must be
            // listed in lower case; a missing header gives "".
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            if (refused != null && refused.contains(mimeType))
            {
                throw new IOException("Refused content type " + mimeType);
            }
            // An unknown length (-1) becomes 0, so a TOTAL_BYTES of 0 means the size is not known.
            long total = Math.max(connection.getContentLength(), 0);
            Intent downloading = broadcast("DOWNLOADING", url);
            downloading.putExtra(PREFIX + "extra.TO_PATH", toPath);
            sendBroadcast(downloading);
            long done = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            // From here on any failure deletes the target, since it may hold part of the file.
            opened = true;
            OutputStream out = new FileOutputStream(target);
            try
            {
                byte[] buffer = new byte[8192];
                // Cancellation is checked after each read; the chunk just read when it is seen is
                // not written.
                for (int n; (n = in.read(buffer)) != -1 && !url.equals(cancelUrl); )
                {
                    out.write(buffer, 0, n);
                    done += n;
                    // PROGRESS at most every 250 ms, so receivers are not flooded.
                    if (SystemClock.uptimeMillis() - reported >= 250)
                    {
                        reported = SystemClock.uptimeMillis();
                        Intent progress = broadcast("PROGRESS", url);
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        sendBroadcast(progress);
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            // A cancel seen only after the last read still counts: the complete file is deleted
            // and CANCELLED is sent instead of DOWNLOADED.
            if (url.equals(cancelUrl))
            {
                target.delete();
                sendBroadcast(broadcast("CANCELLED", url));
            }
            else
            {
                Intent downloaded = broadcast("DOWNLOADED", url);
                downloaded.putExtra(PREFIX + "extra.TO_PATH", toPath);
                downloaded.putExtra(PREFIX + "extra.AUTOPLAY", autoplay);
                sendBroadcast(downloaded);
            }
        }
        catch (IOException e)
        {
            // A partly written file is not kept; an existing file kept without OVERWRITE is.
            if (opened)
            {
                target.delete();
            }
            Intent error = broadcast("ERROR", url);
            // Some exceptions carry no message, so the exception's own text is sent then.
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            sendBroadcast(error);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
            // Cleared here so a later CANCEL of this uri cannot match a download that has ended,
            // and a stale cancelUrl cannot stop a later download of the same uri.
            currentUrl = null;
            if (url != null && url.equals(cancelUrl))
            {
                cancelUrl = null;
            }
        }
    }

    private static Intent broadcast(String name, String url)
    {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.FROM_URI", url);
        return intent;
    }

    @Override
    public void onDestroy()
    {
        // Stops the worker and drops queued downloads, which then send no broadcast at all.
        worker.shutdownNow();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound.
        return null;
    }
}
