package com.cyrevik.ahmed_alajmi;

/**
 * Called when a track's details have been retrieved.
 */

public interface DialogCallback {

    /**
     * @param trackDetails the details retrieved; null if they could not be fetched
     */
    void onResult(TrackDetails trackDetails);
}
