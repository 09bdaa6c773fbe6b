package com.ralvezo.itzymusicfree.app;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the open one. SET_DOWNLOADED takes
 * AUDIO_CACHE_FILENAME, KEY (the URI) and PATH: the map registered for that file, or else the
 * file itself (a new map when there is no file), gets the item pinned, DOWNLOADED, with the path,
 * and is written back. Started with startForegroundService, so it is in the foreground while it
 * runs. Broadcasts AudioCacheUpdater.broadcast.SAVED, CANCELLED or ERROR echoing KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.ralvezo.itzymusicfree.app.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.ralvezo.itzymusicfree.app.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.ralvezo.itzymusicfree.app.extra.";
    private static final int NOTIFICATION_ID = 0x41435532;

    /** Set when the service is destroyed while an update is still running. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService call must be answered with startForeground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // An open map is changed in place, so its clients see the change at once.
            if (map == null) {
                try {
                    // Otherwise the file is read into a map of its own, which is not registered.
                    map = AudioCacheMap.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet: a new map is started, and writing it below creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // Pin and path are set before the status, so a listener that setStatus calls sees the
            // item complete.
            map.setPinned(key, true);
            map.setPath(key, path);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Checked after the changes, so a registered map keeps them even when the write is
            // skipped.
            if (cancelled) {
                broadcast("CANCELLED", intent);
                return;
            }
            map.writeFile(this, filename);
            broadcast("SAVED", intent);
        } catch (IOException e) {
            // A read or write failure; a registered map may already hold the changes.
            broadcast("ERROR", intent);
        }
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "KEY", request.getStringExtra(EXTRA_PREFIX + "KEY"));
        intent.putExtra(EXTRA_PREFIX + "PATH", request.getStringExtra(EXTRA_PREFIX + "PATH"));
        // AUTOPLAY is false when the request lacks it.
        intent.putExtra(EXTRA_PREFIX + "AUTOPLAY", request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
        PendingIntent autoPlayIntent = request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
        // Added only when the request had one, so receivers must allow it to be missing.
        if (autoPlayIntent != null) intent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoPlayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
