/*
 * A fixed answer: isDownloadAllowed returns true on every call.
 */
package com.cyrevik.ahmed_alajmi;

/**
 * The app's download setting.
 */
public final class DownloadSettings {

    private DownloadSettings() {
    }

    /**
     * Downloads are on in this app.
     */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
