/*
 * Sets per-cell offsets in a grid so every gap between columns comes out equal to spacing. With
 * includeEdge, the outer left and right edges, the top of the first row and the bottom of every
 * row also get spacing. Without it, only the gaps between columns are set, and the first row is
 * pulled up by 5 pixels.
 */
package cn.zentetra.vod.ui.home;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 网格间距装饰器
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    public int spanCount;
    public int spacing;
    public boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // This assumes every item takes one span and that positions fill rows from left to right.
        int column = position % spanCount;

        if (includeEdge) {
            // Example: spanCount 3, spacing 12 gives left/right of 12/4, 8/8 and 4/12 for the
            // three columns. Each inner gap is then 4+8 or 8+4 = 12, and each edge is 12.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            // Example: spanCount 3, spacing 12 gives left/right of 0/8, 4/4 and 8/0. Inner gaps
            // are 12 and the outer edges get nothing.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position < spanCount) {
                // This value is in raw pixels, not dp.
                outRect.top = -5; // 首行向上偏移
            } else {
                outRect.top = 0;
            }
            outRect.bottom = 0;
        }
    }
}
