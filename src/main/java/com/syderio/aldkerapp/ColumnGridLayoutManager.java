package com.syderio.aldkerapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * <p>
 * An extension to {@link GridLayoutManager} which adjust the number of columns
 * based on a target column width.
 * </p>
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /** Creates a grid layout with the given span count. */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /** The attached {@link RecyclerView}. */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    /** Updates the span count once the RecyclerView has been laid out. */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removing globalLayout listener for RecyclerView.
            // removeOnGlobalLayoutListener exists only from API 16. Older versions need the
            // deprecated name.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // lastSpanCount is passed as the requested count, so repeated recalculations start
            // from the last count that was set.
            layoutManager.setSpanCount(calculateSpanCount(lastSpanCount));
        }
    }

    /**
     * The last spanCount set.
     */
    protected int lastSpanCount;

    /**
     * Given extra information about the view hierarchy the span count for this layout, tries to
     * return a value that is consistent with the requested span count but best fills the width with
     * children.
     *
     * @param requestedColumnCount The column count requested by an external user.
     * @return The requested column count, or the column count whose width is closest to the
     * target column width.
     */
    protected final int calculateSpanCount(int requestedColumnCount) {
        RecyclerView recyclerView = this.recyclerView.get();

        // Verify that the recyclerView has been bound,
        // otherwise return the requested count.
        if (recyclerView == null) {
            return requestedColumnCount;
        }

        // Check width, and set the listener that updates the span count when the view has
        // been laid out.
        final int recyclerViewWidth = recyclerView.getWidth();
        // Width is 0 before the first layout. The listener recomputes once a width is known, and
        // the requested count is used until then.
        if (recyclerViewWidth == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new SpanCountUpdater(recyclerView));
            return requestedColumnCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isLargeDisplay(context)) {
            // The target column width is the display width divided by the requested count; find
            // the column count whose width is closest to it.
            final int displayWidth = DisplayUtils.getDisplayWidth(context);
            // requestedColumnCount must be at least 1, or this division throws. Example: display
            // width 1200 and requested 3 give a target of 400. With a RecyclerView width of 1000,
            // count 3 gives 333 (diff 67) and count 4 gives 250 (diff 150), which grows, so the
            // loop stops and 3 is returned.
            int targetColumnWidth = displayWidth / requestedColumnCount;

            int minDiff = Integer.MAX_VALUE;
            int lastMinDiff = Integer.MAX_VALUE;
            int bestCount = requestedColumnCount;
            // Tries at most nine counts, from requested to requested + 8, and never returns fewer
            // columns than requested.
            for (int count = requestedColumnCount;
                count < requestedColumnCount + 9;
                ++count)
            {
                final int columnWidth = recyclerViewWidth / count;

                final int diff = Math.abs(columnWidth - targetColumnWidth);

                if (diff < minDiff) {
                    // Selected column count.
                    minDiff = diff;
                    bestCount = count;
                } else if (diff > lastMinDiff) {
                    // Count is increasing as the diff is growing, so stop here.
                    break;
                }
                lastMinDiff = diff;
            }

            return bestCount;
        } else {
            return requestedColumnCount;
        }
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // GridLayoutManager's constructor calls this override before this class's field
        // initializers run. lastSpanCount has no initializer, so the constructor's span count
        // survives. Adding "= 0" would reset it.
        this.lastSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // A weak reference keeps this manager from holding the view alive. It is cleared on
        // detach, and calculateSpanCount then returns the requested count unchanged.
        recyclerView = new WeakReference<RecyclerView>(view);
        setSpanCount(calculateSpanCount(lastSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

}  // ColumnGridLayoutManager
