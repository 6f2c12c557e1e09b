/*
 * Loads track metadata from an asset descriptor for TrackInfoTask: the retriever is pointed at the
 * slice of the package file that the descriptor gives by offset and length, and readMetadata turns
 * it into a TrackInfo.
 */
package com.cyrevik.ahmed_alajmi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the metadata of a bundled asset track. The descriptor is closed when done.
 */

public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected TrackInfo load(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor points into the shared
            // package file, not into a file of its own.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readMetadata(retriever);
        } finally {
            // Released and closed even when reading throws, so neither the retriever nor the
            // descriptor is left open.
            retriever.release();
            fd.close();
        }
    }
}
