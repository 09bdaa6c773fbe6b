/*
 * Closes the track info progress dialog, then fills the shared track info fields from the item's
 * own title and description alone and shows the track info dialog.
 */
package com.ralvezo.itzymusicfree.app;

// Shows the track info dialog with only the item's own title and description.
final class Audio564902_ShowItemInfo implements Runnable {
    final Audio564902 audio;
    final AudioItem item;
    Audio564902_ShowItemInfo(Audio564902 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        audio.removeDialog(Audio564902.GETTING_TRACK_INFO);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast fields are set to empty strings, because nothing but
        // the item's own fields is used here.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";        
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoText();

        // Marked ready only after updateTrackInfoText has built the text, just before the dialog
        // is shown.
        audio.trackInfoReady = true;
        audio.showDialog(Audio564902.SHOW_TRACK_INFO);
    }
}
