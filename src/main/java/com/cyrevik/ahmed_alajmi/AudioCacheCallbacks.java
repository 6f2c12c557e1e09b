/*
 * Contract between the cache service and its clients. It offers per-file setters for the download
 * flag, progress and state, download and delete requests by source uri, and lookups of an item,
 * its cached state and its local path. StatusListener is how a cache map reports state changes
 * back.
 */
package com.cyrevik.ahmed_alajmi;

import android.app.PendingIntent;

/**
 * What a cache of downloaded audio offers its clients. Implemented by AudioCacheService.
 */
public interface AudioCacheCallbacks {

    /**
     * Told of every status set on an item of a cache map.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState status);
    }

    void setDownloaded(String file, boolean force);

    void setProgress(String file, int max);

    void setStatus(String file, CacheItem.CacheState status);

    boolean download(String fromURI);

    boolean startDownload(String fromURI, boolean overwrite, boolean autoplay,
                          PendingIntent autoplayIntent);

    boolean delete(String fromURI);

    CacheItem getItem(String file);

    boolean contains(String file);

    boolean isCached(String file);

    String getPath(String file);
}
