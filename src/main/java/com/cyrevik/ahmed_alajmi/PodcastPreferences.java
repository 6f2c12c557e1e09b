/*
 * Always reports streaming as the player type; the context argument is not used.
 */
package com.cyrevik.ahmed_alajmi;

import android.content.Context;

/**
 * Player settings. There is one player kind, so no setting is stored.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
