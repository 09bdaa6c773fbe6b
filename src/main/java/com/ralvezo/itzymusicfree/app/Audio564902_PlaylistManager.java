package com.ralvezo.itzymusicfree.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * tasks in a service on a separate handler thread.
 */
public class Audio564902_PlaylistManager extends IntentService {
    private static final String ACTION_BASE_PREFIX = "com.ralvezo.itzymusicfree.app.Audio564902.";
    private static final String ACTION_PREFIX = ACTION_BASE_PREFIX+"PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ralvezo.itzymusicfree.app.PlaylistManager.";
    /**
     * The status is kept in shared preferences under this name so static readers can see it
     * without the service running.
     */
    private static final String PREFS_NAME = ACTION_BASE_PREFIX+"PlaylistManager";

    // Actions.
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    // Broadcast actions.
    private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";

    // Parameters/Extras.
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";

    // The playlist currently being managed by the PlaylistManager.
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    public Audio564902_PlaylistManager() {
        super("Audio564902_PlaylistManager");
    }

    /**
     * Creates a new Intent using ACTION_LOAD especially suitable for use
     * with this Service.
     * @param context {@link android.content.Context} to pass to the new Intent
     * @param filename The filename of the playlist to load.
     * @return An Intent created with ACTION_LOAD suitable for use with this Service.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio564902_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means any age is accepted. An intent without this extra gets the 24-hour
        // default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist from a save-file.
     * @param filename is the name of the file to load from.
     * @param maxAgeMilliseconds is the maximum age (in milliseconds) of the playlist contents, 0 to allow any age.
     * @return the loaded playlist, else null if not loaded. (NOTE: also check the status to understand more about why the load failed.)
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not count against the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    // On error or cancel the status set while loading is left unchanged, and the
                    // caller decides what to broadcast.
                    if ( (loader.state != Playlist.Loader.State.ERROR) ) {
                        // Done loading playlist.
                        long elapsedTime = now - loader.timestamp;
                        // A timestamp in the future, giving a negative elapsed time, also counts
                        // as stale.
                        if (maxAgeMilliseconds > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMilliseconds)) {
                            // Playlist is too old.
                            setStatus(PlaylistManagerStatus.STALE);
                            return null;
                        }
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // error loading
                        return null;
                    }
                }
                else {
                    // Cancelled loading.
                    return null;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read the PlaylistManager's status from storage.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusName = prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
            // valueOf throws if the stored name is not a constant of the enum.
            status = PlaylistManagerStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Get the common prefix to all PlaylistManager intent actions and broadcast actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the playlist currently being managed by the PlaylistManager.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input is reported as a save error and the loader is left alone.
        if (playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistManagerStatus.SAVING);
        loader = new Playlist.Loader(playlist);
        if (loader != null) {
            // The SAVING state tells onDestroy not to cancel this loader while the write is in
            // progress.
            loader.state = Playlist.Loader.State.SAVING; // reserve our status with the loader.
            try {
                DataOutputStream dos = null;
                try {
                    dos = new DataOutputStream(
                            new BufferedOutputStream(
                                    openFileOutput(filename, MODE_PRIVATE)
                            )
                    );
                    loader.save(dos);
                    loader.state = Playlist.Loader.State.DONE; // release our status with the loader.
                } catch (IOException e) {
                    loader.state = Playlist.Loader.State.ERROR; // release our status with the loader.
                    throw e;
                }
                finally {
                    // The stream is flushed and closed even after a failed write. An IOException
                    // here also reaches the outer catch and is reported as a save error.
                    if (dos != null) {
                        try {
                            dos.flush();
                        } catch (IOException e) {
                            throw e;
                        } finally {
                            dos.close();
                        }
                    }
                }
                setStatus(PlaylistManagerStatus.SAVED);
                // Broadcast that we are done.
                final Intent intent = new Intent();
                intent.setAction(Audio564902_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio564902_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Update the internal PlaylistManager status and save it to storage.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit is synchronous, so readStatus in another component sees the new value at
                // once.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message using the PlaylistManager's currently internal
     * status and the provided parameters.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries whatever status was set last, so callers must set the status
        // before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Return the playlist currently being managed by the PlaylistManager.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is the PlaylistManager in the process of expanding?
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Is the PlaylistManager in the process of loading or expanding?
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Is the PlaylistManager in the process of saving or expanding?
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {
        // Cancel any in-progress load unless saving (let the Service finish saving),
        // and cancel any in-progress expanding.
        if (status != PlaylistManagerStatus.SAVING) {
            // cancel loading
            if (loader != null) {
                if (loader.state == Playlist.Loader.State.LOADING || loader.state == Playlist.Loader.State.SAVING) {
                    loader.state = Playlist.Loader.State.CANCELLED; // cancelled
                }
            }
        }
        // cancel expanding
        if (expander != null) {
            if (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.EXPANDING) {
                expander.cancel(); // cancel in-progress expanding
            }
        }
        // While saving, the loader is not cancelled, but any expander is still cancelled.
        super.onDestroy();
    }

    /**
     * Handles each intent on the service's worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the extra is absent. createLoadIntent always sets
                // 0.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); // default max age 24 hours
                if (filename == null || "".equals(filename) ) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError( filename, null );
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                // A cancel takes priority over a result, even one that loaded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError( filename, null ); // cancelled error
                }
                else if (newPlaylist == null) {
                    // Broadcast any file not loaded message.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                    if (newPlaylist != null) {
                        // Broadcast that playlist loading has completed.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers that read
                        // it get the new playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError( null, null ); // nothing to expand
                    return;
                }
                Playlist newPlaylist = null;
                final String playlistId = playlist.id;
                boolean saveAfterExpanding = false;
                // A missing resource id is 0, and getStringArray then throws.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test, and saving then fails inside
                // savePlaylist.
                if (!"".equals(filename) ) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError( null, playlistId ); // cancelled error
                }
                else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Do the expansion.
                        expander = new Playlist.Expander( playlist.id, playlist.contents );
                        if (expander != null) {
                            // Get string arrays.
                            String[] playlistItemFilenames = resources.getStringArray(filesResId);
                            String[] playlistItemTitles = resources.getStringArray(titlesResId);
                            String[] playlistItemDescriptions = resources.getStringArray(descriptionsResId);
                            String[] playlistItemTypes = resources.getStringArray(trackTypesResId);
                            expander.title = playlist.title;
                            expander.type = playlist.type;
                            expander.version = playlist.version;
                            expander.filename = playlist.filename;
                            newPlaylist = expander.expand( playlistItemFilenames,
                                                     playlistItemTitles,
                                                     playlistItemDescriptions,
                                                     playlistItemTypes ).toPlaylist();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError( null, playlistId ); // cancelled error
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // Pass the playlist on to the AudioService.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        // Broadcast that the playlist is expanded.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio564902_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(Audio564902_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Saving runs after the expanded broadcast, so listeners learn of the
                        // expansion before the save result.
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError( null, playlistId ); // expanding error
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // The status is set to SAVING before the checks; savePlaylist replaces it with
                // ERROR_SAVING if the input is invalid.
                setStatus(PlaylistManagerStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Called by the system.
     * Example:
     * startService(myIntent);
     *     then the sequence is:
     * Service.onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel is handled here on the main thread, so it can stop work that onHandleIntent
            // is still doing on the worker thread. The cancelled flag is never cleared in this
            // instance.
            if (ACTION_CANCEL.equals(action)) {
                // Close down by cancelling working loaders/expanders and
                // stopping the service (so the PlaylistManager can shut
                // down cleanly).
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the cancel intent for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
