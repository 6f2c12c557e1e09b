/*
 * Robolectric tests for the app's custom views and its Glide setup. A shared helper builds an
 * AspectRatioImageView from positional XML attributes, gives it a 200x100 bitmap and measures it,
 * so each size check follows from that 2:1 ratio and the given specs. The ancestor test nests the
 * view under a sized FrameLayout whose ID the view looks up. The other tests start Audio23503 to
 * check that its playlist RecyclerView drops its adapter on removal, and start Glide to read the
 * decode format it was set up with.
 */
package com.cyrevik.ahmed_alajmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private static final int EXACTLY = View.MeasureSpec.EXACTLY;
    private static final int AT_MOST = View.MeasureSpec.AT_MOST;

    /** A view from XML attributes, showing a 200x100 drawable, measured with the given specs. */
    private static AspectRatioImageView measure(ViewGroup parent, int w, int wMode, int h, int hMode, String... attrs) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // The attrs varargs are matched by position to this order, and a null entry leaves that
        // attribute unset, so callers pass null to skip heightRatio or widthRatio.
        int[] ids = {R.attr.fitMode, R.attr.heightRatio, R.attr.parentViewId, R.attr.widthRatio};
        for (int i = 0; i < attrs.length; i++) {
            if (attrs[i] != null) {
                builder.addAttribute(ids[i], attrs[i]);
            }
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), builder.build());
        // The 200x100 bitmap fixes a 2:1 width-to-height ratio that every expected size below is
        // derived from.
        view.setImageDrawable(new BitmapDrawable(null, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // The view is added before it is measured, so its ancestor chain already exists when the
        // measure pass looks for parentViewId.
        if (parent != null) {
            parent.addView(view);
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(w, wMode), View.MeasureSpec.makeMeasureSpec(h, hMode));
        return view;
    }

    @Test
    public void aspectRatioImageViewMeasuresFromTheDrawablesRatio() {
        // With fitMode 1 the exact width of 300 is kept and the height follows the ratio: 300 / 2
        // = 150, within the 1000 limit.
        AspectRatioImageView view = measure(null, 300, EXACTLY, 1000, AT_MOST, "1");
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // With fitMode 2 the exact height of 100 is kept and the width follows: 100 * 2 = 200.
        view = measure(null, 1000, AT_MOST, 100, EXACTLY, "2");
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // With fitMode 3 both sides are limits; 100 wide gives 50 high, which fits under the 100
        // height limit.
        view = measure(null, 100, AT_MOST, 100, AT_MOST, "3");
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());

        // No flag: a plain ImageView.
        view = measure(null, 70, EXACTLY, 90, EXACTLY, "0");
        assertEquals(70, view.getMeasuredWidth());
        assertEquals(90, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewLimitsTheSpaceToTheAncestorsFraction() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.music_controls);
        // The ancestor is never measured, so the 400x600 size reaches the view only through these
        // layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 600));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);

        // Half of the ancestor's 400 px leaves 200 px of width, so the height is 100.
        AspectRatioImageView view = measure(parent, 800, EXACTLY, 1000, AT_MOST,
                "1", null, "@com.cyrevik.ahmed_alajmi:id/music_controls", "0.5");
        assertEquals(100, view.getMeasuredHeight());

        // A quarter of the ancestor's 600 px height leaves 150 px, so the width is 300.
        view = measure(parent, 1000, AT_MOST, 500, EXACTLY,
                "2", "0.25", "@com.cyrevik.ahmed_alajmi:id/music_controls", null);
        assertEquals(300, view.getMeasuredWidth());

        // An ID that no ancestor up to the window's root has leaves the space as the specs give it.
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        // Attaching the root to an activity's window gives the ancestor search a real top to stop
        // at.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(root);
        view = measure(root, 800, EXACTLY, 1000, AT_MOST,
                "1", null, "@com.cyrevik.ahmed_alajmi:id/recycler", "0.5");
        // Without a matching ancestor the 800 px exact width stands, so the height is 800 / 2 =
        // 400.
        assertEquals(400, view.getMeasuredHeight());
    }

    @Test
    public void playlistViewDropsItsAdapterWhenDetached() {
        AppHost host = new AppHost();
        Audio23503 screen = Robolectric.buildActivity(Audio23503.class).setup().get();
        host.runStartedServices();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(DetachingRecyclerView.class, list.getClass());
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideStartsWithTheModuleFromTheManifest() {
        try {
            Glide glide = Glide.get(RuntimeEnvironment.getApplication());
            assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
        } finally {
            // The singleton is torn down in finally so later tests start a fresh Glide even when
            // the assertion fails.
            ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        }
    }
}
