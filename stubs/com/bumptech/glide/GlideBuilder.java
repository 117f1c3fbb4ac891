// Stand-in for Glide's com.bumptech.glide.GlideBuilder as the obfuscated build sees it: a public field g
// holding the decode format (the served Glide 3 keeps it private and sets it with setDecodeFormat).
// Holds just the member GlideConfiguration uses.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    /** The decode format the bitmaps are decoded with. */
    public DecodeFormat g;
}
