package com.evterio.khaibaharmp3.khaibaharvideos;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. It travels in intents (Parcelable) and in the saved playlist (JSON).
 * Its TrackType decides how it plays: local files, bundled assets and streams play directly,
 * remote files go through the cache, and an unexpanded feed entry has nothing to play.
 */
public class AudioItem implements Parcelable
{
    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", 0, TrackType.FEED);

    private final String uri;
    private final String title;
    private final String description;
    private final String artist;
    private final String album;
    private final String date;
    private final int duration;
    private final TrackType trackType;

    /** duration is in seconds; 0 or less when unknown. */
    public AudioItem(String uri, String title, String description, String artist, String album,
            String date, int duration, TrackType trackType)
    {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.date = date != null ? date : "";
        this.duration = duration;
        this.trackType = trackType != null ? trackType : TrackType.REMOTE;
    }

    /** The shared "no item", which is never the same item as a real one. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /** The track's location: a file name in the playlist folder for assets, else a path or URL. */
    public String getUri()
    {
        return uri;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getArtist()
    {
        return artist;
    }

    public String getAlbum()
    {
        return album;
    }

    /** The raw date string (an RSS pubDate or a year), for DateParser. */
    public String getDate()
    {
        return date;
    }

    /** In seconds; 0 or less when unknown. */
    public int getDuration()
    {
        return duration;
    }

    public TrackType getTrackType()
    {
        return trackType;
    }

    /** A remote file, which can be downloaded into the cache or streamed. */
    public boolean isDownloadable()
    {
        return trackType == TrackType.REMOTE;
    }

    /** A file on the device: it plays directly and is never cached. */
    public boolean isLocal()
    {
        return trackType == TrackType.LOCAL;
    }

    /**
     * Bundled with the app or streamed from its URL: it plays directly, whatever the play mode,
     * and needs no cache.
     */
    public boolean isEmbedded()
    {
        return trackType == TrackType.ASSET || trackType == TrackType.STREAM
                || trackType == TrackType.LIVE;
    }

    /** Nothing to play: an entry (a feed) that only an expansion turns into tracks. */
    public boolean isUnavailable()
    {
        return trackType == TrackType.FEED;
    }

    /** A file under the APK's assets, in the playlist's folder. */
    public boolean isAsset()
    {
        return trackType == TrackType.ASSET;
    }

    /** Same track: equal location, type and fields. */
    public boolean isSameItem(AudioItem other)
    {
        return isSameItem(this, other);
    }

    /** Null-safe value equality; two nulls are the same. */
    public static boolean isSameItem(AudioItem a, AudioItem b)
    {
        if (a == b)
        {
            return true;
        }
        if (a == null || b == null)
        {
            return false;
        }
        return a.uri.equals(b.uri) && a.title.equals(b.title)
                && a.description.equals(b.description) && a.artist.equals(b.artist)
                && a.album.equals(b.album) && a.date.equals(b.date)
                && a.duration == b.duration && a.trackType == b.trackType;
    }

    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("uri", uri);
        json.put("title", title);
        json.put("description", description);
        json.put("artist", artist);
        json.put("album", album);
        json.put("date", date);
        json.put("duration", duration);
        json.put("type", trackType.getToken());
        return json;
    }

    static AudioItem fromJson(JSONObject json)
    {
        return new AudioItem(json.optString("uri"), json.optString("title"),
                json.optString("description"), json.optString("artist"),
                json.optString("album"), json.optString("date"), json.optInt("duration"),
                TrackType.fromToken(json.optString("type")));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readInt(),
                    TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
