package com.mivorio.dev872461.app995822;

/**
 * Attribute arrays of the app's custom views, handed on from the ones aapt generates in R.
 */
public class ViewAttrs {

    public static class Styleable {
        // Indexes: 0 scale flags, 1 height ratio, 2 ancestor id, 3 width ratio (res/values/attrs_views.xml).
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
