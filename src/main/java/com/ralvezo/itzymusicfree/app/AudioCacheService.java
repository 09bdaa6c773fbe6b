/*
 * Keeps one current AudioCacheMap of cached audio files and coordinates the FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services, which it starts with explicit
 * intents and which report back through local broadcasts caught by the four inner receivers.
 * Requests arrive as onStartCommand actions or as AudioCacheController calls. Each download
 * started here raises activeDownloadCount and keeps the service in the foreground with a progress
 * notification until the count falls to zero, when the map is saved if it changed. A status change
 * stamps lastChangeTime and a SAVED result moves lastSaveTime, and the two decide whether a save
 * is due. Receivers are registered in onCreate and unregistered in onDestroy, which also makes a
 * last save.
 */
package com.ralvezo.itzymusicfree.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheController methods act on currentMap; once onDestroy has set it to null, they fall
 * back to false, "" or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Registry of maps by cache filename, static so it outlives any one service instance. It stays
     * null until the first registerCacheMap call, and getCacheMap returns null until then. It is a
     * ConcurrentHashMap, so it can be read from other threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    /**
     * Turns a delete result reported by a map into a DELETED broadcast or a file-error broadcast.
     * It is attached to whichever map is current and detached in onDestroy and unloadCache.
     */
    private AudioCacheMap.CacheMapCallback mapCallback = new AudioCacheMap.CacheMapCallback() {
        @Override
        public void onDeleteResult(String uri, String path, boolean result) {
            if (result) {
                broadcastDeleted(uri, path);
            } else {
                broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in textual order, so mapCallback already exists here, but
     * mapStatusCallback, declared at the end of the class, is still null. That is why onCreate
     * attaches the status listener afterwards.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapCallback);
    /**
     * "" means no named cache is open. SAVE_CACHE and LOAD_CACHE fall back to this name when their
     * FILENAME extra is empty.
     */
    String currentFilename = "";

    /**
     * Raised only in downloadFile, and lowered by a terminal downloader or updater broadcast for a
     * pending URI. Every decrement clamps it at 0, so a URI added to pendingDownloads by a
     * DOWNLOADING broadcast without a matching increment cannot push it negative.
     */
    private int activeDownloadCount;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs with a download in flight. It is set back to null whenever it becomes empty, so every
     * reader goes through isPending or checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Starts at 0, so any status change after creation counts as unsaved.
     */
    private long lastSaveTime;
    /** When startSaver last started a save; lastSaveTime takes it when that save is reported SAVED. */
    private long saveStartTime;
    /**
     * Stamped by mapStatusCallback on each status change and by the loader receiver after a load
     * or merge.
     */
    private long lastChangeTime;
    /**
     * When non-empty, the name of a file to load once the running save ends; any saver outcome
     * (saved, cancelled or error) starts that load and clears the name.
     */
    private String pendingFilename = "";
    /**
     * Name of the save in progress. While it is set, startSaver refuses a second save of the same
     * name. Every saver result for this name clears it back to "".
     */
    private String savingFilename;
    /**
     * Name of the load in progress. loadFile skips a repeat request for it, and loader CANCELLED,
     * FILE_NOT_FOUND and ERROR results are accepted only for this name.
     */
    private String loadingFilename;

    /**
     * Built lazily and kept, so each PROGRESS update changes text and progress on the same builder
     * that startForeground used.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Optional extra listener; mapStatusCallback forwards each status change to it when it is
     * non-null.
     */
    private StatusListener statusListener;

    public AudioCacheService() {
    }

    /**
     * A null or empty filename is ignored; a null map removes the entry, and a non-null map
     * replaces any map already stored under that name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name, in the private
     * "AudioCacheService" preferences. An empty name returns false without reading. Unlike
     * markNotFound, filename must not be null here.
     */
    static boolean wasNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            return (sharedPreferences != null && sharedPreferences.getBoolean("notfound_" + filename, false));
        }
        return false;
    }

    /**
     * Saves the current map under currentFilename only when a status change is newer than the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, currentMap);
        }
    }

    /**
     * Skips null or empty names, a null map, and a name already being saved. The intent carries
     * only the filename, so the map is put in the static registry under that name before the saver
     * starts. saveStartTime is kept so the SAVED result can date the save from its start.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            saveIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // On API 26 and later ContextCompat calls startForegroundService, which requires the
            // started service to call startForeground soon after it starts; earlier versions use a
            // plain startService.
            ContextCompat.startForegroundService(this, saveIntent);
        }

    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null);
    }

    /**
     * apply() writes the flag asynchronously. A null or empty name writes nothing, which makes
     * this safe to call with the raw FILENAME extra of a broadcast.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = (sharedPreferences != null ? sharedPreferences.edit() : null);
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the start of the confirmed
     * save counts as saved. Example: save started at 1000 and a change at 1005 while it ran; SAVED
     * sets lastSaveTime to 1000, and 1005 > 1000 keeps this true.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses channel id "audio_cache", the channel that onCreate creates on API 26 and later.
     * setOnlyAlertOnce keeps the frequent progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the EMPTY sentinel with a fresh map. The status listener is
        // then attached here because it could not be passed at field initialization.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) currentMap = new AudioCacheMap(mapCallback);
        currentMap.statusListener = mapStatusCallback;
        // All receivers go through LocalBroadcastManager, so they hear only broadcasts sent within
        // this process. The null checks keep a receiver from being registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralvezo.itzymusicfree.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralvezo.itzymusicfree.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralvezo.itzymusicfree.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralvezo.itzymusicfree.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralvezo.itzymusicfree.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralvezo.itzymusicfree.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ralvezo.itzymusicfree.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ralvezo.itzymusicfree.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSaver for any name proceeds.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralvezo.itzymusicfree.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ralvezo.itzymusicfree.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ralvezo.itzymusicfree.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ralvezo.itzymusicfree.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first loadFile for any name proceeds.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralvezo.itzymusicfree.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ralvezo.itzymusicfree.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ralvezo.itzymusicfree.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so that save's SAVED result no longer
        // reaches this instance and lastSaveTime is not updated by it.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename has just been cleared, so this starts a save even if one for the same
        // file is still running. The map remains in the static registry through startSaver.
        saveIfChanged();
        // The map may stay reachable through the registry, so its callbacks are detached to keep
        // it from calling into the destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.callback = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; these are compared with equals on it.
        String action = intent.getAction();
        // START, and SET_ITEM below, do nothing beyond starting the service, which runs onCreate
        // and registers the receivers the first time.
        if (action.equals("com.ralvezo.itzymusicfree.app.AudioCache.action.START")) {

        } else if (action.equals("com.ralvezo.itzymusicfree.app.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.FILENAME");
            // Falls back to the open cache name. When both are empty, startSaver ignores the
            // request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;

            // hasChangedSinceSave tracks only the current map, whatever filename the request
            // names.
            if (intent.getBooleanExtra("com.ralvezo.itzymusicfree.app.extra.ONLY_IF_CHANGED", false))  {
                if (hasChangedSinceSave()) {
                    requestSave(filename);
                }
            } else {
                requestSave(filename);
            }
        } else if (action.equals("com.ralvezo.itzymusicfree.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            // An empty name here makes loadFile do nothing.
            loadFile(filename);
        } else if (action.equals("com.ralvezo.itzymusicfree.app.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ralvezo.itzymusicfree.app.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.FROM_URI");
            // OVERWRITE is passed to downloadFile as forceDownload, which skips the already-cached
            // check.
            boolean overwrite = intent.getBooleanExtra("com.ralvezo.itzymusicfree.app.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.ralvezo.itzymusicfree.app.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralvezo.itzymusicfree.app.extra.AUTOPLAY_INTENT");
            downloadFile(uri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.ralvezo.itzymusicfree.app.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.FROM_URI"));
        }
        // If the process is killed, the system does not recreate the service until another start
        // request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    /**
     * Reacts to a FileDownloader broadcast only when its cache filename equals currentFilename or
     * the current map already reports the URI as downloaded. PROGRESS updates the notification;
     * DOWNLOADING, DOWNLOADED, CANCELLED and ERROR update item status and pending state.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.AUDIO_CACHE_FILENAME");
            // downloadFile stores currentFilename in the download intent, so this turns false when
            // another cache became current while the download ran. Two empty names also match.
            boolean isCurrentFilename = (filename != null && filename.equals(currentFilename));
            if ("com.ralvezo.itzymusicfree.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.FROM_URI");
                // Marks the URI pending without raising activeDownloadCount, because downloads
                // started by downloadFile were already counted there.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || currentMap.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.ralvezo.itzymusicfree.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || currentMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED in the current map;
                        // the status change also stamps lastChangeTime through mapStatusCallback.
                        currentMap.setPinned(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // The PendingIntent from the original request comes back with the
                        // downloader's broadcast. A CanceledException, raised when that intent was
                        // cancelled meanwhile, is ignored.
                        if (intent.getBooleanExtra("com.ralvezo.itzymusicfree.app.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralvezo.itzymusicfree.app.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URI is removed below; a broadcast for the current
                        // filename counts as pending even when the URI was never listed.
                        boolean wasPending = (isCurrentFilename || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // When the last counted download ends, the map is saved if changed and
                        // stopForeground(true) removes the progress notification.
                        if (wasPending) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs also after the branch above when the URI is downloaded in the current
                    // map but the broadcast names another cache file.
                    if (!isCurrentFilename) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // Copies every extra of the broadcast, AUTOPLAY and AUTOPLAY_INTENT
                            // included, then sets the cache name, KEY and PATH that the updater
                            // receives.
                            Intent updaterIntent = new Intent("com.ralvezo.itzymusicfree.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.KEY", fromUri);
                            updaterIntent.putExtra( "com.ralvezo.itzymusicfree.app.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.ralvezo.itzymusicfree.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || currentMap.isDownloaded(fromUri))) {
                    long transferredBytes = intent.getLongExtra("com.ralvezo.itzymusicfree.app.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ralvezo.itzymusicfree.app.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.TO_PATH");
                    // Shows only the file name. Example: "/music/cache/song.mp3" becomes
                    // "song.mp3"; if there is no '/', the last '\' is used; a path with neither is
                    // shown whole.
                    String text = "";
                    if (toPath != null) {
                        text = toPath;
                        int pos = text.lastIndexOf('/');
                        if (pos < 0) pos = text.lastIndexOf('\\');
                        if (pos >= 0) text = text.substring(pos + 1);
                    }
                    // The casts to int hold only for sizes up to Integer.MAX_VALUE bytes. Example:
                    // total 5,000,000 and transferred 1,250,000 show a bar at one quarter.
                    Notification notification = getNotificationBuilder().setContentText(text)
                            .setProgress((int) totalBytes, (int) transferredBytes, false).build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification rather than adding one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.ralvezo.itzymusicfree.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || currentMap.isDownloaded(fromUri))) {
                    // A cancelled download releases the pending entry and the count as DOWNLOADED
                    // does, but no per-URI broadcast is sent here beyond the status change.
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrentFilename || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.ralvezo.itzymusicfree.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || currentMap.isDownloaded(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.ERROR_MESSAGE");
                    // Without a message, broadcastError sends an ERROR broadcast whose FILE is "".
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // As in broadcastFileError: the message in ERROR_MESSAGE and the URI in FILE.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ralvezo.itzymusicfree.app.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFilename || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts a saver result only for the name in savingFilename, so results of earlier or
     * unrelated saves are ignored. Every accepted outcome clears savingFilename and starts any
     * pendingFilename load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {

        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralvezo.itzymusicfree.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Marks the map as saved as of the save's start. Changes made while it ran
                    // keep hasChangedSinceSave true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // loadFile clears pendingFilename itself when it starts the load; the
                        // assignment after it also clears the name when loadFile skipped it
                        // because that file was already loading.
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }

                return;
            }
            // A cancelled or failed save leaves lastSaveTime unchanged, so the next saveIfChanged
            // tries again.
            if ("com.ralvezo.itzymusicfree.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.ralvezo.itzymusicfree.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED result with MERGE_AND_DELETE folds that file's map into the current one. A plain
     * LOADED result for currentFilename adopts the registered map for that name. A LOADED result
     * for any other name is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {

        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralvezo.itzymusicfree.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.ralvezo.itzymusicfree.app.extra.MERGE_AND_DELETE", false)) {
                        // loadingFilename is left as it is on this path, and nothing is broadcast
                        // when no map is registered for the name.
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // loadingFilename still equals this name here, so if no map is registered,
                        // setCurrentFile's own loadFile call is skipped and a fresh empty map is
                        // used.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // Marks the adopted map as changed so the next saveIfChanged writes it
                        // under currentFilename.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.ralvezo.itzymusicfree.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.ralvezo.itzymusicfree.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.FILENAME");
                // For a merge request, a missing file is only recorded through markNotFound, which
                // wasNotFound later reads. No error is broadcast.
                if (intent.getBooleanExtra("com.ralvezo.itzymusicfree.app.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.ralvezo.itzymusicfree.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.FILENAME");
                // Errors of merge loads are ignored, and loadingFilename is not cleared for them.
                if (!intent.getBooleanExtra("com.ralvezo.itzymusicfree.app.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records finished downloads in cache files
     * other than the current one. Pending state and the download count are released only for URIs
     * listed in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralvezo.itzymusicfree.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.PATH");
                    // Runs the request's autoplay intent once the download has been recorded in
                    // the other cache file, and ignores a cancelled intent.
                    if (intent.getBooleanExtra("com.ralvezo.itzymusicfree.app.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralvezo.itzymusicfree.app.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean wasPending = isPending(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                    }
                    // DOWNLOADED is broadcast for every saved key, pending or not.
                    broadcastDownloaded(fromUri, toPath);
                    if (wasPending) {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ralvezo.itzymusicfree.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.KEY");
                // A cancel or error changes nothing for a URI that is not pending.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ralvezo.itzymusicfree.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }
    }

    @Override
    public void setProgress(String uri, int progress) {
        if (currentMap != null) currentMap.setProgress(uri, progress);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        if (currentMap != null) currentMap.setStatus(uri, status);
    }

    @Override
    public boolean isDownloaded(String uri) {
        // Returns false when no map exists, as after onDestroy.
        return (currentMap != null ? currentMap.isDownloaded(uri) : false);
    }

    @Override
    public boolean isCached(String uri) {
        return (currentMap != null ? currentMap.isCached(uri) : false);
    }

    @Override
    public String getCachePath(String uri) {
        // Returns "" when no map exists, not null.
        return (currentMap != null ? currentMap.getPath(uri) : "");
    }

    @Override
    public void setPinned(String uri, boolean pin) {
        if (currentMap != null) currentMap.setPinned(uri, pin);
    }

    @Override
    public CacheItem getCacheItem(String uri) {
        return (currentMap != null ? currentMap.getItem(uri) : CacheItem.empty());
    }

    @Override
    public boolean enqueueDownload(String uri) {
        // A plain request: no forced download, no autoplay.
        return downloadFile(uri, false, false, null);
    }

    @Override
    public boolean deleteCached(String uri) {
        // Requires a network connection even though the delete itself is local; without one, or
        // with no map or an empty URI, it returns false.
        if (currentMap != null && uri != null && uri.length() > 0 && NetworkUtils.isConnected()) {
            if (currentMap.isCached(uri)) {
                // The map is captured so that the delete result updates the map that was current
                // at request time, even if another map becomes current before the task finishes.
                final AudioCacheMap map = currentMap;
                final String path = currentMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // delete the file
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    map.setPinned(uri, false);
                                    map.setStatus(uri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        // Returns true as soon as the asynchronous delete is started; the outcome
                        // arrives later as DELETED or as a file error.
                        task.execute(path);
                        return true;
                    }
                    // The file is already gone, so the item is unpinned and set to READY at once,
                    // with no DELETED broadcast.
                    currentMap.setPinned(uri, false);
                    currentMap.setStatus(uri, CacheItem.CacheStatus.READY);
                }
                // Also returns true for a cached item with an empty path, which changes nothing.
                return true;
            }
        }
        return false;
    }

    // Merges the current map into the map loaded for the given file, adopts it and deletes that file.
    private boolean mergeAndDelete(String filename) {
        boolean result = false;
        // The file must differ from the open one.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap otherMap = getCacheMap(filename);
            if (otherMap != null) {
                // The adopted map must report through this service before it becomes current.
                otherMap.callback = mapCallback;
                otherMap.statusListener = mapStatusCallback;
                // Skipped when currentMap is null, as after onDestroy; the loaded map is then
                // adopted with no merge.
                if (otherMap != currentMap && currentMap != null) {
                    otherMap.mergeFrom(currentMap);
                }
                currentMap = otherMap;
                // Registered under the open name, not the loaded one. When currentFilename is "",
                // registerCacheMap ignores it and the merged map is not registered.
                registerCacheMap(currentFilename, currentMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete's result is ignored.
                File targetFile = getFileStreamPath(filename);
                final String path = targetFile.getAbsolutePath();
                if (targetFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                        }
                    });
                    task.execute(path);
                }
                markNotFound(this, filename);
                if (cacheMaps != null) cacheMaps.remove(filename);
                result = true;
            }
        }
        return result;
    }

    final void loadFile(String filename) {
        // A repeat request for the file already loading is dropped. The loader starts with plain
        // startService, not as a foreground service.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    @Override
    public boolean downloadFile(String fromUri, boolean forceDownload, boolean playWhenReady, PendingIntent autoPlayIntent) {
        // A URI already in flight is reported as accepted without starting a second download.
        if (isPending(fromUri)) return true;

        if (currentMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Unless forced, a cached item whose file still exists is only set to READY and
                // announced with ALREADY_IN_CACHE.
                if (!forceDownload && currentMap.isCached(fromUri)) {
                    String toPath = currentMap.getPath(fromUri);
                    if ((new File(toPath)).exists()) {
                        currentMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
                // Offline requests return false and leave the map untouched.
                if (NetworkUtils.isConnected()) {
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // The count goes up and foreground starts only for a download that is started
                    // here: nothing releases them after the cache and network checks return.
                    ++activeDownloadCount;
                    startForeground(R.id.audio_download_notification, notification);
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                    (new File(currentMap.getDirectory())).mkdirs();
                    // The new path is stored in the map before the downloader starts, and the
                    // downloader is given the stored path.
                    String toPath = currentMap.createPath(fromUri);
                    currentMap.setPath(fromUri, toPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.TO_PATH", currentMap.getPath(fromUri));
                    downloadIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.AUTOPLAY", playWhenReady);
                    // Lets the receivers tell later whether the download still belongs to the
                    // current cache.
                    downloadIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    downloadIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.OVERWRITE", false);
                    // HTML responses are listed as unacceptable.
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.ralvezo.itzymusicfree.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(downloadIntent);
                    // Returns false only for a null map, an empty URI, or no network connection.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    final boolean isPending(String fromUri) {
        // Safe on a null set or a null URI: both give false.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    private void addPendingDownload(String fromUri) {
        // ArraySet ignores a URI that is already present.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Always writes the current map, registering it under the given name too. Example: SAVE_CACHE
     * for "x" while "y" is open saves y's map as "x".
     */
    final void requestSave(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Closes the named cache when it is the current one: a fresh empty map becomes current and
     * currentFilename becomes "". The closed map stays registered in cacheMaps, so that a save
     * started just before can still write it, but it no longer reports through this service.
     */
    final void unloadCache(String filename) {
        // Does nothing unless the name is the open one; pending downloads and a running save are
        // left alone.
        if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
            if (currentMap != null) {
                currentMap.statusListener = null;
                currentMap.callback = null;
            }
            currentMap = new AudioCacheMap(mapCallback);
            currentMap.statusListener = mapStatusCallback;
            currentFilename = "";
        }
    }

    /**
     * If the name has no registered map, a fresh empty map is registered and made current at once
     * and a load is started. Its LOADED result returns here with andMerge true and finds the
     * registered map. Otherwise the registered map is adopted, absorbing the previous current map
     * when andMerge is set.
     */
    final void setCurrentFile(String filename, boolean andMerge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(mapCallback);
            currentMap.statusListener = mapStatusCallback;
            registerCacheMap(filename, currentMap);
            loadFile(filename);
        } else {
            map.callback = mapCallback;
            map.statusListener = mapStatusCallback;
            if (andMerge && currentMap != null && map != currentMap) map.mergeFrom(currentMap);
            currentMap = map;
        }
        // Set before any loader result can arrive, so the LOADED check against currentFilename
        // matches this name.
        currentFilename = filename;
    }

    /**
     * The URI goes in FILE and the message in ERROR_MESSAGE.
     */
    void broadcastFileError(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ralvezo.itzymusicfree.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvezo.itzymusicfree.app.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ralvezo.itzymusicfree.app.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is "" and ERROR_MESSAGE is absent, which separates this general error from a per-file
     * error.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ralvezo.itzymusicfree.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvezo.itzymusicfree.app.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets listeners use the existing file without waiting for a download.
     */
    void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralvezo.itzymusicfree.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvezo.itzymusicfree.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralvezo.itzymusicfree.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralvezo.itzymusicfree.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvezo.itzymusicfree.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralvezo.itzymusicfree.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralvezo.itzymusicfree.app.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvezo.itzymusicfree.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralvezo.itzymusicfree.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for finished downloads in the current cache and for updater saves in other cache files.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralvezo.itzymusicfree.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvezo.itzymusicfree.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralvezo.itzymusicfree.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after the saver confirms the name that savingFilename held.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralvezo.itzymusicfree.app.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvezo.itzymusicfree.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both after a plain load and after a merge.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralvezo.itzymusicfree.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvezo.itzymusicfree.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads, told apart only by FILENAME.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralvezo.itzymusicfree.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvezo.itzymusicfree.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every map status change lands here: it stamps lastChangeTime, which makes
     * hasChangedSinceSave true, then broadcasts the change and forwards it to statusListener.
     */
    private StatusListener mapStatusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, status);
            if (statusListener != null) statusListener.onStatusChanged(uri, status);
        }
    };

    /**
     * STATUS holds the enum constant's name, so a receiver can read it back with
     * CacheStatus.valueOf; status must not be null.
     */
    void broadcastStatusChange(String uri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.ralvezo.itzymusicfree.app.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvezo.itzymusicfree.app.extra.STATUS", status.name());
        intent.putExtra("com.ralvezo.itzymusicfree.app.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

}
