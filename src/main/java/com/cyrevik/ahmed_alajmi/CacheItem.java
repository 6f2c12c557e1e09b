/*
 * A plain mutable record that callers read and write directly. A new item is NONE, not downloaded,
 * with no progress and resume position 0.
 */
package com.cyrevik.ahmed_alajmi;

/**
 * What the cache knows about one uri: its state, whether its file is downloaded and the name of
 * that file inside the cache directory.
 */
public class CacheItem {

    public enum CacheState {
        /**
         * Download states and player states share this one enum, so a single field records both.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /**
     * Name of the cached file in the map's directory, "" until one is chosen.
     */
    public String fileName = "";
    /**
     * Last value given to setProgress. Not saved.
     */
    public int progress;
    /**
     * Position in milliseconds to resume playback from, 0 for the start.
     */
    public int resumePosition;

    /**
     * A new item with nothing cached, for callers that need an item for an unknown uri.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
