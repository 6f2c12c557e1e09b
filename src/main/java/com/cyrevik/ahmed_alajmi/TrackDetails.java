/*
 * A plain holder with public fields and no logic; every field starts as null.
 */
package com.cyrevik.ahmed_alajmi;

/**
 * A track's artist, album and year, as shown in the track info dialog.
 */

public class TrackDetails {
    public String artist;
    public String album;
    public String year;
}
