/*
 * Checks AspectRatioImageView's measuring against hand-worked numbers. Each test builds a view
 * with widthRatio 0.5, heightRatio 0.25 and a sized drawable, measures it under chosen specs, and
 * compares the result as WxH text. The cases cover each scale flag, padding, an ancestor cap, a
 * parent id that matches no ancestor, and a drawable without an intrinsic size.
 */
package com.mivorio.dev872461.app995822;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Defaults the parent id to the content id, which only the ancestor test actually provides;
     * elsewhere no ancestor carries it.
     */
    private AspectRatioImageView view(String scale, Drawable drawable) {
        return view(scale, "@android:id/content", drawable);
    }

    private AspectRatioImageView view(String scale, String parentId, Drawable drawable) {
        AspectRatioImageView view = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.scale, scale)
                        .addAttribute(R.attr.parentId, parentId)
                        .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.25").build());
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * A GradientDrawable reports the size set here as its intrinsic size.
     */
    private static Drawable sized(int width, int height) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(width, height);
        return drawable;
    }

    /**
     * Returns the measured size as text, so a mismatch shows both dimensions at once.
     */
    private static String measure(ImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    /**
     * At the smaller scale of 1.2, the 200x100 drawable becomes 240x120, which fits inside both
     * AT_MOST limits.
     */
    @Test
    public void bothFlagsFitTheDrawableInsideBothLimits() {
        // 300/200 = 1.5 across, 120/100 = 1.2 down: the smaller scale wins.
        assertEquals("240x120", measure(view("width|height", sized(200, 100)),
                makeMeasureSpec(300, AT_MOST), makeMeasureSpec(120, AT_MOST)));
    }

    @Test
    public void widthOnlyDerivesTheHeightFromTheWidthInsidePadding() {
        AspectRatioImageView view = view("width", sized(200, 100));
        // Padding counts outside the content: 320 minus 20 leaves 300, giving a scale of 1.5 and a
        // height of 150, plus 20 for 170.
        view.setPadding(10, 10, 10, 10);
        assertEquals("320x170", measure(view, makeMeasureSpec(320, EXACTLY), makeMeasureSpec(0, UNSPECIFIED)));
    }

    @Test
    public void heightOnlyDerivesTheWidthFromTheHeight() {
        // The height is exact at 150, which is a scale of 1.5 over 100, so the width becomes 300;
        // the unspecified width sets no limit.
        assertEquals("300x150", measure(view("height", sized(200, 100)),
                makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(150, EXACTLY)));
    }

    @Test
    public void nearestAncestorWithTheIdCapsAtItsRatio() {
        FrameLayout content = new FrameLayout(context);
        content.setId(android.R.id.content);
        content.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        FrameLayout inner = new FrameLayout(context);
        // The extra frame means the cap must come from an ancestor above the direct parent.
        content.addView(inner);
        AspectRatioImageView view = view("width|height", sized(200, 100));
        inner.addView(view);
        // Caps of 200 (400 * 0.5) across and 75 (300 * 0.25) down instead of the 1000x1000 offered.
        assertEquals("150x75", measure(view, makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(1000, AT_MOST)));
    }

    @Test
    public void parentIdNamingNoAncestorLeavesTheSizeUncappedInAWindow() {
        // A real activity window is needed so that the view is attached and measured by a full
        // layout pass.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        // The frame has no id, so android:id/title matches none of the view's ancestors.
        AspectRatioImageView view = view("width|height", "@android:id/title", sized(200, 100));
        frame.addView(view);
        activity.setContentView(frame, new ViewGroup.LayoutParams(300, 200));
        // Idling the main looper runs the pending layout pass that measures the view.
        shadowOf(Looper.getMainLooper()).idle();
        // The walk up ends at the window's root without a cap: 300/200 = 1.5 across, 200/100 = 2 down.
        assertEquals("300x150", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void drawableWithoutIntrinsicSizeGetsImageViewMeasuring() {
        // ColorDrawable has no intrinsic size, so the expected size comes from a plain ImageView
        // measured under the same specs.
        int widthSpec = makeMeasureSpec(300, AT_MOST);
        int heightSpec = makeMeasureSpec(200, EXACTLY);
        ImageView plain = new ImageView(context);
        plain.setImageDrawable(new ColorDrawable());
        String expected = measure(plain, widthSpec, heightSpec);
        for (String scale : new String[] {"width", "height", "width|height"}) {
            // Each scale setting, named in the failure message, must match that plain size.
            assertEquals(scale, expected, measure(view(scale, new ColorDrawable()), widthSpec, heightSpec));
        }
    }
}
