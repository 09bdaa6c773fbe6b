package com.ralvezo.itzymusicfree.app;

// Receives the result of fetching the track info for an item.
final class Audio564902$16 implements TrackInfoTask.Listener {
    /**
     * Holds the activity and the item so the result can be shown against the item that asked for
     * it.
     */
    final Audio564902 audio;
    final AudioItem item;
    Audio564902$16(Audio564902 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(ShoutcastInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }
    @Override
    public final void onFailure(String html, int metaInt) {
        // Only failure codes -3 and -1 keep the returned text.
        if (metaInt == -3 || metaInt == -1) {
            audio.lastBadHtml = html;
        }
    }
}
