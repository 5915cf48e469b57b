package com.syderio.aldkerapp;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the display that the app lays itself out by.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /** True when the screen's size class is large or extra large. */
    static boolean isLargeDisplay(Context context) {
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display's width in pixels. */
    static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
