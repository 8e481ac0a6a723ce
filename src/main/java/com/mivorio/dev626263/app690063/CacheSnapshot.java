/*
 * Lets a list ask the cache for the status of a track by its uri alone.
 */
package com.mivorio.dev626263.app690063;

/**
 * What a list reads about each of its tracks from the audio cache.
 */
public interface CacheSnapshot {
    CacheItem.CacheStatus getState(String uri);
}
