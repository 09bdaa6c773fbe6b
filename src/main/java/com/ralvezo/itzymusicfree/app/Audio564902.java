package com.ralvezo.itzymusicfree.app;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** An activity for playing audio. */
public class Audio564902 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /** Permission request codes, also used as the pending ringtone request type. */
    private static final int SET_AUDIO_AS_RINGTONE = 1;
    /**
     * The values 1, 2 and 3 also match the context menu group ids that onCreateTrackContextMenu
     * uses for the same three actions, and onContextItemSelected switches on those group ids.
     */
    private static final int SET_AUDIO_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_AUDIO_AS_ALARM = 3;

    /** Dialog ids. */
    static final int SHOW_TRACK_INFO = 2;
    /**
     * The progress dialog shown while track metadata is fetched; onPrepareDialog starts the fetch
     * each time it is shown, and showTrackInfo removes it before showing SHOW_TRACK_INFO.
     */
    static final int GETTING_TRACK_INFO = 3;

    /** Request code for the "manage write settings" screen. */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean isFirstLaunch = true;
    /**
     * Static, so every instance of this activity shares one cached answer and isAdEnabled works it
     * out at most once per process.
     */
    private static AndromoActivity.CachedFlag adFlag = new AndromoActivity.CachedFlag();

    /**
     * Lower-cases the activity type and adds a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one track: the title, then album, artist and year in parentheses,
     * then the URI for web tracks, all passed as the argument of the listening_to string. A null
     * item or an item with neither title nor URI still yields listening_to formatted with an empty
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                text = itemTitle;
                String albumTitle = item.album;
                String artistTitle = item.artist;
                String yearText = item.year;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artistTitle != null && artistTitle.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                // Only the fields that are present go in, comma-separated in album, artist, year
                // order. Example: title "Song", album "", artist "Band", year "1999" gives "Song
                // (Band, 1999)"; with only a year it gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += albumTitle;
                        if (hasArtist) {
                            text += ", " + artistTitle;
                        }
                        if (hasYear) {
                            text += ", " + yearText;
                        }
                    } else {
                        if (hasArtist) {
                            text += artistTitle;
                            if (hasYear) {
                                text += ", " + yearText;
                            }
                        } else if (hasYear) {
                            text += yearText;
                        }
                    }
                    text += ")";
                }
                if (item.hasWebUri()) {
                    if (text.length () > 0) text += " ";
                    text += item.uri;
                }
            } else {
                // Without a title the URI alone is used, whether or not it is a web URI.
                String url = item.uri;
                if (url != null && url.length() > 0) text = item.uri;
            }
        }
        // The assembled text becomes the format argument, so the result always carries the
        // listening_to wording.
        return getString(R.string.listening_to, text);
    }

    /** The list of audio tracks. */
    private Playlist playlist;

    /**
     * Stores the bound service, then reconciles this activity's playlist with the one the service
     * holds and runs any deferred autoplay, since neither can happen before the service exists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be the project's ServiceBinder; its service field yields the
            // AudioService instance through get().
            ServiceBinder binderBridge = (ServiceBinder) binder;
            audioService = (AudioService) binderBridge.service.get();
            serviceBound = true;
            // Now that the service is known, the controls can compare this playlist with the
            // service's and show real position, duration and title.
            updateSeekBar();
            // if the audio was paused, start blinking the current time
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startBlink();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service already holds this same playlist, its instance is
                        // adopted so the current index and shuffle order shown here are the ones
                        // actually playing, and the adapter is pointed at it.
                        if (playlist.isSameAs(servicePlaylist)) {
                            // use the playlist held by the audio service
                            playlist = servicePlaylist;
                            // Clearing the error count and turning off service autoplay happens on
                            // each handover, here and in the branch below.
                            audioService.consecutiveErrors = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            // point the playlist adapter to the new playlist
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // the playlist in the audio service is empty; use this playlist
                        audioService.setPlaylist(playlist);
                        audioService.consecutiveErrors = 0;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit track from the AutoPlayTrack intent extra wins over
                    // autoPlayFirstTrack; both are cleared after one use so a later reconnection
                    // does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirstTrack = false;
                    } else if (autoPlayFirstTrack) {
                        playTrackAt(0);
                        autoPlayFirstTrack = false;
                    }
                }
            }
            // The indicators read the stored modes; the service is only a fallback source, so this
            // refresh follows the connection.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference, which is why
            // playTrackAt checks serviceBound before relying on the binding.
            serviceBound = false;
        }
    };

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /** A helper class to broadcast intents to local listeners. */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Makes "audio_cache.dat" the cache file the cache service works on, then asks for this
     * activity's own cache file to be merged into it.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder binderBridge = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) binderBridge.service.get();
            cacheServiceBound = true;
            if ("audio_cache.dat".length() > 0) {
                if (audioCacheService.currentMap != null) {
                    // A different file is already loaded: with no recorded name the new file is
                    // set directly, otherwise the open file is saved and unloaded first so its
                    // entries are not lost when the current file changes.
                    if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.setCurrentFile("audio_cache.dat", true);
                        } else {
                            // save and close the cache that is currently open before switching
                            audioCacheService.requestSave(audioCacheService.currentFilename);
                            audioCacheService.unloadCache(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    // No map loaded yet, so the shared file is simply made current.
                    audioCacheService.setCurrentFile("audio_cache.dat", false);
                }
            }
            // The merge runs only when this activity's file has not been recorded as missing and
            // is not itself the current file; AudioCacheLoader is started with MERGE_AND_DELETE
            // set.
            if ("Audio564902_cache.dat".length() > 0 && !AudioCacheService.wasNotFound(audioCacheService, "Audio564902_cache.dat")
                    && !"Audio564902_cache.dat".equals(audioCacheService.currentFilename)) {
                // merge this activity's cache file into the shared cache
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.ralvezo.itzymusicfree.app.extra.FILENAME", "Audio564902_cache.dat");
                intent.putExtra("com.ralvezo.itzymusicfree.app.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The loader reference goes with the connection, so nothing keeps using a service that
            // is gone.
            cacheStateLoader = null;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * Set only by the cache connection callback, and onStop leaves the cache binding in place.
     */
    private boolean cacheServiceBound;
    private CacheStateLoader cacheStateLoader;

    /** A helper class to listen for setting the ringtone. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** A helper class to listen for playlist manager broadcasts. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Updates the playlist in the background.
     */
    private CacheSyncTask cacheSyncTask;

    /** The playback mode read from the podcast preferences. */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /** The index of this activity within the activity class list. */
    int activityIndex = -1;

    /** The pending ringtone request type, waiting for a permission. */
    private int pendingRequestType = -1;
    /** The track index for the pending ringtone request. */
	private int pendingTrackIndex = -1;

    /**
     * Defers entirely to the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls, finds this activity's index in the class list, restores dialog and
     * title state, and then either starts a playlist load through the playlist manager or builds
     * the playlist from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
            supportActionBar.setTitle(R.string.Audio564902_activity_title);
        }

        // The controls bar comes from a ViewStub; NO_ID leaves the inflated root with the id from
        // its own layout rather than one set by the stub, and a failed inflate hides the stub.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached here and looked up again lazily by updatePlayPauseButtons if still
        // null.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);

        ImageButton next = findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        // audio_main must contain the recycler view, because it is used without a null check here
        // and in several other methods.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches the full class name against package name plus "." plus each entry; e.g. entry
        // "Audio564902" matches "com.ralvezo.itzymusicfree.app.Audio564902". The index is later
        // used to look up the activity title for share texts.
        if (activityIndex == -1) {
            String[] arrayActivityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String thisClass = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            for (int i = 0, count = arrayActivityClasses.length; i < count; i++) {
                if (thisClass.equals(packagePrefix + arrayActivityClasses[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean showTrackInfo = false;
        // A saved pendingTrackItem means a metadata fetch was running when the state was saved, so
        // the activity treats the info dialog as wanted.
        if (savedInstanceState != null) {
            // restore the track info dialog state
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) showTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title text also sets statusText again through setTrackTitle.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; the value is consumed by refreshAdapter or the
            // service connection, whichever finds both playlist and service present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        // When the playlist manager is not already loading or expanding, an expandable playlist is
        // loaded from its saved file with a maximum age of 86400000 ms (24 hours), or 0 when the
        // track info dialog is being restored.
        if (!Audio564902_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long maxAgeMS = 86400000L;
                if (showingTrackInfo || showTrackInfo) {
                    maxAgeMS = 0L;
                }
                loadPlaylist(maxAgeMS);
            } else {
                // Not expandable: the playlist comes straight from four parallel resource arrays
                // (files, titles, descriptions, types) and is shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio564902/playlist_1005304_841366_564902";
                builder.trackSource = Playlist.Builder.TrackSource.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio564902_track_files),
                        resources.getStringArray(R.array.Audio564902_track_titles),
                        resources.getStringArray(R.array.Audio564902_track_descriptions),
                        resources.getStringArray(R.array.Audio564902_track_types));
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy and its result will arrive as a broadcast; only a fresh start
            // recomputes expandability, and an expansion in progress shows the refresh spinner.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio564902_PlaylistManager.isExpanding(this)) showRefreshItem();
		}

        // Makes the volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // The rotation at creation time is kept in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation(); // save the current rotation

        // -1 asks applyThemeColors to take the control color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A logo text color other than -1 becomes the controls bar background; the action button color
     * then goes through applyThemeColors, where -1 again means the theme color.
     */
    @Override
    protected void applyToolbarColors(int logoTextColor, int actionButtonColor) {
        if (logoTextColor != -1) {
            backgroundColor = logoTextColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(backgroundColor);
        }
        applyThemeColors(actionButtonColor);
    }

    /**
     * Rereads the playback mode, binds the audio service and cache service when needed, and
     * registers the local receivers, then refreshes the seek bar from whatever service state is
     * known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // serviceBinding stops a second bindService call while the first connection is still
        // pending; both flags are cleared again in onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ralvezo.itzymusicfree.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralvezo.itzymusicfree.app.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service stays bound across stops; cacheServiceBound is set when it connects.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null, and onStop sets them back to null, so one start
        // registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            // The five actions the service broadcasts about state, title, position, track and
            // errors, all handled by AudioServiceReceiver.
            IntentFilter audioServiceReceiverFilter = new IntentFilter("com.ralvezo.itzymusicfree.app.broadcast.STATE_CHANGED");
            audioServiceReceiverFilter.addAction("com.ralvezo.itzymusicfree.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverFilter.addAction("com.ralvezo.itzymusicfree.app.broadcast.POSITION_CHANGED");
            audioServiceReceiverFilter.addAction("com.ralvezo.itzymusicfree.app.broadcast.TRACK_CHANGED");
            audioServiceReceiverFilter.addAction("com.ralvezo.itzymusicfree.app.broadcast.ERROR");
            audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneReceiverFilter = new IntentFilter("com.ralvezo.itzymusicfree.app.SetRingtoneService.RINGTONE_SET");
            setRingtoneReceiverFilter.addAction("com.ralvezo.itzymusicfree.app.SetRingtoneService.ERROR");
            setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The playlist manager outcomes for this activity's playlist: loaded, not loaded,
            // saved, expanded and error.
            IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.ralvezo.itzymusicfree.app.Audio564902.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerReceiverFilter.addAction("com.ralvezo.itzymusicfree.app.Audio564902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerReceiverFilter.addAction("com.ralvezo.itzymusicfree.app.Audio564902.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerReceiverFilter.addAction("com.ralvezo.itzymusicfree.app.Audio564902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerReceiverFilter.addAction("com.ralvezo.itzymusicfree.app.Audio564902.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
            }
        }

        // Refreshes the controls, looking the seek bar up again after onStop dropped it.
        updateSeekBar();
    }

    /**
     * Left empty, and the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the top visible list row so refreshAdapter can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * The request code is the pending request type, so each granted code sets the matching
     * ringtone type for pendingTrackIndex; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case SET_AUDIO_AS_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            } // else permission was denied; do nothing
            break;
        case SET_AUDIO_AS_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            } // else permission was denied; do nothing
            break;
        case SET_AUDIO_AS_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            } // else permission was denied; do nothing
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not and whatever the
        // request code, so a later result cannot reuse a stale track index.
        pendingRequestType = -1;
		pendingTrackIndex = -1;
    }

    /**
     * Runs when the user returns from the system write-settings screen; if writing is now allowed
     * the flow continues with the storage permission step, otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestWritePermissionAndSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.onRestart();
            PlaylistManagerStatus playlistStatus = Audio564902_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistManagerStatus.SAVED) {
                long maxAgeMS = 86400000L;
                loadPlaylist(maxAgeMS);
            }
        }
    }

    @Override
    protected void onStop() {
        // Mirrors onStart: saves an expandable playlist, cancels the cache sync task, unbinds the
        // audio service and unregisters the receivers.
        super.onStop();

        if (playlistIsExpandable) {
            // Skipped while the manager is already saving or expanding.
            if (!Audio564902_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views makes the next lookups find them again; a null
        // trackTitleText also lets updateSeekBar rewrite the title from the service.
        trackTitleText = null;
        seekBar = null;

        // Stops the refresh spinner and clears any request to start it once the menu exists.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch so its result is not delivered to a destroyed activity,
        // and drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isAdEnabled() {
        // The first call stores the answer in the static flag; since "none".equals("none") is
        // true, the answer comes down to whether AdNetworks.getDefault returns a network.
        AndromoActivity.CachedFlag sharedState = Audio564902.adFlag;
        if (!sharedState.isSet) {
            boolean hasAdProvider = !"none".equals("none") || AdNetworks.getDefault(this) != null;
            sharedState.value = hasAdProvider;
            sharedState.isSet = true;
        }
        return sharedState.value;
    }

    /**
     * The layout must provide the recycler, music_controls and contentAdLayout views looked up in
     * onCreate.
     */
    @Override
    protected void initContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the superclass reloads its ads, the content ad is loaded again into the same layout.
     */
    @Override
    public void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityType() { return "Audio"; }

    @Override
    protected String getActivityTitle() { return getString(R.string.Audio564902_activity_title); }

    @Override
    public String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Saves the dialog, refresh and title state under the keys onCreate reads back; the keys must
     * match exactly, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only when a metadata fetch is pending, which onCreate uses to treat the info
        // dialog as wanted.
        if (pendingTrackItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the dialog's scroll view only while the dialog is
        // showing; otherwise the last stored value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Marks a configuration-change retain; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Creates the managed dialogs: the info dialog keeps its inflated view in trackInfoView so
     * updateTrackInfoText and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
        case SHOW_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both OK and cancel clear showingTrackInfo, which stops updateTrackInfoText
                    // and the scroll saving.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case GETTING_TRACK_INFO:
            ProgressDialog gettingDialog = new ProgressDialog(this);
            gettingDialog.setMessage(getString(R.string.getting_track_info));
            gettingDialog.setIndeterminate(true);
            // Cancelling stops the fetch and calls removeDialog, so the next showDialog builds a
            // new progress dialog and onPrepareDialog starts a new fetch.
            gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
            dialog = gettingDialog;
            break;
        default:
            dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    /**
     * The track info view is filled on every show.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
        case SHOW_TRACK_INFO:
            updateTrackInfoText();
            break;
        case GETTING_TRACK_INFO:
            // The fetch is chosen by the pending item set before showDialog: live streams, asset
            // tracks, or remote files.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // A live stream whose URI equals lastBadHtml is not queried again; its info is
                // shown at once with an empty ShoutcastInfo.
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        TrackInfoTask.Listener listener = new Audio564902_StreamInfoListener(this, trackItem);
                        ShoutcastInfoTask asyncTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = asyncTask;
                        asyncTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackMetadataListener listener = new Audio564902_MetadataListener(this, trackItem);
                    // Asset tracks are opened from the app assets, prefixed by the playlist folder
                    // when one is set; e.g. folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask asyncTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = asyncTask;
                        try {
                            String trackUri = trackItem.uri;
                            String folder = playlist.folder;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
                            asyncTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio564902_ShowItemInfo(this, trackItem));
                            }
                        }
                    } else {
                        // Any other track is read from its URI by RemoteTrackInfoTask.
                        RemoteTrackInfoTask asyncTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = asyncTask;
                        asyncTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, and a posted runnable handles
                // the no-info case.
                if (handler != null) {
                    handler.post(new Audio564902_NoTrackInfo(this));
                }
            }
            break;
        }
    }

    /**
     * Keeps share pinned as an action when sharing is allowed and removes it otherwise; the
     * refresh item stays only when needRefreshAction is set, and a spinner requested before the
     * menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (canShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored modes; any shuffle mode other than
     * SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int viewId = 0;
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleSubMenu = shuffle.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                viewId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) viewId = R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(viewId);
                if (item != null) item.setChecked(true);
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSubMenu = repeat.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatViewId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK: repeatViewId = R.id.repeat_mode_single; break;
                case ALL_TRACKS: repeatViewId = R.id.repeat_mode_all; break;
                default: break;
                }
                MenuItem item = repeatSubMenu.findItem(repeatViewId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items consumed here return true; everything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = false;

        switch (item.getItemId()) {
        case R.id.refresh:
            // The list position is saved before expanding so the list can scroll back to it once
            // the expanded playlist is shown.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio564902_activity_title);
            isConsumed = true;
            break;
        case R.id.share:
            String text = "";
            // prefer to give the current now-playing text and URL, then the playlist
            if (audioService != null && audioService.isLoaded()) {
                String nowPlayingText = audioService.getNowPlayingText();
                boolean canGetNowPlaying = nowPlayingText != null && nowPlayingText.length() > 0;
                if (canGetNowPlaying) {
                    boolean unknownTrack = nowPlayingText.equals(getString(R.string.no_track));
                    if (!unknownTrack) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                        text += nowPlayingText;
                    }
                }
                AudioItem nowPlayingItem = audioService.getCurrentItem();
                // get the media stream URL, if it is available
                if (nowPlayingItem != null) {
                    if (nowPlayingItem.hasWebUri()) {
                        if (text.length() > 0) text += " ";
                        text += nowPlayingItem.uri;
                    }
                }
            } else {
                // stopped
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text += buildNowPlayingText(currentItem);
                }
            }
            // Last resort: the activity title found through activityIndex.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
            }
            Intent txtIntent = new Intent(android.content.Intent.ACTION_SEND); 
            txtIntent.setType("text/plain");   
            txtIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(txtIntent);
            isConsumed = true;
            break;
        // Always answers with the no_current_track message.
        case R.id.goto_current_track:
            Toast.makeText(Audio564902.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isConsumed = true;
            break;
        case R.id.repeat_mode_all:
            // Repeat changes need a playlist; without one the item is not consumed and goes to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                isConsumed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                isConsumed = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                isConsumed = true;
            }
            break;
        // The two shuffle entries leave isConsumed false, so the superclass also sees them after
        // the mode changes.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // Stop is sent as a service intent using the action name the service reports.
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            isConsumed = true;
            break;
        default:
            break;
        }

        if (isConsumed) return true;

        if (super.onOptionsItemSelected(item)) return true;

        return false;
    }

    /**
     * Routes the control buttons: play and pause go to the service, previous and next go to the
     * service only when it holds this playlist, and shuffle and repeat change the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play intent, and the intent
                // carries the playlist's current index (0 with no playlist).
                audioService.setPlaylist(playlist);
                audioService.consecutiveErrors = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ralvezo.itzymusicfree.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ralvezo.itzymusicfree.app.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio564902_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing another playlist or none, previous and next only move
            // this playlist's cursor and redraw the list without starting playback.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Negative indexes are ignored; any other index is played.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0) return;
        playTrackAt(index);
        getEventName();
        getString(R.string.Audio564902_activity_title);
    }

    /**
     * Each entry uses the group id for the action and the item id for the track index, which
     * onContextItemSelected decodes; track info needs a real item and the ringtone entry also
     * needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShareTrack) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** This version of the callback responds only after the context menu is dismissed. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track index, and -1 is left to the superclass.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set a ringtone type; without the system write-settings right, the user is
        // first sent to grant it and onActivityResult resumes the flow.
        switch (item.getGroupId()) {
        case 1:
            if (canSetRingtone) {
                if (canWriteSettings()) {
                    requestWritePermissionAndSet(SET_AUDIO_AS_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(SET_AUDIO_AS_RINGTONE, index);
                }
            }
            break;
        case 2:
            if (canSetNotificationSound) {
                if (canWriteSettings()) {
                    requestWritePermissionAndSet(SET_AUDIO_AS_NOTIFICATION_SOUND, index);
                } else {
                    requestWriteSettingsPermission(SET_AUDIO_AS_NOTIFICATION_SOUND, index);
                }
            }
            break;
        case 3:
            if (canSetAlarmSound) {
                if (canWriteSettings()) {
                    requestWritePermissionAndSet(SET_AUDIO_AS_ALARM, index);
                } else {
                    requestWriteSettingsPermission(SET_AUDIO_AS_ALARM, index);
                }
            }
            break;
        // Shares a text built for the selected track, falling back to the activity title, or shows
        // why no track could be shared.
        case 4:
            if (canShareTrack) {
                Intent shoutIntent = null;
                if (playlist != null) {
                    AudioItem shoutItem = playlist.getItem(index);
                    if (shoutItem != null) {
                        String shoutText = buildNowPlayingText(shoutItem);
                        if (shoutText.length() == 0) {
                            shoutText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                        }
                        shoutIntent = new Intent(android.content.Intent.ACTION_SEND); 
                        shoutIntent.setType("text/plain");   
                        shoutIntent.putExtra(Intent.EXTRA_TEXT, shoutText);
                    } else {
                        Toast.makeText(Audio564902.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio564902.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shoutIntent != null) startActivity(shoutIntent);
            }
			break;
        case 6:
            // "Track info" menu item
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(index);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    pendingTrackItem = infoItem;
                    showDialog(GETTING_TRACK_INFO);
                }
            }
            break;
        case 11: {
            // "Download" menu item
            if (playlist == null) break;
            final AudioItem downloadItem = playlist.getItem(index);
            if (downloadItem == null) break;
            if (!downloadItem.isCacheable()) break;
            if (downloadItem.type.isLiveStream()) break;
            // Each PendingIntent gets a fresh request code from RequestCodes so it is not matched
            // with an earlier one built from a similar intent.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String titleString = downloadItem.title;
            // when the download completes, this intent starts the audio
            Intent playAudioIntent = new Intent("com.ralvezo.itzymusicfree.app.audio.action.PLAY", null, this, AudioService.class);
            playAudioIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.TRACK_INDEX", index);
            playAudioIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
                playAudioIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playAudioIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.PLAYLIST_MANAGER_PREFIX", Audio564902_PlaylistManager.getActionPrefix());
            if (titleString != null && !titleString.isEmpty()) {
                playAudioIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.TITLE", titleString);
            }
            Intent loadIntent = Audio564902_PlaylistManager.createLoadIntent(this, "Audio564902_playlist.json");
            playAudioIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playAudioIntent, 0);
            if (pendingIntent != null) {
                // A bound cache service downloads directly; otherwise a DOWNLOAD intent with
                // AUTOPLAY starts the service through the application context.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(downloadItem.uri, false, true, pendingIntent);
                } else {
                    // the cache service is not bound; start it so the download continues on its own
                    Intent cacheIntent = new Intent("com.ralvezo.itzymusicfree.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.FROM_URI", downloadItem.uri);
                    cacheIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(cacheIntent);
                }
                getEventName();
                getString(R.string.Audio564902_activity_title);
            } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
            break;
        }
        case 12: {
            // "Queue download" menu item
            if (playlist == null) break;
            final AudioItem queueCacheItem = playlist.getItem(index);
            if (queueCacheItem == null) break;
            if (!queueCacheItem.isCacheable()) break;
            if (queueCacheItem.type.isLiveStream()) break;
            // Queuing downloads without autoplay, through the bound service or a started one.
            if (audioCacheService != null) {
                audioCacheService.enqueueDownload(queueCacheItem.uri);
            } else {
                Intent cacheIntent = new Intent("com.ralvezo.itzymusicfree.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.FROM_URI", queueCacheItem.uri);
                cacheIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.AUTOPLAY", false);
                startService(cacheIntent);
            }
            break;
        }
        case 13: {
            // "Cancel download" menu item
            if (playlist == null || audioCacheService == null) break;
            final AudioItem cancelCacheItem = playlist.getItem(index);
            if (cancelCacheItem == null) break;
            AudioCacheService service = audioCacheService;
            String cancelStringUri = cancelCacheItem.uri;
            if (service.currentMap != null && cancelStringUri != null && cancelStringUri.length() > 0) {
                CacheItem.CacheStatus status = service.currentMap.getStatus(cancelStringUri);
                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.ralvezo.itzymusicfree.app.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.ralvezo.itzymusicfree.app.extra.FROM_URI", cancelStringUri);
                    // The timestamp and the current cache filename travel with the cancel request.
                    intent.putExtra("com.ralvezo.itzymusicfree.app.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.ralvezo.itzymusicfree.app.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                    service.startService(intent);
                }
            }
            break;
        }
        case 14:
        case 15:
            playTrackAt(index);
            getEventName();
            getString(R.string.Audio564902_activity_title);
            break;
        case 16:
            // "Pause track" menu item
            if (audioService == null) break;
            if (playlist == null) break;
            if (!(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) break;
            audioService.consecutiveErrors = 0;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
            break;
        case 17:
            // "Stop track" menu item
            if (audioService == null) break;
            if (playlist == null) break;
            if (!(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) break;
            audioService.consecutiveErrors = 0;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            break;
        case 18: {
            // "Restart track" menu item
            if (audioService == null) break;
            if (playlist == null) break;
            // The current track is rewound and its stored progress reset; another track only has
            // its stored progress reset, which needs the bound cache service. The list is redrawn
            // only when something changed.
            boolean didIt = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.consecutiveErrors = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                }
                didIt = true;
            } else if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                didIt = true;
            }
            if (didIt) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            break;
        }
        case 19: {
            // "Delete media from the cache" menu item
            if (playlist == null) break;
            final AudioItem deleteItem = playlist.getItem(index);
            if (deleteItem == null) break;
            // Deleting goes to the bound cache service, or else to a started DELETE intent.
            if (audioCacheService != null) {
                audioCacheService.deleteCached(deleteItem.uri);
            } else {
                Intent deleteIntent = new Intent("com.ralvezo.itzymusicfree.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.ralvezo.itzymusicfree.app.extra.FROM_URI", deleteItem.uri);
                startService(deleteIntent);
            }
            break;
        }
        default:
            return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed, even when a guard stopped the
        // action early.
        return true;
    }

    /** Saves the current index of the topmost visible song within the list. */
    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when none is fully visible, plus the player
        // state name and current track of the playlist, and commits at once so the values are
        // written before the activity goes on.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playerState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whatever its playback
     * state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Android 6.0 and higher require the user to allow changing the system settings. */
    private boolean canWriteSettings() {
        // Before Android 6.0 no such permission exists, so writing is treated as allowed.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Asks the user for permission to write to external storage (if necessary),
     * then sets the audio file as the ringtone, notification or alarm sound.
     */
    private void requestWritePermissionAndSet(int indicator, int index) {
        // The pending request is stored first, because the permission result arrives later and
        // only carries the request code.
        pendingRequestType = indicator;
		pendingTrackIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains it; OK requests
            // the permission with the pending type as request code, and cancel clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio564902.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
							pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestType = -1;
						pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code equals the type, which onRequestPermissionsResult uses to pick the
            // ringtone type; the pending values stay set for it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, indicator);
            return;
        }
        // Permission is already held, so the ringtone is set now and the pending request is
        // cleared.
        switch (indicator) {
        case SET_AUDIO_AS_RINGTONE:
            setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case SET_AUDIO_AS_NOTIFICATION_SOUND:
            setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case SET_AUDIO_AS_ALARM:
            setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestType = -1;
		pendingTrackIndex = -1;
    }

    /** Asks the user to allow this app to change the system settings. */
    private void requestWriteSettingsPermission(int indicator, int index) {
        // The pending values survive the trip to the settings screen and are read back in
        // onActivityResult.
        pendingRequestType = indicator;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The settings screen is opened for this package name, which must be the
                    // application id for the screen to show this app.
                    intent.setData(Uri.parse("package:com.ralvezo.itzymusicfree.app"));
                    Audio564902.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /** Starts the service that sets the track as a ringtone of the given type. */
    private void setAsRingtone(int index, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and telephony for the ringtone type; the first failure shows a toast and stops.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the ringtone type;
                    // its answer arrives through SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ralvezo.itzymusicfree.app.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ralvezo.itzymusicfree.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ralvezo.itzymusicfree.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            stringId = R.string.alarm_sound;
        }
        return getString(stringId);
    }

    private boolean isNewHtml(String html) {
        // A null URI never counts as new; anything else is new unless it equals the last failed
        // one.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * One Toast is reused so quick successive messages replace the text instead of queuing; null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Shows the indeterminate progress spinner on the refresh menu item. */
    private void showRefreshItem() {
        // Needs the menu item captured by onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            startProgressWhenActionReady = false;
        } else {
            // the menu is not ready yet; show the progress once it is
            startProgressWhenActionReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }
        // The deferred start flag is cleared even when no menu item exists yet.
        startProgressWhenActionReady = false;
    }

    /**
     * Asks the playlist manager to build the full playlist from the track resource arrays and save
     * it afterwards; the result returns as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner
     * shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralvezo.itzymusicfree.app.Audio564902.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio564902_PlaylistManager.class);

        // send a blank playlist with the correct settings
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio564902/playlist_1005304_841366_564902";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The blank playlist passes the name, modes and owner class to the manager, while the
        // tracks come from the resource ids in the extras.
        Audio564902_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ralvezo.itzymusicfree.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564902_track_files);
        intent.putExtra("com.ralvezo.itzymusicfree.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564902_track_titles);
        intent.putExtra("com.ralvezo.itzymusicfree.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564902_track_descriptions);
        intent.putExtra("com.ralvezo.itzymusicfree.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564902_track_types);
        intent.putExtra("com.ralvezo.itzymusicfree.app.PlaylistManager.extra.FILENAME", "Audio564902_playlist.json");
        intent.putExtra("com.ralvezo.itzymusicfree.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeInMs;
     * PLAYLIST_NOT_LOADED makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeInMs) {
        Intent intent = new Intent("com.ralvezo.itzymusicfree.app.Audio564902.PlaylistManager.action.LOAD", null, this, Audio564902_PlaylistManager.class);
        intent.putExtra("com.ralvezo.itzymusicfree.app.PlaylistManager.extra.FILENAME", "Audio564902_playlist.json");
        intent.putExtra("com.ralvezo.itzymusicfree.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ralvezo.itzymusicfree.app.Audio564902.PlaylistManager.action.SAVE", null, this, Audio564902_PlaylistManager.class);
        intent.putExtra("com.ralvezo.itzymusicfree.app.PlaylistManager.extra.FILENAME", "Audio564902_playlist.json");
        // The playlist to save is published to the manager before the SAVE intent is started.
        Audio564902_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Use this method to update the playlist display. */
    private void refreshAdapter() {

        // Creates the adapter on first use and repoints it afterwards, then scrolls to the saved
        // row.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
        // start playing the selected track
        if (playlist != null) {
            if (audioService != null) {
                // Deferred autoplay starts only when the service is stopped, or paused on a
                // different playlist, so it never interrupts this playlist's playback; the request
                // is cleared either way once the service is present.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
						playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
						playTrackAt(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }
        }
    }

    /** Starts playing the track at the given index of the playlist. */
    private void playTrackAt(int index) {
        // The item is fetched through the adapter's playlist, so the index must be valid there;
        // with no item or no service nothing is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.consecutiveErrors = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralvezo.itzymusicfree.app.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar take the title from the service
            // again.
            trackTitleText = null;
            // audioService stays set after onStop unbinds, so this path can run while unbound; it
            // then binds again with the play intent and lets the connection callback refresh the
            // controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; otherwise any phone type
        // other than NONE counts.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private SharedPreferences getPlaylistPreferences() {
        // A named preferences file for shuffle and repeat, separate from the activity preferences
        // that saveListPosition uses.
        return getSharedPreferences("com.ralvezo.itzymusicfree.app.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // the shared preferences hold the last repeat mode chosen by the user
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            // The stored name wins and defaults to OFF; an unknown stored name makes valueOf
            // throw. The fallbacks below run only if the preferences object is null.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            // Same pattern as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as
            // default.
            playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Switching to SHUFFLE reshuffles this playlist; switching to SEQUENTIAL only changes the
        // mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy takes this playlist's shuffle order when the sizes agree or the
                // service has no tracks, so both show the same order; e.g. 10 ordered entries and
                // 10 service tracks are copied, while 12 service tracks are shuffled on their own.
                boolean copiedOrder = false;
                // reuse this playlist's shuffled order when it matches the service playlist
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.tracks.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copiedOrder = true;
                }
                if (!copiedOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The choice is committed to preferences so later reads and new playlists use it.
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, this playlist, the indicator and the stored preference are all updated, in
        // that order.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the inactive color and SHUFFLE in the control color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveControlColor;
                break;
            case SHUFFLE:
                color = controlColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; both repeat modes end with the control color and
     * OFF with the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveControlColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = controlColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                color = controlColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both indicators follow the stored modes.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing from this playlist, and exactly one of the two
        // buttons is visible.
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /** Applies the control color; -1 takes the color from the toolbar theme. */
    private void applyThemeColors(int color) {
        // -1 takes the control color from the toolbar theme; with no toolbar theme controlColor
        // keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        // The inactive color defaults to the control color and is derived from it through the
        // toolbar theme when there is one.
        inactiveControlColor = controlColor;
        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveControlColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(controlColor);
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(controlColor);
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView next = findViewById(R.id.next);
        if (next != null) next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(controlColor);
    }

    /**
     * Finds the view lazily and ignores the call when the layout has no such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * statusText is kept even when the view is missing, because it is saved with the instance
     * state and compared against no_track elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Puts the seek bar and current time back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /** Starts blinking the current time while the audio is paused. */
    private void startBlink() {
        // The running flag stops a second callback from being posted while one is already pending.
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.intervalMs);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Needs the time view, since it is made visible again whatever the last blink left.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /** Shows the track info dialog for the given track. */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the fetch state at once and posts the dialog work to the activity's handler, so
        // it runs on the thread that created the handler whatever thread calls this.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog goes, the texts are filled, and the info dialog opens
                    // scrolled to the top.
                    Audio564902.this.removeDialog(GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio564902.this.showDialog(SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Fills the track info fields from the track and its Shoutcast status. */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // Only a non-empty ShoutcastInfo adds stream details; empty() is compared by reference.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The song title, when present, goes under the track title after two line separators;
            // e.g. "Radio X" and "Tune" give "Radio X", a blank line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // The status line reads online for any nonzero status, followed by listeners, peak,
            // maximum and bitrate lines.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }

    /** Empties the texts of the track info dialog. */
    void clearTrackInfo() {
        // Empty texts hide every optional section of the dialog and make the title show
        // track_has_no_title.
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /** Ends the fetch and marks the info dialog as showing, from the top of its text. */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
    }

    /**
     * Fills the track info view from the trackInfo* texts. Empty fields hide their heading,
     * divider and text. The description scroll position is restored only after layout, because
     * scrollTo needs the laid-out height.
     */
    void updateTrackInfoText() {
        // Does nothing unless the info dialog is marked as showing, so calling it after the dialog
        // closed leaves the view unchanged.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                TextView trackInfoTextView = trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTextView != null) {
                    trackInfoTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each section shows its heading, divider and text together, or hides all three.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                trackInfoTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoArtist);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                trackInfoTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoAlbum);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                trackInfoTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoYear);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoShoutcast);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                trackInfoTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoDescription);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                        // The scroll position is restored only when a description is present.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } 
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * True only when the cache service is bound and the file under its cache path exists.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /** Hands the given playlist to the audio service, keeping its current track where possible. */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Replaces the service's playlist with newPlaylist, carrying over the current track and
        // player state when the service was playing another copy of it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                Playlist current = playlist;
                // The field-by-field comparison of this playlist with the service's decides
                // whether the current track has to be found again.
                boolean isSame = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.trackSource, current.trackSource)
                                || !ObjectUtils.equal(servicePlaylist.tracks, current.tracks) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            isSame = false;
                        }
                    } else {
                        isSame = false;
                    }
                }
                if (!isSame) {
                    // When the lists differ and the service's playlist is not the same playlist as
                    // the new one, the service keeps its own and nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is kept only if it still points at the item being played;
                    // otherwise the item is searched in the new list, first by equals and then by
                    // case-insensitive URI.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.tracks != null) {
                                int size = newPlaylist.tracks.size();
                                for (int k = 0; k < size; k++) {
                                    if (currentItem.equals(newPlaylist.tracks.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                // fall back to matching the track URI
                                String uri = currentItem.uri;
                                if (newPlaylist.tracks != null && uri != null) {
                                    int size = newPlaylist.tracks.size();
                                    for (int k = 0; k < size; k++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.tracks.get(k).uri)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's player state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.consecutiveErrors = 0;
        }
    }

    /** Updates the seek bar, time texts and play buttons from the audio service. */
    private void updateSeekBar() {

        // Looks the seek bar up on every call, since onStop drops it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live values appear only when the service holds this playlist; otherwise the controls
            // show an idle state with the no_track title.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when the title view is not
                    // cached, no title is stored, or it shows no_track, so titles set by
                    // broadcasts are kept.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position or no duration, shown as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    String songDuration = "0:00";
                    if (duration != -1) songDuration = TimeFormatter.format(duration);
                    setTotalTimeText(songDuration);
                    // While playing, progressUpdater is posted to run after one second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek the service, so setProgress calls from updates
                        // never feed back into a seek.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // The list is redrawn so per-track playing marks disappear.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ralvezo.itzymusicfree.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralvezo.itzymusicfree.app.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load falls back to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralvezo.itzymusicfree.app.Audio564902.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is updated only when it
                // exists and either has no playlist or holds the old one (&& binds tighter than
                // ||).
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The stored modes override those in the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio564902_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();
                    // The loaded playlist is saved again at once.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.consecutiveErrors = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.ralvezo.itzymusicfree.app.Audio564902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is built anew.
                expandPlaylist();
                return;
            }
            if ("com.ralvezo.itzymusicfree.app.Audio564902.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio564902_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();
                    // No save is sent here, since expandPlaylist already asked the manager to save
                    // after expanding.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.consecutiveErrors = 0;
                    }
                }
                hideRefreshItem();
                return;
            }
            if (!"com.ralvezo.itzymusicfree.app.Audio564902.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralvezo.itzymusicfree.app.Audio564902.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ralvezo.itzymusicfree.app.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING changes
                    // anything, by stopping the spinner.
                    switch (PlaylistManagerStatus.valueOf(statusName)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the audio service's broadcasts, but only while the service holds this playlist;
     * broadcasts about other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ralvezo.itzymusicfree.app.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.STATE");
                intent.getIntExtra("com.ralvezo.itzymusicfree.app.extra.PLAYER_TYPE", 0);
                // Preparing already shows the pause button and resets the position; Playing
                // restarts the seek bar updates; Paused shows play and blinks the time; Stopped
                // clears everything.
                switch (AudioService.State.valueOf(stateName)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // On stop a real title is blanked, while the no_track placeholder stays.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                default:
                    break;
                }
                // Redrawn after every state change so per-track state marks follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ralvezo.itzymusicfree.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ralvezo.itzymusicfree.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.ralvezo.itzymusicfree.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text that arrives while stopped is
                // blanked unless the title already shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Errors replace the title with their message; TRACK_CHANGED changes nothing here.
            if (!"com.ralvezo.itzymusicfree.app.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ralvezo.itzymusicfree.app.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ralvezo.itzymusicfree.app.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Updates the playlist with track indicators in the background. */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before the task runs; the task reads the playlist and both services through
         * it.
         */
        Audio564902 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Reconciles cache records with the files on disk and with playback, and reports
            // whether any record changed.
            Playlist currentPlaylist = activity.playlist;
            boolean needsUpdate = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts, because the files only need to exist.
                boolean externalStorageExists = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean isWifiOrBluetoothConnected = NetworkUtils.isWifiConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, isCurrentPlaylist is false, so
                        // no track here is marked as playing.
                        currentItem = AudioItem.createEmpty();
                    }
                    int size = activity.playlist.size();
                    needsUpdate = false;
                    // isCancelled is checked before each track so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        // compare the normalized URIs to find the track that is playing
                        boolean isCurrentItem;
                        if (currentItem != null && item.uri != null && currentItem.uri != null) {
                            isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        } else {
                            isCurrentItem = false;
                        }
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A pinned record whose file is gone, or whose storage is unmounted,
                            // is unpinned; an unpinned DOWNLOADED record is pinned when its file
                            // exists and reset to NONE when it does not.
                            if (cacheItem.pinned) {
                                if (!(externalStorageExists && activity.cacheFileExists(cacheItem.filename))) {
                                    activity.audioCacheService.setPinned(url, false);
                                    needsUpdate = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (externalStorageExists && activity.cacheFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setPinned(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                needsUpdate = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued tracks are queued again only when
                            // NetworkUtils.isWifiConnected returns true, and only if cacheable and
                            // not live.
                            if (isWifiOrBluetoothConnected && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                needsUpdate = true;
                            }
                        }
                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; any other state leaves it unchanged.
                        if (isCurrentPlaylist && isCurrentItem) {
                            CacheItem.CacheStatus status;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    status = CacheItem.CacheStatus.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheStatus.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(url, status);
                            needsUpdate = true;
                        }
                    }
                } else {
                    // Without the service only the pin and file checks run.
                    int size = activity.playlist.size();
                    needsUpdate = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.pinned) {
                                if (externalStorageExists && activity.cacheFileExists(cacheItem.filename)) {
                                    continue;
                                }
                                activity.audioCacheService.setPinned(url, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (externalStorageExists && activity.cacheFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setPinned(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                            }
                            needsUpdate = true;
                        }
                    }
                }
            }
            return needsUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object isChanged) {
            // The result is the Boolean returned by doInBackground; the list is redrawn only for
            // an uncancelled run that changed something.
            Boolean changed = (Boolean) isChanged;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    // Member variables
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh action in the options menu; saved with the instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * The playlist can be updated from a server.
     * Checked on restart to reload or expand the playlist.
     */
    private boolean playlistIsExpandable;
    /** Play the first track once the playlist and service are ready. */
    private boolean autoPlayFirstTrack;
    /**
     * True while the info dialog is open; it gates updateTrackInfoText and the scroll saving.
     */
    boolean showingTrackInfo;
    private boolean serviceBound = false;
    /**
     * True between bindService and the connection callback.
     */
    private boolean serviceBinding = false;
    private boolean retainingInstance;
    /**
     * The track index from the AutoPlayTrack extra, or -1 when no autoplay is pending.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    private int controlColor = -536870913;
    private int inactiveControlColor = -536870913;
    private int backgroundColor;
    /**
     * The last title set, kept for the instance state and for comparisons with no_track.
     */
    private String statusText;
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShareTrack = true;
    private boolean canShare = true;
    /** Whether the current time text is shown on the next blink. */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the activity's thread.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Scroll position of the info dialog, saved and restored so a rotation does not lose it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null only while a fetch is pending or about to
     * start.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a value written on another thread is seen when isNewHtml reads it.
     */
    volatile String lastBadHtml;
    /** Set once the track info texts are filled for the dialog. */
    boolean trackInfoReady;
    /**
     * Rotation at creation, or -1 when no display was found.
     */
    private int displayRotation = -1;

    /** Blinks the current time text while the audio is paused. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each run flips the time text between visible and invisible; e.g. the first run, with
        // blinkVisible false, hides it and sets the flag to true.
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates the seek bar and current time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms while the service is playing, and ends the chain when
        // playback stops, the seek bar is dropped in onStop, or the service is gone.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio564902.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

}
