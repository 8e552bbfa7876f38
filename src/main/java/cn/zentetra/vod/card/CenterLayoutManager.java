/*
 * Makes smooth scrolling center the target item inside the list's extent minus a start and an end
 * padding, instead of only bringing it into view. Each smoothScrollToPosition call builds a fresh
 * CenterSmoothScroller with the paddings current at that moment, so setHorizontalPadding affects
 * only later scrolls.
 */
package cn.zentetra.vod.card;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/** A LinearLayoutManager whose smooth scroll brings the target item to the middle of the list. */
public class CenterLayoutManager extends LinearLayoutManager {

    private int startPadding;
    private int endPadding;

    public CenterLayoutManager(Context context) {
        super(context);
    }

    public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /** Space kept clear at the start and end of the list; items center in the space between. */
    public void setHorizontalPadding(int start, int end) {
        startPadding = start;
        endPadding = end;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext(), startPadding, endPadding);
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private static class CenterSmoothScroller extends LinearSmoothScroller {

        private final int startPadding;
        private final int endPadding;

        CenterSmoothScroller(Context context, int startPadding, int endPadding) {
            super(context);
            this.startPadding = startPadding;
            this.endPadding = endPadding;
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            int start = boxStart + startPadding;
            int end = boxEnd - endPadding;
            // The offset from the view's center to the padded box's center; snapPreference is
            // ignored. Example: box 0..1000 with paddings 100 and 0 has center 550, a view at
            // 200..400 has center 300, so dt is 250. Halves use integer division.
            return (start + (end - start) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Milliseconds per pixel, so one inch takes 100 ms at any density, four times slower
            // than the LinearSmoothScroller default of 25.
            return 100f / displayMetrics.densityDpi;
        }
    }
}
