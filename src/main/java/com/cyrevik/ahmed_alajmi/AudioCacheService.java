/*
 * An Android service that keeps a per-file map of cached audio items, downloads audio into that
 * map's directory, and hands saving and loading of the map to separate AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Requests come in through onStartCommand actions
 * or, for bound clients, through the public methods. Each step is started here and its outcome
 * returns as a local broadcast to one of the inner receivers, which update item status, counters
 * and timestamps and then re-broadcast an AudioCache event for the UI. cacheMap is the map in use,
 * and the static cacheMaps registry lets other components find a map by its file name. savingFile,
 * loadingFile and pendingDownloads stop the same work from being started twice. lastChangeTime and
 * lastSaveTime decide whether the map still needs writing when the last download ends or the
 * service is destroyed.
 */
package com.cyrevik.ahmed_alajmi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements AudioCacheCallbacks {

    /**
     * Name of the cache-map file the service treats as current; empty means none. It is the
     * fallback for SAVE_CACHE and LOAD_CACHE intents without a FILENAME, it is stamped on every
     * download as AUDIO_CACHE_FILENAME, and the downloader receiver compares against it to decide
     * whether an event belongs to the current map.
     */
    String currentFile = "";

    /**
     * Static so the registry is shared by every component in the process and outlives a single
     * service instance. It is created lazily by registerCacheMap. ConcurrentHashMap rejects null
     * keys and values, so a null map is handled by removing the entry rather than storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Both hold System.currentTimeMillis values, and hasChanged compares them. lastSaveTime moves
     * only when the saver reports SAVED for savingFile, so a save that is cancelled or fails
     * leaves the map counted as changed. Example: a change at 1000 and a confirmed save at 1500
     * give no change; another change at 2000 makes hasChanged true again.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Each receiver is created and registered once in onCreate, and unregistered and set to null
     * in onDestroy, so a receiver field is non-null exactly while it is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver
            updaterReceiver;
    private AudioCacheCallbacks.StatusListener statusListener;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Number of downloads started by startDownload that have not yet reported an end. Each end
     * event decrements it and clamps it at 0; reaching 0 triggers saveIfChanged and removes the
     * foreground notification.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so every progress update rewrites the same notification instead of
     * building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Source URIs whose downloads are in flight. The set is null whenever empty, which is why
     * every lookup checks for null first. ArraySet keeps no duplicates, so adding the same URI
     * twice leaves one entry.
     */
    private Set<String> pendingDownloads;

    /**
     * The cache-map file the saver or loader is working on, with empty meaning idle. The value
     * blocks a second start for the same file, and result broadcasts are applied only when their
     * FILENAME matches it.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * A load to run once the current save finishes, cancels or fails. Each saver outcome loads it
     * and then clears it; loadFile and the LOADED handler also clear it when they load the same
     * file.
     */
    private String pendingFile = "";
    /**
     * Called by the map after it tries to delete a cached file: success is broadcast as DELETED;
     * failure is broadcast as ERROR with a localized message that includes the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = (file, path, fileWasDeleted) -> {
        if (fileWasDeleted)
            broadcastDeleted(file, path);
        else
            broadcastErrorFor(file, getString(R.string.unable_to_delete_file, path));
    };
    /**
     * Map in use. It is created with the delete listener at construction, replaced in onCreate if
     * it is null or the shared EMPTY instance, swapped by setCurrentFile and the merge path of the
     * loader receiver, and set to null in onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Attached to whichever map is current. Every item status change bumps lastChangeTime, so the
     * next save writes the change, and is then broadcast locally.
     */
    private AudioCacheCallbacks.StatusListener itemStatusListener = (file, status) -> {
        // Update cache timestamp
        lastChangeTime = System.currentTimeMillis();

        // Broadcast
        Intent i = new Intent();
        i.setAction(
                "com.cyrevik.ahmed_alajmi.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as the enum constant's name string, not as the enum or its ordinal.
        i.putExtra("com.cyrevik.ahmed_alajmi.extra.STATUS", status.name());
        i.putExtra("com.cyrevik.ahmed_alajmi.extra.FILE", file);
        localBroadcastManager.sendBroadcast(i);

        // An external listener, if set, is told after the broadcast.
        if (statusListener != null)
            statusListener.onStatusChanged(file, status);
    };

    /**
     * Registers or unregisters a map under a cache-map file name. A null map removes the entry,
     * and a null or empty file name is ignored entirely.
     */
    public static void registerCacheMap(String file, AudioCacheMap cacheMap) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(file, cacheMap);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Reads the "notfound_" flag for a file from this service's private preferences. An empty file
     * name, or a flag never written, gives false.
     */
    static boolean isNotFound(Context context, String file) {
        if (file.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences(
                            "AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + file, false);
            }
        }
        return false;
    }

    /**
     * Writes the "notfound_" flag as true. apply() commits asynchronously, so a read right after
     * sees the in-memory value. This class only ever sets the flag and never clears it.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences(
                            "AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a LocalBinder built on this service instance, through which they can
        // call the public methods here directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must exist before any receiver is registered or any status
        // listener fires, because all of them send through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Downloads land in the cache directory that the saver, loader and updater use.
        AudioCacheMap.setContext(this);

        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // used in getNotificationBuilder, or notifications on O and later have no channel. Low
        // importance, hidden on the lock screen, with no badge, lights or vibration, so download
        // progress stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Create notification channel
            notificationManager.createNotificationChannel(channel);
        }

        // Ensures the service never works on a null map or on the shared EMPTY instance, so later
        // setStatus and setProgress calls land in a map owned by this service.
        if (cacheMap == null
                || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapDeleteListener);

        // Without this listener, item changes would not move lastChangeTime, and saveIfChanged
        // would skip writing them.
        cacheMap.statusListener = itemStatusListener;

        // The null checks make receiver registration happen only once per instance. The filter
        // matches the five download outcomes that FileDownloader broadcasts.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.cyrevik.ahmed_alajmi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.cyrevik.ahmed_alajmi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction(
                    "com.cyrevik.ahmed_alajmi.FileDownloader.broadcast.PROGRESS");
            filter.addAction(
                    "com.cyrevik.ahmed_alajmi.FileDownloader.broadcast.CANCELLED");
            filter.addAction(
                    "com.cyrevik.ahmed_alajmi.FileDownloader.broadcast.ERROR");
            // An intent matches an IntentFilter only if every category it carries is listed in the
            // filter, so this lets broadcasts that carry CATEGORY_DEFAULT through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.cyrevik.ahmed_alajmi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction(
                    "com.cyrevik.ahmed_alajmi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction(
                    "com.cyrevik.ahmed_alajmi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from empty lets the first startSaver call for any file go ahead.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.cyrevik.ahmed_alajmi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction(
                    "com.cyrevik.ahmed_alajmi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction(
                    "com.cyrevik.ahmed_alajmi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction(
                    "com.cyrevik.ahmed_alajmi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starting from empty lets the first loadFile call for any file go ahead.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.cyrevik.ahmed_alajmi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction(
                    "com.cyrevik.ahmed_alajmi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction(
                    "com.cyrevik.ahmed_alajmi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so late saver, loader or download results cannot change
     * state during teardown.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was just reset to empty, so startSaver cannot be blocked by an earlier save
        // still marked as running. The save writes the current map under currentFile.
        saveIfChanged();

        // The map may stay in the static registry after this service is gone, so its listeners are
        // removed to stop it calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each request is dispatched on its action string. START_NOT_STICKY means the system does
        // not recreate the service with a null intent after killing it.
        String action = intent.getAction();

        if (action.equals(
                "com.cyrevik.ahmed_alajmi.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals(
                "com.cyrevik.ahmed_alajmi.AudioCache.action.SAVE_CACHE")) {
            String filename =
                    intent.getStringExtra(
                            "com.cyrevik.ahmed_alajmi.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
            // receives an empty name and does nothing.
            if ((filename == null
                    || filename.length() == 0)
                    && currentFile != null
                    && currentFile.length() > 0)
                filename = currentFile;

            // Save unless ONLY_IF_CHANGED is set and nothing changed
            if (!intent.getBooleanExtra(
                    "com.cyrevik.ahmed_alajmi.extra.ONLY_IF_CHANGED",
                    false)
                    || hasChanged()) {
                startSave(filename);
            }
        } else if (action.equals(
                "com.cyrevik.ahmed_alajmi.AudioCache.action.LOAD_CACHE")) {
            // Fall back to the current file if no filename provided
            String filename =
                    intent.getStringExtra(
                            "com.cyrevik.ahmed_alajmi.extra.FILENAME");
            // Same fallback as for saving; with no name at all, loadFile ignores the request.
            if ((filename == null
                    || filename.length() == 0)
                    && currentFile != null
                    && currentFile.length() > 0)
                filename = currentFile;

            loadFile(filename);
        } else if (action.equals(
                "com.cyrevik.ahmed_alajmi.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals(
                "com.cyrevik.ahmed_alajmi.AudioCache.action.DOWNLOAD")) {
            // Arguments map straight onto startDownload. A missing AUTOPLAY_INTENT arrives as null
            // and is simply not forwarded.
            startDownload(
                    intent.getStringExtra(
                            "com.cyrevik.ahmed_alajmi.extra.FROM_URI"),
                    intent.getBooleanExtra(
                            "com.cyrevik.ahmed_alajmi.extra.OVERWRITE",
                            false),
                    intent.getBooleanExtra(
                            "com.cyrevik.ahmed_alajmi.extra.AUTOPLAY",
                            false),
                    intent.getParcelableExtra(
                            "com.cyrevik.ahmed_alajmi.extra.AUTOPLAY_INTENT"));
        } else if (action.equals(
                "com.cyrevik.ahmed_alajmi.AudioCache.action.DELETE")) {
            // Here FROM_URI is the source URI of the cached item to remove, not a file name.
            delete(intent.getStringExtra(
                    "com.cyrevik.ahmed_alajmi.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Writes the current map under currentFile only if something changed since the last confirmed
     * save. With an empty currentFile, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    private boolean hasChanged() {
        // The comparison is strict, so a change and a save stamped in the same millisecond count
        // as saved.
        return lastChangeTime > lastSaveTime;
    }

    @SuppressWarnings("deprecation")
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // onlyAlertOnce and ongoing let repeated progress updates replace the notification
            // silently, and the user cannot swipe it away while downloads run.
            notificationBuilder =
                    new NotificationCompat.Builder(
                            getApplicationContext(), "audio_cache")
                            .setContentTitle(
                                    getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(
                                    android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String file) {
        // Created on first use because the set is dropped to null each time it empties.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(file);
    }

    public static AudioCacheMap getCacheMap(String file) {
        // Returns null when the name is null or empty, when the registry has never been created,
        // or when nothing is registered under the name.
        if (file != null && file.length() > 0 && cacheMaps != null)
            return cacheMaps.get(file);
        return null;
    }

    /**
     * Starts AudioCacheSaver for one cache-map file. Only the file name travels in the intent, so
     * the map is registered under that name first; that registration is the lookup the name refers
     * to.
     */
    private void startSaver(String file, AudioCacheMap aMap) {
        if (file != null && file.length() > 0 && aMap != null) {
            // Saver is not already saving this file
            if (!file.equals(savingFile)) {
                Intent saverIntent =
                        new Intent(this, AudioCacheSaver.class);

                registerCacheMap(file, aMap);

                saverIntent.putExtra(
                        "com.cyrevik.ahmed_alajmi.extra.FILENAME", file);

                savingFile = file;

                // startForegroundService starts it as a foreground service on Android O and later,
                // where the started service must then call startForeground.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Sends the AudioCache DOWNLOADED event with the source URI and the path the file was written
     * to.
     */
    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent i = new Intent();
        i.setAction(
                "com.cyrevik.ahmed_alajmi.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyrevik.ahmed_alajmi.extra.FROM_URI", fromURI);
        i.putExtra("com.cyrevik.ahmed_alajmi.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sends the AudioCache LOADED event naming the cache-map file that was loaded or merged.
     */
    final void broadcastLoaded(String file) {
        Intent i = new Intent();
        i.setAction(
                "com.cyrevik.ahmed_alajmi.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyrevik.ahmed_alajmi.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sends the AudioCache CANCELLED event for a save or load of the named file.
     */
    final void broadcastCancelled(String file) {
        Intent i = new Intent();
        i.setAction(
                "com.cyrevik.ahmed_alajmi.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyrevik.ahmed_alajmi.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sends the AudioCache DELETED event with the source URI and the removed file's path.
     */
    final void broadcastDeleted(String fromURI, String toPath) {
        Intent i = new Intent();
        i.setAction(
                "com.cyrevik.ahmed_alajmi.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyrevik.ahmed_alajmi.extra.FROM_URI", fromURI);
        i.putExtra("com.cyrevik.ahmed_alajmi.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Generic error event: FILE is empty and no ERROR_MESSAGE is attached, so listeners cannot
     * tell which item failed.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction(
                "com.cyrevik.ahmed_alajmi.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyrevik.ahmed_alajmi.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Error event that carries both the affected file or URI and a readable message.
     */
    final void broadcastErrorFor(String file, String error) {
        Intent i = new Intent();
        i.setAction(
                "com.cyrevik.ahmed_alajmi.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cyrevik.ahmed_alajmi.extra.ERROR_MESSAGE",
                error);
        i.putExtra("com.cyrevik.ahmed_alajmi.extra.FILE", file);
        localBroadcastManager.sendBroadcast(i);
    }

    /*
     * Switch current file and optionally merge the previous map into it.
     */
    final void setCurrentFile(String file, boolean merge) {
        // A map already registered under the name is reused; otherwise a new one is made.
        AudioCacheMap aMap = getCacheMap(file);
        // No registered map yet: a fresh empty map is registered at once and filled by a load, so
        // status changes made before the load finishes are kept in it. The merge flag has no
        // effect on this path, so items of the previous map are not carried over.
        if (aMap == null) {
            cacheMap =
                    new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = itemStatusListener;
            registerCacheMap(file, cacheMap);
            loadFile(file);
        } else {
            // Listeners are re-attached because onDestroy clears them on the map it held, and that
            // map can still be in the registry.
            aMap.deleteListener = mapDeleteListener;
            aMap.statusListener = itemStatusListener;

            // Merge the previous map
            if (merge && cacheMap != null && aMap != cacheMap) {
                // The previous map is passed to the registered map's merge before the registered
                // map becomes current. The identity check stops a map merging with itself.
                aMap.merge(cacheMap);
            }
            cacheMap = aMap;
        }
        // currentFile changes only after cacheMap is settled, so both always refer to the same
        // file when the method returns.
        currentFile = file;
    }

    final boolean isPending(String fromURI) {
        // False for a null URI or when no download is tracked.
        return pendingDownloads != null
                && fromURI != null
                && pendingDownloads.contains(fromURI);
    }

    /**
     * Handles the saver's outcomes. Each is acted on only when its FILENAME equals savingFile; the
     * receiver then clears savingFile and runs any load waiting in pendingFile. Only SAVED
     * advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyrevik.ahmed_alajmi.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {
                String file =
                        intent.getStringExtra(
                                "com.cyrevik.ahmed_alajmi.extra.FILENAME");

                // Check that the saver is saving that file
                if (file != null
                        && file.equals(savingFile)) {
                    // Marks the map as saved now. A change that arrived while the save was
                    // running, but earlier than this moment, also counts as saved.
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast to any interested UI
                    Intent i = new Intent();
                    i.setAction(
                            "com.cyrevik.ahmed_alajmi.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.cyrevik.ahmed_alajmi.extra.FILENAME",
                            file);
                    localBroadcastManager.sendBroadcast(i);

                    // Cleared before the pending load starts, so the saver counts as idle again.
                    savingFile = "";

                    // If there is a saved pending loadFile command
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.cyrevik.ahmed_alajmi.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String file =
                        intent.getStringExtra(
                                "com.cyrevik.ahmed_alajmi.extra.FILENAME");

                if (file != null
                        && file.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime untouched, so the map still counts as
                    // changed.
                    broadcastCancelled(file);

                    savingFile = "";

                    // If there is a saved pending loadFile command
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.cyrevik.ahmed_alajmi.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                String file =
                        intent.getStringExtra(
                                "com.cyrevik.ahmed_alajmi.extra.FILENAME");

                if (file != null
                        && file.equals(savingFile)) {
                    // The error goes out without the file name. lastSaveTime is unchanged, so a
                    // later saveIfChanged tries again.
                    broadcastError();

                    savingFile = "";

                    // If there is a saved pending loadFile command
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    final void startSave(String file) {
        // Saves the current map under the given name, which need not be currentFile. The map is
        // also registered under that name.
        startSaver(file, cacheMap);
    }

    /**
     * Handles the loader's outcomes in two modes. With MERGE_AND_DELETE, a loaded file other than
     * the current one is folded into the current map and then removed. Without it, the result
     * applies only to the current file or to loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyrevik.ahmed_alajmi.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                String file = intent.getStringExtra(
                        "com.cyrevik.ahmed_alajmi.extra.FILENAME");

                if (file != null
                        && file.length() > 0) {
                    // Merge-and-delete path. Example: currentFile is "main" and the loader has
                    // loaded "old". The map registered as "old" absorbs the current map and
                    // becomes current under "main". Then "old" is dropped from the registry, its
                    // file is deleted, and it is flagged not found.
                    if (intent.getBooleanExtra(
                            "com.cyrevik.ahmed_alajmi.extra.MERGE_AND_DELETE",
                            false)) {
                        boolean result = false;
                        if (file != null
                                && file.length() > 0
                                && !file.equals(currentFile)) {
                            // The merge needs the loaded map in the registry. If no map is
                            // registered under the name, nothing changes, result stays false and
                            // nothing is broadcast.
                            AudioCacheMap aMap = getCacheMap(file);
                            if (aMap != null) {
                                if (aMap != null) {
                                    aMap.deleteListener =
                                            mapDeleteListener;
                                    aMap.statusListener = itemStatusListener;
                                    // The merge goes into the loaded map, which then replaces
                                    // cacheMap. Registering it under currentFile makes the current
                                    // name point at the combined map.
                                    if (aMap != cacheMap
                                            && cacheMap != null) {
                                        // Merge
                                        aMap.merge(cacheMap);
                                    }
                                    cacheMap = aMap;
                                    registerCacheMap(currentFile, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File deleteFile = getFileStreamPath(file);
                                String targetPath = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    // The deletion runs with an empty callback, so its outcome is
                                    // neither broadcast nor checked.
                                    new FileDeleter(new FileDeleter.FileDeleteListener() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                        }
                                    }).execute(targetPath);
                                }

                                // The flag is set even when there was no file to delete.
                                markNotFound(AudioCacheService.this, file);

                                // Remove cache of file
                                if (file != null && file.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(file);

                                result = true;
                            }
                        }
                        // Bumping lastChangeTime makes the next saveIfChanged write the merged map
                        // under currentFile.
                        if (result) {
                            // Set new cache timestamp
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFile)) {
                        // setCurrentFile picks up the map registered under this name and merges
                        // the previous map into it when they differ.
                        setCurrentFile(file, true);

                        // A load waiting for this file is now done, so it must not run again after
                        // a save.
                        if (file.equals(pendingFile))
                            pendingFile = "";

                        // Set new cache timestamp
                        lastChangeTime = System.currentTimeMillis();

                        // The LOADED event goes out before loadingFile is cleared.
                        broadcastLoaded(file);

                        loadingFile = "";
                    }
                }
            } else if ("com.cyrevik.ahmed_alajmi.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String file = intent.getStringExtra(
                        "com.cyrevik.ahmed_alajmi.extra.FILENAME");
                if (file != null
                        && file.equals(loadingFile)) {
                    // Only a cancel for the file being loaded is reported, and the loader then
                    // counts as idle.
                    broadcastCancelled(file);

                    loadingFile = "";
                }
            } else if ("com.cyrevik.ahmed_alajmi.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String file = intent.getStringExtra(
                        "com.cyrevik.ahmed_alajmi.extra.FILENAME");
                // In merge mode a missing file is only flagged, with no event. Otherwise a missing
                // file for the file being loaded is reported as a generic error.
                if (intent.getBooleanExtra(
                        "com.cyrevik.ahmed_alajmi.extra.MERGE_AND_DELETE",
                        false)) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null
                        && file.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            } else if ("com.cyrevik.ahmed_alajmi.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                String file = intent.getStringExtra(
                        "com.cyrevik.ahmed_alajmi.extra.FILENAME");
                // Errors in merge mode are not reported. Otherwise only errors for the file being
                // loaded are reported.
                if (!intent.getBooleanExtra(
                        "com.cyrevik.ahmed_alajmi.extra.MERGE_AND_DELETE",
                        false)
                        && file != null
                        && file.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            }
        }
    }

    final void loadFile(String file) {
        // Asking to load the file already loading is ignored. A different file replaces
        // loadingFile, so CANCELLED and ERROR results for the earlier file are then ignored.
        if (file != null
                && file.length() > 0
                && !file.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.FILENAME", file);

            loadingFile = file;

            // The loader is started with plain startService, not as a foreground service.
            startService(loaderIntent);

            /* If file is pended to be loaded */
            if (file.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
     * that belong to a cache map other than the current one. KEY carries the source URI and PATH
     * the file location.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyrevik.ahmed_alajmi.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {
                String fromURI =
                        intent.getStringExtra(
                                "com.cyrevik.ahmed_alajmi.extra.KEY");

                if (fromURI != null
                        && fromURI.length() > 0) {
                    String targetPath =
                            intent.getStringExtra(
                                    "com.cyrevik.ahmed_alajmi.extra.PATH");

                    // Autoplay fires when the updater reports SAVED. A cancelled PendingIntent is
                    // ignored.
                    if (intent.getBooleanExtra(
                            "com.cyrevik.ahmed_alajmi.extra.AUTOPLAY",
                            false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(
                                        "com.cyrevik.ahmed_alajmi.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // If this download is still tracked as pending
                    if (isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // The DOWNLOADED event goes out before the count changes, so listeners
                        // hear of the file before any closing save starts.
                        broadcastDownloaded(fromURI, targetPath);

                        // Decrementing only for tracked URIs keeps activeDownloads in step with
                        // pendingDownloads. The downloader receiver may already have removed the
                        // URI, in which case the else branch only broadcasts.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // remove notification
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromURI, targetPath);
                    }
                }
            } else if ("com.cyrevik.ahmed_alajmi.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {
                // A cancelled update is only counted off; no event is sent from here.
                String fromURI =
                        intent.getStringExtra(
                                "com.cyrevik.ahmed_alajmi.extra.KEY");
                if (fromURI != null
                        && fromURI.length() > 0
                        && isPending(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        // remove notification
                        stopForeground(true);
                    }
                }
            } else if ("com.cyrevik.ahmed_alajmi.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action)) {
                // A failed update is only counted off; no event is sent from here.
                String fromURI =
                        intent.getStringExtra(
                                "com.cyrevik.ahmed_alajmi.extra.KEY");
                if (fromURI != null
                        && fromURI.length() > 0
                        && isPending(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        // remove notification
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public final void setDownloaded(String file, boolean force) {
        // All of these delegate to cacheMap and quietly do nothing, or return empty defaults, once
        // onDestroy has set it to null.
        if (cacheMap != null)
            cacheMap.setDownloaded(file, force);
    }

    public final void setProgress(String file, int max) {
        if (cacheMap != null)
            cacheMap.setProgress(file, max);
    }

    public final void setStatus(String file,
                  CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(file, status);
    }

    public final boolean download(String fromURI) {
        // A plain download: no overwrite and no autoplay.
        return startDownload(fromURI, false, false, null);
    }

    public final CacheItem getItem(String file) {
        // Returns CacheItem.empty() instead of null when there is no map.
        if (cacheMap != null)
            return cacheMap.getItem(file);
        return CacheItem.empty();
    }

    public final boolean contains(String file) {
        if (cacheMap != null)
            return cacheMap.contains(file);
        return false;
    }

    public final boolean isCached(String file) {
        if (cacheMap != null)
            return cacheMap.isCached(file);
        return false;
    }

    public final String getPath(String file) {
        if (cacheMap != null)
            return cacheMap.getPath(file);
        return "";
    }

    /**
     * The path of a cached file's name in the cache map's directory.
     */
    public final String getCachePath(String fileName) {
        // Falls back to EMPTY's directory, so a path can still be built after onDestroy.
        AudioCacheMap map = (cacheMap != null) ? cacheMap : AudioCacheMap.EMPTY;
        return new File(map.getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Kept on the uri's CacheItem; lastChangeTime moves so the next save keeps it.
     */
    public final void setResumePosition(String uri, int ms) {
        if (cacheMap != null) {
            // Recording a resume position counts as a change, so saveIfChanged will persist it.
            cacheMap.setResumePosition(uri, ms);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Handles FileDownloader's broadcasts. file is the cache-map name that startDownload stamped
     * on the download. An event is acted on when that name is currentFile or when the current map
     * already holds the URI; the separate ifs each match only one action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String file =
                    intent.getStringExtra(
                            "com.cyrevik.ahmed_alajmi.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent =
                    (file != null && file.equals(currentFile));

            if ("com.cyrevik.ahmed_alajmi.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                // Do not recheck or add to Cache, only mark as DOWNLOADING

                String fromURI =
                        intent.getStringExtra(
                                "com.cyrevik.ahmed_alajmi.extra.FROM_URI");

                if (fromURI != null
                        && fromURI.length() > 0
                        && (isCurrent
                        || cacheMap.contains(fromURI))) {
                    String targetPath =
                            intent.getStringExtra(
                                    "com.cyrevik.ahmed_alajmi.extra.TO_PATH");

                    // Change status/cache timestamp
                    cacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
                    // Tracks the URI as in flight. The set ignores a duplicate, and
                    // activeDownloads is not raised here.
                    addPendingDownload(fromURI);

                    // Broadcast downloading
                    Intent i = new Intent();
                    i.setAction(
                            "com.cyrevik.ahmed_alajmi.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.cyrevik.ahmed_alajmi.extra.FROM_URI",
                            fromURI);
                    i.putExtra("com.cyrevik.ahmed_alajmi.extra.TO_PATH",
                            targetPath);
                    localBroadcastManager.sendBroadcast(i);
                }
            }

            if ("com.cyrevik.ahmed_alajmi.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                String fromURI =
                        intent.getStringExtra(
                                "com.cyrevik.ahmed_alajmi.extra.FROM_URI");

                if (fromURI != null
                        && fromURI.length() > 0) {
                    // Only the current map's item is updated here. A download for another map is
                    // handed off below.
                    if (isCurrent
                            || cacheMap.contains(fromURI)) {
                        String targetPath =
                                intent.getStringExtra(
                                        "com.cyrevik.ahmed_alajmi.extra.TO_PATH");

                        // Change status/cache timestamp
                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra(
                                "com.cyrevik.ahmed_alajmi.extra.AUTOPLAY",
                                false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(
                                            "com.cyrevik.ahmed_alajmi.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Computed before the removal below, because removing the URI would make
                        // isPending false and the count would never be decremented.
                        boolean wasPending = (isCurrent
                                || isPending(fromURI));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast downloaded
                        broadcastDownloaded(fromURI, targetPath);

                        // Downloads running and on save cache to disk
                        if (wasPending) {
                            // A current-file download counts as tracked even if its URI was never
                            // added to pendingDownloads.
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // remove notification
                                stopForeground(true);
                            }
                        }
                    }

                    // For a map other than the current one, the downloaded state is written
                    // through AudioCacheUpdater. Its results come back to the updater receiver.
                    if (!isCurrent) {
                        String targetPath =
                                intent.getStringExtra(
                                        "com.cyrevik.ahmed_alajmi.extra.TO_PATH");
                        // The hand-off needs the map name, the URI and the path. If any one is
                        // missing, the download for that map is not recorded.
                        if (file != null && !file.isEmpty()
                                && fromURI != null && !fromURI.isEmpty()
                                && targetPath != null && !targetPath.isEmpty()) {


                            // Start not current updater
                            Intent i =
                                    new Intent(
                                            "com.cyrevik.ahmed_alajmi.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);
                            if (intent != null)
                                i.putExtras(intent.getExtras());
                            i.putExtra(
                                    "com.cyrevik.ahmed_alajmi.extra.AUDIO_CACHE_FILENAME",
                                    file);
                            i.putExtra("com.cyrevik.ahmed_alajmi.extra.KEY",
                                    fromURI);
                            i.putExtra("com.cyrevik.ahmed_alajmi.extra.PATH",
                                    targetPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, i);
                        }
                    }
                }
            }

            if ("com.cyrevik.ahmed_alajmi.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                // No broadcast, only the notification progress
                String fromURI =
                        intent.getStringExtra(
                                "com.cyrevik.ahmed_alajmi.extra.FROM_URI");
                if (fromURI != null
                        && fromURI.length() > 0
                        && (isCurrent
                        || cacheMap.contains(fromURI))) {
                    // Both counts default to 0 when the extra is missing.
                    long totalBytes =
                            intent.getLongExtra(
                                    "com.cyrevik.ahmed_alajmi.extra.PROGRESS_BYTES",
                                    0);
                    long maxBytes =
                            intent.getLongExtra(
                                    "com.cyrevik.ahmed_alajmi.extra.TOTAL_BYTES",
                                    0);

                    // Filename
                    String targetPath =
                            intent.getStringExtra(
                                    "com.cyrevik.ahmed_alajmi.extra.TO_PATH");
                    // Keeps only the last path segment for display. Example: "cache/track.mp3" has
                    // its last '/' at index 5, so the name starts at 6 and is "track.mp3". A
                    // backslash is looked for only when there is no '/'. A null path shows an
                    // empty name.
                    String fileName = "";
                    if (targetPath != null) {
                        // Extract the name
                        fileName = targetPath;
                        int targetPathEnd = targetPath.lastIndexOf('/');
                        if (targetPathEnd < 0)
                            targetPathEnd = targetPath.lastIndexOf('\\');
                        if (targetPathEnd >= 0) {
                            targetPathEnd++;
                            fileName =
                                    targetPath.substring(targetPathEnd);
                        }
                    }

                    // Update notification progress
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(fileName)
                                    .setProgress(
                                            (int) maxBytes,
                                            (int) totalBytes,
                                            false)
                                    .build();

                    // Notify
                    notificationManager.notify(
                            R.id.audio_download_notification, notification);
                }
            }

            // A cancel marks the item CANCELLED without sending an AudioCache event, then counts
            // the download off.
            if ("com.cyrevik.ahmed_alajmi.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                String fromURI =
                        intent.getStringExtra(
                                "com.cyrevik.ahmed_alajmi.extra.FROM_URI");

                if (fromURI != null
                        && fromURI.length() > 0
                        && (isCurrent
                        || cacheMap.contains(fromURI))) {
                    // Change status/cache timestamp
                    cacheMap.setStatus(fromURI, CacheItem.CacheState.CANCELLED);

                    // If tracked, stop tracking and update the download count
                    if (isCurrent || isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // remove notification
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.cyrevik.ahmed_alajmi.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                String fromURI =
                        intent.getStringExtra(
                                "com.cyrevik.ahmed_alajmi.extra.FROM_URI");
                if (fromURI != null
                        && fromURI.length() > 0
                        && (isCurrent
                        || cacheMap.contains(fromURI))) {
                    // Change status/cache timestamp
                    cacheMap.setStatus(fromURI, CacheItem.CacheState.ERROR);

                    // A non-empty message is sent together with the URI; otherwise the generic
                    // error without a file name is sent.
                    String errorMsg =
                            intent.getStringExtra(
                                    "com.cyrevik.ahmed_alajmi.extra.ERROR_MESSAGE");
                    if (errorMsg != null
                            && errorMsg.length() > 0) {
                        // Broadcasting error
                        Intent i = new Intent();
                        i.setAction(
                                "com.cyrevik.ahmed_alajmi.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.cyrevik.ahmed_alajmi.extra.ERROR_MESSAGE",
                                errorMsg);
                        i.putExtra("com.cyrevik.ahmed_alajmi.extra.FILE",
                                fromURI);
                        localBroadcastManager.sendBroadcast(i);
                    } else {
                        broadcastError();
                    }

                    // If tracked, stop tracking and update the download count
                    if (isCurrent || isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // remove notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the URI is already downloading, when an intact cached copy exists, or when
     * a download was started. Returns false when there is no map, the URI is null or empty, or
     * Storage reports unavailable.
     */
    public final boolean startDownload(
            String fromURI,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent) {
        // Returning before any change means a repeated request neither resets the status nor
        // raises activeDownloads a second time.
        if (isPending(fromURI)) {
            return true;
        }

        if (cacheMap != null
                && fromURI != null
                && fromURI.length() > 0) {
            // The cached copy is trusted only if its file still exists. A missing file falls
            // through to a new download, as does overwrite set to true.
            if (!overwrite && cacheMap.isCached(fromURI)) {
                String targetPath = cacheMap.getPath(fromURI);

                // If already there
                if (new File(targetPath).exists()) {
                    // Change status/cache timestamp
                    cacheMap.setStatus(fromURI, CacheItem.CacheState.READY);

                    Intent i = new Intent();
                    i.setAction(
                            "com.cyrevik.ahmed_alajmi.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.cyrevik.ahmed_alajmi.extra.FROM_URI",
                            fromURI);
                    i.putExtra("com.cyrevik.ahmed_alajmi.extra.TO_PATH",
                            targetPath);
                    localBroadcastManager.sendBroadcast(i);

                    return true;
                }
            }

            // Else download
            if (Storage.isAvailable()) {
                // Change status/ cache timestamp
                cacheMap.setStatus(fromURI, CacheItem.CacheState.QUEUED);

                // The directory is created if missing; the boolean result of mkdirs is not used.
                new File(cacheMap.getDirectory()).mkdirs();
                // The file name is set on the item before TO_PATH is read, so getPath returns the
                // path built from the new name.
                String targetFileName = cacheMap.makeFileName(fromURI);
                cacheMap.setFileName(fromURI, targetFileName);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.FROM_URI", fromURI);
                downloadIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.TO_PATH", cacheMap.getPath(fromURI));
                downloadIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.AUTOPLAY", autoplay);
                // Stamping currentFile lets the downloader receiver tell later whether the
                // download belongs to the current map, even if the current file has changed by
                // then.
                downloadIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cached-copy shortcut above is skipped.
                downloadIntent.putExtra("com.cyrevik.ahmed_alajmi.extra.OVERWRITE", false);
                // An HTML reply, for example an error page, is listed as unacceptable for an audio
                // download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.cyrevik.ahmed_alajmi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The count rises and the service goes foreground only for a download started here,
                // so the service stays alive while downloads run.
                activeDownloads++;
                // The service enters the foreground before the downloader starts, so it is kept
                // alive for the whole download.
                startForeground(R.id.audio_download_notification,
                        getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);

                // The URI is tracked only after the downloader has been asked to start, so
                // isPending turns true only for a started download.
                addPendingDownload(fromURI);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the map holds a cached entry for the URI, whatever happens to the file
     * afterwards. Returns false with no map, an empty URI, storage unavailable or nothing cached.
     * Deletion runs asynchronously and reports through DELETED or ERROR broadcasts.
     */
    public final boolean delete(
            String fromURI) {
        if (cacheMap != null
                && fromURI != null
                && fromURI.length() > 0) {
            if (Storage.isAvailable()) {
                if (cacheMap.isCached(fromURI)) {
                    final String targetPath = cacheMap.getPath(fromURI);

                    if (targetPath != null
                            && targetPath.length() > 0) {
                        if (new File(targetPath).exists()) {
                            // The item is reset to not downloaded and READY only after the file is
                            // really gone. If deletion fails, the item stays as it was and an
                            // error naming the path is sent.
                            new FileDeleter(result -> {
                                // If deleted
                                if (result) {
                                    cacheMap.setDownloaded(
                                            fromURI,
                                            false);
                                    cacheMap.setStatus(
                                            fromURI,
                                            CacheItem.CacheState.READY);

                                    broadcastDeleted(fromURI, targetPath);
                                } else {
                                    broadcastErrorFor(fromURI,
                                            getString(
                                                    R.string.unable_to_delete_file,
                                                    targetPath));
                                }
                            }).execute(targetPath);
                        } else {
                            // If the file is already missing, the item is reset right away without
                            // sending any event.
                            cacheMap.setDownloaded(
                                    fromURI,
                                    false);
                            cacheMap.setStatus(
                                    fromURI,
                                    CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }
        return false;
    }
}
