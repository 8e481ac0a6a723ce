/*
 * Holds one playable track's metadata and carries it between components as a Parcelable. Items are
 * compared by uri and title rather than by reference, and the type decides how the player opens
 * the uri and whether a cached copy may be used.
 */
package com.mivorio.dev626263.app690063;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist's folder), a path on
 * the device or an http(s) url, as its type says; it is also the track's key in the cache.
 * The duration is in seconds (0 when unknown) and the date is the feed's text (see DateParser).
 */
public class AudioItem implements Parcelable {
    /**
     * Every caller of empty() shares this one object, so changing its public fields changes the
     * placeholder for all of them.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "url");

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String author;
    public String subtitle;
    public String date;
    public int duration;
    public TrackType type;

    public AudioItem(String uri, String title, String description, String typeString) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // The type is parsed from text, for example "url" as used by EMPTY and by
        // AudioService.loadUrl.
        this.type = TrackType.fromString(typeString);
    }

    /**
     * Reads the fields in exactly the order that writeToParcel writes them; a new field must go
     * into both at the same position.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        author = in.readString();
        subtitle = in.readString();
        date = in.readString();
        duration = in.readInt();
        // The type travels as its enum name, so valueOf throws when the reading side has no such
        // constant.
        type = TrackType.valueOf(in.readString());
    }

    /** A placeholder for "no item", never null. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Both null, or the same track: the same uri and title. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // One null and one non-null item are not the same; two nulls are.
        if (a == null || b == null) {
            return a == b;
        }
        // TextUtils.equals treats two null strings as equal, so items that share a uri and both
        // have null titles match.
        return TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title);
    }

    public boolean isSameItem(AudioItem other) {
        return areSame(this, other);
    }

    /** At an http(s) location: a remote episode or a live stream. */
    public boolean isRemote() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    /** A live stream: played as it comes, never cached or downloaded. */
    public boolean isStreamOnly() {
        return type == TrackType.STREAM;
    }

    /** A feed entry that was not expanded into its episodes: nothing to play. */
    public boolean isUnsupported() {
        return type == TrackType.FEED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(author);
        dest.writeString(subtitle);
        dest.writeString(date);
        dest.writeInt(duration);
        // Writing by name() requires type to be non-null.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
