package com.ralvezo.itzymusicfree.app;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients: the state of cached items, keyed by the track
 * URI, and requests to download or delete their files.
 */
public interface AudioCacheController {
    /** Stores the playback position (ms) of the item. */
    void setProgress(String uri, int progress);

    /**
     * Sets the item's CacheStatus; DOWNLOADED also makes isDownloaded true.
     */
    void setStatus(String uri, CacheItem.CacheStatus status);

    /** True when the item is pinned, downloaded, or has a file path in the cache. */
    boolean isDownloaded(String uri);

    /** True when the item has a file path in the cache. */
    boolean isCached(String uri);

    /** The item's file path, or "" when it has none. */
    String getCachePath(String uri);

    /**
     * A pinned item counts as downloaded even without a file path; deleteCached clears the pin.
     */
    void setPinned(String uri, boolean pin);

    /** A copy of the item, or an empty item when the cache does not hold the URI. */
    CacheItem getCacheItem(String uri);

    /** Queues a download of the URI that neither forces a new copy nor autoplays. */
    boolean enqueueDownload(String uri);

    /** Deletes the cached file of the URI and unpins the item. */
    boolean deleteCached(String uri);

    /**
     * Downloads the URI into the cache. forceDownload skips the check for a copy already cached;
     * with playWhenReady, autoPlayIntent is sent once the file is there.
     */
    boolean downloadFile(String uri, boolean forceDownload, boolean playWhenReady, PendingIntent autoPlayIntent);
}
