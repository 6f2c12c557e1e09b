/*
 * Holds one playlist entry and classifies its uri: isStream for http and https, isAsset for names
 * with no scheme, and isDownloadable for streams that are not live. isSame compares tracks by
 * normalized uri only, while equals and hashCode compare every field, so two items can name the
 * same track without being equal. The item is passed between components as a Parcelable, written
 * and read field by field in one fixed order.
 */
package com.cyrevik.ahmed_alajmi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. The uri is either an asset name (no scheme, opened from the assets
 * under the playlist's folder when one is set) or an http(s) address.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, parsed from the strings of the track-types array: "audio" (a file, an asset
     * or a downloadable stream) and "live_stream". Any other value is plain audio.
     */
    public enum Type {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public static Type fromString(String value) {
            // Trimmed and compared without case, so " Live_Stream " is a live stream; null or any
            // other text gives AUDIO.
            return value != null && "live_stream".equalsIgnoreCase(value.trim()) ? LIVE_STREAM : AUDIO;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item that names no track, with empty texts.
     */
    public static AudioItem empty() {
        // With an empty uri, isAsset, isStream and isDownloadable are all false.
        return new AudioItem("", "", "", Type.AUDIO);
    }

    /**
     * True when both name the same track: the same object, or uris equal once normalized,
     * ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b)
            return true;
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Drops surrounding spaces and trailing slashes, so "http://host/a/" and "http://host/a" match.
     */
    public static String normalizeUri(String uri) {
        if (uri == null)
            return null;
        String s = uri.trim();
        while (s.endsWith("/"))
            s = s.substring(0, s.length() - 1);
        return s;
    }

    /** True for an http or https uri. */
    public boolean isStream() {
        if (uri == null)
            return false;
        String s = uri.trim().toLowerCase();
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /** True for a uri without a scheme: the name of an asset. */
    public boolean isAsset() {
        // Any ':' rules out an asset, so "file:x" is neither an asset nor a stream.
        return uri != null && uri.length() > 0 && uri.indexOf(':') < 0;
    }

    /** A stream that ends, so it can be saved to a file; a live stream never ends. */
    public boolean isDownloadable() {
        // Needs a non-null type.
        return isStream() && !type.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items hash alike.
        return Arrays.hashCode(new Object[] {uri, title, description, artist, album, year, type});
    }

    /*
     * Parcelable
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match createFromParcel exactly; a new field has to go in the
        // same place in both.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // type is written by name, so it must not be null here.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor takes the first three strings in write order; type is passed as null
            // and set last, once its name is read, and valueOf throws on a name that is no
            // constant.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
