/*
 * A GridLayoutManager that picks its column count from the attached RecyclerView's width when
 * GridSettings reports adaptive mode. On attach it keeps a weak reference to the view and
 * recomputes the span count from the constructor's count. If the view has not been measured yet, a
 * one-shot global layout listener recomputes once layout gives it a width. Detaching clears the
 * reference, so later computations return the base count unchanged.
 */
package com.quatenix.hayati;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts its span count to the width of the
 * attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The weak reference does not keep the view alive; the field itself is never null and holds
     * null while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = null;

    /**
     * Mirrors the current span count through the setSpanCount override.
     */
    protected int spanCount;

    /**
     * The span count given to the constructor, the base for every computeSpanCount.
     */
    private final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Always starts from baseSpanCount, not the current count, so repeated recomputation does
        // not drift.
        setSpanCount(computeSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Returns defaultSpanCount when detached, unmeasured or not adaptive. Otherwise it tries
     * defaultSpanCount to defaultSpanCount + 8 columns, using integer division. Example: default
     * 2, base width 720 gives a desired 360; at width 1080, 2 columns differ by 180 and 3 by 0,
     * then 4 differ by 90, which is worse, so the loop stops and returns 3.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null) {
            return defaultSpanCount;
        }
        if(recyclerView.getWidth() == 0) {
            // The count is returned now and the listener resets it once the view has a width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new LayoutWidthListener(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();
        if(GridSettings.isAdaptive(context)) {
            int totalWidth = recyclerView.getWidth();
            final int desiredColumnWidth =
                    GridSettings.getBaseWidth(context)
                            / defaultSpanCount;
            int columnCount = defaultSpanCount;
            int minDifferenceFromDesiredWidth = Integer.MAX_VALUE;
            int lastDifference = Integer.MAX_VALUE;
            /*  Try up to nine extra columns and keep the count whose column
                width comes closest to the desired width  */
            for (int i = 0; i < 9; i++) {
                int testColumnCount = defaultSpanCount + i;
                int testDifference =
                        Math.abs(totalWidth / testColumnCount
                                - desiredColumnWidth);
                if (testDifference < minDifferenceFromDesiredWidth) {
                    minDifferenceFromDesiredWidth = testDifference;
                    columnCount = testColumnCount;
                } else if (testDifference > lastDifference) {
                    break;
                }
                lastDifference = testDifference;
            }
            return columnCount;
        } else {
            return defaultSpanCount;
        }
    }

    /**
     * A LayoutWidthListener that resets the grid span count when laid out.
     */
    protected final class LayoutWidthListener implements
            ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutWidthListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs only once; releases before JELLY_BEAN only offer the
            // older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(
                        this);
            }
            // Sets the count on the view's current layout manager, again starting from the base
            // count.
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView
                    .getLayoutManager();
            gridLayoutManager
                    .setSpanCount(computeSpanCount(baseSpanCount));
       }
    }

}
