/*
 * A GridLayoutManager that, on large screens, raises the span count so each column's width comes
 * close to a reference column width. The count is computed when the manager is attached to a
 * RecyclerView. If the view has no width yet, a one-shot global layout listener repeats the
 * computation once layout has happened. A weak reference to the attached view is the only state
 * the computation reads, and detaching clears it.
 */
package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The count asked for at construction. Every computation starts from it, not from the count
     * an earlier computation set.
     */
    protected final int desiredSpanCount;
    /**
     * Held weakly so the manager does not keep a detached view alive. While it is empty,
     * computeSpanCount returns the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        desiredSpanCount = spanCount;
    }

    /**
     * Picks the span count (from desiredCount up to desiredCount + 8) whose column width
     * comes closest to the reference column width.
     */
    protected final int computeSpanCount(int desiredCount) {
        int result = desiredCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            // A zero width means layout has not happened yet. desiredCount is returned for now and
            // the listener sets the real count later.
            if (recyclerView.getWidth() == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (DisplayUtils.isLargeScreen(context)) {
                    int width = recyclerView.getWidth();
                    // Example: reference 1200 and desiredCount 3 give col_width 400. For width
                    // 1800, span 3 gives a gap of 200, span 4 gives 50 and span 5 gives 40, then
                    // span 6 gives 100 and stops the loop, so the result is 5.
                    int col_width = DisplayUtils.getReferenceWidth(context) / desiredCount;
                    int delta = Integer.MAX_VALUE;
                    int last_delta = Integer.MAX_VALUE;
                    int span_count;
                    for (int i = 0; i < 9; i++) {
                        span_count = i + desiredCount;
                        int candidate = width / span_count;
                        delta = Math.abs(candidate - col_width);
                        // An equal gap keeps the earlier, smaller count and goes on searching. The
                        // result is never below desiredCount.
                        if (delta < last_delta) {
                            last_delta = delta;
                            result = span_count;
                        } else if (delta > last_delta) {
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // The count asked for is the starting point, so attaching again gives the same count.
        setSpanCount(computeSpanCount(desiredSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removed first so the listener runs once per registration. Below Jelly Bean only the
            // older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Sets the count on the view's current layout manager, which the cast requires to be a
            // GridLayoutManager.
            layoutManager.setSpanCount(computeSpanCount(desiredSpanCount));
        }
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
