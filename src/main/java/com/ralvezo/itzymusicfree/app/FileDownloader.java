package com.ralvezo.itzymusicfree.app;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file, one intent at a time, on its worker thread. A download intent has no action;
 * it carries FROM_URI, TO_PATH, ACCEPT_HEADER, AUTOPLAY, AUDIO_CACHE_FILENAME, TIMESTAMP,
 * AUTOPLAY_INTENT, OVERWRITE and UNACCEPTABLE_MIME_TYPES. The file is fetched into TO_PATH + ".part"
 * and renamed to TO_PATH once complete, so TO_PATH only ever holds a whole file.
 *
 * Results go out as local FileDownloader.broadcast.* broadcasts (DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED, ERROR) that echo FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.ralvezo.itzymusicfree.app.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.ralvezo.itzymusicfree.app.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.ralvezo.itzymusicfree.app.extra.";
    /** PROGRESS is broadcast at most once in this many ms. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * The time of the latest cancel request for each URI. A download of that URI requested
     * (TIMESTAMP) no later than the cancel is stopped, or skipped when it has not started yet.
     * Written on the main thread in onStartCommand, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here on the main thread, so it reaches a download that the worker
        // thread is running now. The cancel intent is still queued for onHandleIntent, which
        // ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (fromUri != null) {
                // Without TIMESTAMP, the cancel takes the current time and stops every download of
                // that URI requested until now. Only the latest cancel per URI is kept.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The superclass queues every intent, cancel included, for the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A request made in the same millisecond as the cancel counts as cancelled. A later one
        // runs, so downloading again after a cancel works.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any intent with an action, such as the queued cancel, is not a download.
        if (intent == null || intent.getAction() != null) return;
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // A missing TIMESTAMP is 0, which is older than any cancel time, so any cancel of that URI
        // stops it.
        long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE a file already at the path is a finished earlier download: it is kept
        // and reported as downloaded.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);

        // For example, "/cache/a.mp3" is fetched into "/cache/a.mp3.part".
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // The timeouts allow 15 s to connect and 30 s of silence between reads.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) connection.setRequestProperty("Accept", accept);
            // HttpURLConnection follows redirects only within the same protocol. An http-to-https
            // redirect arrives here as a 3xx and is reported as an error.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcast(intent, "ERROR", "HTTP " + code + " from " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES"))) {
                broadcast(intent, "ERROR", "Unacceptable content type " + contentType + " from " + fromUri);
                return;
            }
            // An unknown length (-1) becomes 0, so TOTAL_BYTES 0 means the size is not known.
            long totalBytes = Math.max(connection.getContentLengthLong(), 0);
            File dir = partFile.getParentFile();
            // If the folder cannot be made, opening the file below throws IOException, which is
            // reported as ERROR.
            if (dir != null) dir.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16384];
                long transferredBytes = 0;
                // Starting at 0 means the first chunk always sends progress.
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs once per chunk, so a cancel takes effect within one read,
                    // which can take up to the read timeout on a stalled connection.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    transferredBytes += count;
                    long now = System.currentTimeMillis();
                    // For example, with a chunk every 10 ms, progress goes out about every 25th
                    // chunk.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        broadcastProgress(intent, transferredBytes, totalBytes);
                    }
                }
            } finally {
                // The file is closed before the rename, so the renamed file holds every written
                // byte.
                out.close();
                in.close();
            }
            if (cancelled) {
                partFile.delete();
                broadcast(intent, "CANCELLED", null);
                return;
            }
            // The whole file appears at TO_PATH in one step. If that fails, the partial file is
            // removed.
            if (!partFile.renameTo(target)) {
                partFile.delete();
                broadcast(intent, "ERROR", "Unable to move the download to " + toPath);
                return;
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            // This also covers a failed connect, a timeout and a failed write; no ".part" file is
            // left behind.
            partFile.delete();
            broadcast(intent, "ERROR", "Download of " + fromUri + " failed: " + e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * True when the answer's media type (without parameters such as charset) is one of the
     * unacceptable types; a type ending in "/*" matches its whole family.
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptableTypes) {
        if (contentType == null || unacceptableTypes == null) return false;
        String type = contentType;
        int pos = type.indexOf(';');
        if (pos >= 0) type = type.substring(0, pos);
        // For example, "text/html; charset=utf-8" becomes "text/html".
        type = type.trim().toLowerCase();
        for (String unacceptable : unacceptableTypes) {
            String u = unacceptable.trim().toLowerCase();
            if (u.equals(type) || (u.endsWith("/*") && type.startsWith(u.substring(0, u.length() - 1)))) return true;
        }
        return false;
    }

    /** Sends FileDownloader.broadcast.NAME echoing the download's extras; errors add ERROR_MESSAGE. */
    private void broadcast(Intent request, String name, String errorMessage) {
        Intent intent = createBroadcast(request, name);
        if (errorMessage != null) intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(Intent request, long transferredBytes, long totalBytes) {
        Intent intent = createBroadcast(request, "PROGRESS");
        intent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", transferredBytes);
        intent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent createBroadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Receivers must list CATEGORY_DEFAULT in their filters to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FROM_URI", request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        intent.putExtra(EXTRA_PREFIX + "TO_PATH", request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        intent.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA_PREFIX + "AUTOPLAY", request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
        PendingIntent autoPlayIntent = request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
        // AUTOPLAY_INTENT is added only when the request carried one.
        if (autoPlayIntent != null) intent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoPlayIntent);
        return intent;
    }
}
