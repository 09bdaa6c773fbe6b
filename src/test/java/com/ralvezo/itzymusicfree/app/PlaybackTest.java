/*
 * Drives the Audio564902 screen through AppHost and checks the bound AudioService's state,
 * position and current index against what the screen shows: title, seek bar, time labels, play and
 * pause buttons, and which rows are marked. Each test opens its own host, and tearDown stops it.
 * Time moves only through play(ms), which runs the main looper over simulated milliseconds, so
 * track ends and the paused-time blink happen without real waiting. The shuffle tests turn shuffle
 * on and then overwrite the screen playlist's shuffleOrder, which the service shares once it
 * plays, so next, previous and end of track follow a known order.
 */
package com.ralvezo.itzymusicfree.app;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through Audio564902 and the real AudioService. Track list: 0 "Welcome Tone" (asset,
 * 2 s), 1 "Sample Song" (web, 2 s), 2 "Local Radio Live" (live stream, never ends).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The app opened by the current test; it stays null if a test fails before opening, which
     * tearDown checks.
     */
    private AppHost host;

    @After
    public void tearDown() {
        // a failed test must not leave its AudioService as the static instance of the next one
        if (host != null) host.stop();
    }

    private AudioService service() {
        // Looked up from the host on each call; nothing in this class keeps the service.
        return host.service(AudioService.class);
    }

    private int currentIndex() {
        // The index comes from the service's playlist, so it reflects what the service is playing.
        return service().getPlaylist().getCurrentIndex();
    }

    /** The playlist the screen shows (the service holds the same one once it plays). */
    private Playlist playlist() {
        // Reached through the recycler's adapter. Changes made here before a row is tapped reach
        // the service, because the service takes this same Playlist when it plays.
        return ((PlaylistAdapter) ((RecyclerView) host.onView(R.id.recycler)).getAdapter()).playlist;
    }

    /** Moves the clock (the player plays on), then settles. */
    private void play(long ms) {
        // idleFor advances Robolectric's clock and runs every main-looper task due within that
        // span, so progress updates and completion events fire as if ms milliseconds had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    /** Which rows are marked (activated), in screen order. */
    private List<Boolean> marked() {
        ArrayList<Boolean> found = new ArrayList<Boolean>();
        // Yields one Boolean per row in screen order. Example: only the first row active gives
        // [true, false, false].
        collectMarks((ViewGroup) host.onView(R.id.recycler), found);
        return found;
    }

    private static void collectMarks(ViewGroup group, List<Boolean> found) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View row = group.getChildAt(i);
            // Rows are found by their title view's id, but the activated flag is read from the
            // title's parent, the row itself.
            if (row.getId() == R.id.track_row_title) found.add(((View) row.getParent()).isActivated());
            // Recurses into every nested group, so the rows are found at whatever depth the
            // recycler places them.
            if (row instanceof ViewGroup) collectMarks((ViewGroup) row, found);
        }
    }

    private String shareText() {
        host.clickMenu(R.id.share);
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees only
        // the share started by this click.
        Intent send = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysIt() {
        host = AppHost.open(null);
        host.clickRow(0);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Welcome Tone", host.text(R.id.track_title));
        // The seek bar's maximum is the track length in milliseconds: the 2 s tone gives 2000,
        // shown as "0:02".
        assertEquals(2000, ((SeekBar) host.onView(R.id.seekbar)).getMax());
        assertEquals("0:02", host.text(R.id.time_total));
        assertEquals(View.VISIBLE, host.onView(R.id.pause).getVisibility());
        assertEquals(View.GONE, host.onView(R.id.play).getVisibility());
        assertEquals(Arrays.asList(true, false, false), marked());
        // The host recorded no exceptions while opening and playing.
        assertEquals("[]", host.exceptions().toString());
    }

    @Test
    public void pauseBlinksAndPlayResumesWhereItWas() {
        host = AppHost.open(null);
        host.clickRow(0);
        // One second of play first, so the paused position must be at least 1000 ms.
        play(1000);
        host.click(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertEquals(View.VISIBLE, host.onView(R.id.play).getVisibility());
        int pausedAt = service().getCurrentPosition();
        assertTrue(String.valueOf(pausedAt), pausedAt >= 1000);
        View time = host.onView(R.id.time_current);
        // While paused, the current-time label blinks: its visibility after one 500 ms step
        // differs from the next, while the position stays fixed at pausedAt.
        play(500);
        int first = time.getVisibility();
        play(500);
        assertNotEquals(first, time.getVisibility());
        assertEquals(pausedAt, service().getCurrentPosition());
        host.click(R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        int position = service().getCurrentPosition();
        // Resuming continues from pausedAt, within 100 ms, rather than starting from zero.
        assertTrue(pausedAt + " -> " + position, position >= pausedAt && position < pausedAt + 100);
        assertEquals(View.VISIBLE, time.getVisibility());
        // About 1000 ms shows as whole seconds, "0:01"; the label is visible again once playing.
        assertEquals("0:01", host.text(R.id.time_current));
    }

    @Test
    public void stopMenuStopsAndResetsTheTime() {
        host = AppHost.open(null);
        host.clickRow(0);
        play(1000);
        assertEquals("0:01", host.text(R.id.time_current));
        // Stop puts the seek bar and time label back to zero and swaps the pause button for play.
        host.clickMenu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals(0, ((SeekBar) host.onView(R.id.seekbar)).getProgress());
        assertEquals("0:00", host.text(R.id.time_current));
        assertEquals(View.VISIBLE, host.onView(R.id.play).getVisibility());
        assertEquals(View.GONE, host.onView(R.id.pause).getVisibility());
    }

    /** Shuffled play order 0, 2, 1: next from the tone is the radio, previous goes back. */
    @Test
    public void nextAndPreviousMoveTheServiceInPlayOrder() {
        host = AppHost.open(null);
        host.click(R.id.indicator_shuffle);
        // Set after shuffle is on, so the random order is replaced with a known one.
        playlist().shuffleOrder = new ArrayList<Integer>(Arrays.asList(0, 2, 1));
        host.clickRow(0);
        // From track 0, first in the order, next goes to the order's second entry, index 2.
        host.click(R.id.next);
        assertEquals(2, currentIndex());
        assertEquals("Local Radio Live", host.text(R.id.track_title));
        host.click(R.id.prev);
        assertEquals(0, currentIndex());
        assertEquals("Welcome Tone", host.text(R.id.track_title));
    }

    /** Repeat off: previous at the first track plays it again from the start; repeat all: the last. */
    @Test
    public void previousAtTheFirstTrack() {
        host = AppHost.open(null);
        host.clickRow(0);
        // One second in, then previous: with repeat off and track 0 first, it restarts track 0, so
        // the position drops below 500 ms.
        play(1000);
        host.click(R.id.prev);
        assertEquals(0, currentIndex());
        assertEquals(AudioService.State.Playing, service().getState());
        assertTrue(service().getCurrentPosition() < 500);
        // Under repeat all, previous from the first track wraps to the last, index 2.
        host.clickMenu(R.id.repeat_mode_all);
        host.click(R.id.prev);
        assertEquals(2, currentIndex());
        assertEquals("Local Radio Live", host.text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() {
        host = AppHost.open(null);
        host.clickRow(0);
        SeekBar bar = (SeekBar) host.onView(R.id.seekbar);
        // a touch at three quarters of the track: 1500 of 2000 ms
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.75f;
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart: a tap on the bar, not a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
        assertEquals(1500, service().getCurrentPosition(), 20);
        // Whole seconds are shown truncated: 1500 ms reads "0:01", not "0:02".
        assertEquals("0:01", host.text(R.id.time_current));
        play(300);
        // 1500 ms plus 300 ms of play gives 1800, within 20 ms.
        assertEquals(1800, service().getCurrentPosition(), 20);
    }

    /** Repeat off, in list order: the tone ends and the next track of the list plays. */
    @Test
    public void aTrackThatEndsIsFollowedByTheNext() {
        host = AppHost.open(null);
        host.clickRow(0);
        // 2100 ms runs 100 ms past the 2 s tone's end, so its completion has fired.
        play(2100);
        assertEquals(1, currentIndex());
        assertEquals("Sample Song", host.text(R.id.track_title));
        // The mark follows the playing track to row 1.
        assertEquals(Arrays.asList(false, true, false), marked());
    }

    /** Shuffled play order 2, 1, 0: the tone is last; its end under each repeat mode. */
    @Test
    public void endOfTrackFollowsEachRepeatModeInShuffleOrder() {
        host = AppHost.open(null);
        host.click(R.id.indicator_shuffle);
        // Order 2, 1, 0 puts the tone last, so under repeat off its end stops playback instead of
        // moving on.
        playlist().shuffleOrder = new ArrayList<Integer>(Arrays.asList(2, 1, 0));
        host.clickMenu(R.id.repeat_mode_off);
        host.clickRow(0);
        play(2100);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals(View.VISIBLE, host.onView(R.id.play).getVisibility());

        host.clickMenu(R.id.repeat_mode_single);
        // The same row is tapped again under repeat single; at its end the tone restarts, so the
        // index stays 0 and the position is under 500 ms.
        host.clickRow(0);
        play(2100);
        assertEquals(0, currentIndex());
        assertEquals(AudioService.State.Playing, service().getState());
        assertTrue(service().getCurrentPosition() < 500);

        host.clickMenu(R.id.repeat_mode_all);
        // No new tap: the restarted tone runs out within these 2000 ms and, under repeat all,
        // wraps to the head of the order, index 2.
        play(2000);
        assertEquals(2, currentIndex());
        assertEquals("Local Radio Live", host.text(R.id.track_title));
    }

    @Test
    public void shareMenuTellsWhatPlays() {
        host = AppHost.open(null);
        // Before anything plays, the share text names no track.
        assertEquals("Listening to Music", shareText());
        host.clickRow(1);
        assertEquals("Listening to Sample Song http://localhost:8765/music/sample.wav", shareText());
        host.clickMenu(R.id.stop);
        // After stop, the share text still names the last track and its URI.
        assertEquals("Listening to Sample Song http://localhost:8765/music/sample.wav", shareText());
    }

    @Test
    public void autoPlayTrackExtraPlaysOnceTheServiceBinds() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio564902.class);
        // Track index 1 passed on the launch intent plays with no tap once the service is bound.
        intent.putExtra("AutoPlayTrack", 1);
        host = AppHost.open(intent);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals(1, currentIndex());
        assertEquals("Sample Song", host.text(R.id.track_title));
    }

    /** A web track the server does not have: ERROR as the title, and nothing else starts. */
    @Test
    public void aFailingWebTrackShowsTheError() {
        host = AppHost.open(null);
        // Changed on the screen's playlist before the tap, so the service plays the missing URI.
        playlist().getItem(1).uri = "http://localhost:8765/music/missing.wav";
        host.clickRow(1);
        String title = host.text(R.id.track_title);
        // The title is "Sample Song: " followed by a message; a length above 13, the length of
        // that prefix, means the message is not empty.
        assertTrue(title, title.startsWith("Sample Song: ") && title.length() > 13);
        assertEquals(1, service().consecutiveErrors);
        // Three seconds later the service is still stopped on index 1 with the same error title:
        // no other track was started.
        play(3000);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals(1, currentIndex());
        assertEquals(title, host.text(R.id.track_title));
        assertEquals(View.VISIBLE, host.onView(R.id.play).getVisibility());
    }
}
