package com.dalnerel.interinsuranceDev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This class picks a span count for the {@link GridLayoutManager} whose column width is as close as possible to the
 * width derived from {@link com.dalnerel.interinsuranceDev.ScreenUtils#getPreferredGridWidth(android.content.Context)}.
 * It will re-calculate the span count whenever
 * {@link ColumnGridLayoutManager#onAttachedToWindow(android.support.v7.widget.RecyclerView)}
 * is called.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * This mirrors the last value passed through setSpanCount() and is the starting point for
     * every recalculation.
     */
    protected int spanCount;
    /**
     * The count given at construction, which the target column width is taken from.
     */
    private final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initialSpanCount = spanCount;
    }

    protected final int calculateSpanCount(int spanCount) {
        // without an attached recycler view there is nothing to measure
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        int newSpanCount = spanCount;
        // The width is 0 before the first layout pass. In that case the count is left unchanged
        // and recalculated once from the layout listener.
        if (recyclerView.getWidth() == 0) {
            // wait for the recycler view ui to be available before resizing
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            ColumnLayoutListener listener = new ColumnLayoutListener(recyclerView);
            vto.addOnGlobalLayoutListener(listener);
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            // pick the column count from the available width
            int width = recyclerView.getWidth();

            // The spanCount argument must be above 0. The loop only tries spanCount to spanCount +
            // 8 columns, so the count never goes down. Example: preferred width 1200 and an
            // initial count of 3 give a target of 400. With a width of 1000, 3 columns (333, delta
            // 67) beat 4 columns (250, delta 150), and the loop stops there.
            int desiredColumnWidth = ScreenUtils.getPreferredGridWidth(context) / initialSpanCount;

            int minDelta = Integer.MAX_VALUE;
            int previousDelta = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                // try increasing column counts and keep the one whose column width is closest to the
                // desired width; stop once the difference starts growing again.
                int columnCount = spanCount + i;
                int columnWidth = width / columnCount;
                int delta = Math.abs(columnWidth - desiredColumnWidth);
                if (delta < minDelta) {
                    minDelta = delta;
                    newSpanCount = columnCount;
                } else if (delta > previousDelta) {
                    break;
                }
                previousDelta = delta;
            }
        } else {
            // no sizing to be done for smaller screens; leave as-is
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        int newSpanCount = calculateSpanCount(spanCount);
        setSpanCount(newSpanCount);

    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes calculateSpanCount() return its input unchanged while the
        // manager is detached.
        recyclerViewRef = new WeakReference<>(null);

    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        /**
         * Creates a layout listener for the given recycler view.
         *
         * @param recyclerView The recycler view of this instance's attached {@link ColumnGridLayoutManager}.
         */
        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // This listener is no longer necessary after invoking it once; unregister it
            // with the call available on this version of Android.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // get the layout manager and recalculate the span count.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // The cast assumes the recycler view's layout manager is a GridLayoutManager. The
            // count is calculated by the outer manager instance.
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
