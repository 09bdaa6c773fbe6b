/*
 * Tests the playlist both through the running app and directly. Before each test a ProxySelector
 * counts fetches of .m3u files and, while `down` is set, sends every web connection to a closed
 * loopback port so it is refused, as when the station is down; after each test the system selector
 * is restored. App tests open an AppHost and check the shown rows, the fetch count and the saved
 * file, using quit() so the save sent from onStop is written before the file is read or the app
 * reopened. Direct tests build a three-track Playlist with its Builder and check the Loader's save
 * and load round trip and next and previous under each repeat mode.
 */
package com.ralvezo.itzymusicfree.app;

import android.content.*;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The playlist: its manager's load, expand and save; refresh, shuffle, repeat, next, previous. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The saved playlist's file name in the app's private files directory, used by saved() and
     * read().
     */
    private static final String FILE = "Audio564902_playlist.json";
    private static final List<String> ROWS = Arrays.asList("Welcome Tone", "Sample Song", "Local Radio Live");

    /** The app's .m3u fetches, counted where its connections pick a proxy. */
    private final AtomicInteger m3uFetches = new AtomicInteger();
    /** While set (a closed port), web requests are refused as when the station is down. */
    private volatile InetSocketAddress down;
    private final ProxySelector systemProxies = ProxySelector.getDefault();

    @Before
    public void watchTheNetwork() {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Counted by path suffix, so streams and music files never add to the count.
                if (uri.getPath().endsWith(".m3u")) m3uFetches.incrementAndGet();
                // NO_PROXY connects directly; otherwise the connection goes to an HTTP proxy at
                // the closed port and fails.
                return Collections.singletonList(down == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, down));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void restoreTheNetwork() {
        ProxySelector.setDefault(systemProxies);
    }

    private void stationDown() throws IOException {
        // Port 0 lets the system pick a free loopback port; closing the socket right after leaves
        // that port with nothing listening.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        down = (InetSocketAddress) socket.getLocalSocketAddress();
        socket.close();
    }

    /** Closes the app and lets the services finish what its onStop sent them (the save). */
    private static void quit(AppHost host) {
        // Stopping runs onStop, which sends the save; settling lets the services carry it out.
        host.stop();
        host.settle();
    }

    private static Path saved() {
        // getFileStreamPath resolves FILE inside the app's private files directory.
        return RuntimeEnvironment.getApplication().getFileStreamPath(FILE).toPath();
    }

    private static Playlist.Loader read() throws IOException {
        Playlist.Loader loader = new Playlist.Loader();
        // A fresh Loader on each call; callers check its state, timestamp or the Playlist built
        // from it.
        loader.load(RuntimeEnvironment.getApplication(), FILE);
        return loader;
    }

    /** The playlist the list shows. */
    private static Playlist shown(AppHost host) {
        return ((PlaylistAdapter) ((RecyclerView) host.onView(R.id.recycler)).getAdapter()).playlist;
    }

    /** Taps next or previous: the current track is `row`, the one row marked; stops the play it starts. */
    private static void step(AppHost host, int button, int row) {
        host.click(button);
        // After the tap the current index is row, and the loop checks that only that child of the
        // recycler's first child is activated.
        assertEquals(row, shown(host).getCurrentIndex());
        ViewGroup list = (ViewGroup) ((ViewGroup) host.onView(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(i == row, list.getChildAt(i).isActivated());
        }
        // Stopped again, so the next step starts from a stopped player.
        host.clickMenu(R.id.stop);
    }

    @Test
    public void firstStartShowsTheExpandedListAndSavesIt() throws IOException {
        // the audio service's third track as the expansion is broadcast, before the screen hands it on
        final List<String> served = new ArrayList<String>();
        // An intent that carries categories matches only a filter holding each of them, hence
        // CATEGORY_DEFAULT below.
        IntentFilter expanded = new IntentFilter("com.ralvezo.itzymusicfree.app.Audio564902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expanded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read by reflection at broadcast time, so it shows what the service holds before
                // the screen passes the list on.
                AudioService service = ReflectionHelpers.getStaticField(AudioService.class, "instance");
                served.add(service.getPlaylist().getTrackUri(2));
            }
        }, expanded);
        AppHost host = AppHost.open(null);
        assertEquals(ROWS, host.rows());
        // Exactly one broadcast, and by then the live track's URI was already the expanded stream
        // URL.
        assertEquals("[http://localhost:8765/stream]", served.toString());
        // First start fetches the .m3u once.
        assertEquals(1, m3uFetches.get());
        // The expanded URI is also what was saved.
        assertEquals("http://localhost:8765/stream", new Playlist(read(), null).getTrackUri(2));
        assertEquals("[]", host.exceptions().toString());
        host.stop();
    }

    @Test
    public void secondStartLoadsTheSavedListUnlessStaleOrUnreadable() throws IOException {
        quit(AppHost.open(null));
        // With the station down, a second start still shows all rows and the fetch count stays 1,
        // so the rows came from the saved file.
        stationDown();
        AppHost host = AppHost.open(null);
        assertEquals(ROWS, host.rows());
        assertEquals(1, m3uFetches.get());
        quit(host);
        down = null;
        // saved a day and a minute ago
        byte[] file = Files.readAllBytes(saved());
        ByteBuffer buffer = ByteBuffer.wrap(file);
        // ByteBuffer reads big-endian, as DataOutputStream writes, so the 8 bytes equal to the
        // saved timestamp can be found by sliding one byte at a time.
        long stamp = read().timestamp;
        int at = 0;
        while (buffer.getLong(at) != stamp) at++;
        // 86,400,000 ms is a day and 60,000 ms a minute, so the saved list is made just over a day
        // old.
        buffer.putLong(at, stamp - 86460000L);
        Files.write(saved(), file);
        host = AppHost.open(null);
        assertEquals(ROWS, host.rows());
        // The day-old file is not used: the list is fetched again, making 2.
        assertEquals(2, m3uFetches.get());
        quit(host);
        // Content that is not a playlist also leads to a new fetch, making 3.
        Files.write(saved(), "not a playlist".getBytes());
        host = AppHost.open(null);
        assertEquals(ROWS, host.rows());
        assertEquals(3, m3uFetches.get());
        host.stop();
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrFailed() throws IOException {
        AppHost host = AppHost.open(null);
        // The menu item is read from the activity's refreshItem field, to check its action view.
        MenuItem refresh = ReflectionHelpers.getField(host.activity(), "refreshItem");
        for (int i = 0; i < 2; i++) {
            // The first round runs with the network up, the second with the station down.
            if (i == 1) stationDown();
            shadowOf(host.activity()).clickMenuItem(R.id.refresh);
            // Right after the click the item shows a progress action view; it is cleared once
            // settled, whether the expansion succeeded or failed.
            assertNotNull(refresh.getActionView());
            host.settle();
            assertNull(refresh.getActionView());
            // Each round fetches once more: 2 after the first, 3 after the second, and the rows
            // stay the same.
            assertEquals(2 + i, m3uFetches.get());
            assertEquals(ROWS, host.rows());
        }
        // After the failed round the stored status is ERROR_EXPANDING.
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, Audio564902_PlaylistManager.readStatus(host.activity()));
        host.stop();
    }

    @Test
    public void shuffleAndRepeatToggleWithToastsAndAreKept() {
        AppHost host = AppHost.open(null);
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist list = shown(host);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        // The order shuffle produced, checked by the steps below and after reopening.
        List<Integer> order = list.shuffleOrder;
        // From no current track, next goes to order[0], then order[1]; previous returns to
        // order[0].
        step(host, R.id.next, order.get(0));
        step(host, R.id.next, order.get(1));
        step(host, R.id.prev, order.get(0));
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        for (int i = 0; i < 3; i++) {
            // Each tap moves to the next repeat mode in enum order and wraps: i = 0 expects
            // values()[1], i = 2 expects (3 % 3) = values()[0], with "Repeat is off".
            host.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], list.repeatMode);
        }
        host.clickMenu(R.id.repeat_mode_all);
        // Quitting saves; the reopened list must restore shuffle mode, the very same order and
        // repeat all.
        quit(host);
        host = AppHost.open(null);
        list = shown(host);
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SHUFFLE, order, Playlist.RepeatMode.ALL_TRACKS),
                Arrays.asList(list.shuffleMode, list.shuffleOrder, list.repeatMode));
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // clickMenu returns the host, so menu clicks chain; the menu sets modes directly rather
        // than toggling.
        host.clickMenu(R.id.shuffle_mode_on).clickMenu(R.id.repeat_mode_single);
        assertEquals(Arrays.asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK),
                Arrays.asList(list.shuffleMode, list.repeatMode));
        host.stop();
    }

    @Test
    public void nextAndPreviousMoveTheMarkedRowOrToastWithoutAList() throws IOException {
        AppHost host = AppHost.open(null);
        // Shuffle off: next goes through list order 0, 1, and previous back to 0.
        step(host, R.id.next, 0);
        step(host, R.id.next, 1);
        step(host, R.id.prev, 0);
        quit(host);
        // No saved file and the station down: nothing to show, so the list is empty.
        Files.delete(saved());
        stationDown();
        host = AppHost.open(null);
        assertEquals(Collections.emptyList(), host.rows());
        host.click(R.id.next);
        // Next on an empty list only shows a toast.
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        host.stop();
    }

    /** Three tracks, one with an artist. */
    private static Playlist three(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.name = "test";
        builder.repeatMode = repeatMode;
        String[] texts = {"a.wav", "http://h/b.wav", "http://h/c"};
        // The same strings fill each of the three text arrays; the third track is typed
        // LIVE_STREAM.
        builder.setTracks(texts, texts, texts, new String[] {"AUDIO", "AUDIO", "LIVE_STREAM"});
        Playlist list = builder.build();
        // Set after build, so the round trip compares a track with a non-empty artist.
        list.tracks.get(1).artist = "Artist";
        return list;
    }

    @Test
    public void loaderWritesAndReadsAPlaylist() throws IOException {
        Playlist list = three(Playlist.RepeatMode.ALL_TRACKS);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(2);
        Playlist.Loader saver = new Playlist.Loader(list);
        DataOutputStream out = new DataOutputStream(Files.newOutputStream(saved()));
        // Written to the very file read() loads, through a DataOutputStream the test closes
        // itself.
        saver.save(out);
        out.close();
        Playlist.Loader loader = read();
        Playlist copy = new Playlist(loader, null);
        // All fields in one list comparison, so a mismatch shows every value. The id comes back as
        // the builder's name and the folder as "audio".
        assertEquals(Arrays.asList(Playlist.Loader.State.DONE, saver.timestamp, list.tracks, list.shuffleOrder,
                "test", "audio", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, 2),
                Arrays.asList(loader.state, loader.timestamp, copy.tracks, copy.shuffleOrder,
                copy.id, copy.folder, copy.shuffleMode, copy.repeatMode, copy.getCurrentIndex()));
    }

    /**
     * A shuffle order holds each track once. By repeat mode: next by hand from the last track,
     * next at its end, previous from the first (-1: nowhere, the current track stays).
     */
    @Test
    public void playOrderAndItsEndsUnderEachRepeatMode() {
        Playlist list = three(Playlist.RepeatMode.OFF);
        // Twenty shuffles: the TreeSet equal to {0, 1, 2} and the size of 3 together mean each
        // track appears once, with no duplicates.
        for (int round = 0; round < 20; round++) {
            list.shuffle();
            assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2)), new TreeSet<>(list.shuffleOrder));
            assertEquals(3, list.shuffleOrder.size());
        }
        // Each row gives the mode, then manual next from index 2, automatic next from 2, and
        // previous from 0. Example, ONE_TRACK: a manual next wraps to 0, the track's end replays
        // 2, previous from 0 gives 2.
        Object[][] cases = {
                {Playlist.RepeatMode.OFF, -1, -1, 0},
                {Playlist.RepeatMode.ONE_TRACK, 0, 2, 2},
                {Playlist.RepeatMode.ALL_TRACKS, 0, 0, 2}};
        for (Object[] c : cases) {
            list = three((Playlist.RepeatMode) c[0]);
            list.setCurrentIndex(2);
            assertEquals(c[0] + " next", c[1], list.next(Playlist.AdvanceMode.MANUAL));
            list.setCurrentIndex(2);
            assertEquals(c[0] + " end", c[2], list.next(Playlist.AdvanceMode.AUTOMATIC));
            // When the automatic next gives -1 the current index stays 2; otherwise it has moved
            // to the returned index.
            assertEquals(c[0] + " stays", (int) c[2] == -1 ? 2 : c[2], list.getCurrentIndex());
            list.setCurrentIndex(0);
            assertEquals(c[0] + " previous", c[3], list.previous());
        }
    }
}
