/*
 * Saves a registered cache map to a private file on a worker thread. The map is looked up in
 * AudioCacheService by the FILENAME extra, so it must be registered before the intent is sent; a
 * missing map gives ERROR with the invalid-parameters text. writeMapFile and FILE_LOCK are shared
 * with the loader and the updater, so only one of them touches a map file at a time.
 * onStartCommand puts the service in the foreground before the intent is queued, and every handled
 * intent ends in one broadcast.
 */
package com.cyrevik.ahmed_alajmi;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An {@link IntentService} that writes the cache map registered in AudioCacheService under the
 * FILENAME extra to the private file of that name, then broadcasts SAVED, ERROR or CANCELLED with
 * FILENAME. It is started with startForegroundService, so each start shows a notification.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.cyrevik.ahmed_alajmi.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.cyrevik.ahmed_alajmi.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.cyrevik.ahmed_alajmi.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.cyrevik.ahmed_alajmi.extra.FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = "com.cyrevik.ahmed_alajmi.extra.ERROR_MESSAGE";
    /**
     * Notification id for startForeground; AudioCacheUpdater uses a different one.
     */
    private static final int NOTIFICATION_ID = 1101;

    /**
     * Held while a map file is written or read, so the saver, loader and updater never see a
     * half-written file.
     */
    static final Object FILE_LOCK = new Object();

    /**
     * Set by onDestroy on the main thread, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Makes the service a foreground one on Android O and later, as startForegroundService
     * requires, with a plain notification on the "audio_cache" channel that AudioCacheService
     * creates.
     */
    static void showForegroundNotification(Service service, int id) {
        // Below O nothing is shown: foreground-service starts and notification channels exist only
        // from O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .build());
        }
    }

    /**
     * Writes the map to the app's private file of that name.
     */
    static void writeMapFile(Context context, String file, AudioCacheMap map)
            throws IOException {
        // Writing under the lock keeps a reader from seeing the file after openFileOutput has
        // truncated it but before it is filled again.
        synchronized (FILE_LOCK) {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(file, Context.MODE_PRIVATE)));
            try {
                map.write(out);
            } finally {
                // Closing flushes the buffered stream, so the file is complete only once the close
                // is done, still inside the lock.
                out.close();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for every start, before the intent is queued for the worker.
        showForegroundNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // IntentService's onDestroy quits the worker looper; a write already running still
        // finishes, and only the broadcast then differs.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        // Looked up when the intent is handled, not when it was sent, so the file holds the map's
        // content as of this write.
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        if (map == null) {
            broadcast(BROADCAST_ERROR, file, getString(R.string.error_invalid_parameters));
            return;
        }

        try {
            writeMapFile(this, file, map);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, file, e.getMessage());
            return;
        }

        // The file is complete either way; a cancel only tells the service to save again later.
        broadcast(cancelled ? BROADCAST_CANCELLED : BROADCAST_SAVED, file, null);
    }

    private void broadcast(String action, String file, String errorMessage) {
        Intent i = new Intent(action);
        // As with the loader, receivers must list CATEGORY_DEFAULT in their filters.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, file);
        if (errorMessage != null)
            i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
