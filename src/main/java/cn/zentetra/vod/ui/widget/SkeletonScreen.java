/*
 * Draws a static placeholder layout of rounded blocks that pulses between a base color and a
 * highlight while real content loads. Construction picks theme colors and starts an endlessly
 * repeating animator whose value sets the blend between the two colors. onSizeChanged lays out the
 * block rectangles for the current width, and onDraw fills the background and paints every block
 * with the blended color. Colors are re-read on attach and on configuration changes, and detaching
 * cancels the animator.
 */
package cn.zentetra.vod.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

import cn.zentetra.vod.R;

import java.util.ArrayList;
import java.util.List;

public class SkeletonScreen extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int bgColor;
    private int skeletonColor;
    private int shimmerColor;

    private ValueAnimator animator;

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Blend ratio fed to mix, moving from 0.35 up to 1 and back; it starts at the animation's
     * first keyframe so frames drawn before any update already match.
     */
    private float value = 0.35f;
    /**
     * Empty until the first size change, so onDraw has nothing to iterate before layout.
     */
    private RectF[] rects;

    public SkeletonScreen(Context context) {
        super(context);
        init();
    }

    public SkeletonScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        updateThemeColors();
        rects = new RectF[0];
        startAnimation();
    }

    /**
     * Linear per-channel blend with an always opaque result: ratio 0 gives c1 and 1 gives c2; with
     * ratio 0.35, channels 0 and 255 give 0*0.65 + 255*0.35 = 89.25, truncated to 89.
     */
    private int mix(int c1, int c2, float ratio) {
        int r = (int) (Color.red(c1) * (1f - ratio) + Color.red(c2) * ratio);
        int g = (int) (Color.green(c1) * (1f - ratio) + Color.green(c2) * ratio);
        int b = (int) (Color.blue(c1) * (1f - ratio) + Color.blue(c2) * ratio);
        return Color.rgb(r, g, b);
    }

    private RectF rect(float l, float t, float r, float b) {
        return new RectF(l, t, r, b);
    }

    private void startAnimation() {
        // Keyframes 0.35, 1, 0.35 make each 2.8 s cycle brighten and dim back, so repeats join
        // without a jump.
        animator = ValueAnimator.ofFloat(0.35f, 1f, 0.35f);
        animator.setDuration(2800);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            value = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private void updateThemeColors() {
        // Night mode is read from the uiMode bits; night uses fixed colors, otherwise the colors
        // come from app resources.
        boolean isNight = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;

        if (isNight) {
            bgColor = 0xFF000000;
            skeletonColor = 0xFF151515;
            shimmerColor = 0xFF242424;
        } else {
            bgColor = ContextCompat.getColor(getContext(), R.color.color_surface_background);
            skeletonColor = ContextCompat.getColor(getContext(), R.color.color_poster_placeholder);
            shimmerColor = Color.WHITE;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateThemeColors();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateThemeColors();
        invalidate();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Positions are pixels derived from dp, stacked top to bottom by advancing y; only the
        // full-width rows and the cards depend on w.
        List<RectF> result = new ArrayList<>();

        float pad = dp(16);
        float y = dp(18);

        float logoW = dp(45);
        float logoH = dp(22);

        result.add(rect(pad, y, pad + logoW, y + logoH));

        result.add(rect(pad + dp(75), y, pad + dp(120), y + dp(22)));

        y += dp(45);
        result.add(rect(pad, y, pad + dp(110), y + dp(30)));

        y += dp(42);
        result.add(rect(pad, y, w - pad, y + dp(20)));

        y += dp(35);
        result.add(rect(pad, y, w - pad, y + dp(15)));

        y += dp(22);
        result.add(rect(pad, y, w - pad - dp(40), y + dp(15)));

        y += dp(22);
        result.add(rect(pad, y, w - pad - dp(120), y + dp(15)));

        y += dp(32);

        // Four icon squares 72dp apart, each with a label bar 4dp wider on both sides starting 8dp
        // below it.
        for (int i = 0; i < 4; i++) {
            float x = pad + i * dp(72);
            result.add(rect(x, y, x + dp(42), y + dp(42)));
            result.add(rect(x - dp(4), y + dp(50), x + dp(48), y + dp(62)));
        }

        y += dp(92);

        for (int i = 0; i < 5; i++) {
            float x = pad + i * dp(68);
            result.add(rect(x, y, x + dp(32), y + dp(32)));
        }

        y += dp(60);
        result.add(rect(pad, y, pad + dp(110), y + dp(28)));

        y += dp(45);
        result.add(rect(pad, y, w - pad, y + dp(22)));

        y += dp(45);

        float cardSpacing = dp(10);
        // Three cards share the width left after side padding and two gaps; for example w = 1080
        // at density 3 gives (1080 - 96 - 60) / 3 = 308 px wide and 308 * 1.45 = 446.6 px tall.
        float cardW = (w - pad * 2 - cardSpacing * 2) / 3f;
        float cardH = cardW * 1.45f;

        for (int i = 0; i < 3; i++) {
            float x = pad + i * (cardW + cardSpacing);
            result.add(rect(x, y, x + cardW, y + cardH));
            float lineY = y + cardH + dp(8);
            result.add(rect(x, lineY, x + cardW * 0.65f, y + cardH + dp(20)));
        }

        rects = result.toArray(new RectF[0]);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(bgColor);

        int color = mix(skeletonColor, shimmerColor, value);
        paint.setColor(color);

        for (RectF rect : rects) {
            // Blocks narrower than 50dp, such as the 42dp and 32dp squares, get a 16dp corner
            // radius so they look nearly round; wider bars get 8dp.
            float radius = rect.width() < dp(50) ? dp(16) : dp(8);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        // While an animator exists the view requests another frame right away; after stopAnimation
        // it stops doing so.
        if (animator != null) {
            invalidate();
        }
    }

    /**
     * Once cancelled and cleared, the pulse is not started again by this class and the blend value
     * stays where it stopped.
     */
    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }
}
