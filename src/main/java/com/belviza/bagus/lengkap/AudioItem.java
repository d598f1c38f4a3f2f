/*
 * Describes one track by URI, title, description and type, plus optional album, artist and year
 * tags. equals and hashCode use only type, URI, title and description, so two items that differ
 * only in their tags compare equal. The Parcelable code writes all seven fields and reads them
 * back in the same order.
 */
package com.belviza.bagus.lengkap;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** One track of a playlist: a bundled file, a remote file or a live stream. */
public class AudioItem implements Parcelable {
    enum Type {
        FILE("file"), URL("url"), STREAM("stream");

        /**
         * The lower-case name used in the track-types resource; matching ignores case.
         */
        final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        boolean isStream() {
            return this == STREAM;
        }

        /** The type named in a track-types array; an unknown name is a bundled file. */
        static Type fromName(String name) {
            for (Type type : values()) {
                if (type.typeName.equalsIgnoreCase(name))
                    return type;
            }
            // Example: "Stream" gives STREAM, while "mp3" or null gives FILE, because
            // equalsIgnoreCase(null) is false.
            return FILE;
        }
    }

    String uri;
    String title;
    String description;
    Type type;
    String album;
    String artist;
    String year;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    /** A remote file can be downloaded into the cache; a bundled one or a stream cannot. */
    boolean isDownloadable() {
        return type == Type.URL;
    }

    /** Only a remote address means something to whoever the text is shared with. */
    boolean hasShareableUri() {
        // A null or empty URI is never shareable, whatever the type.
        return type != Type.FILE && uri != null && uri.length() > 0;
    }

    boolean isAsset() {
        return type == Type.FILE;
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.areEqual(a, b);
    }

    /** The last path segment of a URI or path, without query or fragment; "" for null. */
    static String baseName(String uri) {
        if (uri == null)
            return "";
        String name = uri.replaceAll("[?#].*$", "");
        return name.substring(name.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return type == other.type && Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, uri, title, description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // type must be non-null here, since name() is called on it; createFromParcel reads it back
        // with valueOf.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads land in uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
