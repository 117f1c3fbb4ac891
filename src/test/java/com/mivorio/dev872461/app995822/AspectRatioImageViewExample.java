/*
 * Prints, rather than asserts, how AspectRatioImageView sizes a 2:1 drawable under three scale
 * settings. Each case builds a fresh view from attributes and puts it in a FrameLayout that
 * carries the content id. It then runs one measure and layout pass at 400x300.
 */
package com.mivorio.dev872461.app995822;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example (README): lays out AspectRatioImageView with a 200x100 drawable in a 400x300 content frame
 * and prints its measured size. Run: mvn -B -q test -Dtest=AspectRatioImageViewExample
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewExample {

    @Test
    public void printMeasuredSizes() {
        // MATCH_PARENT gives the view an exact 400 across and leaves its height to wrap within
        // 300.
        show("width-bound (scale=width, 400 wide)", "width", null, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // A fixed 150 gives an exact height, while the width may be anything up to 400.
        show("height-bound (scale=height, 150 high)", "height", null, LayoutParams.WRAP_CONTENT, 150);
        // Both sides wrap, so each is bounded only by the frame and by the ratio caps.
        show("ancestor-capped (scale=width|height, half the content frame)", "width|height", "0.5",
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private static void show(String label, String scale, String ratio, int width, int height) {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.scale, scale);
        if (ratio != null) {
            // The parent id names the frame built below, so the view finds it among its ancestors,
            // and one ratio serves both sides.
            attrs.addAttribute(R.attr.parentId, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);

        FrameLayout content = new FrameLayout(context);
        content.setId(android.R.id.content);
        content.setLayoutParams(new LayoutParams(400, 300));
        content.addView(view, new FrameLayout.LayoutParams(width, height));
        content.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // Layout follows measure, so the frame and the view end up placed as in a real window
        // pass.
        content.layout(0, 0, 400, 300);
        // The measured sizes are printed, so nothing here fails when they change.
        System.out.println(label + ": " + view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }
}
