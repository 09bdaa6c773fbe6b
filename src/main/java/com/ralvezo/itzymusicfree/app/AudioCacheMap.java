package com.ralvezo.itzymusicfree.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache state of tracks, keyed by track URI. The methods are synchronized because the map is
 * read and changed by the main thread, AsyncTasks and the workers of the cache IntentServices.
 * Status listeners and callbacks are called outside the lock.
 *
 * The map is kept in the app's files (readFile / writeFile) in a format of its own: the int
 * MAGIC, the int FORMAT_VERSION, the int number of items, then for each item its URI (UTF),
 * pinned (boolean), status name (UTF), file path (UTF) and progress (int).
 */
public class AudioCacheMap {
    /** A map that callers compare against by identity; it stays empty. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Read first from every file; any other first int makes readFrom throw.
     */
    private static final int MAGIC = 0x41434d50; // "ACMP"
    /**
     * A file with any other version is refused, not converted.
     */
    private static final int FORMAT_VERSION = 1;
    /** Held while a map file is written, so two services never write one file at once. */
    private static final Object FILE_LOCK = new Object();

    public interface CacheMapCallback {
        void onDeleteResult(String uri, String path, boolean result);
    }

    /**
     * volatile because they are set and read on different threads without the lock.
     */
    public volatile CacheMapCallback callback;
    public volatile StatusListener statusListener;

    /**
     * Guarded by this map's lock. Only copies of its items ever leave the map.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheMapCallback callback) {
        this.callback = callback;
    }

    /** The item for the URI, created when the map does not hold it yet. Call with the lock held. */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // filename holds the URI, as in readFrom.
            item.filename = uri;
            items.put(uri, item);
        }
        return item;
    }

    /** The map knows the URI as downloaded: the item is pinned, DOWNLOADED, or has a file path. */
    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        // A pinned item counts even with no path and a status other than DOWNLOADED.
        return item != null && (item.pinned || item.status == CacheItem.CacheStatus.DOWNLOADED || item.path.length() > 0);
    }

    /** The map holds a file path for the URI. */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.path.length() > 0;
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null ? item.status : CacheItem.CacheStatus.NONE);
    }

    /** Tells statusListener when the status really changes. */
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            // Compared before assigning, so setting the same status twice notifies only once.
            changed = (item.status != status);
            item.status = status;
        }
        // Read once into a local so the null check and the call see one listener. It is called
        // outside the lock, so it may call back into the map.
        StatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(uri, status);
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        obtain(uri).pinned = pinned;
    }

    /** Stores the playback position (ms). */
    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /** The file path of the URI, or "" when there is none. */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null ? item.path : "");
    }

    public synchronized void setPath(String uri, String path) {
        // Null is stored as "", so path is never null and path.length() can always be called.
        obtain(uri).path = (path != null ? path : "");
    }

    /**
     * A path in the cache directory named from the URI's last path segment, prefixed with the
     * URI's hash so that two URIs ending in the same name get two files. The same URI always
     * gets the same path.
     */
    public String createPath(String uri) {
        // getLastPathSegment returns null for a URI with no path.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null) name = "";
        // Every character but letters, digits, dot, underscore and dash becomes '_': "my song.mp3"
        // gives "my_song.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // A URI with no usable last segment gets the name "audio".
        if (name.length() == 0) name = "audio";
        // %08x pads the hash to 8 hex digits: 255 gives "000000ff_song.mp3", and a negative hash
        // such as -1 gives "ffffffff_song.mp3".
        return new File(getDirectory(), String.format("%08x_%s", uri.hashCode(), name)).getAbsolutePath();
    }

    /**
     * The "audio_cache" folder of the app's external files, or of its internal files when there is
     * no external storage.
     */
    public String getDirectory() {
        // Needs AndromoApplication.onCreate to have run; before that the context is null.
        Context context = AndromoApplication.getAppContext();
        // getExternalFilesDir returns null when shared storage is not available.
        File dir = context.getExternalFilesDir("audio_cache");
        if (dir == null) dir = new File(context.getFilesDir(), "audio_cache");
        return dir.getAbsolutePath();
    }

    /** A copy of the item for the URI, or an empty item when the map does not hold it. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Never null; changes to the returned item do not reach the map.
        return (item != null ? item.copy() : CacheItem.empty());
    }

    /** Copies of all items, taken under this map's lock. */
    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), entry.getValue().copy());
        }
        return copies;
    }

    /** The item is pinned or DOWNLOADED, and its file is on disk. */
    private static boolean hasFile(CacheItem item) {
        return (item.pinned || item.status == CacheItem.CacheStatus.DOWNLOADED)
                && item.path.length() > 0 && new File(item.path).exists();
    }

    /**
     * Takes in the items of another map. An item this map lacks is copied. When both maps hold a
     * URI, the other map's item replaces this one only when it is pinned or downloaded with its
     * file on disk and this one is not; otherwise this map's item stays.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's items are copied first, so the two locks are never held together.
        Map<String, CacheItem> otherItems = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // An item whose file is on disk is never replaced. The other map's item is put as
                // it is, since copyItems already copied it and the two maps share no CacheItem.
                if (mine == null || (!hasFile(mine) && hasFile(entry.getValue()))) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Writes the items in the map file format. */
    private synchronized void writeTo(DataOutputStream out) throws IOException {
        // The order of fields here must match readFrom field by field.
        out.writeInt(MAGIC);
        out.writeInt(FORMAT_VERSION);
        // Written under the same lock as the items, so the count matches the entries that follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF takes at most 65535 bytes of modified UTF-8 per string; a longer URI or
            // path throws UTFDataFormatException.
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.pinned);
            out.writeUTF(item.status.name());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    /** Reads items in the map file format into this map; a file not in that format throws. */
    private synchronized void readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC) throw new IOException("Not an audio cache file");
        if (in.readInt() != FORMAT_VERSION) throw new IOException("Unknown audio cache file version");
        int count = in.readInt();
        // A negative count can only come from a damaged file.
        if (count < 0) throw new IOException("Corrupt audio cache file");
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.filename = uri;
            item.pinned = in.readBoolean();
            try {
                // valueOf throws for a name not in CacheStatus; it is turned into IOException so
                // callers handle one kind of error.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Corrupt audio cache file", e);
            }
            item.path = in.readUTF();
            item.progress = in.readInt();
            // A URI that appears twice keeps its last entry.
            items.put(uri, item);
        }
    }

    /**
     * Reads the map saved in the app's file of that name. Throws FileNotFoundException when there
     * is no such file, and IOException when it cannot be read or is not a cache map.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // tells apart from other errors.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // On an exception the half-filled map is dropped and never returned.
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Writes this map to the app's file of that name. It is written to a temporary file first and
     * then renamed, so a failed write leaves the old file whole.
     */
    void writeFile(Context context, String filename) throws IOException {
        // FILE_LOCK is static, so writes from every map and every service thread run one at a
        // time.
        synchronized (FILE_LOCK) {
            // The temporary file sits beside the target, for example "cache.tmp" beside "cache",
            // so the rename stays in one directory.
            String tempName = filename + ".tmp";
            File tempFile = context.getFileStreamPath(tempName);
            FileOutputStream fileOut = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            boolean written = false;
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fileOut));
                writeTo(out);
                out.flush();
                // Forces the bytes to storage before the rename, so a crash after renaming cannot
                // leave a short file.
                fileOut.getFD().sync();
                written = true;
            } finally {
                fileOut.close();
                // After a failed write the temporary file is deleted and the exception propagates.
                if (!written) tempFile.delete();
            }
            // renameTo returns false instead of throwing, so a failed rename is turned into
            // IOException here.
            if (!tempFile.renameTo(context.getFileStreamPath(filename))) {
                tempFile.delete();
                throw new IOException("Unable to rename " + tempName + " to " + filename);
            }
        }
    }
}
