package com.ralvezo.itzymusicfree.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered in AudioCacheService under FILENAME to the app's file of that
 * name. Started with startForegroundService, so it is in the foreground while it runs.
 * Broadcasts AudioCacheSaver.broadcast.SAVED, CANCELLED or ERROR (also when no map is
 * registered) with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.ralvezo.itzymusicfree.app.AudioCacheSaver.broadcast.";
    /**
     * The same extra name as AudioCacheLoader's, so receivers read FILENAME the same way from
     * both.
     */
    private static final String EXTRA_FILENAME = "com.ralvezo.itzymusicfree.app.extra.FILENAME";
    /**
     * A fixed ID, so repeated starts reuse one notification.
     */
    private static final int NOTIFICATION_ID = 0x41435331;

    /** Set when the service is destroyed while a save is still running. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification that the cache's foreground workers show, on the "audio_cache"
     * channel that AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        // The "audio_cache" channel must already exist; this code does not create it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService call must be answered with startForeground.
        startForeground(NOTIFICATION_ID, createNotification(this));
        // The intent is then queued to the worker thread as usual.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The map must already be registered; this service never reads a map from a file or
        // creates one.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            broadcast("ERROR", filename);
            return;
        }
        // Checked before writing, so a save stopped by onDestroy leaves the file as it was.
        if (cancelled) {
            broadcast("CANCELLED", filename);
            return;
        }
        try {
            // The file is replaced only after a full write; on IOException the old file stays.
            map.writeFile(this, filename);
            broadcast("SAVED", filename);
        } catch (IOException e) {
            broadcast("ERROR", filename);
        }
    }

    private void broadcast(String name, String filename) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
