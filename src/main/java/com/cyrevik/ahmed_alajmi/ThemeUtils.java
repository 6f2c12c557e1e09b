/*
 * Reads attributes through the context's current theme, resolving references, and returns raw ids
 * or colors with a fallback for unset attributes.
 */
package com.cyrevik.ahmed_alajmi;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colors and resources from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute points at; 0 when it is unset.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references, so an attribute that points at
        // another attribute still yields the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context createThemedContext(Context context, int themeRes) {
        // The theme is layered over the context's own theme, so attributes it does not set still
        // come from the base theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryColor(Context context) {
        // A theme without colorPrimary gives 0, which as an ARGB color is fully transparent.
        return resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * The theme's accent color, or the fallback when the theme has none.
     */
    static int getSecondaryColor(Context context, int fallback) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)) {
            // value.data holds the packed ARGB color when the attribute resolves to a color value.
            return value.data;
        }
        return fallback;
    }

    /**
     * The color of the theme attribute; 0 when it is unset.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        return 0;
    }
}
