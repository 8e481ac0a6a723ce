/*
 * Adds the saved playback position to the status lookup, both keyed by uri.
 */
package com.mivorio.dev626263.app690063;

/**
 * The cache's state of a track and its saved playback position (ms, -1 when none).
 */
public interface CacheStatusProvider extends CacheSnapshot {
    int getProgress(String uri);
}
