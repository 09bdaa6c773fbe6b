package com.ralvezo.itzymusicfree.app;

/** The tags of an audio file that the track info dialog shows; a tag that is missing is null. */
public class TrackMetadata {
    public String artist;
    public String album;
    /**
     * Kept as the tag's text, not parsed as a number.
     */
    public String year;
}
