package com.cyrevik.ahmed_alajmi;

/**
 * Shows the track info dialog with only the selected item's own
 * title and description.
 *
 */


final class Audio23503$18 implements Runnable {

    /**
     * Our enclosing object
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
    Audio23503$18(Audio23503 audio23503, AudioItem audioitem) {
        activity = audio23503;
        item = audioitem;
    }


    /**
     * Refresh playlist view and display the track info dialog.
     * @see Runnable
     */
    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.stopTitleBlink();

        activity.refreshPlaylistView();

        /*
         * Save wished info
         */

        activity.trackInfoTitle = item.title;
        // Clearing these keeps values from a previously shown track out of dialog 2. The dialog
        // then shows only the item's own title and description.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateRefreshItem();

        /*
         * Display what is known
         */

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
