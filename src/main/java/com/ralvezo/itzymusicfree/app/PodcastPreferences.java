package com.ralvezo.itzymusicfree.app;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings, kept in the default shared preferences. */
final class PodcastPreferences {
    /** The stored "playback_mode" (a PlaybackMode name); STREAM when none is stored. */
    static PlaybackMode getPlaybackMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("playback_mode", null);
        // Only the exact name DOWNLOAD selects it; null, unknown or differently cased values give
        // STREAM.
        if (PlaybackMode.DOWNLOAD.name().equals(mode)) {
            return PlaybackMode.DOWNLOAD;
        }
        return PlaybackMode.STREAM;
    }
}
