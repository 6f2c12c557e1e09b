/*
 * Records a finished download in a cache map on a worker thread. onHandleIntent ignores other
 * actions and rejects missing or empty extras with ERROR. It then takes the registered map or
 * reads the file through AudioCacheLoader.readMapFile, updates the item for KEY, and writes the
 * whole map back with AudioCacheSaver.writeMapFile under the shared lock. Like the saver, it
 * enters the foreground on each start.
 */
package com.cyrevik.ahmed_alajmi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that records a finished download in the map of a cache file that is
 * not the current one. Action SET_DOWNLOADED with extras AUDIO_CACHE_FILENAME (the cache file),
 * KEY (the source uri) and PATH (the downloaded file). The map is the one registered in
 * AudioCacheService under that name, else the one read from the file (empty if there is none).
 * The item gets the file's name, the downloaded flag and the DOWNLOADED state, and the map is
 * written back. SAVED, ERROR or CANCELLED is then broadcast with every extra received (so AUTOPLAY
 * and AUTOPLAY_INTENT travel on). Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.cyrevik.ahmed_alajmi.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.cyrevik.ahmed_alajmi.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.cyrevik.ahmed_alajmi.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.cyrevik.ahmed_alajmi.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cyrevik.ahmed_alajmi.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.cyrevik.ahmed_alajmi.extra.KEY";
    private static final String EXTRA_PATH = "com.cyrevik.ahmed_alajmi.extra.PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.cyrevik.ahmed_alajmi.extra.ERROR_MESSAGE";
    private static final int NOTIFICATION_ID = 1102;

    /**
     * Set by onDestroy on the main thread, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForegroundNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns with no broadcast at all.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;

        String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // All three extras must be non-empty; the error broadcast still echoes whatever extras
        // came in.
        if (file == null || file.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            broadcast(BROADCAST_ERROR, intent, getString(R.string.error_invalid_parameters));
            return;
        }

        try {
            // A registered map is changed in place, so its holders see the update at once; the
            // write below then saves it.
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMapFile(this, file);
                } catch (FileNotFoundException e) {
                    // No file yet means no items yet: an empty map is used, and the write below
                    // creates the file.
                    map = new AudioCacheMap(null);
                }
            }

            // Only the name is kept; getPath later joins it with getDirectory. If the key had
            // another file before, setFileName deletes that file.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // setStatus comes last, so a statusListener on a registered map sees the name and flag
            // already set.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

            AudioCacheSaver.writeMapFile(this, file, map);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, intent, e.getMessage());
            return;
        }

        // The change and the write are done even when cancelled; CANCELLED only tells the receiver
        // the service was stopped meanwhile.
        broadcast(cancelled ? BROADCAST_CANCELLED : BROADCAST_SAVED, intent, null);
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // getExtras is null for an intent without extras, hence the check.
        if (request.getExtras() != null)
            i.putExtras(request.getExtras());
        if (errorMessage != null)
            i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
