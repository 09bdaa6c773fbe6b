package com.ralvezo.itzymusicfree.app;

/**
 * Told when the cache status of an item changes.
 */
public interface StatusListener {
    /**
     * uri names the item whose cache status is now status.
     */
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
