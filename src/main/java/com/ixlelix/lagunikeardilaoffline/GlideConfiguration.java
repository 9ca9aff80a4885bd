package com.ixlelix.lagunikeardilaoffline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 uses 4 bytes per pixel, so a 1000×1000 image takes 4 MB.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
