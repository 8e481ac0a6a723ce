/*
 * Maps a playlist entry's type string to a constant.
 */
package com.mivorio.dev626263.app690063;

import java.util.Locale;

/**
 * The kind of a playlist entry, from its type string in R.array.Podcast270NN_track_types:
 * "asset" (bundled in the app's assets), "file" (a file on the device), "url" (a remote episode
 * that may be streamed, cached or downloaded), "stream" (a live stream, never cached) and "feed"
 * (an RSS feed url, expanded into its episodes when the playlist is built).
 */
public enum TrackType {
    ASSET, FILE, URL, STREAM, FEED;

    public static TrackType fromString(String type) {
        // Trims and upper-cases in Locale.US, so " Stream " gives STREAM in any locale. An unknown
        // name throws IllegalArgumentException, and null throws as well.
        return valueOf(type.trim().toUpperCase(Locale.US));
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }
}
