/*
 * Reads a stream's title and bitrate with MediaMetadataRetriever on the worker thread.
 */
package com.cyrevik.ahmed_alajmi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track given by its uri (a downloadable stream).
 */

public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(TrackInfoCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected TrackInfo load(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed; a failure here throws, and the base class turns it
            // into TrackInfo.empty().
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readMetadata(retriever);
        } finally {
            // This runs in finally, so the retriever is released even when setting the source or
            // reading fails.
            retriever.release();
        }
    }
}
