/*
 * Paints a divider drawable after each RecyclerView item, along the item's bottom edge in VERTICAL
 * orientation or its right edge in HORIZONTAL, and can leave out the divider after the last
 * adapter item. getItemOffsets reserves a strip the size of the drawable's intrinsic height or
 * width, and onDraw paints the drawable into that same strip, so the two must agree on orientation
 * and on the last-item rule. The drawable comes from the theme's listDivider attribute or from
 * setDrawable. While it is null, neither method reserves nor paints anything.
 */
package cn.zentetra.vod.ui.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

public class DividerItemDecoration2 extends RecyclerView.ItemDecoration {

  public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
  public static final int VERTICAL = LinearLayout.VERTICAL;
  public static final String TAG = "DividerItem";

  public static final int[] ATTRS = new int[]{
    android.R.attr.listDivider
  };

  public Drawable mDivider;
  public int mOrientation;

  /**
   * When false, the item at adapter position itemCount - 1 gets neither space nor a divider.
   */
  public boolean mShowBottomDivider;

  /**
   * Reused for every child in the draw loops, so no Rect is allocated while drawing.
   */
  public final Rect mBounds = new Rect();

  
  public DividerItemDecoration2(Context context, int orientation, boolean showBottomDivider){

    mShowBottomDivider = showBottomDivider;

    final TypedArray a = context.obtainStyledAttributes(ATTRS);
    mDivider = a.getDrawable(0);
    if (null == mDivider){
      Log.w(
              TAG,
              "@android:attr/listDivider was not set in the theme used for this "
                      + "DividerItemDecoration. Please set that attribute all call setDrawable()"
      );
    }
    a.recycle();
    // Goes through setOrientation, so an orientation other than HORIZONTAL or VERTICAL makes the
    // constructor throw.
    setOrientation(orientation);
  }

  
  public void setOrientation(int orientation){
    if (orientation != HORIZONTAL && orientation != VERTICAL){
      throw new IllegalArgumentException("Invalid orientation. It should be either HORIZONTAL or VERTICAL");
    }
    mOrientation = orientation;
  }

  
  public void setDrawable(@NonNull Drawable drawable){
    if (null == drawable){
      throw new IllegalArgumentException("Drawable cannot be null.");
    }
    mDivider = drawable;
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state){
    if (null == parent.getLayoutManager() || null == mDivider){
      return;
    }
    if (mOrientation == VERTICAL){
      drawVertical(c, parent, state);
    } else {
      drawHorizontal(c, parent, state);
    }
  }

  public final void drawVertical(Canvas canvas, RecyclerView parent, RecyclerView.State state){
    canvas.save();
    final int left;
    final int right;
    // With clipToPadding the divider spans only the content area between the paddings and is
    // clipped there; otherwise it spans the full width.
    if (parent.getClipToPadding()){
      left = parent.getPaddingLeft();
      right = parent.getWidth() - parent.getPaddingRight();
      canvas.clipRect(left, parent.getPaddingTop(), right,
              parent.getHeight() - parent.getPaddingBottom());
    } else {
      left = 0;
      right = parent.getWidth();
    }

    final int childCount = parent.getChildCount();
    int itemCount = state.getItemCount();
    for (int i = 0; i < childCount; i++){
      final View child = parent.getChildAt(i);
      int itemIndex = parent.getChildAdapterPosition(child);
      // Example: with 10 items, positions 0 to 8 always get a divider, and position 9 gets one
      // only when mShowBottomDivider is set.
      if (mShowBottomDivider || itemIndex < itemCount - 1) {
        parent.getDecoratedBoundsWithMargins(child, mBounds);
        // Adding translationY keeps the divider attached to an item that is being animated.
        // Example: decorated bottom 300, translationY 0 and intrinsic height 2 give a divider from
        // 298 to 300, inside the bottom offset reserved by getItemOffsets.
        final int bottom = mBounds.bottom + Math.round(child.getTranslationY());
        final int top = bottom - mDivider.getIntrinsicHeight();
        mDivider.setBounds(left, top, right, bottom);
        mDivider.draw(canvas);
      }
    }
    // Undoes the clipRect taken after save, so later drawing on this canvas is not clipped.
    canvas.restore();
  }

  public final void drawHorizontal(Canvas canvas, RecyclerView parent, RecyclerView.State state){
    canvas.save();
    final int top;
    final int bottom;
    
    if (parent.getClipToPadding()){
      top = parent.getPaddingTop();
      bottom = parent.getHeight() - parent.getPaddingBottom();
      canvas.clipRect(parent.getPaddingLeft(), top,
              parent.getWidth() - parent.getPaddingRight(), bottom);
    } else {
      top = 0;
      bottom = parent.getHeight();
    }

    final int childCount = parent.getChildCount();
    final int itemCount = state.getItemCount();

    for (int i = 0; i < childCount; i++){
      final View child = parent.getChildAt(i);
      final int itemIndex = parent.getChildAdapterPosition(child);
      if (mShowBottomDivider || itemIndex < itemCount - 1) {
        parent.getLayoutManager().getDecoratedBoundsWithMargins(child, mBounds);
        // Same as the vertical case but on the right edge: the divider ends at the decorated right
        // plus translationX and is as wide as the drawable.
        final int right = mBounds.right + Math.round(child.getTranslationX());
        final int left = right - mDivider.getIntrinsicWidth();
        mDivider.setBounds(left, top, right, bottom);
        mDivider.draw(canvas);
      }
    }
    canvas.restore();
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
    if (null == mDivider){
      outRect.set(0, 0, 0, 0);
      return;
    }
    final int offset;
    if (mOrientation == VERTICAL){
        int itemCount = state.getItemCount();
        int itemIndex = parent.getChildAdapterPosition(view);
        // Must match the condition used when drawing; otherwise a divider would be drawn over an
        // item with no reserved space, or space would be left blank.
        if (!mShowBottomDivider && itemIndex >= itemCount - 1) {
            offset = 0;
            outRect.set(0, 0, 0, offset);
        } else {
            offset = mDivider.getIntrinsicHeight();
            outRect.set(0, 0, 0, offset);
        }
    } else {
        int itemCount = state.getItemCount();
        int itemIndex = parent.getChildAdapterPosition(view);
        if (!mShowBottomDivider && itemIndex >= itemCount - 1) {
            offset = 0;
            outRect.set(0, 0, 0, offset);
        } else {
            offset = mDivider.getIntrinsicWidth();
            // Horizontal lists reserve the divider's width on the right of each item.
            outRect.set(0, 0, offset, 0);
        }
    }
  }
  
}
