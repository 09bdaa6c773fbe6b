package com.ralvezo.itzymusicfree.app;

import android.widget.Toast;

// Closes the progress dialog and reports that no track info could be fetched.
final class Audio564902$19 implements Runnable {
    final Audio564902 audio;
    Audio564902$19(Audio564902 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        // Closes dialog 3 before the toast, so the progress dialog does not stay open after a
        // failure.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
