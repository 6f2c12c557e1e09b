/*
 * Hands its adapter back as null whenever the list leaves its window, so a detached list keeps no
 * adapter and no item views bound to it.
 */
package com.cyrevik.ahmed_alajmi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that detaches its adapter when it is detached from the window.
 */

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // With true, the current item views are removed and recycled. Nothing restores the adapter
        // on reattach, so code that reattaches this view must set an adapter again.
        swapAdapter(null, true);
    }
}
