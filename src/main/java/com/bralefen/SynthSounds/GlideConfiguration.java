package com.bralefen.SynthSounds;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Prefers ARGB_8888 decoding: full 8-bit color and alpha at four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
