package com.mivorio.dev626263.app690063;

/**
 * Told by an AudioCacheMap each time one of its entries changes.
 */
public interface StatusChangeListener {
    /** to is null when the entry's position, file flag or path changed but not its status */
    void onChange(String uri, CacheItem.CacheStatus to);
}
