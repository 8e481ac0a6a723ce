package com.mivorio.dev626263.app690063;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        // DecodeFormat.PREFER_ARGB_8888 means four bytes per pixel, alpha included.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
