/*
 * Static theme lookups. obtainStyle opens a style's text colours, and one getter then reads a
 * colour and recycles the array; the attribute helpers resolve against the context's current
 * theme.
 */
package com.mivorio.dev872461.app995822;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme lookups for the audio screens' control strip: the toolbar theme's text colours and the
 * activity theme's colour attributes.
 */
public final class ThemeUtils {
    /**
     * Read from a style by obtainStyle; sorted, as obtainStyledAttributes needs.
     */
    private static final int[] TEXT_COLOR_ATTRS = {android.R.attr.textColorPrimary,
            android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme refers to, such as the style named by
     * toolbar_theme; 0 when the theme does not set it.
     */
    public static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a reference that points to another reference is followed to the
        // final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The text colours of a style, for getPrimaryColor and getSecondaryColor, which recycle it.
     */
    public static TypedArray obtainStyle(Context context, int styleRes) {
        // The returned array must go to exactly one of the two getters, since each recycles it and
        // a recycled array cannot be read again.
        return context.obtainStyledAttributes(styleRes, TEXT_COLOR_ATTRS);
    }

    /**
     * The style's primary text colour, black when it sets none.
     */
    public static int getPrimaryColor(TypedArray style) {
        // Index 0 is textColorPrimary, by its place in TEXT_COLOR_ATTRS.
        int color = style.getColor(0, Color.BLACK);
        style.recycle();
        return color;
    }

    /**
     * The style's secondary text colour, or fallback when it sets none.
     */
    public static int getSecondaryColor(TypedArray style, int fallback) {
        // Index 1 is textColorSecondary.
        int color = style.getColor(1, fallback);
        style.recycle();
        return color;
    }

    /**
     * The colour a colour attribute of the context's theme holds, such as colorPrimary.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The resolve result is not checked; data holds the colour only when the attribute
        // resolves to a colour value.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
