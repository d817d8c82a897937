/*
 * Tests four custom views by building them from Robolectric attribute sets and checking a visible
 * effect of each one: measured size, color filter, restored visibility, and recorded texture
 * limits with the draw flag.
 */
package com.mivorio.dev641155.app653382;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatioWithinTheAncestorsShare() {
        // Both dimensions can be adjusted; the size is capped at half of the ancestor whose id is
        // android:id/content.
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        // The outer FrameLayout only gives the ancestor its 400x300 layout params; the ancestor
        // itself is never measured or laid out.
        new FrameLayout(context).addView(ancestor, new FrameLayout.LayoutParams(400, 300));
        ancestor.addView(view);

        // The 1000x1000 box is capped to 200x150 by the ancestor's half; a 2:1 image fits as 200x100.
        int spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        // The cap is 400*0.5 by 300*0.5, which is 200x150. A 100x50 drawable has a 2:1 ratio, so
        // width limits it: 200 wide gives 200/2 = 100 high.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintFollowsTheDrawableState() {
        TintableImageView view = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_dark")
                .build());
        // Expected colors come from the same list, looked up with the view's current drawable
        // state.
        ColorStateList tint = context.getColorStateList(android.R.color.primary_text_dark);
        int enabled = tint.getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // Disabling changes the drawable state, and the filter must follow it without any further
        // call.
        view.setEnabled(false);
        int disabled = tint.getColorForState(view.getDrawableState(), 0);
        // Guards the test: if both states gave the same color, the next assertion would prove
        // nothing.
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelVisibilitySurvivesSavedState() {
        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "500").build());
        // Hierarchy state is stored under the view's id, so the restored panel must use the same
        // id.
        panel.setId(android.R.id.content);
        panel.setVisibility(View.GONE);
        SparseArray<Parcelable> state = new SparseArray<>();
        panel.saveHierarchyState(state);

        // Built without attributes, so GONE can only come from the saved state.
        SlidingPanel restored = new SlidingPanel(context, null);
        restored.setId(android.R.id.content);
        restored.restoreHierarchyState(state);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheHardwareCanvasLimitsOnce() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        // This Canvas reports hardware acceleration and fixed 4096 by 2048 limits without any real
        // GPU.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        // The limits end up in TextureLimits' static fields, where other code can read them
        // without a reference to the layout.
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        // willNotDraw makes the framework skip onDraw on later frames, so the limits are recorded
        // only from the first draw.
        assertTrue(layout.willNotDraw());
    }
}
