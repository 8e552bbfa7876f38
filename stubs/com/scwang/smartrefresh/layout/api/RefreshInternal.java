/*
 * Small stand-in for the SmartRefreshLayout v1 library (com.scwang.smartrefresh.layout), written
 * from this app's calls. It is not the library's code; only what the app uses is here.
 */
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.listener.OnStateChangedListener;

/**
 * What a SmartRefreshLayout asks of its header and footer. The layout calls these as the user
 * drags, releases, and as refresh / load-more start and finish.
 */
public interface RefreshInternal extends OnStateChangedListener {

    /** The view the layout places above (header) or below (footer) its content. */
    @NonNull
    View getView();

    /** How the view moves relative to the content. */
    @NonNull
    SpinnerStyle getSpinnerStyle();

    /** Theme colours: [0] background, [1] accent (text / indicator). */
    void setPrimaryColors(@ColorInt int... colors);

    /** Once the view has been measured: its height and the farthest it may be dragged. */
    void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight);

    /**
     * While dragged or settling. percent is offset / height (1 at the trigger point), offset the
     * current distance in pixels.
     */
    void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight);

    /** The user let go past the trigger point. */
    void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight);

    /** Refreshing / loading has started: start the busy animation. */
    void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight);

    /**
     * Refreshing / loading has ended. Returns how many milliseconds the view wants to stay shown
     * (to show its "finished" look) before the layout hides it.
     */
    int onFinish(@NonNull RefreshLayout refreshLayout, boolean success);

    /** Horizontal drag while pulled (only if isSupportHorizontalDrag). */
    void onHorizontalDrag(float percentX, int offsetX, int offsetMax);

    boolean isSupportHorizontalDrag();
}
