package com.ralvezo.itzymusicfree.app;

/**
 * The cache state of one track, kept in an AudioCacheMap under the track's URI.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** Set while the cached file is to be kept (after a finished download). */
    public boolean pinned;
    public CacheStatus status = CacheStatus.NONE;
    /**
     * The item's key in its map: the track URI (AudioCacheService calls it the filename, and
     * Audio564902.cacheFileExists looks the file up with it through getCachePath).
     */
    public String filename = "";
    /** The path of the cached file, or "" when there is none. */
    public String path = "";
    /** The saved playback position in ms. */
    public int progress;

    /** A new item that is not pinned, has status NONE, no key and no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /** A copy of this item, so that a map never shares its items. */
    CacheItem copy() {
        // Every field is a primitive, an enum or an immutable String, so the copy shares no
        // changeable state with this item.
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.status = status;
        item.filename = filename;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
