/*
 * Keeps, per source uri, the CacheItem that describes its cached copy in the audio directory.
 * Setters create the item on first use through itemFor, while getters never add one and hand back
 * an empty item instead, so reads of unknown uris leave the map unchanged. setStatus informs
 * statusListener, and setFileName removes a replaced file and informs deleteListener. write and
 * read give the stream form that the saver, loader and updater keep in private files, and merge
 * combines a loaded map with the live one.
 */
package com.cyrevik.ahmed_alajmi;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map of uri to CacheItem for the files cached in one directory. The map is used from the main
 * thread and from worker threads (the saver writes it while the service changes it), hence the
 * concurrent map. It writes and reads itself as a plain data stream.
 */
public class AudioCacheMap {

    /**
     * Told when the map has deleted a cached file it no longer uses.
     */
    public interface DeleteListener {
        /**
         * fileWasDeleted is the result of File.delete: false when the file existed but could not
         * be removed.
         */
        void onDeleted(String file, String path, boolean fileWasDeleted);
    }

    /**
     * A shared placeholder map. AudioCacheService replaces it with one of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Cache directory taken from a Context by setContext; null until then.
     */
    private static volatile String directory;

    /**
     * Set by the owner after construction; null means nobody is told.
     */
    public AudioCacheCallbacks.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * Keys are source uris exactly as given, with no normalization, so uris that differ only by a
     * trailing slash are separate entries.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes the cache directory from the app's external files directory, which the call also
     * creates. Called by AudioCacheService when it starts.
     */
    static void setContext(Context context) {
        File dir = context.getExternalFilesDir("audio");
        // getExternalFilesDir returns null when external storage is unavailable; directory then
        // keeps its earlier value.
        if (dir != null)
            directory = dir.getAbsolutePath();
    }

    /**
     * The directory holding the cached files: the app's "audio" folder on external storage.
     */
    public String getDirectory() {
        // Used before setContext has run, or when storage was missing: a path built by hand under
        // the external storage root.
        if (directory == null)
            return new File(Environment.getExternalStorageDirectory(),
                    "Android/data/com.cyrevik.ahmed_alajmi/files/audio").getAbsolutePath();
        return directory;
    }

    /**
     * Puts every item of the other map in this one; for a uri in both, the other map's item wins.
     * An item of the other map that has no file name (for example one made by a status change
     * while this map was loading) only brings its state, so this map's file is not forgotten.
     */
    public void merge(AudioCacheMap other) {
        // Merging a map into itself adds nothing, and null has nothing to add.
        if (other == null || other == this)
            return;
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem kept = items.get(entry.getKey());
            // Example: this map has u with "a.mp3" and DOWNLOADED, and other has u with no file
            // name and DOWNLOADING; the result keeps "a.mp3" and takes DOWNLOADING. Had other's u
            // carried "b.mp3", its item object would replace this one and then be shared by both
            // maps.
            if (kept != null && (item.fileName == null || item.fileName.length() == 0))
                kept.state = item.state;
            else
                items.put(entry.getKey(), item);
        }
    }

    public boolean contains(String uri) {
        // The null check is needed because ConcurrentHashMap throws on null keys.
        return uri != null && items.containsKey(uri);
    }

    /**
     * The uri's item, or a new empty item (not added) when the map has none.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        // The empty item is not stored, so setting its fields leaves the map unchanged; the
        // setters are the way to change an entry.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * True when the uri's file is marked downloaded and has a name. The file itself may be gone.
     */
    public boolean isCached(String uri) {
        CacheItem item = getItem(uri);
        return item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * Full path of the uri's file in the directory, "" when the uri has no file name.
     */
    public String getPath(String uri) {
        CacheItem item = getItem(uri);
        if (item.fileName == null || item.fileName.length() == 0)
            return "";
        // getDirectory is read on each call, so a path taken before setContext may differ from one
        // taken after.
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * A file name for the uri: the hex hash of the whole uri, so that two uris ending in the same
     * name don't share a file, then the last path segment with characters outside
     * [A-Za-z0-9._-] replaced by '_'. For example "http://h/a b.mp3?x=1" gives "b0d54dd9_a_b.mp3".
     */
    public String makeFileName(String uri) {
        String name = uri;
        int end = name.indexOf('?');
        if (end >= 0)
            name = name.substring(0, end);
        end = name.indexOf('#');
        if (end >= 0)
            name = name.substring(0, end);
        // The query and fragment are cut first, then everything up to the last '/'. A uri ending
        // in '/' leaves an empty segment, so the name is only the hash and '_'. The hash covers
        // the whole uri, query included, so the same file with different queries gets different
        // names. A negative hash prints as eight hex digits.
        name = name.substring(name.lastIndexOf('/') + 1)
                .replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    /**
     * Sets the uri's file name. A previous file under another name is deleted, and deleteListener
     * is told the outcome.
     */
    public void setFileName(String uri, String fileName) {
        CacheItem item = itemFor(uri);
        // A null or empty uri stores nothing and touches no file.
        if (item == null)
            return;
        String oldName = item.fileName;
        item.fileName = fileName;
        // Only a non-empty old name that differs leads to a deletion, so a first name or the same
        // name again deletes nothing; the listener is told only when the old file existed.
        if (oldName != null && oldName.length() > 0 && !oldName.equals(fileName)) {
            File oldFile = new File(getDirectory(), oldName);
            if (oldFile.exists()) {
                boolean deleted = oldFile.delete();
                if (deleteListener != null)
                    deleteListener.onDeleted(uri, oldFile.getAbsolutePath(), deleted);
            }
        }
    }

    public void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = itemFor(uri);
        if (item != null)
            item.downloaded = downloaded;
    }

    public void setProgress(String uri, int progress) {
        CacheItem item = itemFor(uri);
        if (item != null)
            item.progress = progress;
    }

    public void setResumePosition(String uri, int ms) {
        CacheItem item = itemFor(uri);
        if (item != null)
            item.resumePosition = ms;
    }

    /**
     * Sets the uri's state and tells statusListener, even when the state is unchanged.
     */
    public void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = itemFor(uri);
        if (item == null)
            return;
        // The listener runs on the caller's thread, which may be a worker thread.
        item.state = status;
        if (statusListener != null)
            statusListener.onStatusChanged(uri, status);
    }

    /**
     * The uri's item, added if missing; null for a null or empty uri.
     */
    private CacheItem itemFor(String uri) {
        // Empty uris are refused as well as null ones, so every setter ignores them.
        if (uri == null || uri.length() == 0)
            return null;
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // When two threads add the same uri at once, putIfAbsent keeps the first item and both
            // go on to change that one object.
            CacheItem previous = items.putIfAbsent(uri, item);
            if (previous != null)
                item = previous;
        }
        return item;
    }

    /**
     * Writes the item count, then for each item its uri, state name, downloaded flag, file name
     * and resume position. The progress is not written.
     */
    public void write(DataOutputStream out) throws IOException {
        // A snapshot, so the count written matches the entries that follow even if another thread
        // changes the map meanwhile.
        ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            // A null file name is written as "" and read back as "", which every check in this
            // class treats the same as null.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeInt(item.resumePosition);
        }
    }

    /**
     * Adds the items that write wrote. An unknown state name is reported as an IOException.
     */
    public void read(DataInputStream in) throws IOException {
        // Read items are added to those already present, and a uri already present is replaced. A
        // truncated stream ends in EOFException, an IOException, so callers report it as an error.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                // The read order must match write exactly: uri, state, downloaded, file name,
                // resume position.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            item.resumePosition = in.readInt();
            items.put(uri, item);
        }
    }
}
