// Stand-in for Glide's com.bumptech.glide.load.DecodeFormat, paired with the GlideBuilder stand-in.
// Holds just the constant GlideConfiguration uses.
package com.bumptech.glide.load;

public enum DecodeFormat {
    /** Bitmaps are decoded as ARGB_8888 where the image allows. */
    PREFER_ARGB_8888
}
