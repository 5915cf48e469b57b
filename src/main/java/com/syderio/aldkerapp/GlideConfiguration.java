package com.syderio.aldkerapp;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Sets {@link android.graphics.Bitmap.Config#ARGB_8888} to be the
 * bitmap's default config value
 */
public class GlideConfiguration implements a {

    /**
     * ARGB_8888 stores four bytes per pixel, twice what RGB_565 uses, so decoded images take more
     * memory.
     */
    @Override
    public final void a(f_2 builder) {
        // prefer higher quality images
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
