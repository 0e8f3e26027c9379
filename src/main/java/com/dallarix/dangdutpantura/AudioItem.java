/*
 * Holds one playlist track: its uri, display texts and type. The type and the uri's scheme
 * together decide whether the track is an asset, a web link or a downloadable file. isSameTrack
 * compares uris only, while equals and hashCode use all seven fields. The item travels between
 * components as a Parcelable.
 */
package com.dallarix.dangdutpantura;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The uri is a bare file name for an ASSET (opened under the playlist's
 * folder) and a full http(s) URL for the other types.
 */
public class AudioItem implements Parcelable
{
    /**
     * artist, album and year are not set by the constructor and stay null until assigned.
     */
    public String uri, title, description, artist, album, year;
    public TrackType type;

    // The names are the values of R.array.Audio354695_track_types.
    public enum TrackType
    {
        ASSET, REMOTE_FILE, LIVE_STREAM, PLAYLIST_FILE;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isWebLink()
    {
        return isHttpUrl(uri);
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable()
    {
        // An http live stream is a web link but is not downloadable; an ASSET is downloadable only
        // if its uri is an http(s) URL.
        return isWebLink() && !type.isLiveStream();
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        // Only the trimmed uris are compared, ignoring case, so " A.mp3" and "a.MP3" are the same
        // track even when their titles differ. Either item being null gives false.
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public static String normalizeUri(String uri)
    {
        return uri == null ? "" : uri.trim();
    }

    /**
     * An item with empty texts and the REMOTE_FILE type; artist, album and year stay null.
     */
    public static AudioItem empty()
    {
        return new AudioItem("", "", "", TrackType.REMOTE_FILE);
    }

    static boolean isHttpUrl(String s)
    {
        String t = s.trim().toLowerCase(java.util.Locale.ROOT);
        return t.startsWith("http://") || t.startsWith("https://");
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem)o;
        // Compares every field exactly; unlike isSameTrack, letter case and spaces matter here.
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(uri, title, description, artist, album, year, type);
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
        // The type is written by name and read back with valueOf. The order of these writes must
        // match the reads in createFromParcel.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The reads follow writeToParcel's order: the three constructor strings, then the type
            // name, then artist, album and year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
