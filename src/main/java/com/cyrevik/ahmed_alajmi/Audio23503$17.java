package com.cyrevik.ahmed_alajmi;

/**
 *  Callback method called when track info retrieval is completed.
 */


final class Audio23503$17 implements
        DialogCallback {

    /**
     * The enclosing object
     */
    final Audio23503 activity;
    
    /**
     * Selected playlist item
     */
    final AudioItem item;

    /**
     * Class's constructor 
     * @param audio23503    enclosing object
     * @param audioitem     selected playlist item
     */
    Audio23503$17(Audio23503 audio23503, AudioItem audioitem) {
        activity = audio23503;
        item = audioitem;
    }


    /**
     *  Called when track info retrieval is completed: stores the retrieved
     *  data, refreshes the playlist view and shows the track info dialog.
     *  @param trackDetails    track data retrieved; null if unable to fetch them
     */
    @Override
    public final void onResult(TrackDetails trackDetails) {
        // Dialog 3 is removed and the title blink stopped first, whether or not details arrived.
        activity.removeDialog(3);

        activity.stopTitleBlink();

        /*
         * Save wished info
         */

        activity.trackInfoTitle = item.title;

        // Every field is reassigned on both branches, so nothing from a previously shown item
        // reaches dialog 2. A null result leaves only the title and description.
        if (trackDetails != null) {
            activity.trackInfoArtist = trackDetails.artist;
            activity.trackInfoAlbum = trackDetails.album;
            activity.trackInfoYear = trackDetails.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateRefreshItem();

        /*
         * Refresh current playlist's view
         */

        activity.showingTrackInfo = true;
        activity.refreshPlaylistView();

        /*
         * Display what was retrieved
         */

        activity.showDialog(2);
    }
}
