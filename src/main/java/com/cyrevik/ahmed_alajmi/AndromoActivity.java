/*
 * Base class for the screens. onCreate calls the subclass's setContentView and then, if
 * isToolbarEnabled is true and the layout has a view with id toolbar, installs it as the support
 * action bar; setToolbarTitle relies on that bar when present. The remaining protected methods are
 * hooks with neutral defaults. ReachabilityChecker uses getParentClassNamesArray to decide whether
 * a parent screen exists.
 */
package com.cyrevik.ahmed_alajmi;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through {@link #setContentView()} and, when
 * the toolbar is enabled, the layout's toolbar as the support action bar. The other hooks are
 * overridden by the screens and have plain defaults here.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Comes after super.onCreate and before findViewById, which can only find the toolbar once
        // the content view is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    /**
     * Falls back to the activity title when no support action bar was set, as when the toolbar is
     * disabled or missing from the layout.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Called with the toolbar's swatch colors; 0xffffffff means no color.
     */
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Ignores inflater and handled and defers to the platform's onCreateOptionsMenu, which returns
     * true so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether an activity has a parent screen to go back to.
     */
    static class ReachabilityChecker {

        /**
         * True when the activity's parent classes array names a class other than its own.
         */
        boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String own = activity.getClass().getName();
            // Parent names are relative to the package: "Main" in package p is compared with
            // p.Main. The first name that is not this activity's own class counts as reachable; an
            // empty array, which the default gives, means none.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!own.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
