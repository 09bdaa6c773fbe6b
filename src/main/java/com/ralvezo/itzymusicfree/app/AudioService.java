package com.ralvezo.itzymusicfree.app;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. An asset track is read from the playlist's
 * folder in the assets; a web track is streamed from its URI. Clients bind to it (the bind intent's
 * action is START) and send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions with startService.
 * It reports its state, position, now-playing text, track changes and errors as local broadcasts.
 * At the end of a track it moves on by the playlist's repeat mode and play order.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names go out as EXTRA_STATE in STATE_CHANGED broadcasts.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    static final String ACTION_START = "com.ralvezo.itzymusicfree.app.audio.action.START";
    static final String ACTION_PLAY = "com.ralvezo.itzymusicfree.app.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.ralvezo.itzymusicfree.app.audio.action.PAUSE";
    static final String ACTION_STOP = "com.ralvezo.itzymusicfree.app.audio.action.STOP";
    static final String ACTION_NEXT = "com.ralvezo.itzymusicfree.app.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.ralvezo.itzymusicfree.app.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "com.ralvezo.itzymusicfree.app.extra.TRACK_INDEX";
    static final String EXTRA_STATE = "com.ralvezo.itzymusicfree.app.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.ralvezo.itzymusicfree.app.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.ralvezo.itzymusicfree.app.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.ralvezo.itzymusicfree.app.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.ralvezo.itzymusicfree.app.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.ralvezo.itzymusicfree.app.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ralvezo.itzymusicfree.app.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.ralvezo.itzymusicfree.app.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.ralvezo.itzymusicfree.app.broadcast.ERROR";

    /** The running service, set in onCreate and cleared in onDestroy, for the static playlist hooks. */
    private static AudioService instance;

    /**
     * Tracks that failed in a row. Reset when a track prepares; clients reset it before they ask
     * for a track.
     */
    int consecutiveErrors;

    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    /** The track the player holds (or last held), or null before the first track. */
    private AudioItem currentItem;
    /** After an error, move on to the next track by itself (bounded by consecutiveErrors). */
    private boolean autoPlay = true;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The player is released before the Stopped broadcast, so listeners never hear Stopped
        // while a player still holds the track.
        releasePlayer();
        // Stopped is reported only when the state changes, so listeners get no repeated Stopped.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        // The field is cleared only if it still points here, so a newer instance keeps its place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The extra is -1 when it is missing, and play then picks the current or the first
            // track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.next(Playlist.AdvanceMode.MANUAL);
                // A result of -1 means there is no track to move to; whatever is playing goes on.
                if (index != -1) playTrack(index);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // at the first track with repeat off, previous() returns the first track: it restarts
            if (playlist != null) {
                int index = playlist.previous();
                if (index != -1) playTrack(index);
            }
        }
        // START (sent on bind) needs nothing.
        return START_NOT_STICKY;
    }

    /**
     * Hands a freshly loaded playlist to the running service when it holds none, or holds the
     * same playlist and is stopped. Called on the playlist manager's worker thread, so the hand-over
     * runs on the main thread.
     */
    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        handOver(loadedPlaylist);
    }

    /** As onPlaylistLoaded, for a playlist whose playlist files have been expanded. */
    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        handOver(expandedPlaylist);
    }

    private static void handOver(final Playlist newPlaylist) {
        if (newPlaylist == null) return;
        // This runs on the main thread, where onStartCommand and the player callbacks also run, so
        // playlist and state are never touched from two threads at once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The instance is read when the task runs, not when it is posted, so a service
                // destroyed in between is skipped.
                AudioService service = instance;
                if (service == null) return;
                // A different playlist never replaces one already held. The same playlist replaces
                // it only while stopped.
                if (service.playlist == null
                        || (service.playlist.isSameAs(newPlaylist) && service.isStopped())) {
                    service.setPlaylist(newPlaylist);
                }
            }
        });
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The new playlist takes over the player state when it is the same playlist. */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist != null && newPlaylist.isSameAs(playlist)) {
            // The incoming object carries its own playerState; this keeps it in step with the
            // player.
            newPlaylist.playerState = state;
        }
        playlist = newPlaylist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The current track's title, or "" when there is none. */
    public String getNowPlayingText() {
        if (currentItem == null || currentItem.title == null) return "";
        return currentItem.title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** A track is prepared: playing or paused. */
    public boolean isLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** The current track is a web URI being streamed. */
    public boolean isStreaming() {
        return state != State.Stopped && currentItem != null && currentItem.hasWebUri();
    }

    /** Position in milliseconds, or -1 when no track is loaded. */
    public int getCurrentPosition() {
        if (!isLoaded()) return -1;
        // Playing or Paused is set only while a player exists, so player is not null here.
        return player.getCurrentPosition();
    }

    /** Duration in milliseconds, or -1 when no track is loaded. */
    public int getDuration() {
        if (!isLoaded()) return -1;
        return player.getDuration();
    }

    /** Moves the loaded track to the given position and broadcasts POSITION_CHANGED. */
    public void seekTo(int position) {
        if (!isLoaded()) return;
        // The broadcast carries the requested position; the player may still be seeking.
        player.seekTo(position);
        Intent intent = createBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Resumes when paused on the requested track (or no track is named); otherwise plays the
     * track at index, or the playlist's current track when index is -1, or the first track.
     */
    private void play(int index) {
        if (playlist == null) return;
        if (index == -1) index = playlist.getCurrentIndex();
        // An empty playlist gives a null item at 0, and playTrack then does nothing.
        if (index == -1) index = 0;
        // isSame compares URIs, so another entry with the same URI resumes instead of restarting.
        if (state == State.Paused && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
            return;
        }
        playTrack(index);
    }

    private void pause() {
        // A pause while Preparing or Stopped is ignored.
        if (state != State.Playing) return;
        player.pause();
        setState(State.Paused);
    }

    /** Releases the player; the next play starts the track from the beginning. */
    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    /**
     * Starts preparing the track at index of the playlist; onPrepared starts it. Broadcasts
     * TRACK_CHANGED (when it is another track), Preparing and the now-playing text first, so that
     * a failure's ERROR comes last.
     */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // When there is no track at index, player, state and current index stay untouched.
        if (item == null) return;
        // Once released, the old player no longer matches player, so any late callback from it is
        // ignored.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // This is compared before currentItem is overwritten.
        boolean trackChanged = !AudioItem.isSame(item, currentItem);
        currentItem = item;
        if (trackChanged) {
            broadcast(createBroadcast(BROADCAST_TRACK_CHANGED));
        }
        setState(State.Preparing);
        Intent textIntent = createBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textIntent);

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "rock" and uri "tone.wav" give "rock/tone.wav"; an empty
                // folder gives "tone.wav".
                String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
                // openFd needs the asset stored uncompressed; otherwise it throws IOException, and
                // the track fails like any other.
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                fd.close();
            } else {
                // a web URI is streamed
                player.setDataSource(item.uri);
            }
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            // Some exceptions carry no message; the class name then stands in as the reason.
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            onTrackError(reason);
            return;
        }
        // prepareAsync returns at once; onPrepared or onError follows later on the main thread.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored.
        if (mp != player) return;
        // A track that prepares ends the run of failures.
        consecutiveErrors = 0;
        player.start();
        setState(State.Playing);
    }

    /** The track ended: the playlist gives the next track by its repeat mode and play order. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // AUTOMATIC is the end of a track, where the repeat mode decides. A result of -1 means the
        // playlist is over and playback stops.
        int index = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (index == -1) {
            stop();
        } else {
            playTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors from a replaced player are swallowed as handled.
        if (mp != player) return true;
        onTrackError("error " + what);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops on a failed track and broadcasts ERROR with "title: reason". With auto-play on it
     * moves to the next track while fewer tracks than the playlist holds have failed in a row.
     */
    private void onTrackError(String reason) {
        consecutiveErrors++;
        releasePlayer();
        setState(State.Stopped);
        String name = currentItem != null ? (currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri) : "";
        Intent intent = createBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, name + ": " + reason);
        broadcast(intent);
        // For example, with 3 tracks that all fail, the first two failures move on and the third
        // stops. So dead links cannot loop forever, even when repeat wraps around or setDataSource
        // fails straight away and recurses through playTrack.
        if (autoPlay && playlist != null && consecutiveErrors < playlist.size()) {
            int index = playlist.next(Playlist.AdvanceMode.MANUAL);
            if (index != -1) playTrack(index);
        }
    }

    /** Sets the state, keeps the playlist's player state in step, and broadcasts STATE_CHANGED. */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        Intent intent = createBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private Intent createBroadcast(String action) {
        Intent intent = new Intent(action);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT too, because a filter without
        // categories does not match an intent that has one.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Sends a local broadcast: the app's own activity is the listener. */
    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
