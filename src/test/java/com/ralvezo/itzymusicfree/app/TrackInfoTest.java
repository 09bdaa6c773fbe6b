/*
 * Robolectric tests that open the app through AppHost, pick a context menu entry by row and group,
 * and check the text and visibility of the views in the dialog that comes up. The host field holds
 * at most one host per test. trackInfo creates it lazily, some tests open it directly to change
 * app state first, and tearDown stops it. The station tests connect to the stream at STATION
 * through the running app. askStation instead starts its own HttpServer on a free port and runs
 * ShoutcastInfoTask directly, without the UI, to check how a status line is split.
 */
package com.ralvezo.itzymusicfree.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The track context menu's "Track info" (group 6) on the running app: the asset, web and station
 * rows (0, 1, 2), its failure paths, cancel and rotation; and the reading of a 7.html status line.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The station row's stream; the stopped-station test expects the activity to record this URL
     * as lastBadHtml.
     */
    private static final String STATION = "http://localhost:8765/stream";
    private AppHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    /** Opens the app and asks for the info of a row; returns the info dialog that shows. */
    private Dialog trackInfo(int row) {
        // Reuses a host the test already opened, so a test can change app state before the first
        // request and ask again later in the same app.
        if (host == null) host = AppHost.open(null);
        host.contextMenu(row, 6);
        Dialog dialog = host.latestDialog();
        assertTrue(dialog.isShowing());
        // Checks that the title view exists, so a progress dialog or other latest dialog fails
        // here instead of as a null later.
        assertNotNull("no info dialog", dialog.findViewById(R.id.title_text));
        return dialog;
    }

    /** The text of a view of the dialog, or null when the view is hidden. */
    private static String shown(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Any view that is not VISIBLE, INVISIBLE included, reads as null, so a null expectation
        // in assertTags means hidden, not empty text.
        return view.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) view).getText()) : null;
    }

    /** The progress dialog was shown and is closed now. */
    private static void assertProgressClosed() {
        // Returns on the first ProgressDialog in the shown list, so only that one is checked even
        // if several were shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                assertFalse(dialog.isShowing());
                return;
            }
        }
        fail("no progress dialog was shown");
    }

    private void assertTags(Dialog dialog, String title, String artist, String album, String year, String description) {
        assertEquals(title, shown(dialog, R.id.title_text));
        assertEquals(artist, shown(dialog, R.id.artist_text));
        // A heading must be visible exactly when its text is expected; the album heading is not
        // checked.
        assertEquals(artist != null, dialog.findViewById(R.id.artist_heading).getVisibility() == View.VISIBLE);
        assertEquals(album, shown(dialog, R.id.album_text));
        assertEquals(year, shown(dialog, R.id.year_text));
        assertEquals(year != null, dialog.findViewById(R.id.year_heading).getVisibility() == View.VISIBLE);
        // The Shoutcast part stays hidden for the asset and web rows that use this helper.
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(description, shown(dialog, R.id.description_text));
    }

    @Test
    public void assetTrackShowsItsTagsAfterTheProgressDialog() {
        Dialog dialog = trackInfo(0);
        assertProgressClosed();
        assertTags(dialog, "Welcome Tone", "Test Tone Artist", "Test Tone Album", "2024",
                "A short tone that comes with the app.");
        // Comparing toString shows the text of any recorded exception in the failure message.
        assertEquals("[]", host.exceptions().toString());
    }

    @Test
    public void webTrackShowsTheTagsOfItsUri() {
        Dialog dialog = trackInfo(1);
        assertProgressClosed();
        assertTags(dialog, "Sample Song", "Web Artist", "Web Album", "2023", "A song played from the web.");
    }

    /** The number after the label in the station's text of the dialog. */
    private static int number(Dialog dialog, String label) {
        // The label is used as a regex and matching is case-sensitive, so "Listeners: " does not
        // match inside "Peak listeners: ", and "Listeners: 3" gives 3.
        Matcher matcher = Pattern.compile(label + "(\\d+)").matcher(shown(dialog, R.id.shoutcast_text));
        assertTrue(label, matcher.find());
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    public void stationShowsTheServersStatusAndListeners() throws Exception {
        // Counts listeners before connecting, so the check does not depend on how many listeners
        // the server already has.
        int before = number(trackInfo(2), "Listeners: ");
        InputStream listener = new URL(STATION).openStream();
        try {
            // Waits until the stream has sent data, so the connection is open when the status is
            // asked for again.
            assertTrue(listener.read() >= 0);
            Dialog dialog = trackInfo(2);
            // The dialog text is built with the platform line separator, so the expectations use
            // it too.
            String nl = System.getProperty("line.separator");
            assertEquals("Local Radio Live" + nl + nl + "Test Song, Live", shown(dialog, R.id.title_text));
            String status = shown(dialog, R.id.shoutcast_text);
            assertTrue(status, status.startsWith("The station is online" + nl));
            // Exactly one more listener: this test's own connection.
            assertEquals(before + 1, number(dialog, "Listeners: "));
            assertTrue(number(dialog, "Peak listeners: ") >= before + 1);
            assertTrue(status, status.contains("Max listeners: 32" + nl + "Bitrate: 128 kbps"));
            assertNull(shown(dialog, R.id.artist_text));
            assertEquals("A live radio station.", shown(dialog, R.id.description_text));
        } finally {
            listener.close();
        }
    }

    @Test
    public void stoppedStationOpensThePlainDialogAndIsNotAskedAgain() throws Exception {
        host = AppHost.open(null);
        // setRadioRunning is static, so it is reset in finally; otherwise later tests would find
        // the station down.
        AppHost.setRadioRunning(false);
        Dialog dialog;
        try {
            dialog = trackInfo(2);
        } finally {
            AppHost.setRadioRunning(true);
        }
        assertEquals("Local Radio Live", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        // The activity records the URL whose status could not be read, which is what stops the
        // second request.
        assertEquals(STATION, host.activity().lastBadHtml);
        // the server is back, so a request would now get its status: none is made
        dialog.dismiss();
        dialog = trackInfo(2);
        assertEquals("Local Radio Live", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void unopenableAssetShowsThePlainDialogAndNoItemAToast() {
        host = AppHost.open(null);
        // Points the first item at a missing asset through the private playlist field, so opening
        // it fails.
        Playlist playlist = ReflectionHelpers.getField(host.activity(), "playlist");
        playlist.getItem(0).uri = "missing.wav";
        Dialog dialog = trackInfo(0);
        assertTags(dialog, "Welcome Tone", null, null, null, "A short tone that comes with the app.");
        dialog.dismiss();
        // the progress dialog shown with no item to ask about
        host.activity().showDialog(3);
        // Lets the app run its pending work before the dialog and toast are checked.
        host.settle();
        assertFalse(host.latestDialog().isShowing());
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheRequest() throws Exception {
        host = AppHost.open(null);
        // holds AsyncTask's serial executor so the request is still queued when the dialog is cancelled
        final CountDownLatch release = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt just ends the blocking task early.
                    release.await();
                } catch (InterruptedException e) {
                }
            }
        });
        try {
            host.contextMenu(2, 6);
            Dialog progress = host.latestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            // cancel, not dismiss, so the dialog's cancel listener runs.
            progress.cancel();
            host.settle();
            assertFalse(progress.isShowing());
        } finally {
            // Released in finally so a failed assertion does not leave the serial executor blocked
            // for later tests.
            release.countDown();
        }
        // Lets the queued request run after the release; the check below shows it opened no
        // dialog.
        host.settle();
        // no info dialog follows
        assertTrue(host.latestDialog() instanceof ProgressDialog);
    }

    @Test
    public void infoDialogComesBackWithItsTextsAfterARotation() {
        Dialog before = trackInfo(1);
        // recreate destroys the activity and builds a new one, as a rotation does, so the dialog
        // has to be rebuilt with the same texts.
        host.activity().recreate();
        host.settle();
        assertFalse(before.isShowing());
        Dialog after = host.latestDialog();
        assertNotSame(before, after);
        assertTrue(after.isShowing());
        assertTags(after, "Sample Song", "Web Artist", "Web Album", "2023", "A song played from the web.");
    }

    /** Serves one 7.html page on a free port and returns what ShoutcastInfoTask hands its listener. */
    private static String askStation(final String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the task's URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                // Sends a known length, so the client gets a Content-Length response.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        final StringBuilder result = new StringBuilder();
        try {
            ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(ShoutcastInfo info) {
                    // The shared empty() instance prints as "empty"; otherwise the fields print in
                    // the order current, status, peak, max, unique, bitrate, then the title, e.g.
                    // "5,1,9,32,3,128|Song, with, commas".
                    result.append(info == ShoutcastInfo.empty() ? "empty" : info.currentListeners + "," + info.status + ","
                            + info.peakListeners + "," + info.maxListeners + "," + info.uniqueListeners + ","
                            + info.bitrate + "|" + info.getSongTitle());
                }

                @Override
                public void onFailure(String uri, int code) {
                    // A failure is written as its code and a space, so "-3 empty" means a -3
                    // failure followed by the empty info.
                    result.append(code).append(" ");
                }
            });
            // The task gets the stream URL but the handler serves only /7.html, so results show
            // the task asked that path on the same host and port.
            task.execute("http://localhost:" + server.getAddress().getPort() + "/stream");
            // get() waits for the background work; idling the main looper then runs the listener
            // callbacks posted to the main thread.
            task.get();
            ShadowLooper.idleMainLooper();
        } finally {
            // stop(0) closes the server at once, with no grace period for open exchanges.
            server.stop(0);
        }
        return result.toString();
    }

    @Test
    public void statusLineIsReadWithCommasInTheTitleAndRejectedWhenShortOrNotNumeric() throws Exception {
        // Only the first six fields are numbers; everything after the sixth comma, commas
        // included, is the title.
        assertEquals("5,1,9,32,3,128|Song, with, commas",
                askStation("<html><body>5,1,9,32,3,128,Song, with, commas</body></html>"));
        // Six fields with no title are rejected, giving code -3 and the empty info.
        assertEquals("-3 empty", askStation("<html><body>5,1,9,32,3,128</body></html>"));
        // "nine" in the peak position is rejected the same way.
        assertEquals("-3 empty", askStation("<html><body>5,1,nine,32,3,128,Song</body></html>"));
    }

}
