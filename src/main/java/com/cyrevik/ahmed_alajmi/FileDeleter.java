/*
 * Runs File.delete on an AsyncTask worker thread and reports the outcome to the listener back on
 * the main thread.
 */
package com.cyrevik.ahmed_alajmi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and tells the listener whether it was
 * deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleted(boolean result);
    }

    private final FileDeleteListener listener;

    public FileDeleter(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A missing array element, a null path or a failed delete all give false. File.delete
        // gives no reason.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null)
            listener.onDeleted(result);
    }
}
