package com.ralvezo.itzymusicfree.app;

/**
 * What the playlist manager is doing or last did. It is kept in shared preferences by name and
 * sent in the manager's error broadcasts.
 */
public enum PlaylistManagerStatus {
    /**
     * Kept in preferences by name, so renaming a constant breaks statuses already stored.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
