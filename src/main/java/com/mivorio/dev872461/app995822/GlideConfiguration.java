package com.mivorio.dev872461.app995822;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    @Override
    public final void a(GlideBuilder builder)
    {
        // Requests ARGB_8888 decoding, keeping alpha and full colour precision.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
