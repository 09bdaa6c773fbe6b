/*
 * Tests that drive AudioCacheService with startService intents and record local broadcasts as
 * short strings in events. Assertions then check those event sequences, the cache items, the files
 * on disk and the download notification. @Before registers the AudioCache receivers and clears the
 * static cache maps. open() starts the app, fetches the running service and adds FileDownloader
 * receivers, and send() clears events, starts an action and settles. The downloading hook lets a
 * test act in the middle of a transfer. tearDown stops the host and clears the maps again, because
 * the maps outlive each test.
 */
package com.ralvezo.itzymusicfree.app;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.util.*;

import static com.ralvezo.itzymusicfree.app.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService and the services it starts, sent their intents as the app sends them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes every action, X every extra name; WEB is the base of the download URIs.
     */
    static final String P = "com.ralvezo.itzymusicfree.app.", X = P + "extra.", WEB = "http://localhost:8765";
    /**
     * SHARED is the cache file the service opens; OWN is the activity's own file, which opening
     * merges into SHARED and then deletes.
     */
    static final String SONG = WEB + "/music/sample.wav", SHARED = "audio_cache.dat", OWN = "Audio564902_cache.dat";
    /**
     * GOT and SAVED bracket a download's final status, e.g. GOT + "DOWNLOADED, DOWNLOADED, " +
     * SAVED reads STATUS_CHANGE:QUEUED, STATUS_CHANGE:DOWNLOADING, DOWNLOADING,
     * STATUS_CHANGE:DOWNLOADED, DOWNLOADED, SAVED:audio_cache.dat.
     */
    static final String GOT = "[STATUS_CHANGE:QUEUED, STATUS_CHANGE:DOWNLOADING, DOWNLOADING, STATUS_CHANGE:", SAVED = "SAVED:" + SHARED + "]";
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /** AudioCache.broadcast.* and the loader's FILE_NOT_FOUND, as NAME, NAME:STATUS or NAME:FILENAME. */
    final List<String> events = new ArrayList<String>();
    /**
     * Set by open() and stopped in tearDown; it stays null in tests that never open the app.
     */
    AppHost host;
    AudioCacheService service;
    /** Runs when FileDownloader broadcasts DOWNLOADING, after the service has handled it. */
    Runnable downloading;
    /** The download notification's text and progress maximum at FileDownloader's last PROGRESS. */
    String progress;

    @Before
    public void listen() {
        // Clearing first drops any map that an earlier test in the same JVM left registered.
        clearMaps();
        // Each space-separated name becomes an action P + prefix + name in one filter.
        on("AudioCache.broadcast.", "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR STATUS_CHANGE SAVED LOADED");
        on("AudioCacheLoader.broadcast.", "FILE_NOT_FOUND");
    }

    @After
    public void tearDown() {
        if (host != null) host.stop();
        clearMaps();
    }

    /** AudioCacheService.cacheMaps is static: it outlives the service and the test. */
    static void clearMaps() {
        // Every cache file name these tests write is registered with null.
        for (String name : new String[] {SHARED, OWN, "other.dat"}) AudioCacheService.registerCacheMap(name, null);
    }

    /** Records the broadcasts. FileDownloader's, seen after the service's receiver, run the hook or read the notification. */
    void on(final String prefix, String names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names.split(" ")) filter.addAction(P + prefix + name);
        // Intents with no category match this filter either way; adding DEFAULT also lets
        // broadcasts that carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot, e.g. an AudioCache STATUS_CHANGE action
                // gives STATUS_CHANGE.
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (name.equals("PROGRESS")) {
                    // PROGRESS is never recorded; it snapshots the notification as "text /max",
                    // e.g. the file name followed by the file's byte length.
                    Bundle extras = shadowOf(notifications).getNotification(R.id.audio_download_notification).extras;
                    progress = extras.getCharSequence(Notification.EXTRA_TEXT) + " /" + extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                    return;
                }
                // Only the FileDownloader receiver has a prefix starting with "File", so its
                // DOWNLOADING runs the hook instead of being added to events.
                if (prefix.startsWith("File")) {
                    if (downloading != null) downloading.run();
                    return;
                }
                // Status comes before filename, giving entries such as STATUS_CHANGE:QUEUED or
                // SAVED:audio_cache.dat.
                if (intent.hasExtra(X + "STATUS")) name += ":" + intent.getStringExtra(X + "STATUS");
                if (intent.hasExtra(X + "FILENAME")) name += ":" + intent.getStringExtra(X + "FILENAME");
                events.add(name);
            }
        }, filter);
    }

    void open() {
        host = AppHost.open(null);
        // The running service instance is kept so tests can read its maps and call its methods
        // directly.
        service = host.service(AudioCacheService.class);
        // Registered only after the app is up, unlike the AudioCache receivers from @Before.
        on("FileDownloader.broadcast.", "DOWNLOADING PROGRESS");
    }

    /** Sends an AudioCache action as Audio564902 does when the service is not bound, then settles. */
    void send(String action, String uri, Intent extras) {
        // Clearing first means each assertion sees only the broadcasts caused by this one action.
        events.clear();
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // Extras are copied first and FROM_URI is put last, so it wins over any copy; a null uri
        // is sent as a null extra, as for SAVE_CACHE and LOAD_CACHE.
        app.startService(intent.putExtras(extras != null ? extras : new Intent()).putExtra(X + "FROM_URI", uri));
        // The caller's assertions run only after settle() returns.
        host.settle();
    }

    static String item(CacheItem item) {
        // An empty path leaves a trailing space, as in "false PAUSED ".
        return item.pinned + " " + item.status + " " + item.path;
    }

    static AudioCacheMap put(AudioCacheMap map, String uri, boolean pinned, String path, CacheItem.CacheStatus status) {
        // All three setters take the URI, so one call fills one item; returning the map lets the
        // merge test nest calls.
        map.setPinned(uri, pinned);
        map.setPath(uri, path);
        map.setStatus(uri, status);
        return map;
    }

    String file(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        // Creates an empty file so the path exists, as a downloaded item's file would.
        new FileOutputStream(file).close();
        return file.getPath();
    }

    static void assertNoFile(String path) {
        // Fails when either the finished file or its partial ".part" file is still present.
        assertFalse(path, new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void appStartOpensTheCacheAndMergesTheActivityFile() throws IOException {
        String a = file("a.wav"), b = file("b.wav");
        // Each file holds one pinned, downloaded item whose file exists: a in the shared file and
        // b in the activity's own.
        put(new AudioCacheMap(null), "a", true, a, DOWNLOADED).writeFile(app, SHARED);
        put(new AudioCacheMap(null), "b", true, b, DOWNLOADED).writeFile(app, OWN);
        open();
        assertEquals(SHARED, service.currentFilename);
        assertEquals("true DOWNLOADED " + a, item(service.getCacheItem("a")));
        assertEquals("true DOWNLOADED " + b, item(service.getCacheItem("b")));
        // After the merge the activity's file is removed from disk and marked as not found.
        assertFalse(app.getFileStreamPath(OWN).exists());
        assertTrue(AudioCacheService.wasNotFound(app, OWN));
    }

    @Test
    public void downloadFetchesPinsAutoplaysAndIsNotFetchedTwice() {
        open();
        // The PendingIntent's test.PLAY action is expected as the app's last broadcast once the
        // download finishes.
        send("DOWNLOAD", SONG, new Intent().putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE)));
        assertEquals(GOT + "DOWNLOADED, DOWNLOADED, " + SAVED, events.toString());
        File file = new File(service.getCachePath(SONG));
        assertEquals("true DOWNLOADED " + file, item(service.getCacheItem(SONG)));
        // At the last PROGRESS the notification showed the file name, with the file's full length
        // as the maximum.
        assertEquals(file.getName() + " /" + file.length(), progress);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("test.PLAY", broadcasts.get(broadcasts.size() - 1).getAction());
        // Resetting progress lets the next check show that the repeat request never reaches
        // FileDownloader.
        progress = null;
        send("DOWNLOAD", SONG, null);
        // The pinned, downloaded item is only set READY and reported as already cached, and no
        // download notification is left.
        assertEquals("[STATUS_CHANGE:READY, ALREADY_IN_CACHE]", events.toString());
        assertNull(progress);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadIsRefusedWithoutNetworkAndFailsWithoutKeepingAFile() {
        open();
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = net.getActiveNetworkInfo();
        // With no active network the request produces no broadcast at all; the saved network is
        // restored right after.
        shadowOf(net).setActiveNetworkInfo(null);
        send("DOWNLOAD", SONG, null);
        assertEquals("[]", events.toString());
        shadowOf(net).setActiveNetworkInfo(network);
        // A non-audio page and a missing file both end in STATUS_CHANGE:ERROR then ERROR, with the
        // map saved and no file or .part kept.
        for (String uri : new String[] {WEB + "/page.html", WEB + "/music/missing.wav"}) {
            send("DOWNLOAD", uri, null);
            assertEquals(uri, GOT + "ERROR, ERROR, " + SAVED, events.toString());
            assertNoFile(service.getCachePath(uri));
        }
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelWhileDownloadingKeepsNoFile() {
        open();
        final String stream = WEB + "/stream";
        downloading = () -> { // what the track menu's "Cancel download" sends
            Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
            cancel.putExtra(X + "FROM_URI", stream).putExtra(X + "TIMESTAMP", System.currentTimeMillis());
            // The cancel names the service's current cache file and the same stream URI the
            // download is fetching.
            app.startService(cancel.putExtra(X + "AUDIO_CACHE_FILENAME", service.currentFilename));
        };
        send("DOWNLOAD", stream, null);
        // The status ends as CANCELLED with no DOWNLOADED event, and the map is still saved.
        assertEquals(GOT + "CANCELLED, " + SAVED, events.toString());
        assertNoFile(service.getCachePath(stream));
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsItsOwnMap() throws IOException {
        String song = file("song.wav");
        put(new AudioCacheMap(null), SONG, true, song, DOWNLOADED).writeFile(app, SHARED);
        open();
        send("DELETE", SONG, null);
        assertNoFile(song);
        // The item stays in the map with its path, but it is unpinned and set READY.
        assertEquals("false READY " + song, item(service.getCacheItem(SONG)));
        assertEquals("[STATUS_CHANGE:READY, DELETED]", events.toString());
        // the delete's result comes after the app switched to another cache file
        song = file("song.wav");
        // The shared map is held here, so it can still be checked after other.dat becomes current.
        AudioCacheMap shared = put(service.currentMap, SONG, true, song, DOWNLOADED);
        // deleteCached returns true at once; its result is handled only in settle(), after the
        // switch.
        assertTrue(service.deleteCached(SONG));
        service.setCurrentFile("other.dat", false);
        host.settle();
        assertNoFile(song);
        // The held map, not the one now current, gets its item unpinned and set READY.
        assertEquals("false READY " + song, item(shared.getItem(SONG)));
    }

    /** Also: an app start without Audio564902_cache.dat marks it, and the next start does not ask for it. */
    @Test
    public void savedCacheComesBackInANewService() throws IOException {
        String song = file("song.wav");
        open();
        // With no activity file on disk, the first open broadcasts FILE_NOT_FOUND for it exactly
        // once and marks it.
        assertEquals(1, Collections.frequency(events, "FILE_NOT_FOUND:" + OWN));
        assertTrue(AudioCacheService.wasNotFound(app, OWN));
        put(service.currentMap, SONG, true, song, PAUSED);
        send("SAVE_CACHE", null, null);
        assertEquals("[STATUS_CHANGE:PAUSED, " + SAVED, events.toString());
        // Stopping and clearing the maps drops the in-memory map, so the next service has to read
        // SHARED from disk.
        host.stop();
        clearMaps();
        events.clear();
        open();
        // The mark from the first start keeps the second start from asking for the activity file.
        assertEquals(0, Collections.frequency(events, "FILE_NOT_FOUND:" + OWN));
        send("LOAD_CACHE", null, null);
        // LOAD_CACHE broadcasts LOADED with the file name, and the item comes back pinned and
        // PAUSED at its path.
        assertEquals("[LOADED:" + SHARED + "]", events.toString());
        assertEquals("true PAUSED " + song, item(service.getCacheItem(SONG)));
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws IOException {
        open();
        // The hook saves and unloads SHARED, then makes other.dat current, in the middle of the
        // download.
        downloading = () -> { // the app's cache connection switching to another file
            service.requestSave(service.currentFilename);
            service.unloadCache(service.currentFilename);
            service.setCurrentFile("other.dat", false);
        };
        send("DOWNLOAD", SONG, null);
        // other.dat never held the song, so looking it up there gives NONE, and DOWNLOADED is
        // still broadcast exactly once.
        assertEquals(NONE, service.getCacheItem(SONG).status);
        assertEquals(1, Collections.frequency(events, "DOWNLOADED"));
        // The download's result reached SHARED on disk: readFile shows the item pinned and
        // DOWNLOADED at the path the map creates for the URI.
        CacheItem item = AudioCacheMap.readFile(app, SHARED).getItem(SONG);
        assertEquals("true DOWNLOADED " + service.currentMap.createPath(SONG), item(item));
        assertTrue(new File(item.path).exists());
    }

    /** A URI in both maps: the other's item wins only when it has its file and this one has not. */
    @Test
    public void mergeKeepsItemsWithFilesAndCopiesTheRest() throws IOException {
        String a = file("a.wav"), b = file("b.wav");
        AudioCacheMap mine = new AudioCacheMap(null), other = new AudioCacheMap(null);
        // mine: lacks and gone unpinned with no path, kept pinned on file a; other: lacks pinned
        // on file b, gone pinned on a path that does not exist, kept unpinned on b.
        put(put(put(mine, "lacks", false, "", QUEUED), "gone", false, "", PAUSED), "kept", true, a, NONE);
        put(put(put(other, "lacks", true, b, NONE), "gone", true, "/no/file", NONE), "kept", false, b, DOWNLOADED);
        other.setStatus("new", ERROR);
        mine.mergeFrom(other);
        // Changing other's item after the merge leaves mine's "new" at ERROR, so the merge gave
        // mine its own copy.
        other.setStatus("new", READY);
        assertEquals("true NONE " + b, item(mine.getItem("lacks")));
        assertEquals("false PAUSED ", item(mine.getItem("gone")));
        assertEquals("true NONE " + a, item(mine.getItem("kept")));
        // "new" exists only in other, so it is copied whole: unpinned, no path, ERROR.
        assertEquals("false ERROR ", item(mine.getItem("new")));
    }

    @Test
    public void aCorruptCacheFileLeavesAnEmptyCacheOpen() throws IOException {
        // Plain text is written where a saved cache map is expected.
        FileOutputStream out = app.openFileOutput(SHARED, 0);
        out.write("not a cache file".getBytes());
        out.close();
        open();
        // Opening still completes: ERROR is broadcast, SHARED stays current, and an unknown URI
        // gives an unpinned NONE item with no path.
        assertTrue(events.toString(), events.contains("ERROR"));
        assertEquals(SHARED, service.currentFilename);
        assertEquals("false NONE ", item(service.getCacheItem(SONG)));
    }
}
