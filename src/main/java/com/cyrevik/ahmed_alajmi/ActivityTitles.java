/*
 * Looks up an activity's title by index in a string array resource, returning an empty string for
 * a negative or too large index instead of throwing.
 */
package com.cyrevik.ahmed_alajmi;

import android.content.Context;

/**
 * Activity titles, kept in R.array.activity_000_titles in the order of activity_000_classes.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title at index, or "" when the index names no entry.
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return "";
    }
}
