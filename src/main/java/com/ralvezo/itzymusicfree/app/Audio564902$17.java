package com.ralvezo.itzymusicfree.app;

// Shows the track info dialog once the track metadata has been fetched.
final class Audio564902$17 implements TrackMetadataListener {
    final Audio564902 audio;
    final AudioItem item;
    Audio564902$17(Audio564902 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackMetadata(TrackMetadata icyTrackInfo) {
        // Dialog 3 is closed before dialog 2 is filled and shown.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (icyTrackInfo != null) {
            audio.trackInfoArtist = icyTrackInfo.artist;
            audio.trackInfoAlbum = icyTrackInfo.album;
            audio.trackInfoYear = icyTrackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";        
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoText();
        // The ready flag is set only after the text is updated and before the dialog is prepared
        // and shown.
        audio.trackInfoReady = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog( 2 );
    }
}
