package com.ralvezo.itzymusicfree.app;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Setting a track as ringtone, notification or alarm sound from its context menu; sharing it. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The local server's sample file, which the share text shows as track 1's URI.
     */
    private static final String WEB = "http://localhost:8765/music/sample.wav";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's MediaStore: entries by URI, each with its file. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static so tests can read it directly; a LinkedHashMap keeps insertion order, so
         * iterator().next() gives the first entry.
         */
        static final LinkedHashMap<Uri, ContentValues> rows = new LinkedHashMap<Uri, ContentValues>();

        /**
         * Cleared whenever an instance is created, so each setupContentProvider call starts empty.
         */
        @Override public boolean onCreate() { rows.clear(); return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Returns 1 only when the URI was an entry.
         */
        @Override public int delete(Uri uri, String where, String[] args) { return rows.remove(uri) != null ? 1 : 0; }

        /**
         * Expects the URI to exist; an unknown one makes rows.get return null and putAll throw.
         */
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { rows.get(uri).putAll(values); return 1; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids count from 100 by current size: the first insert gets .../100, the second
            // .../101.
            Uri entry = ContentUris.withAppendedId(uri, rows.size() + 100);
            rows.put(entry, new ContentValues(values));
            return entry;
        }

        /** Selections "A=? AND B=?". */
        @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // "is_alarm=? AND title=?" becomes the columns is_alarm and title, matched against
            // args by position.
            String[] columns = where.replace("=?", "").split(" AND ");
            for (Uri entry : rows.keySet()) {
                boolean match = true;
                // Both sides are compared as strings, so a stored Boolean true matches the
                // argument "true".
                for (int i = 0; i < columns.length; i++) match &= args[i].equals(rows.get(entry).getAsString(columns[i]));
                // Each match yields only its id, so the projection is expected to name a single
                // column.
                if (match) cursor.addRow(new Object[] {ContentUris.parseId(entry)});
            }
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is named by the URI's last segment: .../100 opens files/100.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        static File file(Uri uri) { return new File(RuntimeEnvironment.getApplication().getFilesDir(), uri.getLastPathSegment()); }
    }

    /** A device with storage and a MediaStore, these permissions given, the app open. */
    private AppHost open(boolean canWriteSettings, boolean storage) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        setCanWriteSettings(canWriteSettings);
        if (storage) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return AppHost.open(null);
    }

    private void setCanWriteSettings(boolean allowed) {
        // Settings.System.canWrite follows this app-op; the assertion confirms the mode took
        // effect.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    /** The default of that type is a MediaStore entry holding exactly the source's bytes. */
    private void assertDefaultIsCopyOf(int type, String source) throws Exception {
        Uri uri = getActualDefaultRingtoneUri(app, type);
        assertTrue(String.valueOf(uri), MediaStoreStandIn.rows.containsKey(uri));
        InputStream in = source.startsWith("http") ? new URL(source).openStream() : app.getAssets().open("audio/" + source);
        assertArrayEquals(in.readAllBytes(), Files.readAllBytes(MediaStoreStandIn.file(uri).toPath()));
        in.close();
    }

    private void assertNothingSet() {
        for (int type : new int[] {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM}) assertNull(getActualDefaultRingtoneUri(app, type));
        assertTrue(MediaStoreStandIn.rows.isEmpty());
    }

    @Test
    public void setsEachKindOfSoundWithThePermissionsGiven() throws Exception {
        AppHost host = open(true, true);
        // contextMenu(row, item): items 1, 2 and 3 set ringtone, notification and alarm, and 4
        // shares; rows 0 and 1 are the asset and the web file.
        host.contextMenu(0, 1);
        assertDefaultIsCopyOf(TYPE_RINGTONE, "tone.wav");
        host.contextMenu(1, 2);
        assertDefaultIsCopyOf(TYPE_NOTIFICATION, WEB);
        host.contextMenu(0, 3);
        assertDefaultIsCopyOf(TYPE_ALARM, "tone.wav");
        assertEquals("[]", host.exceptions().toString());
        host.stop();
    }

    /** Confirm dialog, write-settings screen, back with it allowed, storage permission, then set. */
    @Test
    public void asksForWriteSettingsThenStorageThenSetsTheSound() throws Exception {
        AppHost host = open(false, false);
        ShadowActivity activity = shadowOf(host.activity());
        host.contextMenu(0, 2);
        // OK on the confirm dialog opens the write-settings screen for this package with request
        // code 50.
        clickOk(host);
        ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals("package:" + app.getPackageName(), screen.intent.getDataString());
        assertEquals(50, screen.requestCode);
        // The permission is granted before the result comes back, yet the result is
        // RESULT_CANCELED: the app goes on because it can write, not because of the result code.
        setCanWriteSettings(true);
        activity.receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        host.settle();
        // Only storage is asked for next; granting it and delivering the answer sets the sound.
        String[] asked = activity.getLastRequestedPermission().requestedPermissions;
        assertEquals("[" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "]", Arrays.toString(asked));
        shadowOf(app).grantPermissions(asked);
        answerPermission(host, PERMISSION_GRANTED);
        assertDefaultIsCopyOf(TYPE_NOTIFICATION, "tone.wav");
        host.stop();
    }

    /** Back from the write-settings screen without it, or storage refused: nothing set or pending. */
    @Test
    public void cancelledOrRefusedPermissionChangesNothing() {
        AppHost host = open(false, false);
        ShadowActivity activity = shadowOf(host.activity());
        host.contextMenu(0, 3);
        clickOk(host);
        // Back from the screen still without permission: storage is never requested and both
        // pending fields are reset.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        host.settle();
        assertNull(activity.getLastRequestedPermission());
        assertPendingCleared(host);
        // Write-settings allowed but storage refused: the request is dropped and nothing is set.
        setCanWriteSettings(true);
        host.contextMenu(0, 1);
        answerPermission(host, PERMISSION_DENIED);
        assertPendingCleared(host);
        assertNothingSet();
        host.stop();
    }

    @Test
    public void refusesLiveStreamAndRingtoneWithoutTelephony() {
        // Phone type none makes the device one without telephony.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        AppHost host = open(true, true);
        // Row 2 is the live stream; an alarm from it is refused with a toast.
        host.contextMenu(2, 3);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNothingSet();
        try {
            // The ringtone entry is absent, so choosing item 1 of group 1 fails in the host with
            // "no item of group 1".
            host.contextMenu(0, 1);
            fail("a ringtone entry on a device without telephony");
        } catch (AssertionError expected) {
            assertTrue(expected.getMessage().contains("no item of group 1"));
        }
        host.stop();
    }

    @Test
    public void sharesTheTrackText() {
        AppHost host = open(true, true);
        host.contextMenu(0, 4);
        assertEquals("Listening to Welcome Tone", sharedText(host));
        // Metadata set on track 1 of the activity's playlist appears in the share text as "(album,
        // artist, year)" before the URI.
        AudioItem web = ReflectionHelpers.<Playlist>getField(host.activity(), "playlist").getItem(1);
        web.album = "Web Album";
        web.artist = "Web Artist";
        web.year = "2023";
        host.contextMenu(1, 4);
        assertEquals("Listening to Sample Song (Web Album, Web Artist, 2023) " + WEB, sharedText(host));
        host.stop();
    }

    /**
     * The service alone: an asset set as alarm sound twice leaves one entry, of that kind, in the
     * alarms folder; a missing asset or a web file the server lacks gives ERROR with a message.
     */
    @Test
    public void copiesTheTrackOrSendsErrorWhenTheSourceCannotBeRead() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Opening and stopping the app once starts the local server the web case needs.
        AppHost.open(null).stop(); // the radio server
        AudioItem tone = new AudioItem("tone.wav", "Welcome Tone", "", AudioItem.Type.AUDIO);
        runService(tone, TYPE_ALARM);
        // Setting the same asset as alarm twice still succeeds and leaves one entry.
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, runService(tone, TYPE_ALARM).getAction());
        assertEquals(1, MediaStoreStandIn.rows.size());
        // Sorted by a TreeMap, so the entry's values compare as one string in a fixed key order.
        assertEquals("{_display_name=tone.wav, is_alarm=true, is_music=false, is_notification=false, is_pending=0, "
                + "is_ringtone=false, mime_type=audio/x-wav, relative_path=Alarms/, title=Welcome Tone}",
                new TreeMap<String, Object>(MediaStoreStandIn.rows.values().iterator().next().getValues()).toString());
        assertDefaultIsCopyOf(TYPE_ALARM, "tone.wav");
        // A missing asset gives ACTION_ERROR with a message naming the file; a web file the server
        // lacks gives one containing 404.
        Intent error = runService(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.AUDIO), TYPE_RINGTONE);
        assertEquals(SetRingtoneService.ACTION_ERROR, error.getAction());
        assertTrue(error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("missing.wav"));
        error = runService(new AudioItem(WEB.replace("sample", "none"), "None", "", AudioItem.Type.AUDIO), TYPE_NOTIFICATION);
        assertTrue(error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("404"));
        // Neither failure sets a default or adds an entry.
        assertNull(getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
        assertNull(getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
        assertEquals(1, MediaStoreStandIn.rows.size());
    }

    /** Runs the service on one intent as the app builds it; returns the local broadcast it sent. */
    private Intent runService(AudioItem item, int type) {
        // One receiver takes both result actions, so a success and an error are counted together.
        final ArrayList<Intent> results = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { results.add(intent); }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "audio");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // onHandleIntent is called directly on the created service, so the work runs now on the
        // test thread; idling the main looper then delivers the local broadcast.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Each run must send exactly one broadcast.
        assertEquals(1, results.size());
        return results.get(0);
    }

    private void clickOk(AppHost host) {
        AlertDialog dialog = (AlertDialog) host.latestDialog();
        assertTrue(dialog.isShowing());
        // The dialog must show the write-settings request text before OK is clicked.
        assertEquals(app.getString(R.string.write_settings_permission_request), String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private static void answerPermission(AppHost host, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity()).getLastRequestedPermission();
        // Answers the last request with its own code and permissions, and one result for the
        // single permission asked.
        host.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        host.settle();
    }

    private static void assertPendingCleared(AppHost host) {
        // -1 in both fields means no request type or track is pending.
        assertEquals(-1, (int) ReflectionHelpers.getField(host.activity(), "pendingRequestType"));
        assertEquals(-1, (int) ReflectionHelpers.getField(host.activity(), "pendingTrackIndex"));
    }

    private static String sharedText(AppHost host) {
        // getNextStartedActivity takes the share intent off the queue, so each call reads the
        // latest share.
        Intent share = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
