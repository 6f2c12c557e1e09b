/*
 * Holds an ordered list of AudioItems with a current index and shuffle and repeat settings, and
 * moves through it. PlaylistBuilder collects the settings and tracks and copies them into a new
 * playlist. PlaylistExpander fills such a builder with its own id, format and labels. PlaylistFile
 * writes a playlist as JSON, and the Playlist(PlaylistFile, Context) constructor rebuilds one from
 * the loaded JSON. next and previous walk the items in index order, or in the shuffledItems
 * permutation under SHUFFLE. The current index is kept in range by setCurrentIndex and checked
 * again on every read, since items is a public list that may change.
 */
package com.cyrevik.ahmed_alajmi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index and its play modes. Built from the resource arrays by a
 * {@link PlaylistBuilder} or a {@link PlaylistExpander}, or read back from a {@link PlaylistFile}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /** AUTOMATIC is the service's advance at a track's end, MANUAL a user's request. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Together with ownerClassName, this is what isSame compares.
     */
    public String id;
    public String ownerClassName;
    public String name;
    public String path;
    public String title;
    public String source;
    /** Assets are opened from this folder of the assets when it is set. */
    public String folder;
    public String format;
    public PlaylistBuilder.SourceType sourceType;
    public ExpansionMode expansionMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. Read it through getCurrentIndex, which also turns a value that
     * has gone out of range into -1.
     */
    public int currentIndex = -1;
    public List<AudioItem> items = new ArrayList<>();
    /** Play order in SHUFFLE mode: a permutation of the indexes of items. */
    public List<Integer> shuffledItems;

    /**
     * Used only by PlaylistBuilder.build, which fills every field itself.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist that file last loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        // file.json is set only by a load that parsed the text, so the file must have been loaded;
        // otherwise json is null and the reads below throw.
        JSONObject json = file.json;
        // Absent keys give null, which matches PlaylistFile.write, where a null value leaves its
        // key out.
        id = string(json, "id");
        ownerClassName = string(json, "ownerClassName");
        name = string(json, "name");
        path = string(json, "path");
        title = string(json, "title");
        source = string(json, "source");
        folder = string(json, "folder");
        format = string(json, "format");
        // A name that is not one of the enum's constants makes Enum.valueOf throw
        // IllegalArgumentException, so the playlist is not built.
        sourceType = enumOf(PlaylistBuilder.SourceType.class, string(json, "sourceType"));
        expansionMode = enumOf(ExpansionMode.class, string(json, "expansionMode"));
        // Without the key, the field keeps its default of SEQUENTIAL or OFF.
        if (json.has("shuffleMode"))
            shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode"));
        if (json.has("repeatMode"))
            repeatMode = RepeatMode.valueOf(json.optString("repeatMode"));

        JSONArray array = json.optJSONArray("items");
        // A missing items array gives an empty playlist.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"),
                    string(o, "description"), AudioItem.Type.fromString(o.optString("type")));
            item.artist = string(o, "artist");
            item.album = string(o, "album");
            item.year = string(o, "year");
            items.add(item);
        }
        // This runs after the items are added, because setCurrentIndex checks the index against
        // size(); a saved index past the items becomes -1. shuffledItems is not stored, so a
        // SHUFFLE playlist gets a new order on its first move.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /**
     * Whether the app's playlist is expanded by the playlist manager and kept in a file, as the
     * bool resource audio_playlist_expandable says.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.audio_playlist_expandable);
    }

    /**
     * Called before playlists are compared field by field; a playlist needs no static set-up, so
     * there is nothing to do.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // In an empty playlist no index is valid.
        return index >= 0 && index < size();
    }

    /** The item at index, or null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Sets the current index; an invalid one leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        // For example, with 3 items, 2 is kept, while 3 and -5 both become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /** The current index, or -1 when there is no current track. */
    public int getCurrentIndex() {
        // Checked again because items can shrink after currentIndex was set: with 3 items and
        // currentIndex 4, this returns -1.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Without the -1 test, index -1 would match whenever there is no current track, since
        // getCurrentIndex then returns -1 too.
        return index != -1 && index == getCurrentIndex();
    }

    /** The uri of the track at index, or null when the index is not valid. */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Same playlist: the same id and the same owner class. */
    public boolean isSame(Playlist other) {
        // Items, names and play modes are not compared, so two loads of the same playlist count as
        // the same.
        return other != null && ObjectUtils.equal(id, other.id)
                && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    /** Makes a new random play order of all items. */
    public void shuffle() {
        // Builds 0..size-1 and permutes it, so each index appears exactly once; an empty playlist
        // gives an empty order.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        Collections.shuffle(order);
        shuffledItems = order;
    }

    // Returns the new current index, or -1 when there is no next track (the index is then unchanged).
    public int next(AdvanceMode mode) {
        // Works in play-order positions, not item indexes: it finds the current index's position,
        // steps one forward, then maps the position back to an index.
        int size = size();
        if (size == 0)
            return -1;
        int current = getCurrentIndex();
        // Only an automatic advance repeats a single track; a user's next still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && current != -1)
            return current;
        // positionOf(-1) is -1, so with no current track the move lands on the first position of
        // the play order.
        int position = positionOf(current) + 1;
        // For example, with 3 items and current index 2 in SEQUENTIAL, position 3 is past the end:
        // ALL_TRACKS wraps to index 0, and any other repeat mode returns -1.
        if (position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = 0;
        }
        // In SHUFFLE with order [2, 0, 1] and current index 0, position 1 + 1 = 2 maps to index 1.
        currentIndex = indexAt(position);
        return currentIndex;
    }

    // Returns the new current index (the first track stays current unless ALL_TRACKS wraps to the
    // last), or -1 for an empty playlist.
    public int previous() {
        int size = size();
        if (size == 0)
            return -1;
        // With no current track, position is -2, and it ends up at 0, or at size - 1 under
        // ALL_TRACKS. ONE_TRACK plays no part in stepping back.
        int position = positionOf(getCurrentIndex()) - 1;
        if (position < 0)
            position = repeatMode == RepeatMode.ALL_TRACKS ? size - 1 : 0;
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** The play order in SHUFFLE mode (made anew when it does not fit the items), else null. */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return null;
        // A size mismatch means items were added or removed, so the old permutation is dropped. A
        // change that keeps the size keeps the old order.
        if (shuffledItems == null || shuffledItems.size() != size())
            shuffle();
        return shuffledItems;
    }

    /** Position of an index in the play order; -1 for no index. */
    private int positionOf(int index) {
        List<Integer> order = playOrder();
        // indexOf gives -1 for -1 or for an index missing from the order, and callers treat that
        // as the spot before the first position.
        return order == null ? index : order.indexOf(index);
    }

    private int indexAt(int position) {
        List<Integer> order = playOrder();
        // position must lie in 0..size-1; next and previous wrap or clamp it before calling.
        return order == null ? position : order.get(position);
    }

    private static String string(JSONObject json, String key) {
        return json.has(key) ? json.optString(key) : null;
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String value) {
        // null passes through, so an absent key stays null.
        return value == null ? null : Enum.valueOf(type, value);
    }

    /**
     * Builds a playlist from its settings and the four track arrays.
     */
    public static class PlaylistBuilder {

        public enum SourceType { RESOURCE_ARRAYS }

        public String id;
        public SourceType sourceType;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        // Set by PlaylistExpander from the playlist it expands
        private String name;
        private String path;
        private String title;
        private String source;
        private String format;

        /**
         * setTracks replaces this list and build copies it, so one builder can build several
         * playlists.
         */
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * context is not used.
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * Sets the tracks, one per file: an asset name or an http(s) address. Titles,
         * descriptions and types are matched by position; a missing type is plain audio.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The list is cleared first, so a second call replaces the tracks instead of adding to
            // them.
            items.clear();
            // files sets the count and must not be null. Missing entries of shorter or null
            // titles, descriptions or types become "". For example, 3 files and 1 title give the
            // titles title[0], "" and "".
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.fromString(at(types, i))));
        }

        /** A new playlist; its first track, if any, is the current one. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.ownerClassName = ownerClassName;
            playlist.sourceType = sourceType;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.name = name;
            playlist.path = path;
            playlist.title = title;
            playlist.source = source;
            playlist.format = format;
            // Copies the item references into the playlist's own list, so later setTracks calls on
            // the builder do not change it; the AudioItem objects themselves are shared. folder is
            // not set and stays null.
            playlist.items.addAll(items);
            // With no items, 0 is not valid and the index becomes -1.
            playlist.setCurrentIndex(0);
            return playlist;
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : "";
        }
    }

    /**
     * A playlist's file in private storage: JSON text holding the time it was written, the
     * playlist's fields, its items and its current index.
     */
    public static class PlaylistFile {

        public enum State { LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

        /** Written by the manager's threads as well, hence volatile. */
        public volatile State state;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * Set only by the writing constructor and read by write.
         */
        private Playlist playlist;
        /**
         * Set only by a load that parsed the text; the Playlist constructor reads it.
         */
        private JSONObject json;

        /** A file to be loaded. */
        public PlaylistFile() {
        }

        /** A file to write playlist to. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads and parses the file; unreadable JSON sets ERROR and throws an IOException. A
         * missing file throws FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException {
            // This overwrites any earlier state, so only a cancel made after this line stops the
            // read.
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                // The CANCELLED test runs once per 8 KB chunk, so a cancel stops the read at the
                // next chunk boundary.
                while ((n = in.read(buffer)) != -1 && state != State.CANCELLED)
                    bytes.write(buffer, 0, n);
                // A cancelled load returns without parsing, leaving json and timestamp as they
                // were.
                if (state == State.CANCELLED)
                    return;
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a numeric timestamp fails here with a JSONException and so ends
                // in ERROR.
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                // FileNotFoundException is caught here as well, so a missing file also leaves the
                // state at ERROR.
                state = State.ERROR;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // A cancel that arrives while the text is being parsed keeps CANCELLED instead of
            // LOADED.
            if (state != State.CANCELLED)
                state = State.LOADED;
        }

        /**
         * Writes the playlist as JSON text, stamped with the current time.
         */
        public void write(DataOutputStream os) throws IOException {
            // The stamp is kept in the field too, so after writing, timestamp tells when this file
            // was written.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject o = new JSONObject();
                o.put("timestamp", timestamp);
                o.put("id", playlist.id);
                o.put("ownerClassName", playlist.ownerClassName);
                o.put("name", playlist.name);
                o.put("path", playlist.path);
                o.put("title", playlist.title);
                o.put("source", playlist.source);
                o.put("folder", playlist.folder);
                o.put("format", playlist.format);
                o.put("sourceType", nameOf(playlist.sourceType));
                o.put("expansionMode", nameOf(playlist.expansionMode));
                o.put("shuffleMode", nameOf(playlist.shuffleMode));
                o.put("repeatMode", nameOf(playlist.repeatMode));
                // Through getCurrentIndex, an index out of range is stored as -1.
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("year", item.year);
                    i.put("type", item.type.name());
                    array.put(i);
                }
                o.put("items", array);
                // The stream is neither flushed nor closed here; the caller owns it.
                os.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // JSON errors are wrapped so that callers handle a single exception type.
                throw new IOException(e);
            }
        }

        // A null value leaves the key out of the JSON
        private static String nameOf(Enum<?> e) {
            return e == null ? null : e.name();
        }
    }

    /**
     * Expands a playlist from the four track arrays. The manager may cancel it from another
     * thread while it runs.
     */
    public static class PlaylistExpander {

        public enum State { STARTED, ACTIVE, DONE, CANCELLED }

        /**
         * The caller sets these before expand, and they are copied into the builder.
         */
        public String name;
        public String path;
        public String title;
        public String source;
        /**
         * Declared volatile so that a cancel from the manager's thread is seen by isCancelled on
         * any thread.
         */
        public volatile State state = State.STARTED;

        private final String id;
        private final String format;

        public PlaylistExpander(String id, String format) {
            this.id = id;
            this.format = format;
        }

        /**
         * Returns a builder of the expanded playlist: this expander's id, format, name, path,
         * title and source, with one track per file.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // If cancel came first, both setState calls do nothing and the state stays CANCELLED.
            // The builder is still returned, so isCancelled tells whether the result counts.
            setState(State.ACTIVE);
            // The builder ignores its context, so null is passed.
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.id = id;
            builder.sourceType = PlaylistBuilder.SourceType.RESOURCE_ARRAYS;
            builder.expansionMode = ExpansionMode.AUTOMATIC;
            builder.format = format;
            builder.name = name;
            builder.path = path;
            builder.title = title;
            builder.source = source;
            builder.setTracks(files, titles, descriptions, types);
            setState(State.DONE);
            return builder;
        }

        // A cancelled expander stays cancelled
        private synchronized void setState(State newState) {
            // synchronized together with cancel, so a cancel cannot slip in between the test and
            // the write and then be overwritten.
            if (state != State.CANCELLED)
                state = newState;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
