/*
 * Collects playlist fields through chained setters that each return this, then turns them into a
 * Playlist in build(). build() walks the file array index by index. Each entry either becomes a
 * single AudioItem or, for a feed on the manager side, is passed through readFeed and parseFeed,
 * which append tracks to the same list. A volatile TaskState records progress: PENDING until build
 * starts, RUNNING during it, then FINISHED or FAILED. cancel() may set CANCELLED from another
 * thread, and build checks it before each entry, during feed parsing and before creating the
 * playlist.
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds playlists. A screen builds its playlist with new PlaylistExpander(context), the folder,
 * the modes and the episode screen, and optionally the four track arrays (files, titles,
 * descriptions, types); feed entries then stay unexpanded. A playlist manager builds with
 * new PlaylistExpander(id, name), copies the old playlist's fields, adds the four arrays with
 * withResources and calls build() on its worker thread: each "feed" entry is fetched over HTTP
 * and replaced by one remote track per RSS item that has an enclosure.
 */
public class PlaylistExpander
{
    /**
     * Used for both the connect and the read timeout of each feed request, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Volatile because cancel() writes it from a thread other than the one running build(), and
     * each isCancelled() check must see the latest value.
     */
    private volatile TaskState state = TaskState.PENDING;

    /**
     * These descriptive fields stay null unless set; Playlist.setInfo and setEpisodeActivity turn
     * null into "", so an unset field comes out empty in the built playlist.
     */
    private String id;
    private String name;
    private String title;
    private String description;
    private String link;
    private String image;
    private String category;
    private String basePath;
    private String options;
    private String metadata;
    private String source;
    private String kind;
    private String flags;
    private String createdDate;
    private String modifiedDate;
    private String episodeActivity;
    /**
     * Same defaults as a new Playlist, so leaving a mode unset changes nothing.
     */
    private ExpandMode expandMode = ExpandMode.MANUAL;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Empty until withResources or setTracks is called; without them build() produces only the
     * withTracks tracks. files sets the entry count, and at() pads shorter titles, descriptions or
     * types arrays with "".
     */
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] types = new String[0];
    /** Only the screen side leaves feed entries as they are. */
    private boolean expandFeeds;

    /**
     * The context is not kept. expandFeeds stays false and id stays null until setFolder; Playlist
     * turns a null id into "".
     */
    public PlaylistExpander(Context context)
    {
    }

    /**
     * The manager-side builder: feed entries are fetched and expanded in build().
     */
    public PlaylistExpander(String id, String name)
    {
        this.id = id;
        this.name = name;
        this.expandFeeds = true;
    }

    /** Sets the playlist id, which is also the asset folder of its bundled tracks. */
    public PlaylistExpander setFolder(String folder)
    {
        this.id = folder;
        return this;
    }

    /** Takes the tracks from four index-aligned string-array resources. */
    public PlaylistExpander setTracks(Context context, int filesRes, int titlesRes,
            int descriptionsRes, int typesRes)
    {
        Resources resources = context.getResources();
        // The resources are read now, on the calling thread, not in build().
        return withResources(resources.getStringArray(filesRes),
                resources.getStringArray(titlesRes), resources.getStringArray(descriptionsRes),
                resources.getStringArray(typesRes));
    }

    public PlaylistExpander setExpandMode(ExpandMode expandMode)
    {
        this.expandMode = expandMode;
        return this;
    }

    public PlaylistExpander setShuffleMode(ShuffleMode shuffleMode)
    {
        this.shuffleMode = shuffleMode;
        return this;
    }

    public PlaylistExpander setRepeatMode(RepeatMode repeatMode)
    {
        this.repeatMode = repeatMode;
        return this;
    }

    /** The fully-qualified class name of the episode screen. */
    public PlaylistExpander setEpisodeActivity(String episodeActivity)
    {
        this.episodeActivity = episodeActivity;
        return this;
    }

    /** The four track arrays, already read from the resources, index by index. */
    public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions,
            String[] types)
    {
        // The arrays are kept as given, not copied, so changes made to them before build() show up
        // in the playlist.
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    /** Tracks that come before those of the arrays. */
    public PlaylistExpander withTracks(List<AudioItem> tracks)
    {
        if (tracks != null)
        {
            // Null is ignored and repeated calls append. build() copies this list before adding to
            // it, so calling build() again does not duplicate the array or feed tracks.
            this.tracks.addAll(tracks);
        }
        return this;
    }

    public PlaylistExpander setTitle(String title)
    {
        this.title = title;
        return this;
    }

    public PlaylistExpander setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public PlaylistExpander link(String link)
    {
        this.link = link;
        return this;
    }

    public PlaylistExpander setImage(String image)
    {
        this.image = image;
        return this;
    }

    public PlaylistExpander setCategory(String category)
    {
        this.category = category;
        return this;
    }

    public PlaylistExpander withBasePath(String basePath)
    {
        this.basePath = basePath;
        return this;
    }

    public PlaylistExpander withOptions(String options)
    {
        this.options = options;
        return this;
    }

    public PlaylistExpander withMetadata(String metadata)
    {
        this.metadata = metadata;
        return this;
    }

    public PlaylistExpander withSource(String source)
    {
        this.source = source;
        return this;
    }

    public PlaylistExpander withName(String name)
    {
        this.name = name;
        return this;
    }

    public PlaylistExpander withKind(String kind)
    {
        this.kind = kind;
        return this;
    }

    public PlaylistExpander withFlags(String flags)
    {
        this.flags = flags;
        return this;
    }

    public PlaylistExpander setCreatedDate(String createdDate)
    {
        this.createdDate = createdDate;
        return this;
    }

    public PlaylistExpander setModifiedDate(String modifiedDate)
    {
        this.modifiedDate = modifiedDate;
        return this;
    }

    /** May be called from another thread; a running build() then returns null. */
    public void cancel()
    {
        // Only sets the flag; build() and parseFeed notice it at their next check, so a network
        // call already in progress is not interrupted.
        state = TaskState.CANCELLED;
    }

    public boolean isCancelled()
    {
        return state == TaskState.CANCELLED;
    }

    public boolean isPending()
    {
        return state == TaskState.PENDING;
    }

    public boolean isRunning()
    {
        return state == TaskState.RUNNING;
    }

    /**
     * The playlist, or null when it was cancelled or a feed could not be fetched or read. On the
     * manager side this does network work, so it must not run on the main thread.
     */
    public Playlist build()
    {
        // A builder cancelled before starting stays CANCELLED and builds nothing.
        if (isCancelled())
        {
            return null;
        }
        state = TaskState.RUNNING;
        // Tracks from withTracks come first; array and feed tracks follow in array order.
        List<AudioItem> items = new ArrayList<AudioItem>(tracks);
        try
        {
            for (int i = 0; i < files.length; i++)
            {
                // Checked per entry, so a cancel between feeds stops before the next network
                // request.
                if (isCancelled())
                {
                    return null;
                }
                TrackType type = TrackType.fromToken(at(types, i));
                // On the screen side a feed entry becomes one AudioItem whose uri is the feed URL
                // itself, typed FEED.
                if (type == TrackType.FEED && expandFeeds)
                {
                    readFeed(files[i], items);
                }
                else
                {
                    // The three empty strings and 0 fill the author, channel title, date and
                    // duration slots that parseFeed fills for feed items.
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), "", "",
                            "", 0, type));
                }
            }
        }
        catch (IOException e)
        {
            // Any feed failure fails the whole build: tracks gathered so far are dropped and state
            // becomes FAILED.
            e.printStackTrace();
            state = TaskState.FAILED;
            return null;
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
            state = TaskState.FAILED;
            return null;
        }
        // parseFeed returns quietly when cancelled, leaving a partial list; this check keeps that
        // list from becoming a playlist.
        if (isCancelled())
        {
            return null;
        }
        // A new Playlist each call; its current index starts at -1 and its player state at
        // Stopped, as Playlist sets them.
        Playlist playlist = new Playlist(id, items);
        playlist.setInfo(name, title, description, link, image, category, basePath, options,
                metadata, source, kind, flags, createdDate, modifiedDate);
        playlist.setEpisodeActivity(episodeActivity);
        playlist.setExpandMode(expandMode);
        playlist.setShuffleMode(shuffleMode);
        playlist.setRepeatMode(repeatMode);
        state = TaskState.FINISHED;
        return playlist;
    }

    private static String at(String[] values, int i)
    {
        // Gives "" for a null array or an index past its end: titles of length 2 with files of
        // length 3 gives an empty title for entry 2.
        return values != null && i < values.length ? values[i] : "";
    }

    /** Adds one remote track per feed item with an enclosure, in feed order. */
    private void readFeed(String feedUrl, List<AudioItem> items)
            throws IOException, XmlPullParserException
    {
        // Opened fresh for each feed entry; the finally below always disconnects it, even when the
        // status check or parsing throws.
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try
        {
            // Any status other than 200 throws, which build() treats as a failed playlist.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
            }
            InputStream in = connection.getInputStream();
            try
            {
                parseFeed(in, items);
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    private void parseFeed(InputStream in, List<AudioItem> items)
            throws IOException, XmlPullParserException
    {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, getName() returns the prefixed name as written, so the
        // tests below match "itunes:duration" and "itunes:author" literally.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect it from the document.
        parser.setInput(in, null);

        String channelTitle = "";
        String channelAuthor = "";
        boolean inItem = false;
        String itemTitle = "";
        String itemDescription = "";
        String itemAuthor = "";
        String itemDate = "";
        String itemDuration = "";
        String enclosure = null;

        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT)
        {
            // Returning here leaves the tracks added so far in items; build() discards them
            // through its own isCancelled checks.
            if (isCancelled())
            {
                return;
            }
            if (event == XmlPullParser.START_TAG)
            {
                String tag = parser.getName();
                if ("item".equals(tag))
                {
                    inItem = true;
                    itemTitle = "";
                    itemDescription = "";
                    itemAuthor = "";
                    itemDate = "";
                    itemDuration = "";
                    enclosure = null;
                }
                else if ("enclosure".equals(tag) && inItem)
                {
                    // Null when the url attribute is absent; with several enclosures in one item
                    // the last one wins.
                    enclosure = parser.getAttributeValue(null, "url");
                }
                else if ("title".equals(tag))
                {
                    // nextText() leaves the parser on this element's END_TAG, and the next() at
                    // the loop's end moves past it.
                    String text = parser.nextText().trim();
                    if (inItem)
                    {
                        itemTitle = text;
                    }
                    else if (channelTitle.length() == 0)
                    {
                        // Only the first title outside any item is kept, so a later channel-level
                        // title, such as an image's title, does not replace it.
                        channelTitle = text;
                    }
                }
                else if ("description".equals(tag) && inItem)
                {
                    itemDescription = parser.nextText().trim();
                }
                else if ("pubDate".equals(tag) && inItem)
                {
                    itemDate = parser.nextText().trim();
                }
                else if ("itunes:duration".equals(tag) && inItem)
                {
                    itemDuration = parser.nextText().trim();
                }
                else if ("itunes:author".equals(tag))
                {
                    String text = parser.nextText().trim();
                    if (inItem)
                    {
                        itemAuthor = text;
                    }
                    else
                    {
                        // The last author outside an item wins, and an item takes it only if it
                        // appeared before that item ended.
                        channelAuthor = text;
                    }
                }
            }
            else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()))
            {
                inItem = false;
                // Items without a usable enclosure URL are dropped, such as a text-only post.
                if (enclosure != null && enclosure.length() > 0)
                {
                    items.add(new AudioItem(enclosure, itemTitle, itemDescription,
                            itemAuthor.length() > 0 ? itemAuthor : channelAuthor, channelTitle,
                            itemDate, parseDuration(itemDuration), TrackType.REMOTE));
                }
            }
            event = parser.next();
        }
    }

    /** An itunes:duration ("3600", "59:30" or "1:02:03") in seconds; 0 when unreadable. */
    static int parseDuration(String duration)
    {
        int seconds = 0;
        if (duration == null || duration.length() == 0)
        {
            return 0;
        }
        try
        {
            // Each colon-separated part shifts the total by 60: "1:02:03" gives 1, then 62, then
            // 3723; "59:30" gives 3570; "3600" stays 3600.
            for (String part : duration.split(":"))
            {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        }
        catch (NumberFormatException e)
        {
            // Any part that is not an integer, such as "" in "1::2" or "12.5", makes the whole
            // value 0.
            return 0;
        }
        return seconds;
    }
}
