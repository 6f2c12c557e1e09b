package com.cyrevik.ahmed_alajmi;

/**
 *  Listener for track info requests: shows the track info dialog for the
 *  selected item, and keeps the last response on errors.
 */


final class Audio23503$16 implements
        LiveStreamInfoTask.PlaylistListener {

    /**
     *  Our enclosing object
     */
    final Audio23503 activity;

    /**
     *  Selected playlist item
     */
    final AudioItem item;

    /**
     * Class's constructor
     * @param audio23503    enclosing object
     * @param audioitem     selected playlist item
     */
    Audio23503$16(Audio23503 audio23503, AudioItem audioitem) {
        activity = audio23503;
        item = audioitem;
    }


    /**
     * Track data received: show them for the selected item.
     * @param trackInfo     track data as received
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // The item is the one captured at construction, not whatever is selected when the info
        // arrives.
        activity.showTrackInfoDialog(item, trackInfo);
    }

    /**
     * Store the last response when the result code is -3 or -1.
     * @param html             last response
     * @param connResponse     result code
     */
    @Override
    public final void onResponse(String html, int connResponse) {

        // Only codes -3 and -1 store the response. Any other code leaves lastHtml as it was, and
        // nothing else happens here.
        if(connResponse == -3 || connResponse == -1)
            activity.lastHtml = html;

    }


}
