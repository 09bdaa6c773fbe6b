package com.ralvezo.itzymusicfree.app;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the system's ringtone, notification sound or alarm sound. It copies the track
 * (an asset from assets/AUDIO_FOLDER/, or a web file) into the shared storage folder for that kind
 * of sound, adds the copy to the MediaStore as that kind, makes it the default of RINGTONE_TYPE
 * (a RingtoneManager.TYPE_*), and sends the local broadcast RINGTONE_SET, or ERROR with an
 * ERROR_MESSAGE when any step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.ralvezo.itzymusicfree.app.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.ralvezo.itzymusicfree.app.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.ralvezo.itzymusicfree.app.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.ralvezo.itzymusicfree.app.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.ralvezo.itzymusicfree.app.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.ralvezo.itzymusicfree.app.extra.ERROR_MESSAGE";

    /** Timeout for connecting to and reading from a web file, in milliseconds. */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means TYPE_RINGTONE; getDirectoryType also treats any unknown type as a
        // ringtone.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = saveTrack(item, folder, ringtoneType);
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (Exception e) {
            result = new Intent(ACTION_ERROR);
            // An exception without a message still sends its class name, so ERROR_MESSAGE is never
            // null.
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // LocalBroadcastManager matches every category of the intent, so a receiver's IntentFilter
        // must list CATEGORY_DEFAULT or it never gets this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track, under its own file name, into the shared storage folder for the ringtone
     * type and adds it to the MediaStore as that kind of sound, in place of the entry that an
     * earlier copy of the same name left there. Returns the copy's MediaStore URI.
     * From Android 10 on, the MediaStore makes the file in that folder (RELATIVE_PATH) and the
     * track is written through its URI; before, the file is written in the folder and then added
     * by its path (DATA). A copy that fails half way is removed.
     */
    private Uri saveTrack(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directoryType = getDirectoryType(ringtoneType);
        // The last segment of the URI's path, so "sounds/bell.mp3" gives "bell.mp3"; two tracks
        // with the same file name replace each other's copy.
        String fileName = new File(Uri.parse(item.uri).getPath()).getName();
        ContentResolver resolver = getContentResolver();
        // The copy is always on shared (external) storage.
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        // For the three known types exactly one of these flags is true; for any other type none
        // is.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Opened before either branch so the finally closes it on both; if opening fails, nothing
        // has been deleted or written yet.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String relativePath = directoryType + "/";
                // Runs before the insert, so only an earlier copy of this name in this folder is
                // removed, never the new entry.
                deleteEntries(collection, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {relativePath, fileName});
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // Pending until the whole track is written, so nothing plays a half copy.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = insert(collection, values);
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    // Removes the pending entry, so a failed copy leaves no half file in the
                    // MediaStore.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                // Cleared so the update changes only IS_PENDING and not the values given at
                // insert.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return uri;
            }
            File directory = Environment.getExternalStoragePublicDirectory(directoryType);
            // isDirectory() comes first because mkdirs() returns false for a folder that already
            // exists.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create " + directory);
            }
            File file = new File(directory, fileName);
            try {
                copy(in, new FileOutputStream(file));
            } catch (IOException e) {
                // copy() has already closed the stream, even on failure, so the half-written file
                // can be deleted here.
                file.delete();
                throw e;
            }
            String path = file.getAbsolutePath();
            deleteEntries(collection, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            values.put(MediaStore.MediaColumns.DATA, path);
            return insert(collection, values);
        } finally {
            in.close();
        }
    }

    /**
     * Opens the track: an asset from assets/folder/, a web file over HTTP, or otherwise a local
     * file path or a file/content URI.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "audio" and uri "bell.mp3" this opens assets/audio/bell.mp3; a null or
            // empty folder opens the uri as it stands.
            String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            return getAssets().open(path);
        }
        if (item.hasWebUri()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            // Any answer other than 200 fails, including a redirect that HttpURLConnection does
            // not follow, such as http to https.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        // An absolute path such as "/sdcard/bell.mp3" is read as a file; anything else is parsed
        // as a URI.
        if (item.uri.startsWith("/")) {
            return new FileInputStream(item.uri);
        }
        InputStream in = getContentResolver().openInputStream(Uri.parse(item.uri));
        // openInputStream can return null; this turns that into the same IOException path as every
        // other failure.
        if (in == null) {
            throw new IOException("Unable to open " + item.uri);
        }
        return in;
    }

    /** Writes all of in to out, then closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /** Inserts the values into the MediaStore collection and returns the new entry's URI. */
    private Uri insert(Uri collection, ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(collection, values);
        if (uri == null) {
            throw new IOException("Unable to add " + values.getAsString(MediaStore.MediaColumns.TITLE) + " to the media store");
        }
        return uri;
    }

    /** Deletes the collection's entries that match the selection, one by one by their ids. */
    private void deleteEntries(Uri collection, String selection, String[] selectionArgs) {
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(collection, new String[] {MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                resolver.delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
            }
            cursor.close();
        }
    }

    /** The MIME type for the file name's extension, "audio/*" when the extension is unknown. */
    private static String getMimeType(String fileName) {
        // With no dot, lastIndexOf gives -1 and the whole name is looked up as the extension.
        // Lower case, so "Bell.MP3" is looked up as "mp3".
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "audio/*";
    }

    /** The shared storage folder for the ringtone type. */
    private static String getDirectoryType(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }
}
