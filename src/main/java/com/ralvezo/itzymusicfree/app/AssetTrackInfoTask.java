package com.ralvezo.itzymusicfree.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an audio file shipped in the app's assets. execute(AssetFileDescriptor). */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataListener listener;

    public AssetTrackInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    /** Null when the file can't be read. The retriever is released and the descriptor closed. */
    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read, and this task closes it when done.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset's descriptor can point into a file
            // shared with other assets.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs after a failure too, so the retriever is always freed. An IOException is
                // only logged, so the descriptor is still closed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Runs on the main thread; metadata may be null.
        listener.onTrackMetadata(metadata);
    }
}
