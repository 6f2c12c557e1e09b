/*
 * An immutable value, since every field is final, built from a status page's figures or from
 * TrackInfoTask.readMetadata.
 */
package com.cyrevik.ahmed_alajmi;

/**
 * What is known of a track: the figures of a SHOUTCAST status page (for a live stream) or the
 * title and bitrate read from the file's metadata.
 */

public class TrackInfo {

    /**
     * The one instance that stands for "no info": callers compare against it by identity.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * readMetadata always passes 0 for the five listener and status figures; only bitrate and
     * title come from the file.
     */
    public final int currentListeners;
    /** Server status: 0 offline, anything else online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * The arguments follow the order of the seven figures on a SHOUTCAST /7.html page.
     */
    public TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                     int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title becomes "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * Always the same instance, so info == TrackInfo.empty() tells a failed read apart from a real
     * result whose figures are also all zero.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * @return the song title, "" when unknown (never null)
     */
    public String getSongTitle() {
        return songTitle;
    }
}
