/*
 * Loads a saved cache map off the main thread. readMapFile reads the named file under
 * AudioCacheSaver.FILE_LOCK, so it never reads while a save is writing. The map is then registered
 * with AudioCacheService before it is announced by local broadcast. Each intent gets exactly one
 * broadcast: FILE_NOT_FOUND, ERROR with the exception message, CANCELLED when the service was
 * destroyed during the read, or LOADED. readMapFile is also used by AudioCacheUpdater for maps
 * that are not registered.
 */
package com.cyrevik.ahmed_alajmi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that reads the private map file named by the FILENAME extra, registers
 * the map in AudioCacheService under that name, and broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND, a bad one ERROR. Each broadcast carries FILENAME and MERGE_AND_DELETE as
 * received: with MERGE_AND_DELETE, AudioCacheService's receiver merges the current map into the
 * loaded one and deletes the file.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * These action strings and extra keys are what the receivers match; the FILENAME and
     * ERROR_MESSAGE keys are the same strings that AudioCacheSaver and AudioCacheUpdater use.
     */
    private static final String BROADCAST_LOADED = "com.cyrevik.ahmed_alajmi.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.cyrevik.ahmed_alajmi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.cyrevik.ahmed_alajmi.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.cyrevik.ahmed_alajmi.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.cyrevik.ahmed_alajmi.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.cyrevik.ahmed_alajmi.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ERROR_MESSAGE = "com.cyrevik.ahmed_alajmi.extra.ERROR_MESSAGE";

    /**
     * Set by onDestroy on the main thread, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a map from the app's private file of that name. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap readMapFile(Context context, String file) throws IOException {
        // Made with no delete listener, since this map is only filled and handed on.
        AudioCacheMap map = new AudioCacheMap(null);
        // Opened inside the lock, so a save writing the same file finishes first.
        synchronized (AudioCacheSaver.FILE_LOCK) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    context.openFileInput(file)));
            try {
                map.read(in);
            } finally {
                // Closed in finally, so a read error does not leave the file open; the lock is
                // held until the close is done.
                in.close();
            }
        }
        return map;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        AudioCacheMap map;
        try {
            // FileNotFoundException is caught before IOException because it is a subclass; in the
            // other order it would be reported as ERROR.
            map = readMapFile(this, file);
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, file, mergeAndDelete, null);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, file, mergeAndDelete, e.getMessage());
            return;
        }

        // Checked only once the read is done; a cancelled load is neither registered nor sent as
        // LOADED, so the map is dropped.
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, file, mergeAndDelete, null);
            return;
        }

        // Registered before LOADED is sent: the receiver takes the map from the registry.
        AudioCacheService.registerCacheMap(file, map);
        broadcast(BROADCAST_LOADED, file, mergeAndDelete, null);
    }

    private void broadcast(String action, String file, boolean mergeAndDelete,
                           String errorMessage) {
        Intent i = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filters, since every category of a
        // broadcast must appear in the filter for it to match.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, file);
        i.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        if (errorMessage != null)
            i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
