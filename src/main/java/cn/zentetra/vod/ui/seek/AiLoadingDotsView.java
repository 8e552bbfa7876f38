/*
 * Draws three small dots that take turns hopping up, brightening and growing, as a looping busy
 * indicator. One 900 ms animator drives a shared progress value from 0 to 1; each frame stores it
 * and redraws, and onDraw turns it into a separate phase for each dot. The loop runs only while
 * the view is both attached and visible. Stopping throws the animator away, so the next start
 * builds a fresh one.
 */
package cn.zentetra.vod.ui.seek;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

import cn.zentetra.vod.R;

import androidx.annotation.Nullable;

/**
 * AI 生成中的三点流动加载动画
 */
public class AiLoadingDotsView extends View {

    /**
     * All three dots share this paint; onDraw sets its alpha for each dot right before drawing
     * that dot's circle.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float dotRadius;
    public float dotSpacing;
    /** 纵向弹跳距离 */
    public float bounceHeight;
    /**
     * Current point in the 0 to 1 cycle, written by the animator; 0 is the resting pose drawn
     * after a stop.
     */
    public float progress = 0f;
    public ValueAnimator animator;

    public AiLoadingDotsView(Context context) {
        this(context, null);
    }

    public AiLoadingDotsView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AiLoadingDotsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Sizes are dp converted to pixels; at density 3 the radius is 6 px, the spacing 19.5 px and
     * the bounce 9 px. onMeasure relies on these being set before the first measure pass.
     */
    public final void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        dotRadius = 2.0f * density;
        dotSpacing = 6.5f * density;
        bounceHeight = 3.0f * density;

        int color = ContextCompat.getColor(context, R.color.color_text_secondary);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    public void startAnimation() {
        // The animator is built once and reused until stopAnimation discards it; the isRunning
        // check keeps repeated calls from restarting the cycle mid-hop.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(900);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(anim -> {
                progress = (float) anim.getAnimatedValue();
                invalidate();
            });
        }
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            // Dropping the reference, together with its update listener, means the next start
            // creates a new animator.
            animator = null;
        }
        // Resetting progress and redrawing leaves the dots in the resting pose instead of frozen
        // mid-hop.
        progress = 0f;
        invalidate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching alone does not start a hidden view; onVisibilityChanged starts it once it
        // becomes visible.
        if (getVisibility() == VISIBLE) {
            startAnimation();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 给弹跳留上方空间
        float centerY = getHeight() / 2f + bounceHeight / 2f;
        // The extra 1 px keeps the first dot off the left padding edge.
        float startX = getPaddingLeft() + dotRadius + 1f;

        for (int i = 0; i < 3; i++) {
            // Each dot lags the previous one by 0.18 of a cycle. Adding 1 before the remainder
            // keeps the phase non-negative, since Java's float % keeps the sign of a negative left
            // side. With progress 0.1, dot 2 gets (0.1 - 0.36 + 1) % 1 = 0.74 and rests.
            float phase = (progress - i * 0.18f + 1f) % 1f;
            float offsetY = 0f;
            int alpha = 80;
            float scale = 0.85f;

            // Only the first half of each dot's cycle moves, while sin goes 0 to 1 to 0. At phase
            // 0.25 the dot sits bounceHeight higher with alpha 255 and scale 1.2. The second half
            // holds the rest values of alpha 80 and scale 0.85.
            if (phase < 0.5f) {
                float bounce = (float) Math.sin(phase * 2 * Math.PI);
                offsetY = -bounce * bounceHeight;
                alpha = 80 + (int) (175 * bounce);
                scale = 0.85f + 0.35f * bounce;
            }

            paint.setAlpha(alpha);
            float cx = startX + i * dotSpacing;
            float cy = centerY + offsetY;
            canvas.drawCircle(cx, cy, dotRadius * scale, paint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for room for three dots and two spacings plus 4 px of slack across, and two bounce
        // heights vertically; resolveSize then fits this to the parent's spec.
        float width = dotRadius * 2 + dotSpacing * 2 + getPaddingLeft() + getPaddingRight() + 4f;
        float height = dotRadius * 2 + bounceHeight * 2 + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(
                resolveSize((int) Math.ceil(width), widthMeasureSpec),
                resolveSize((int) Math.ceil(height), heightMeasureSpec)
        );
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Starting needs both visibility and attachment; any non-visible state stops and resets
        // the loop.
        if (visibility == VISIBLE) {
            if (isAttachedToWindow()) {
                startAnimation();
            }
        } else {
            stopAnimation();
        }
    }
}
