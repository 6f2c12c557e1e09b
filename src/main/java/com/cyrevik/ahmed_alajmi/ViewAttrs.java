package com.cyrevik.ahmed_alajmi;

/**
 * Attribute sets read by the app's custom views.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class Styleable {

        /**
         * fitMode, heightRatio, parentViewId, widthRatio: in ascending id order, as
         * obtainStyledAttributes needs, and at the indexes AspectRatioImageView reads.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
