package com.ralvezo.itzymusicfree.app;

/** Receives the tags of a track, on the main thread; null when they could not be read. */
public interface TrackMetadataListener {
    /**
     * Null means the read failed. A TrackMetadata whose fields are all null means the file has no
     * such tags.
     */
    void onTrackMetadata(TrackMetadata metadata);
}
