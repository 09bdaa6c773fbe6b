package com.ralvezo.itzymusicfree.app;

// Shows the track info dialog once the track metadata has been fetched.
final class Audio564902_MetadataListener implements TrackMetadataListener {
    final Audio564902 audio;
    final AudioItem item;
    Audio564902_MetadataListener(Audio564902 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        // The progress dialog is closed before the info dialog is filled and shown.
        audio.removeDialog(Audio564902.GETTING_TRACK_INFO);
        // Clears the previous track's fields so no stale value is shown.
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This listener has no Shoutcast info, so that field is blanked.
        audio.trackInfoShoutcast = "";        
        audio.trackInfoDescription = item.description;
        // Rebuilds the text from the fields just set, so it must follow the assignments.
        audio.updateTrackInfoText();
        // The ready flag is set only after the text is updated and before the dialog is prepared
        // and shown.
        audio.trackInfoReady = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(Audio564902.SHOW_TRACK_INFO);
    }
}
