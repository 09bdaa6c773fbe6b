package com.ralvezo.itzymusicfree.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: where it is (a web URI, or the name of an asset in the playlist's
 * folder), what to show for it, and whether it is a plain audio file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The kind of track. The track-type string array holds these names. */
    public enum Type {
        AUDIO,
        LIVE_STREAM;

        /** A live stream has no end and no duration, so it is never cached. */
        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public String description;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item with empty texts that matches no track. */
    static AudioItem createEmpty() {
        return new AudioItem("", "", "", Type.AUDIO);
    }

    /** The URI without surrounding blanks; "" for null. */
    static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    /** Two items are the same track when their normalized URIs match, ignoring case. */
    static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; null and an item never do.
        if (a == null || b == null) return a == b;
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** True when the URI is an http:// or https:// address. */
    boolean hasWebUri() {
        // Locale.US keeps the scheme check the same whatever the device's language, since case
        // rules differ by locale.
        String lower = normalizeUri(uri).toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * True when the URI is a plain name such as "tone.wav" that lives in the assets folder of the
     * playlist: not a web URI, not an absolute path and not a URI with a scheme.
     */
    boolean isAsset() {
        String normalized = normalizeUri(uri);
        // A leading "/" marks an absolute file path; an empty URI names no asset.
        if (normalized.length() == 0 || normalized.startsWith("/")) return false;
        return !normalized.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
    }

    /** Only files on the web can be downloaded to the cache; a live stream never ends. */
    boolean isCacheable() {
        // A null type counts as a plain audio file.
        return hasWebUri() && (type == null || !type.isLiveStream());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // Every field is compared exactly, URI case and blanks included; isSame is the looser
        // track test.
        return Objects.equals(title, other.title) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
                && Objects.equals(uri, other.uri) && Objects.equals(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, album, artist, year, uri, description, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads the fields back in this same order, so the two lists must change together.
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        // The type travels by name; null stays null.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            String uri = in.readString();
            String description = in.readString();
            String typeName = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a Type constant.
            AudioItem item = new AudioItem(uri, title, description, typeName != null ? Type.valueOf(typeName) : null);
            // The constructor does not take album, artist and year, so they are set afterwards.
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
