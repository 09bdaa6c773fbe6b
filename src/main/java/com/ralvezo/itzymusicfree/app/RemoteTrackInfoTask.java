package com.ralvezo.itzymusicfree.app;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of an audio file from its URI (a web file). execute(uri). */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackMetadataListener listener;

    public RemoteTrackInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    /** Null when the file can't be read. The retriever is released. */
    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The URI is opened as given, with no extra request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // The listener gets null when the file could not be read.
        listener.onTrackMetadata(metadata);
    }
}
