/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio. Depending on the scale
 * bits, one side is derived from the other, or the drawable is fitted inside both limits. The
 * limits can also be capped by a fraction of a chosen ancestor's size. The constructor reads the
 * layout attributes once into final fields. onMeasure first builds a padding-free maximum box from
 * the measure specs, then shrinks it against the ancestor, and finally hands EXACTLY specs for the
 * derived sides to ImageView's own measuring.
 */
package com.mivorio.dev872461.app995822;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean scaleWidth;
    private final boolean scaleHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);

        // scale is a bit set. Bit 1 derives height from the available width, bit 2 derives
        // width from the available height, and both fit the drawable inside both limits.
        scaleWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_scale, 0) & 1) == 1;
        scaleHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_scale, 0) & 2) == 2;
        // NO_ID means no ancestor cap is configured.
        parentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1.0, and when both stay at 1.0 the ancestor search below is
        // skipped even if parentId is set.
        widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // getSize ignores the spec mode, so the size is taken as the limit even under AT_MOST or
        // UNSPECIFIED.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Start with the maximum we can use
        double maxWidth = widthSize - paddingWidth;
        double maxHeight = heightSize - paddingHeight;

        // Limit the size to a fraction of the ancestor with the configured id
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) getParent();

            // Walks upward from the direct parent and stops at the first ancestor with a matching
            // id, or when the parent chain leaves the View hierarchy.
            while (parent != null) {
                if (parent.getId() == parentId) {
                    final ViewGroup.LayoutParams params = parent.getLayoutParams();

                    if (params != null) {
                        double maxParentWidth;
                        double maxParentHeight;

                        // A fixed layout size wins. MATCH_PARENT and WRAP_CONTENT are negative, so
                        // they fall back to the ancestor's last measured size, which can still be
                        // 0. Example: width 400, widthRatio 0.5, padding 20 gives 400*0.5-20 =
                        // 180.
                        if (params.width > 0) {
                            maxParentWidth = params.width * widthRatio - paddingWidth;
                        }
                        else {
                            maxParentWidth = parent.getMeasuredWidth() * widthRatio - paddingWidth;
                        }

                        if (params.height > 0) {
                            maxParentHeight = params.height * heightRatio - paddingHeight;
                        }
                        else {
                            maxParentHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
                        }

                        // The cap only ever tightens the limit, and only when it is positive, so
                        // an unmeasured ancestor leaves the spec limit in place.
                        if (maxParentWidth > 0 && maxWidth > maxParentWidth) {
                            maxWidth = maxParentWidth;
                        }
                        if (maxParentHeight > 0 && maxHeight > maxParentHeight) {
                            maxHeight = maxParentHeight;
                        }
                    }
                    // Only the first matching ancestor is used, even when its layout params are
                    // null.
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null)
        {
            // The smaller of the two scale factors is used so the drawable fits inside both
            // limits. Example: a 300x200 box with a 100x100 drawable gives factors 3 and 2, so 2
            // is used and the result is 200x200 plus padding. Math.abs turns a negative limit
            // (padding larger than the spec) positive.
            if (scaleWidth && scaleHeight)
            {
                int intrinsicWidth = d.getIntrinsicWidth();
                int intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicWidth > 0 && intrinsicHeight > 0)
                {
                    double scaleFactor = Math.abs(maxWidth / intrinsicWidth);
                    scaleFactor = Math.min(scaleFactor, Math.abs(maxHeight / intrinsicHeight));

                    // Adding 0.5 before the int cast rounds non-negative sizes half up, and the
                    // padding is added back after scaling.
                    int measuredWidth = (int)(intrinsicWidth * scaleFactor + 0.5) + paddingWidth;
                    int measuredHeight = (int)(intrinsicHeight * scaleFactor + 0.5) + paddingHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    // Drawables without an intrinsic size report a non-positive value, so
                    // ImageView measures them with the original specs.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (scaleWidth)
            {
                int intrinsicWidth = d.getIntrinsicWidth();
                int intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicWidth > 0)
                {
                    // Height follows width times the drawable's height/width. Example: maxWidth
                    // 300 with a 600x400 drawable gives 200. The width spec is passed on
                    // unchanged, so ImageView still decides the final width.
                    double desiredHeight = maxWidth * intrinsicHeight / intrinsicWidth;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(desiredHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (scaleHeight)
            {
                int intrinsicWidth = d.getIntrinsicWidth();
                int intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight > 0)
                {
                    // Mirrors the width case: width follows height times width/height, and the
                    // height spec is passed on unchanged.
                    double desiredWidth = maxHeight * intrinsicWidth / intrinsicHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(desiredWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // Neither scale bit is set, so the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
