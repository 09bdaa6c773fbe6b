package com.ralvezo.itzymusicfree.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache map (extra FILENAME, one of the app's files) and merges its items into the
 * map registered under that name in AudioCacheService, registering a new map when there is none.
 * Broadcasts AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME
 * and MERGE_AND_DELETE echoed; MERGE_AND_DELETE itself is acted on by AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.ralvezo.itzymusicfree.app.AudioCacheLoader.broadcast.";
    /**
     * The same extra name as AudioCacheSaver's, so receivers read FILENAME the same way from both.
     */
    private static final String EXTRA_FILENAME = "com.ralvezo.itzymusicfree.app.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ralvezo.itzymusicfree.app.extra.MERGE_AND_DELETE";

    /** Set when the service is destroyed while a load is still running. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can be handed a null intent; it is ignored without a broadcast.
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only echoed in the broadcast; this service merges either way.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        AudioCacheMap loaded;
        try {
            // The file is read before the registered map is touched, so a bad file leaves that map
            // as it was.
            loaded = AudioCacheMap.readFile(this, filename);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        } catch (IOException e) {
            broadcast("ERROR", filename, mergeAndDelete);
            return;
        }
        // Checked after the slow read, so a load stopped by onDestroy does not merge.
        if (cancelled) {
            broadcast("CANCELLED", filename, mergeAndDelete);
            return;
        }
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // With no open map, an empty one is registered so the loaded items have somewhere to go.
        if (map == null) {
            map = new AudioCacheMap(null);
            AudioCacheService.registerCacheMap(filename, map);
        }
        // This map's items stay unless a loaded one has its file and this map's item lacks one.
        map.mergeFrom(loaded);
        broadcast("LOADED", filename, mergeAndDelete);
    }

    private void broadcast(String name, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // CATEGORY_DEFAULT lets receivers whose filters name that category match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        // A local broadcast: only this app's receivers see it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
