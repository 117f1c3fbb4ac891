// Stand-in for Glide's com.bumptech.glide.d.a, the obfuscated name of its module interface (the served
// Glide 3 calls it com.bumptech.glide.module.GlideModule, with applyOptions(Context, GlideBuilder)).
// Glide is not served under this name, so this holds just the member GlideConfiguration implements.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    /** Applies a module's options to the builder Glide is made from. */
    void a(GlideBuilder builder);
}
