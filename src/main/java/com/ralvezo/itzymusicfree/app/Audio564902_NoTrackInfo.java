package com.ralvezo.itzymusicfree.app;

import android.widget.Toast;

// Closes the progress dialog and reports that no track info could be fetched.
final class Audio564902_NoTrackInfo implements Runnable {
    /**
     * Held only to close the activity's dialog and to show the toast.
     */
    final Audio564902 audio;
    Audio564902_NoTrackInfo(Audio564902 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        // Closes the progress dialog before the toast, so it does not stay open after a failure.
        audio.removeDialog(Audio564902.GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
