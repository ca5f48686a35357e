package com.mivorio.dev396765.app379971;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, its address and its type, read from the station's
 * track_types array.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track a station's track_types array names. */
    public enum Type {
        /** A live stream from a radio server. */
        STREAM,
        /** A file on a server. */
        FILE,
        /** A file bundled in the app's assets. */
        ASSET,
        /** A podcast feed, expanded into the episodes it lists. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == FEED;
        }

        /** The type a track_types entry names; an unknown or missing name is a file. */
        public static Type fromName(String name) {
            if (name != null) {
                for (Type type : values()) {
                    // Matches ignore case and surrounding spaces: " Stream " gives STREAM.
                    if (type.name().equalsIgnoreCase(name.trim())) return type;
                }
            }
            // Null or unknown names fall back to FILE.
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String description;
    public String uri;
    public Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The one empty item, compared by identity. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A file on a server, which can be downloaded into the cache. */
    public boolean isDownloadable() {
        // Streams and feeds are remote but never downloaded.
        return isRemote() && !type.isLiveStream() && !type.isExpandable();
    }

    /** The same track: the same address. */
    public boolean isSameAs(AudioItem other) {
        // A null address is never the same as anything, not even another null.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item is never the same.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        // type must not be null, and the name read back must still be a constant.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so title, description and uri are read in the
            // order written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
