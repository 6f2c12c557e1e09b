package com.cyrevik.ahmed_alajmi;

/**
 * Receives the result of a {@link TrackInfoTask}, on the main thread.
 */

public interface TrackInfoCallbacks {

    /**
     * @param info the track's info; {@link TrackInfo#empty()} when it could not be read
     */
    void onTrackInfoLoaded(TrackInfo info);
}
