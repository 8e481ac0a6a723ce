/*
 * Holds the cache record of one track: a status from a fixed set of download and play states, each
 * with a string resource label, plus a file path, a presence flag and a saved position. A fresh
 * entry starts as NONE with progress -1. One shared empty instance stands for any uri the cache
 * does not know.
 */
package com.mivorio.dev626263.app690063;

import android.content.Context;

/**
 * One entry of the audio cache: the state of a track, its downloaded file and its saved playback
 * position. Only AudioCacheMap changes an entry; everyone else reads it.
 */
public class CacheItem {
    /** Download states set by AudioCacheService and play states set by the podcast screens. */
    public enum CacheStatus {
        NONE(R.string.cache_status_none), READY(R.string.cache_status_ready),
        QUEUED(R.string.cache_status_queued), DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded), CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error), STREAMING(R.string.cache_status_streaming),
        PLAYING(R.string.cache_status_playing), PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped);

        private final int labelResId;

        CacheStatus(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * Looks the label up in the given context on every call, so it follows that context's
         * current resources and locale.
         */
        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    /**
     * Made once when the class loads and returned by every empty() call; its fields are public, so
     * any write to it would show for every unknown uri.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True while the downloaded file is meant to be there. */
    public boolean filePresent;
    /** The downloaded file's absolute path, or null. */
    public String fileName;
    public CacheStatus status = CacheStatus.NONE;
    /** Saved playback position in ms; -1 when there is none. */
    public int progress = -1;

    /** What an unknown uri reads as. Not to be changed. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
