package com.ralvezo.itzymusicfree.app;

// Receives the result of fetching the track info for an item.
final class Audio564902_StreamInfoListener implements TrackInfoTask.Listener {
    /**
     * Holds the activity and the item so the result can be shown against the item that asked for
     * it.
     */
    final Audio564902 audio;
    final AudioItem item;
    Audio564902_StreamInfoListener(Audio564902 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(ShoutcastInfo trackInfo) {
        // Shown against the item that made the request, not whatever item is current.
        audio.showTrackInfo(item, trackInfo);
    }
    @Override
    public final void onFailure(String uri, int code) {
        // Only these two failures keep the station's URI.
        if (code == ShoutcastInfoTask.ERROR_NOT_SHOUTCAST || code == ShoutcastInfoTask.ERROR_CONNECTION) {
            // Any other failure code leaves lastBadHtml as it was.
            audio.lastBadHtml = uri;
        }
    }
}
