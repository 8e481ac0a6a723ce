/*
 * Called with the changed entry's uri and its new status.
 */
package com.mivorio.dev626263.app690063;

/**
 * Told by an AudioCacheMap each time one of its entries changes.
 */
public interface StatusChangeListener {
    void onChange(String uri, CacheItem.CacheStatus to);
}
