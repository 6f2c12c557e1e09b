/*
 * Lists each stage of loading, expanding and saving a playlist, with separate error and cancelled
 * outcomes for the stages.
 */
package com.cyrevik.ahmed_alajmi;

/**
 * Status of Audio23503_PlaylistManager, stored by name in SharedPreferences and sent by name in
 * its broadcasts, so renaming a constant breaks values already saved.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
