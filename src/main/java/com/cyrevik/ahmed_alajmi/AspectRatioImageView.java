package com.cyrevik.ahmed_alajmi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 *  A subclass of {@link ImageView} that can compute one of its dimensions
 *  from the other one, following the aspect ratio of the drawable it is
 *  rendering, or fit that drawable inside the available width and height.
 *
 *  The available space may be limited to a fraction of the width and height
 *  of an ancestor view, chosen by its ID.
 *
 *  If no resize flag is set, or the drawable is missing or has no usable
 *  intrinsic size, the measure specifications are handed to
 *  {@link ImageView} unchanged.
 */

public class AspectRatioImageView extends ImageView {

    /**
     *  Flags for ImageView scaling variants; both enabled fit the drawable
     *  inside the available width and height
     */
    private final boolean fitHeightToWidth;
    private final boolean fitWidthToHeight;
    private final double widthRatio;
    private final double heightRatio;

    /**
     *  ID of the ancestor view used as 'anchor' for scaling
     */
    private final int parentViewId;


    /**
     *  AspectRatioImageView's constructor. Delegates to the three-argument one
     *  with no default style.
     *
     *  @param context  context for view creation
     *
     *  @param attrs    attributes for view creation
     */

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     *  AspectRatioImageView's constructor. Parent's one is called, then
     *  scaling values are loaded from the view's styled attributes.
     *
     *  @param context  context for view creation
     *
     *  @param attrs    attributes for view creation
     *
     *  @param defStyle default style for this view
     *
     */

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Read values for scaling

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The flag is a bit set: 1, 2, or 3 for both.
        int resizeFlag = a.getInt(R.styleable.AspectRatioImageView_fitMode, 0);
        fitWidthToHeight = (resizeFlag & 1) == 1;   // compute height from the available width
        fitHeightToWidth = (resizeFlag & 2) == 2;   // compute width from the available height
        // ID of the ancestor view limiting the available space; NO_ID means no ancestor, and
        // onMeasure then skips the ancestor lookup.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);     // fraction of the ancestor's width
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);   // fraction of the ancestor's height

        // The TypedArray must be recycled once read; every value is copied into a final field
        // before this call.
        a.recycle();
    }

    /**
     * Adjusts the ImageView's dimensions to the drawable's aspect ratio.
     *
     * The available size is the measure specification's size minus padding,
     * possibly reduced to a fraction of the size of the ancestor view whose ID
     * is parentViewId (only if a ratio other than 1 is set).
     *
     * If both flags are set, the drawable's intrinsic size is scaled to fit
     * the available width and height; if only one is set, the other
     * dimension is computed from the available one and the drawable's aspect
     * ratio. The computed dimension is measured as EXACTLY.
     *
     * @param widthMeasureSpec     from superclass's implementation
     *
     * @param heightMeasureSpec    from superclass's implementation
     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int padH = getPaddingLeft() + getPaddingRight();
        final int padV = getPaddingTop() + getPaddingBottom();

        double width, height;


        // The available content width and height in pixels. They go negative when padding
        // exceeds the spec size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - padH;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - padV;

        // The ancestor is looked up only when an ID is set and at least one fraction differs from
        // 1.
        if (parentViewId != View.NO_ID
                && (widthRatio != 1 || heightRatio != 1)) {


            View parentView = (View) getParent();

            // Walks up to the nearest ancestor with that ID. If none matches, the available size
            // stays as computed from the specs.
            while (parentView != null) {

                if (parentView.getId() != parentViewId) {
                    // The window root's parent is no View; the walk ends there.
                    parentView = parentView.getParent() instanceof View
                            ? (View) parentView.getParent() : null;
                    continue;
                }

                final ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();

                if (layoutParams != null) { 
                    // A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT are
                    // negative, so the ancestor's measured width is used instead. Example: 1000 px
                    // measured, widthRatio 0.5 and padH 20 give 480.
                    width = (layoutParams.width > 0 ?
                            layoutParams.width : parentView.getMeasuredWidth()) * widthRatio - padH;
                    height = layoutParams.height > 0 ?
                            layoutParams.height * heightRatio - padV :
                                parentView.getMeasuredHeight() * heightRatio - padV;
                                

                            // The limit can only shrink the available size. A non-positive limit,
                            // such as from an ancestor not yet measured, is ignored.
                            if (width > 0 && availableWidth > width)
                                availableWidth = width;
                            if (height > 0 && availableHeight > height)
                                availableHeight = height;
                }

                // Stops at the first match, even when that ancestor has no layout params.
                break;
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {

            if (fitWidthToHeight && fitHeightToWidth) {

                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();

                // Without a usable intrinsic size the aspect ratio is undefined, so ImageView
                // measures as usual; the single-flag branches below do the same.
                if (width <= 0 || height <= 0) {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // The smaller scale makes both dimensions fit. Example: a 200x100 drawable in a
                // 100x100 space gives min(0.5, 1.0) = 0.5, so 100x50 plus padding.
                final double ratio = Math.min(
                        Math.abs(availableWidth / width), Math.abs(availableHeight / height));

                width *= ratio;
                height *= ratio;

                width += 0.5;   // Will convert into int
                width += padH;  // Take side paddings into account

                height += 0.5;  // Will convert into int
                height += padV; // Take top/bottom paddings into account

                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY));

            } else if (fitWidthToHeight) {

                width = drawable.getIntrinsicWidth();

                if (width <= 0) {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Example: availableWidth 300 and a 200x100 drawable give 150 + 0.5, truncated to 150,
                // plus padV. The width spec's mode is not checked, so a spec of size 0 gives a
                // content height of 0.
                height =
                        availableWidth * drawable.getIntrinsicHeight() / width;


                height += 0.5; // Will convert into int
                height += padV;         // Take top/bottom paddings into account

                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY));

            } else if (fitHeightToWidth) {

                height = drawable.getIntrinsicHeight();

                if (height <= 0) {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Only the width becomes EXACTLY; the height spec passes through unchanged.
                // Example: availableHeight 100 with a 200x100 drawable gives a content width of 200.
                width =
                        availableHeight * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();

                width += 0.5;   // Will convert into int
                width += padH;  // Take side paddings into account

                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.EXACTLY), heightMeasureSpec);

            } else {
                // No resize flag: measure as a plain ImageView

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {

            // No drawable: measure as a plain ImageView

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
