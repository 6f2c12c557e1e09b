package com.cyrevik.ahmed_alajmi;

import android.widget.Toast;

/**
 * Reports that track info could not be retrieved.
 *
 */


final class Audio23503$19 implements Runnable {

    /**
     * The enclosing object
     */
    final Audio23503 activity;


    /**
     * Class's constructor 
     * @param audio23503    enclosing object
     */
    Audio23503$19(Audio23503 audio23503) {
        activity = audio23503;
    }

    /**
     * Remove the progress dialog and show an error toast.
     * @see Runnable
     */
    @Override
    public final void run() {

        activity.removeDialog(3);

        // No track info field on the activity is changed.
        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
