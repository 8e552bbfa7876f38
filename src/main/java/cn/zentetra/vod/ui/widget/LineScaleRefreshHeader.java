/*
 * Refresh header for SmartRefreshLayout that draws five bars pulsing in vertical scale over a
 * solid background. Each bar's animator has a different start delay, so the bars peak one after
 * another. The refresh layout's callbacks (state changes, release, start, finish, dragging) drive
 * startAnimation, stopAnimation and the container's visibility. mIsRunning is set when the first
 * animator starts and cleared when the fifth ends or is cancelled; it makes repeated starts and
 * needless stops do nothing. The background colour is stored by the overridden setBackgroundColor,
 * and setPrimaryColors and setBgColor both go through it.
 */
package cn.zentetra.vod.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import cn.zentetra.vod.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

/**
 * 线条扩展刷新头部
 * 使用5个矩形条的缩放动画效果，深色背景适配
 */
public class LineScaleRefreshHeader extends LinearLayout implements RefreshHeader {

    // 常量定义
    private final long BASE_DURATION = 1000; // 基础时长1秒
    /**
     * Start delay for bar i, by index. The delay only offsets the first cycle, but every cycle
     * then lasts the same 1000 ms, so the offset carries through all repeats. Bar 0 peaks 500 ms
     * after start and bar 4 peaks at 900 ms.
     */
    private final long[] DELAYS = {0, 100, 200, 300, 400}; // 延迟时间
    
    // View相关
    private LinearLayout lineScaleContainer;
    /**
     * lineViews and lineAnimators are parallel arrays of five, indexed the same way as DELAYS.
     */
    private View[] lineViews;
    private ValueAnimator[] lineAnimators;
    
    // 状态相关
    private boolean mIsRunning = false;
    /**
     * Field initializers run before the constructor body, so this default is in place when the
     * constructor applies it.
     */
    private int mBackgroundColor = 0xFF16161A; // 背景颜色，硬编码为RGB(22,22,26)
    
    // 构造方法
    public LineScaleRefreshHeader(Context context) {
        this(context, null);
    }
    
    public LineScaleRefreshHeader(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public LineScaleRefreshHeader(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        // 设置背景颜色
        setBackgroundColor(mBackgroundColor);
        
        // 加载布局
        View view = LayoutInflater.from(context).inflate(R.layout.view_line_scale_header, this);
        
        // 获取View
        lineScaleContainer = view.findViewById(R.id.line_scale_container);
        
        // 初始化线条View数组
        lineViews = new View[5];
        lineViews[0] = view.findViewById(R.id.line_scale_1);
        lineViews[1] = view.findViewById(R.id.line_scale_2);
        lineViews[2] = view.findViewById(R.id.line_scale_3);
        lineViews[3] = view.findViewById(R.id.line_scale_4);
        lineViews[4] = view.findViewById(R.id.line_scale_5);
        
        // 初始化动画
        lineAnimators = new ValueAnimator[5];
        // The count of 5 must match both arrays and DELAYS, or setupLineAnimator indexes past
        // their end.
        for (int i = 0; i < 5; i++) {
            setupLineAnimator(i);
        }
        
        // 默认不显示动画
        hideAnimationContainer();
    }
    
    /**
     * 隐藏动画容器
     */
    private void hideAnimationContainer() {
        if (lineScaleContainer.getVisibility() != View.INVISIBLE) {
            lineScaleContainer.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * 设置单条线条动画器
     */
    private void setupLineAnimator(final int index) {
        final View view = lineViews[index];
        // Each cycle goes from 0.2 up to 1.4 and back to 0.2. Because it ends where it began,
        // RESTART repeats without a visible jump.
        ValueAnimator animator = ValueAnimator.ofFloat(0.2f, 1.4f, 0.2f);
        animator.setDuration(BASE_DURATION);
        animator.setStartDelay(DELAYS[index]);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float scale = (float) valueAnimator.getAnimatedValue();
                view.setScaleY(scale);
            }
        });
        
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Bar 0 has no start delay, so its start alone marks the whole set as running.
                if (index == 0) {
                    mIsRunning = true;
                }
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                // stopAnimation cancels the bars in index order, so bar 4 is cancelled last and
                // the flag drops only after every bar has been stopped.
                if (index == 4) {
                    mIsRunning = false;
                }
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
                if (index == 4) {
                    mIsRunning = false;
                }
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        
        lineAnimators[index] = animator;
    }
    
    /**
     * 显示动画容器
     */
    private void showAnimationContainer() {
        if (lineScaleContainer.getVisibility() != View.VISIBLE) {
            lineScaleContainer.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 启动动画
     */
    private void startAnimation() {
        // Refreshing, onReleased and onStartAnimator can all call this for one refresh; the flag
        // keeps the animators from being restarted each time.
        if (mIsRunning) {
            return;
        }
        
        showAnimationContainer();
        
        // 依次启动动画
        for (int i = 0; i < 5; i++) {
            // Reset the scale so the delayed bars sit at the low end while they wait, instead of
            // keeping the scale where they last stopped.
            lineViews[i].setScaleY(0.2f);
            lineAnimators[i].start();
        }
    }
    
    /**
     * 停止动画
     */
    private void stopAnimation() {
        // When nothing is running this returns before hiding the container. Callers that need it
        // hidden do so themselves, as the None case in onStateChanged does.
        if (!mIsRunning) {
            return;
        }
        
        // 停止所有动画
        for (ValueAnimator animator : lineAnimators) {
            if (animator != null) {
                animator.cancel();
                animator.end();
            }
        }
        
        hideAnimationContainer();
    }
    
    // RefreshHeader接口实现
    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }
    
    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // Translate makes the header move down together with the content rather than stay fixed
        // behind it.
        return SpinnerStyle.Translate;
    }
    
    @NonNull
    @Override
    public View getView() {
        return this;
    }
    
    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        switch (newState) {
            // None has no break, so it falls through to PullDownToRefresh. The container is
            // therefore hidden even when stopAnimation returned early.
            case None:
                stopAnimation();
            case PullDownToRefresh:
                hideAnimationContainer();
                break;
            case Refreshing:
                startAnimation();
                break;
            case RefreshFinish:
                stopAnimation();
                break;
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Stop the infinitely repeating animators before detaching, so they do not go on updating
        // views that are off screen.
        stopAnimation();
        super.onDetachedFromWindow();
    }
    
    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {
        // 初始化
    }
    
    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {
        // 水平拖动
    }
    
    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
        // 开始动画
        startAnimation();
    }
    
    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
        // 释放时开始动画
        startAnimation();
    }
    
    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        // 结束动画
        stopAnimation();
        // The refresh layout waits this many milliseconds, here 300, before collapsing the header.
        return 300;
    }
    
    @Override
    public void setPrimaryColors(int... colors) {
        // Only the first colour is used. An empty call leaves the background as it was.
        if (colors.length > 0) {
            // 只设置背景颜色，不改变线条颜色
            setBackgroundColor(colors[0]);
        }
    }
    
    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        // Hidden while the user is dragging; the bars are shown only when startAnimation runs. The
        // percent and offset are not used.
        if (isDragging) {
            // 开始拖动时隐藏容器
            hideAnimationContainer();
        }
    }
    
    /**
     * 设置背景颜色
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Storing the value here keeps mBackgroundColor in step however the colour is changed,
        // including by the constructor and setPrimaryColors.
        this.mBackgroundColor = backgroundColor;
        super.setBackgroundColor(backgroundColor);
    }
    
    /**
     * 链式调用设置背景颜色
     */
    public LineScaleRefreshHeader setBgColor(int backgroundColor) {
        // Returns the header itself so that setup calls can be chained.
        setBackgroundColor(backgroundColor);
        return this;
    }
}
