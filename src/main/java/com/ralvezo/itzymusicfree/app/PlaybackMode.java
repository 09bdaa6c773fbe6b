package com.ralvezo.itzymusicfree.app;

/** How a web track is played: streamed, or downloaded first. */
enum PlaybackMode {
    /**
     * PodcastPreferences matches stored names exactly; any other value reads as STREAM.
     */
    STREAM,
    DOWNLOAD
}
