/*
 * Small stand-in for the BaseRecyclerViewAdapterHelper 2.9.x library (com.chad.library.adapter.base),
 * written from this app's calls. It is not the library's code; only what the app uses is here.
 */
package com.chad.library.adapter.base.listener;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * A RecyclerView.OnItemTouchListener that turns a tap on a row into onSimpleItemClick(adapter,
 * row view, position). Add it with recyclerView.addOnItemTouchListener; the RecyclerView's
 * adapter must be a BaseQuickAdapter. It never takes the touch away from the rows.
 */
public abstract class OnItemClickListener implements RecyclerView.OnItemTouchListener {

    private View mPressedChild;
    private float mDownX;
    private float mDownY;

    public abstract void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position);

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = e.getX();
                mDownY = e.getY();
                mPressedChild = rv.findChildViewUnder(e.getX(), e.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPressedChild != null && movedTooFar(rv, e)) {
                    mPressedChild = null;
                }
                break;
            case MotionEvent.ACTION_UP:
                View child = mPressedChild;
                mPressedChild = null;
                if (child != null && !movedTooFar(rv, e)
                        && child == rv.findChildViewUnder(e.getX(), e.getY())
                        && rv.getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING) {
                    int position = rv.getChildAdapterPosition(child);
                    if (position != RecyclerView.NO_POSITION && rv.getAdapter() instanceof BaseQuickAdapter) {
                        onSimpleItemClick((BaseQuickAdapter) rv.getAdapter(), child, position);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mPressedChild = null;
                break;
            default:
                break;
        }
        return false;
    }

    private boolean movedTooFar(RecyclerView rv, MotionEvent e) {
        int slop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
        return Math.abs(e.getX() - mDownX) > slop || Math.abs(e.getY() - mDownY) > slop;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
