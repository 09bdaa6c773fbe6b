package com.ralvezo.itzymusicfree.app;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A list of tracks with a current track, a shuffled play order and the shuffle and repeat modes
 * that decide where next() and previous() go.
 * A playlist is made by the {@link Builder} from the track arrays as they are, by the
 * {@link Expander} from the same arrays with their playlist files (.m3u, .pls) fetched and put in
 * their place, or by the {@link Loader} from a file that it saved earlier.
 */
public class Playlist {

    /**
     * The mode enums are saved by name, so renaming a constant makes older playlist files fail to
     * load.
     */
    enum UpdateMode { MANUAL, AUTOMATIC }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC when a track has ended by itself, MANUAL when the user asks for the next one. */
    enum AdvanceMode { MANUAL, AUTOMATIC }

    /** The assets folder that holds the asset tracks of this app's playlists (assets/audio/). */
    private static final String FOLDER = "audio";

    /**
     * Any of these texts may be null; the file format writes a presence flag before each.
     */
    String id;
    String name;
    String title;
    String type;
    String version;
    String filename;
    String folder;
    String contents;
    String ownerClassName;
    ArrayList<AudioItem> tracks = new ArrayList<>();
    /** Indexes into tracks, each once, in the order they play while shuffling. */
    ArrayList<Integer> shuffleOrder = new ArrayList<>();
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    UpdateMode updateMode = UpdateMode.MANUAL;
    Builder.TrackSource trackSource = Builder.TrackSource.RESOURCES;
    AudioService.State playerState = AudioService.State.Stopped;
    /** The index of the current track in tracks, -1 when there is none. */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Makes the playlist that the loader has read. The context is not used.
     */
    Playlist(Loader loader, Context context) {
        // The lists are taken over from the loader's playlist, not copied.
        Playlist read = loader.playlist;
        id = read.id;
        name = read.name;
        title = read.title;
        type = read.type;
        version = read.version;
        filename = read.filename;
        folder = read.folder;
        contents = read.contents;
        ownerClassName = read.ownerClassName;
        tracks = read.tracks;
        shuffleOrder = read.shuffleOrder;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        updateMode = read.updateMode;
        trackSource = read.trackSource;
        // After a complete load this is -1 or a valid index. After a cancelled load the tracks may
        // be partial, the shuffle order empty and the index -1; playOrder remakes the order when
        // shuffling.
        currentIndex = read.currentIndex;
    }

    /** True when an entry of the track files is a playlist file, which expanding replaces by its entries. */
    static boolean isExpandable(Context context) {
        String[] files = context.getResources().getStringArray(R.array.Audio564902_track_files);
        for (int i = 0; i < files.length; i++) {
            // One web .m3u or .pls entry is enough.
            if (isPlaylistFile(files[i])) return true;
        }
        return false;
    }

    /**
     * A playlist is complete once it is built, loaded or expanded: nothing of it is read lazily,
     * so there is nothing to wait for and nothing to do here.
     */
    static void ensureLoaded() {
    }

    /** True for a web URI whose path (without query or fragment) ends with .m3u or .pls, in any case. */
    private static boolean isPlaylistFile(String uri) {
        String path = plainPath(uri);
        // Local and asset files are never expanded, whatever their ending.
        if (!path.startsWith("http://") && !path.startsWith("https://")) return false;
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    /** The URI in lower case without blanks around it, its query and its fragment. */
    private static String plainPath(String uri) {
        String path = AudioItem.normalizeUri(uri).toLowerCase(Locale.US);
        int end = path.indexOf('?');
        if (end >= 0) path = path.substring(0, end);
        end = path.indexOf('#');
        if (end >= 0) path = path.substring(0, end);
        return path;
    }

    int size() {
        return tracks.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The track at the index, null when the index is not valid. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /** The URI of the track at the index, null when the index is not valid. */
    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Never true for -1, so with no current track no row is marked.
     */
    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the track at the index the current one; an index that is not valid leaves none current. */
    void setCurrentIndex(int index) {
        // Every index out of range, -1 included, becomes -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /** The current track, null when there is none. */
    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes a new random play order for shuffling that holds every track index once. */
    void shuffle() {
        // A new list is built and swapped in rather than changing the old one, so save's earlier
        // reference to the old list stays whole.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** Playlists are the same when the other one exists and has the same id. */
    boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && Objects.equals(id, other.id);
    }

    /**
     * Moves the current track to the next one in play order and returns its index, or returns -1
     * (current track unchanged) when there is no next one. With no current track it goes to the
     * first of the play order. A track that ended by itself (AUTOMATIC) is played again under
     * ONE_TRACK; at the end of the order the play goes back to the first track unless the repeat
     * mode is OFF.
     */
    int next(AdvanceMode mode) {
        // While shuffling this may remake shuffleOrder when its size no longer matches the tracks.
        ArrayList<Integer> order = playOrder();
        int size = order.size();
        if (size == 0) return -1;
        // Only an AUTOMATIC advance repeats the track; a MANUAL next under ONE_TRACK moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // -1 when there is no current track, so play starts at the head of the order.
        int position = order.indexOf(currentIndex);
        int nextPosition;
        if (position == -1) {
            nextPosition = 0;
        } else if (position + 1 < size) {
            nextPosition = position + 1;
        } else if (repeatMode != RepeatMode.OFF) {
            nextPosition = 0;
        } else {
            // currentIndex is left as it is, so the last track stays current.
            return -1;
        }
        currentIndex = order.get(nextPosition);
        return currentIndex;
    }

    /**
     * Moves the current track to the one before it in play order and returns its index, or -1
     * when the playlist is empty. At the first track it goes to the last one, except when the
     * repeat mode is OFF: then it stays on the first track. With no current track it goes to the
     * first of the play order.
     */
    int previous() {
        ArrayList<Integer> order = playOrder();
        int size = order.size();
        if (size == 0) return -1;
        int position = order.indexOf(currentIndex);
        int previousPosition;
        if (position == -1) {
            previousPosition = 0;
        } else if (position > 0) {
            previousPosition = position - 1;
        } else if (repeatMode != RepeatMode.OFF) {
            previousPosition = size - 1;
        } else {
            // Under OFF the first track is returned again, not -1.
            previousPosition = 0;
        }
        currentIndex = order.get(previousPosition);
        return currentIndex;
    }

    /**
     * The track indexes in the order they play: the shuffle order while shuffling (made anew when
     * it does not cover the tracks), else the list order.
     */
    private ArrayList<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Only the size is compared: a size mismatch means the tracks changed since the last
            // shuffle.
            if (shuffleOrder == null || shuffleOrder.size() != tracks.size()) {
                shuffle();
            }
            // Returned without a copy; next and previous only read it.
            return shuffleOrder;
        }
        // The order 0..size-1, built fresh on each call.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Makes a playlist from the track arrays as they are, in the "audio" assets folder, with
     * id = name.
     */
    static class Builder {

        /** Where the tracks of the playlist come from: the app's resource arrays. */
        enum TrackSource { RESOURCES }

        String name;
        TrackSource trackSource = TrackSource.RESOURCES;
        UpdateMode updateMode = UpdateMode.MANUAL;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        private final ArrayList<AudioItem> tracks = new ArrayList<>();

        /** The context is not used: the caller reads the arrays and hands them to setTracks. */
        Builder(Context context) {
        }

        /**
         * Sets the tracks from four arrays of the same length and order; each type is an
         * AudioItem.Type name.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any tracks set earlier.
            tracks.clear();
            // Shorter titles, descriptions or types arrays throw ArrayIndexOutOfBoundsException;
            // an unknown type name throws IllegalArgumentException.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            // id equals name, so isSameAs compares the names of built playlists.
            playlist.id = name;
            playlist.name = name;
            playlist.folder = FOLDER;
            playlist.trackSource = trackSource;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // Copied, so a later setTracks doesn't change a playlist already built.
            playlist.tracks = new ArrayList<>(tracks);
            // A shuffle order is made even when SEQUENTIAL, so switching to SHUFFLE needs no
            // rebuild and save writes an order as long as the tracks. No track is current yet.
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Writes a playlist to a stream (Loader(Playlist) then save) and reads it back from a file of
     * the app (Loader() then load, then new Playlist(loader, context)).
     * The file holds: a magic number and format version, the playlist's texts, its enums by
     * name, the current index, the time of saving, the tracks and the shuffle order.
     */
    static class Loader {

        enum State { LOADING, SAVING, DONE, ERROR, CANCELLED }

        /** "ITZP": the first int of every playlist file. */
        private static final int MAGIC = 0x49545A50;
        /**
         * read rejects any other number, so a file in another layout fails instead of being
         * misread.
         */
        private static final int FORMAT_VERSION = 1;

        /** Set from outside too: the playlist manager cancels a load by setting CANCELLED. */
        volatile State state;
        /** When the playlist was saved (System.currentTimeMillis()). */
        long timestamp;
        /** The playlist to save, or the one being filled by load. */
        private final Playlist playlist;

        /** A loader for reading a playlist file. */
        Loader() {
            // Filled by read, then handed to Playlist(Loader, Context).
            playlist = new Playlist();
            state = State.LOADING;
        }

        /** A loader for saving the playlist. */
        Loader(Playlist playlist) {
            this.playlist = playlist;
            state = State.SAVING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Writes the playlist with the current time as its timestamp. */
        void save(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            // The lists are taken once, as the activity may replace them while this runs.
            ArrayList<AudioItem> tracks = playlist.tracks;
            ArrayList<Integer> order = playlist.shuffleOrder;
            // The file has no field names: read must take these values in exactly this order.
            out.writeInt(MAGIC);
            out.writeInt(FORMAT_VERSION);
            writeString(out, playlist.id);
            writeString(out, playlist.name);
            writeString(out, playlist.title);
            writeString(out, playlist.type);
            writeString(out, playlist.version);
            writeString(out, playlist.filename);
            writeString(out, playlist.folder);
            writeString(out, playlist.contents);
            writeString(out, playlist.ownerClassName);
            writeEnum(out, playlist.trackSource);
            writeEnum(out, playlist.updateMode);
            writeEnum(out, playlist.shuffleMode);
            writeEnum(out, playlist.repeatMode);
            // Written before the tracks; read checks it against the track count only after reading
            // them.
            out.writeInt(playlist.currentIndex);
            out.writeLong(timestamp);
            out.writeInt(tracks.size());
            for (int i = 0; i < tracks.size(); i++) {
                AudioItem item = tracks.get(i);
                writeString(out, item.uri);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.album);
                writeString(out, item.artist);
                writeString(out, item.year);
                writeEnum(out, item.type);
            }
            // read requires this to equal the track count and to hold each index once, else the
            // file can't be loaded.
            out.writeInt(order.size());
            for (int i = 0; i < order.size(); i++) {
                out.writeInt(order.get(i));
            }
        }

        /**
         * Reads the named file of the app's files. A missing file throws FileNotFoundException; a
         * file that is not a whole playlist file throws IOException; both leave the state ERROR.
         * A cancel (state CANCELLED) stops the reading between tracks and stays.
         */
        void load(Context context, String filename) throws IOException {
            // A cancel before the start reads nothing and keeps the state CANCELLED.
            if (isCancelled()) return;
            state = State.LOADING;
            DataInputStream in;
            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            } catch (FileNotFoundException e) {
                state = State.ERROR;
                throw e;
            }
            try {
                // Fills this loader's own playlist; on failure it is left partly filled.
                read(in);
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            } catch (RuntimeException e) {
                // An unknown enum name in the file.
                state = State.ERROR;
                // Wrapped so that callers deal with IOException only.
                throw new IOException("Garbled playlist file " + filename, e);
            } finally {
                // Closed on every path, errors and cancels included.
                in.close();
            }
            // A cancel during reading is not turned into DONE.
            if (!isCancelled()) state = State.DONE;
        }

        private void read(DataInputStream in) throws IOException {
            if (in.readInt() != MAGIC) throw new IOException("Not a playlist file");
            int formatVersion = in.readInt();
            if (formatVersion != FORMAT_VERSION) throw new IOException("Unknown playlist file version " + formatVersion);
            playlist.id = readString(in);
            playlist.name = readString(in);
            playlist.title = readString(in);
            playlist.type = readString(in);
            playlist.version = readString(in);
            playlist.filename = readString(in);
            playlist.folder = readString(in);
            playlist.contents = readString(in);
            playlist.ownerClassName = readString(in);
            playlist.trackSource = readEnum(in, Builder.TrackSource.class);
            playlist.updateMode = readEnum(in, UpdateMode.class);
            playlist.shuffleMode = readEnum(in, ShuffleMode.class);
            playlist.repeatMode = readEnum(in, RepeatMode.class);
            // Kept aside until the tracks are read, as its range depends on the count.
            int currentIndex = in.readInt();
            timestamp = in.readLong();
            int count = in.readInt();
            // A negative count would make new boolean[count] below throw a runtime exception
            // instead.
            if (count < 0) throw new IOException("Bad track count " + count);
            for (int i = 0; i < count; i++) {
                // A cancel returns without error; the shuffle order and current index stay unread.
                if (isCancelled()) return;
                // Arguments are evaluated left to right, so these reads take uri, title and
                // description in the order save wrote them.
                AudioItem item = new AudioItem(readString(in), readString(in), readString(in), null);
                item.album = readString(in);
                item.artist = readString(in);
                item.year = readString(in);
                item.type = readEnum(in, AudioItem.Type.class);
                playlist.tracks.add(item);
            }
            // The shuffle order holds every track index once.
            int orderCount = in.readInt();
            // e.g. 3 tracks need exactly 3 order entries.
            if (orderCount != count) throw new IOException("Bad shuffle order length " + orderCount);
            boolean[] seen = new boolean[count];
            for (int i = 0; i < orderCount; i++) {
                int index = in.readInt();
                // Out-of-range and repeated indexes are rejected, so the order is a permutation of
                // 0..count-1.
                if (index < 0 || index >= count || seen[index]) throw new IOException("Bad shuffle order entry " + index);
                seen[index] = true;
                playlist.shuffleOrder.add(index);
            }
            // -1 (no current track) is allowed: with 3 tracks, -1 to 2 pass.
            if (currentIndex < -1 || currentIndex >= count) throw new IOException("Bad current index " + currentIndex);
            playlist.currentIndex = currentIndex;
            // Trailing bytes count as a damaged file, not as something to ignore.
            if (in.read() != -1) throw new IOException("Data after the end of the playlist");
        }

        /** A presence flag, then the text if there is one. */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            // writeUTF throws UTFDataFormatException for text over 65535 encoded bytes, which
            // stops the save.
            if (value != null) out.writeUTF(value);
        }

        private static String readString(DataInputStream in) throws IOException {
            // A file cut short makes the read throw EOFException, which load reports as ERROR.
            return in.readBoolean() ? in.readUTF() : null;
        }

        /** An enum is written as its name (a nullable string). */
        private static void writeEnum(DataOutputStream out, Enum<?> value) throws IOException {
            writeString(out, value != null ? value.name() : null);
        }

        private static <E extends Enum<E>> E readEnum(DataInputStream in, Class<E> enumClass) throws IOException {
            String enumName = readString(in);
            // An unknown name makes Enum.valueOf throw IllegalArgumentException, which load turns
            // into IOException.
            return enumName != null ? Enum.valueOf(enumClass, enumName) : null;
        }
    }

    /**
     * Makes a playlist from the track arrays, fetching each playlist file (.m3u or .pls on the
     * web) that they name and putting its entries in its place. A playlist file that can't be
     * fetched or holds no entries makes the whole expansion fail.
     */
    static class Expander {

        enum State { PENDING, EXPANDING, DONE, ERROR, CANCELLED }

        /**
         * The read timeout applies to each read, not the whole download.
         */
        private static final int TIMEOUT_MS = 10000;

        final String id;
        final String contents;
        String title;
        String type;
        String version;
        String filename;
        volatile State state = State.PENDING;
        /** Kept apart from state so that a cancel is never overwritten by the expanding thread. */
        private volatile boolean cancelled;
        /** The expanded playlist, null until an expansion succeeds. */
        private Playlist playlist;

        Expander(String id, String contents) {
            this.id = id;
            this.contents = contents;
        }

        void cancel() {
            // Flag first: toPlaylist and expand check the flag, not state.
            cancelled = true;
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Expands the four track arrays (same length and order; each type an AudioItem.Type name).
         * Returns this expander, whose toPlaylist gives the result.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander does nothing and keeps the state CANCELLED.
            if (cancelled) return this;
            state = State.EXPANDING;
            ArrayList<AudioItem> items = new ArrayList<>();
            try {
                for (int i = 0; i < files.length; i++) {
                    // Checked per row, so a cancel takes effect between fetches, not during one.
                    if (cancelled) return this;
                    // An unknown type name throws IllegalArgumentException, which is not caught
                    // here.
                    AudioItem row = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i]));
                    if (isPlaylistFile(row.uri)) {
                        // The file's entries take the row's place, keeping the rows in order.
                        items.addAll(fetchEntries(row));
                    } else {
                        items.add(row);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // One failed fetch drops every row; a cancel keeps CANCELLED over ERROR.
                if (!cancelled) state = State.ERROR;
                return this;
            }
            if (cancelled) return this;
            Playlist expanded = new Playlist();
            expanded.id = id;
            expanded.name = id;
            expanded.title = title;
            expanded.type = type;
            expanded.version = version;
            expanded.filename = filename;
            expanded.contents = contents;
            expanded.folder = FOLDER;
            expanded.trackSource = Builder.TrackSource.RESOURCES;
            // Expanded playlists are AUTOMATIC, while built ones default to MANUAL.
            expanded.updateMode = UpdateMode.AUTOMATIC;
            expanded.shuffleMode = ShuffleMode.SEQUENTIAL;
            expanded.repeatMode = RepeatMode.OFF;
            expanded.tracks = items;
            expanded.shuffle();
            // Set only on full success, so toPlaylist gives null after an error.
            playlist = expanded;
            state = State.DONE;
            return this;
        }

        /** The expanded playlist, or null when the expansion failed or was cancelled. */
        Playlist toPlaylist() {
            return cancelled ? null : playlist;
        }

        /**
         * Fetches the playlist file of the row and returns its entries, each with the row's type
         * and description and its own title from the file, or the row's title when it has none.
         */
        private static ArrayList<AudioItem> fetchEntries(AudioItem row) throws IOException {
            // The same normalized form that isPlaylistFile checked.
            String uri = AudioItem.normalizeUri(row.uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            ArrayList<AudioItem> entries;
            try {
                int code = connection.getResponseCode();
                // Only 200 is accepted; any other status fails the whole expansion.
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + uri);
                // Relative entries are taken relative to where the file came from (after redirects).
                URL base = connection.getURL();
                // Read as UTF-8 whatever charset the server names.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                try {
                    // The format is chosen by the URI's ending, not by the response.
                    if (plainPath(uri).endsWith(".pls")) {
                        entries = readPls(reader, base, row);
                    } else {
                        entries = readM3u(reader, base, row);
                    }
                } finally {
                    reader.close();
                }
            } finally {
                connection.disconnect();
            }
            // An empty file fails the expansion rather than dropping the row.
            if (entries.isEmpty()) throw new IOException("No entries in " + uri);
            return entries;
        }

        /**
         * An .m3u holds one URI a line; blank lines and lines starting with # are skipped, except
         * that "#EXTINF:length,Title" gives the title of the next entry.
         */
        private static ArrayList<AudioItem> readM3u(BufferedReader reader, URL base, AudioItem row) throws IOException {
            ArrayList<AudioItem> entries = new ArrayList<>();
            String entryTitle = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // A byte order mark is removed from any line, not only the first.
                line = line.replace("\uFEFF", "").trim();
                if (line.length() == 0) continue;
                if (line.startsWith("#")) {
                    // Compared without case, so "#extinf:" counts too.
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        int comma = line.indexOf(',');
                        // The title is everything after the first comma: "#EXTINF:-1,A, B" gives
                        // "A, B". With no comma the title is cleared.
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    continue;
                }
                entries.add(createEntry(base, line, entryTitle, row));
                // A title applies to the next entry only.
                entryTitle = null;
            }
            return entries;
        }

        /**
         * A .pls holds "FileN=uri" and "TitleN=title" lines (other lines are skipped); the entries
         * are in the order of N.
         */
        private static ArrayList<AudioItem> readPls(BufferedReader reader, URL base, AudioItem row) throws IOException {
            // TreeMaps order the entries numerically: File2 comes before File10.
            TreeMap<Integer, String> entryFiles = new TreeMap<>();
            TreeMap<Integer, String> entryTitles = new TreeMap<>();
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.replace("\uFEFF", "").trim();
                int equals = line.indexOf('=');
                if (equals < 0) continue;
                // Keys are lower-cased, so File1 and FILE1 match.
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = line.substring(equals + 1).trim();
                try {
                    if (key.startsWith("file")) {
                        // A repeated number keeps the last value; a key such as "file" or "files"
                        // fails to parse and is skipped.
                        entryFiles.put(Integer.parseInt(key.substring(4)), value);
                    } else if (key.startsWith("title")) {
                        entryTitles.put(Integer.parseInt(key.substring(5)), value);
                    }
                } catch (NumberFormatException e) {
                    // Not a numbered entry line.
                }
            }
            ArrayList<AudioItem> entries = new ArrayList<>();
            for (Map.Entry<Integer, String> entry : entryFiles.entrySet()) {
                // Empty files are skipped; a title with no matching file is ignored.
                if (entry.getValue().length() == 0) continue;
                entries.add(createEntry(base, entry.getValue(), entryTitles.get(entry.getKey()), row));
            }
            return entries;
        }

        /** An entry of a playlist file, with the type and description of the row that named the file. */
        private static AudioItem createEntry(URL base, String entryUri, String entryTitle, AudioItem row) throws IOException {
            // An entry with a scheme is kept as it is; anything else is relative to the file.
            if (!entryUri.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) {
                entryUri = new URL(base, entryUri).toString();
            }
            // An empty or missing title falls back to the row's title.
            String itemTitle = (entryTitle != null && entryTitle.length() > 0) ? entryTitle : row.title;
            return new AudioItem(entryUri, itemTitle, row.description, row.type);
        }
    }
}
