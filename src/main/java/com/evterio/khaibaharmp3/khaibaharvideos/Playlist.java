package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A podcast's list of tracks with its current track and play settings. Its id is the playlist
 * folder ("Podcast162NN/podcast_playlist_..."), under which bundled tracks live in the assets.
 * Built by PlaylistExpander, handed between screens and services in-process, and saved as JSON
 * by PlaylistStore.
 */
public class Playlist
{
    private static final Random RANDOM = new Random();

    private final String id;
    private final List<AudioItem> tracks;
    private String name = "";
    private String title = "";
    private String description = "";
    private String link = "";
    private String image = "";
    private String category = "";
    private String basePath = "";
    private String options = "";
    private String metadata = "";
    private String source = "";
    private String kind = "";
    private String flags = "";
    private String createdDate = "";
    private String modifiedDate = "";
    private String episodeActivity = "";
    private ExpandMode expandMode = ExpandMode.MANUAL;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlayerState playerState = PlayerState.Stopped;
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> tracks)
    {
        this.id = id != null ? id : "";
        this.tracks = new ArrayList<AudioItem>(tracks);
    }

    /**
     * True when the resource track list holds an entry that must be fetched to become tracks (a
     * feed). Such a playlist is loaded from its saved file and refreshed by its manager.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (TrackType.fromToken(types[i]) == TrackType.FEED && files[i].length() > 0)
            {
                return true;
            }
        }
        return false;
    }

    /** Called before the playlists are compared; it has nothing to prepare. */
    public static void prepareComparison()
    {
    }

    /** The item at i, or null when i is out of range. */
    public AudioItem getItem(int i)
    {
        return isValidIndex(i) ? tracks.get(i) : null;
    }

    public int size()
    {
        return tracks.size();
    }

    public boolean isValidIndex(int i)
    {
        return i >= 0 && i < tracks.size();
    }

    /** -1 when no track is current. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    /** null when no track is current. */
    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int i)
    {
        return i == currentIndex;
    }

    /** The first index holding the same item, or -1. */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < tracks.size(); i++)
        {
            if (AudioItem.isSameItem(tracks.get(i), item))
            {
                return i;
            }
        }
        return -1;
    }

    /** The first index whose item has this uri, or -1. */
    public int indexOfUri(String uri)
    {
        for (int i = 0; i < tracks.size(); i++)
        {
            if (tracks.get(i).getUri().equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    /** The uri of the item at i, or null when i is out of range. */
    public String getUri(int i)
    {
        AudioItem item = getItem(i);
        return item != null ? item.getUri() : null;
    }

    /** Whether some track is the same item. */
    public boolean contains(AudioItem item)
    {
        return indexOf(item) != -1;
    }

    /** The same playlist (equal id), whatever track it is on. */
    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && id.equals(other.id);
    }

    /**
     * Moves the current index on. A track that ended (AUTOMATIC) plays again under ONE_TRACK.
     * SHUFFLE picks another track at random. Past the last track the list wraps round under
     * ALL_TRACKS or when the user asked for the next track; a track that ended there otherwise
     * leaves no current track (-1).
     */
    public void next(AdvanceMode mode)
    {
        int size = tracks.size();
        if (size == 0)
        {
            return;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0)
        {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1)
        {
            if (currentIndex < 0)
            {
                currentIndex = RANDOM.nextInt(size);
            }
            else
            {
                // One of the other tracks, each as likely.
                int index = RANDOM.nextInt(size - 1);
                currentIndex = index >= currentIndex ? index + 1 : index;
            }
            return;
        }
        int index = currentIndex + 1;
        if (index >= size)
        {
            index = repeatMode == RepeatMode.ALL_TRACKS || mode == AdvanceMode.MANUAL ? 0 : -1;
        }
        currentIndex = index;
    }

    /** Moves the current index back; before the first track it wraps round only under ALL_TRACKS. */
    public void previous()
    {
        if (tracks.isEmpty())
        {
            return;
        }
        int index = currentIndex - 1;
        if (index < 0)
        {
            index = repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : 0;
        }
        currentIndex = index;
    }

    public PlayerState getPlayerState()
    {
        return playerState;
    }

    public void setPlayerState(PlayerState playerState)
    {
        this.playerState = playerState;
    }

    public ShuffleMode getShuffleMode()
    {
        return shuffleMode;
    }

    public void setShuffleMode(ShuffleMode shuffleMode)
    {
        this.shuffleMode = shuffleMode;
    }

    public void setRepeatMode(RepeatMode repeatMode)
    {
        this.repeatMode = repeatMode;
    }

    void setExpandMode(ExpandMode expandMode)
    {
        this.expandMode = expandMode;
    }

    public String getId()
    {
        return id;
    }

    /** The asset folder of the bundled tracks: the id the builder was given. */
    public String getFolder()
    {
        return id;
    }

    /** The fully-qualified class name of the episode screen. */
    public String getActivityClass()
    {
        return episodeActivity;
    }

    /** The simple class name of the episode screen. */
    public String getActivityTag()
    {
        return episodeActivity.substring(episodeActivity.lastIndexOf('.') + 1);
    }

    void setEpisodeActivity(String episodeActivity)
    {
        this.episodeActivity = episodeActivity != null ? episodeActivity : "";
    }

    public List<AudioItem> getTracks()
    {
        return new ArrayList<AudioItem>(tracks);
    }

    public String getName()
    {
        return name;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getLink()
    {
        return link;
    }

    public String getImage()
    {
        return image;
    }

    public String getCategory()
    {
        return category;
    }

    public String getBasePath()
    {
        return basePath;
    }

    public String getOptions()
    {
        return options;
    }

    public String getMetadata()
    {
        return metadata;
    }

    public String getSource()
    {
        return source;
    }

    public String getKind()
    {
        return kind;
    }

    public String getFlags()
    {
        return flags;
    }

    public String getCreatedDate()
    {
        return createdDate;
    }

    public String getModifiedDate()
    {
        return modifiedDate;
    }

    /** Sets the descriptive fields that PlaylistExpander carries over; null leaves "". */
    void setInfo(String name, String title, String description, String link, String image,
            String category, String basePath, String options, String metadata, String source,
            String kind, String flags, String createdDate, String modifiedDate)
    {
        this.name = orEmpty(name);
        this.title = orEmpty(title);
        this.description = orEmpty(description);
        this.link = orEmpty(link);
        this.image = orEmpty(image);
        this.category = orEmpty(category);
        this.basePath = orEmpty(basePath);
        this.options = orEmpty(options);
        this.metadata = orEmpty(metadata);
        this.source = orEmpty(source);
        this.kind = orEmpty(kind);
        this.flags = orEmpty(flags);
        this.createdDate = orEmpty(createdDate);
        this.modifiedDate = orEmpty(modifiedDate);
    }

    private static String orEmpty(String s)
    {
        return s != null ? s : "";
    }

    /** The playlist as saved by PlaylistStore; enums are stored by name(). */
    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("description", description);
        json.put("link", link);
        json.put("image", image);
        json.put("category", category);
        json.put("basePath", basePath);
        json.put("options", options);
        json.put("metadata", metadata);
        json.put("source", source);
        json.put("kind", kind);
        json.put("flags", flags);
        json.put("createdDate", createdDate);
        json.put("modifiedDate", modifiedDate);
        json.put("episodeActivity", episodeActivity);
        json.put("expandMode", expandMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playerState", playerState.name());
        json.put("currentIndex", currentIndex);
        JSONArray items = new JSONArray();
        for (AudioItem item : tracks)
        {
            items.put(item.toJson());
        }
        json.put("tracks", items);
        return json;
    }

    /** Throws JSONException when a field is missing or an enum name is unknown. */
    static Playlist fromJson(JSONObject json) throws JSONException
    {
        JSONArray items = json.getJSONArray("tracks");
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        for (int i = 0; i < items.length(); i++)
        {
            tracks.add(AudioItem.fromJson(items.getJSONObject(i)));
        }
        Playlist playlist = new Playlist(json.getString("id"), tracks);
        playlist.setInfo(json.optString("name"), json.optString("title"),
                json.optString("description"), json.optString("link"), json.optString("image"),
                json.optString("category"), json.optString("basePath"), json.optString("options"),
                json.optString("metadata"), json.optString("source"), json.optString("kind"),
                json.optString("flags"), json.optString("createdDate"),
                json.optString("modifiedDate"));
        playlist.setEpisodeActivity(json.optString("episodeActivity"));
        try
        {
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playerState = PlayerState.valueOf(json.getString("playerState"));
        }
        catch (IllegalArgumentException e)
        {
            throw new JSONException(e.getMessage());
        }
        playlist.currentIndex = json.getInt("currentIndex");
        return playlist;
    }
}
