package com.syderio.aldkerapp;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Sets {@link android.graphics.Bitmap.Config#ARGB_8888} to be the
 * bitmap's default config value
 */
public class GlideConfiguration implements GlideModule {

    /**
     * ARGB_8888 stores four bytes per pixel, twice what RGB_565 uses, so decoded images take more
     * memory.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // prefer higher quality images
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
