/*
 * Extends RecyclerView so that, after leaving the window, it drops its adapter and lets the
 * adapter's item views go.
 */
package com.syderio.aldkerapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With true, existing item views are removed and recycled too; code that reattaches this
        // view must set an adapter again.
        swapAdapter(null, true);
    }
}
