package com.ralvezo.itzymusicfree.app;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch what the track info dialog shows. Audio564902 keeps the
 * running one so it can cancel it; a cancelled task delivers nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives the status of a Shoutcast station, on the main thread. */
    public interface Listener {
        /**
         * ShoutcastInfoTask calls this exactly once per task that is not cancelled, with the empty
         * info after onFailure.
         */
        void onTrackInfo(ShoutcastInfo info);
        /** The station at uri could not be asked: -1 no connection or read, -3 no 7.html status line. */
        void onFailure(String uri, int code);
    }

    /** Reads the artist, album and year tags of the retriever's data source. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        // extractMetadata returns null for a tag the source lacks, which is how a missing tag
        // becomes null in TrackMetadata.
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }
}
