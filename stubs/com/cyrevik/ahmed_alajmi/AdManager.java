/*
 * Both static methods ignore their arguments and return at once, and the private constructor
 * prevents instances.
 */
package com.cyrevik.ahmed_alajmi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's side of an ad service, which is not part of this project: it shows no
 * ad, so the ad layout stays empty.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
