/*
 * Robolectric tests that check how AspectRatioImageView measures itself under its adjust,
 * ratioViewId and widthRatio attributes, that the Audio485988 screen's list is a
 * DetachingRecyclerView whose adapter is cleared once the activity is destroyed, and that the
 * app's Glide instance prefers ARGB_8888 decoding. The three measuring cases share one helper. It
 * puts a view holding a 200x100 drawable inside two nested FrameLayouts, the outer one 400 wide
 * and carrying the given id, then measures it with exactly 300 of width and at most 300 of height.
 */
package com.ixlelix.lagunikeardilaoffline;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** AspectRatioImageView's attributes, the screen's detaching list and Glide's module. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /** Both adjust flags set, given 300x300 of room with a 200x100 drawable; shown in window's content when given. */
    private static AspectRatioImageView measured(AttributeSet attrs, int padding, int parentId, Activity window) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.setPadding(padding, 0, 0, 0);
        // The id and the 400 width go on the outer layout, not the direct parent, so a lookup by
        // id has to walk past the immediate parent to find them.
        FrameLayout ancestor = new FrameLayout(view.getContext()), parent = new FrameLayout(view.getContext());
        ancestor.setId(parentId);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        ancestor.addView(parent);
        parent.addView(view);
        if (window != null) {
            window.setContentView(ancestor);
        }
        // Width is EXACTLY 300 but height only AT_MOST 300, which leaves the height free to follow
        // the drawable's 2:1 shape.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void adjustsToTheDrawableWithinItsRoom() {
        AspectRatioImageView view = measured(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").build(), 0, R.id.recycler, null);
        // With 300 of width and a 2:1 drawable, the height comes to 300 / 2 = 150, under the 300
        // cap.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void namedAncestorCapsTheWidth() {
        AspectRatioImageView view = measured(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.ratioViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build(), 20, R.id.recycler, null);
        // 400 * 0.5 - 20 of padding leaves 180 for the drawable, which keeps its shape
        assertEquals(180 + 20, view.getMeasuredWidth());
        // The height follows only the 180 drawable part, 180 / 2 = 90, since the padding sits on
        // the left side alone.
        assertEquals(90, view.getMeasuredHeight());
    }

    @Test
    public void ancestorNotFoundUpToTheWindowRootLeavesTheSizeUncapped() {
        // A real activity gives the tree a window root, so the @id/scrollview lookup can climb to
        // the top. Only @id/recycler exists there, so the ratio is never applied and the sizes
        // equal the uncapped case.
        Activity window = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = measured(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.ratioViewId, "@id/scrollview")
                .addAttribute(R.attr.widthRatio, "0.5").build(), 0, R.id.recycler, window);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void destroyedScreenDropsItsListAdapter() {
        Host host = new Host();
        ActivityController<Audio485988> screen = Robolectric.buildActivity(Audio485988.class).setup();
        host.settle();
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());
        // The lifecycle runs through pause and stop before destroy, and the list reference taken
        // before is checked after it.
        screen.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void glideDecodesArgb8888() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is called by name through ReflectionHelpers, so a renamed method fails
        // only when the test runs.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
