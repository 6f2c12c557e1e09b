/*
 * Answers whether external storage can be both read and written right now.
 */
package com.cyrevik.ahmed_alajmi;

import android.os.Environment;

/**
 * State of the external storage that holds the audio cache.
 */
public final class Storage {

    private Storage() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        // A read-only mount and every other state give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
