/*
 * Keeps the refresh gesture from taking over a touch that is mostly sideways, so horizontally
 * scrolling children such as banners keep the touch. The point recorded on ACTION_DOWN is the
 * reference for every later move, and the block decided on a move lasts until the gesture ends
 * with up or cancel.
 */
package cn.zentetra.vod.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BannerSwipeRefreshLayout extends SwipeRefreshLayout
{
    private static final float VERTICAL_DIRECTION_RATIO = 3;

    private final int touchSlop;

    private float downX;
    private float downY;

    private boolean blockRefreshForGesture;

    public BannerSwipeRefreshLayout(@NonNull Context context)
    {
        this(context, null);
    }

    public BannerSwipeRefreshLayout(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // A new gesture starts unblocked, whatever the previous one decided.
                blockRefreshForGesture = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                // Once blocked, the remaining moves never reach the parent, so a refresh cannot
                // begin partway through a sideways swipe.
                if (blockRefreshForGesture)
                    return false;
                // A gesture is blocked once it passes the slop and is not steeply vertical. With a
                // slop of 8, dx=10 and dy=25: 25 > 8 and 25 <= 30, so it is blocked. With dy=40 it
                // is not, and the move goes to the parent.
                if (Math.max(dx, dy) > touchSlop && dy <= dx * VERTICAL_DIRECTION_RATIO)
                {
                    blockRefreshForGesture = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel still go to the parent first so it can reset its own drag state,
                // and only then is the flag cleared.
                boolean result = super.onInterceptTouchEvent(ev);
                blockRefreshForGesture = false;
                return result;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
