/*
 * getItemOffsets reserves height pixels below every row, plus top pixels above adapter position 0.
 * onDraw then paints the line into the gap under each attached child. Both methods go by adapter
 * position, not by the child's index on screen.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A line of the given color and height under every row but the last, inset by leftRight on both
 * sides; the first row is pushed down by top.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int leftRight;
    private final int top;
    private final int height;

    public ListDividerDecoration(Context context, int color, int leftRight, int top, int height) {
        paint.setColor(color);
        this.leftRight = leftRight;
        this.top = top;
        this.height = height;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position (NO_POSITION, -1) gets no top offset.
        outRect.top = position == 0 ? top : 0;
        // The last row also reserves the gap; onDraw leaves it blank.
        outRect.bottom = height;
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Both ends are inset by the list's padding plus leftRight; for example, 16 px padding and
        // leftRight 20 on a 1080 px list draws from 36 to 1044.
        int left = parent.getPaddingLeft() + leftRight;
        int right = parent.getWidth() - parent.getPaddingRight() - leftRight;
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.Adapter<?> adapter = parent.getAdapter();
            int position = parent.getChildAdapterPosition(child);
            // With 5 items, position 4 is skipped. The adapter is re-read for each child, so a
            // null adapter draws a line under every child.
            if (adapter != null && position == adapter.getItemCount() - 1) {
                continue;
            }
            // The line starts at the child's bottom edge and fills the height pixels that
            // getItemOffsets reserved.
            float lineTop = child.getBottom();
            c.drawRect(left, lineTop, right, lineTop + height, paint);
        }
    }
}
