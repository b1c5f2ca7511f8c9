package stubhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stand-in for the podcasts' remote host, which can't be had here: a small HTTP server on
 * http://localhost:8765/ serving the files under stubs/files/ (feeds, audio files, pages) with a
 * content type by extension. /live.mp3 is an endless live stream of silent MP3 frames.
 * Start it from the project's root with: java stubs/stubhost/StubHost.java
 */
public final class StubHost
{
    public static final int PORT = 8765;
    public static final String URL = "http://localhost:" + PORT + "/";

    /** One silent MPEG-1 layer III frame: 32 kbps, 44.1 kHz, mono, 104 bytes. */
    private static final byte[] SILENT_FRAME = new byte[104];

    static
    {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x10;
        SILENT_FRAME[3] = (byte) 0xC4;
    }

    private static HttpServer server;

    private StubHost()
    {
    }

    public static void main(String[] args) throws IOException
    {
        start();
        System.out.println("Stub host serving " + new File("stubs/files").getAbsolutePath() + " on " + URL);
    }

    public static synchronized void start() throws IOException
    {
        if (server == null)
        {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            server.createContext("/", StubHost::serve);
            // A thread per request, so a live stream does not hold up the other requests.
            server.setExecutor(Executors.newCachedThreadPool(runnable ->
            {
                Thread thread = new Thread(runnable, "stub-host");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
    }

    public static synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            server = null;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody())
        {
            if (path.equals("/live.mp3"))
            {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 0);
                while (true)
                {
                    out.write(SILENT_FRAME);
                    out.flush();
                    sleep(26);
                }
            }
            File file = new File("stubs/files", path);
            if (path.contains("..") || !file.isFile())
            {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, file.length());
            Files.copy(file.toPath(), out);
        }
    }

    private static String contentType(String name)
    {
        if (name.endsWith(".mp3"))
        {
            return "audio/mpeg";
        }
        if (name.endsWith(".html"))
        {
            return "text/html; charset=utf-8";
        }
        if (name.endsWith(".xml"))
        {
            return "application/rss+xml; charset=utf-8";
        }
        if (name.endsWith(".txt"))
        {
            return "text/plain; charset=utf-8";
        }
        return "application/octet-stream";
    }

    private static void sleep(long millis) throws IOException
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new IOException(e);
        }
    }
}
