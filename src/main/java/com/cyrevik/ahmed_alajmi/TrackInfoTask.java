/*
 * Runs load on AsyncTask's worker thread and passes the result, or TrackInfo.empty() on any
 * exception, to the callbacks on the main thread. Subclasses supply only load, and can use
 * readMetadata to build the result from a retriever.
 */
package com.cyrevik.ahmed_alajmi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that read a track's info in the background and hand it to
 * {@link TrackInfoCallbacks} on the main thread. A cancelled task delivers nothing.
 *
 * @param <Params> what the track is read from
 */

public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

    /**
     * May be null, in which case the result is dropped.
     */
    private final TrackInfoCallbacks callbacks;

    public TrackInfoTask(TrackInfoCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Reads the info of the track given by param, on the worker thread.
     * Any exception makes the result {@link TrackInfo#empty()}.
     */
    protected abstract TrackInfo load(Params param) throws Exception;

    @Override
    protected final TrackInfo doInBackground(Params... params) {
        try {
            // Only the first parameter is used. Executing with none throws
            // ArrayIndexOutOfBoundsException, which the catch turns into the empty info.
            return load(params[0]);
        } catch (Exception e) {
            // The exception is not logged or passed on; callers see only the empty info.
            return TrackInfo.empty();
        }
    }

    /**
     * Not called when the task was cancelled (AsyncTask calls onCancelled instead).
     */
    @Override
    protected void onPostExecute(TrackInfo info) {
        if (callbacks != null) {
            callbacks.onTrackInfoLoaded(info);
        }
    }

    /**
     * Title and bitrate (kbit/s) from a retriever whose data source is set.
     */
    static TrackInfo readMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // The retriever reports bitrate in bits per second, as text: "128000" becomes 128 kbit/s.
        // Text that does not parse throws NumberFormatException, which doInBackground turns into
        // the empty info.
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        return new TrackInfo(0, 0, 0, 0, 0,
                bitrate != null ? Integer.parseInt(bitrate.trim()) / 1000 : 0, title);
    }
}
