/*
 * Draws a thin horizontal line in a theme color that fades out toward both ends, with a soft glow
 * around it and a bright highlight sweeping left to right along it. Each frame stacks four
 * full-width layers centered vertically: a blurred glow band, the base line, a thinner sharper
 * core, and the moving highlight clipped to the line's band. startFlow runs a repeating linear
 * animator whose value positions the highlight, stopFlow cancels it, and updateThemeColor swaps
 * the color used by every layer on the next draw.
 */
package cn.zentetra.vod.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class ThemeFlowLineView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    private ValueAnimator animator;

    /**
     * Base color for all layers; only its RGB parts are used, since each layer sets its own alpha.
     */
    private int themeColor = Color.parseColor("#e61c29");
    /**
     * Sweep position from 0 to 1, written by the animator and read when drawing the highlight.
     */
    private float progress = 0f;

    private final float lineHeightDp = 2.4f;
    private final float coreHeightDp = 1.05f;
    private final float glowHeightDp = 7f;

    public ThemeFlowLineView(Context context) {
        super(context);
        init();
    }

    public ThemeFlowLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThemeFlowLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The glow's BlurMaskFilter takes effect only in software rendering, so the view draws on
        // a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        paint.setStyle(Paint.Style.FILL);
        blurPaint.setStyle(Paint.Style.FILL);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private int colorWithAlpha(int alpha) {
        int red = Color.red(themeColor);
        int green = Color.green(themeColor);
        int blue = Color.blue(themeColor);
        return Color.argb(alpha, red, green, blue);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Skips drawing before the view has a size, which also avoids building gradients over zero
        // width.
        if (width <= 0 || height <= 0) return;

        float centerY = height / 2f;

        float lineHeight = dp(lineHeightDp);
        float coreHeight = dp(coreHeightDp);
        float glowHeight = dp(glowHeightDp);

        RectF glowRect = new RectF(
                0f,
                centerY - glowHeight / 2f,
                width,
                centerY + glowHeight / 2f
        );

        RectF lineRect = new RectF(
                0f,
                centerY - lineHeight / 2f,
                width,
                centerY + lineHeight / 2f
        );

        RectF coreRect = new RectF(
                0f,
                centerY - coreHeight / 2f,
                width,
                centerY + coreHeight / 2f
        );

        // Order matters: each layer blends over the ones before, so the glow stays underneath and
        // the highlight lands on top.
        drawSoftGlow(canvas, glowRect, width);
        drawBaseLine(canvas, lineRect, width);
        drawSharpCore(canvas, coreRect, width);
        drawMovingLightInsideLine(canvas, lineRect, coreRect, width);
    }

    private void drawSoftGlow(Canvas canvas, RectF rect, int width) {
        // Alphas rise from 0 at both ends to 48 at the middle, so the glow is faint and fades out
        // symmetrically across the width.
        int colorOutside = colorWithAlpha(0);
        int colorMid = colorWithAlpha(18);
        int colorCenter = colorWithAlpha(48);

        LinearGradient gradient = new LinearGradient(
                0f,
                0f,
                width,
                0f,
                new int[]{
                        colorOutside,
                        colorMid,
                        colorCenter,
                        colorMid,
                        colorOutside
                },
                new float[]{
                        0f,
                        0.22f,
                        0.50f,
                        0.78f,
                        1f
                },
                Shader.TileMode.CLAMP
        );

        blurPaint.setShader(gradient);
        // A 1.3dp blur softens the edges of the 7dp band; shader and filter are cleared afterwards
        // because this paint is reused on every draw.
        blurPaint.setMaskFilter(new BlurMaskFilter(
                dp(1.3f),
                BlurMaskFilter.Blur.NORMAL
        ));

        canvas.drawRect(rect, blurPaint);

        blurPaint.setShader(null);
        blurPaint.setMaskFilter(null);
    }

    private void drawBaseLine(Canvas canvas, RectF rect, int width) {
        int colorOutside = colorWithAlpha(0);
        // Peaks at alpha 240 mid-width, reaching 145 at 0.18 and 0.82, closer to the ends than the
        // glow's middle stops.
        int colorMid = colorWithAlpha(145);
        int colorCenter = colorWithAlpha(240);

        LinearGradient gradient = new LinearGradient(
                0f,
                0f,
                width,
                0f,
                new int[]{
                        colorOutside,
                        colorMid,
                        colorCenter,
                        colorMid,
                        colorOutside
                },
                new float[]{
                        0f,
                        0.18f,
                        0.50f,
                        0.82f,
                        1f
                },
                Shader.TileMode.CLAMP
        );

        paint.setShader(gradient);
        canvas.drawRect(rect, paint);
        // The shared paint's shader is reset after each layer so the next layer never inherits it.
        paint.setShader(null);
    }

    private void drawSharpCore(Canvas canvas, RectF rect, int width) {
        int colorOutside = colorWithAlpha(0);
        int colorMid = colorWithAlpha(210);
        int colorCenter = colorWithAlpha(255);

        LinearGradient gradient = new LinearGradient(
                0f,
                0f,
                width,
                0f,
                new int[]{
                        colorOutside,
                        colorMid,
                        colorCenter,
                        colorMid,
                        colorOutside
                },
                new float[]{
                        0f,
                        0.24f,
                        0.50f,
                        0.76f,
                        1f
                },
                Shader.TileMode.CLAMP
        );

        paint.setShader(gradient);
        canvas.drawRect(rect, paint);
        paint.setShader(null);
    }

    private void drawMovingLightInsideLine(Canvas canvas, RectF lineRect, RectF coreRect, int width) {
        canvas.save();
        // Clipping to the line band keeps the highlight out of the glow area even though every
        // rectangle spans the full width.
        canvas.clipRect(lineRect);

        float lightWidth = width * 0.25f;
        // The highlight is a quarter of the width and travels the width plus two highlight widths:
        // with width 1000, lightWidth is 250, progress 0 places it at -250..0 just off the left
        // edge and progress 1 at 1250..1500, so it fully clears the right edge before the loop
        // restarts.
        float startX = -lightWidth + progress * (width + lightWidth * 2f);
        float endX = startX + lightWidth;

        // Colors run from transparent through theme tints to white at the center and back, making
        // the middle a hot white spot; outside startX..endX, CLAMP keeps the transparent end
        // colors so the rest of the line is untouched.
        int invisible = Color.argb(0, 255, 255, 255);
        int soft = Color.argb(60, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor));
        int bright = Color.argb(165, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor));
        int hot = Color.argb(105, 255, 255, 255);
        int whitePeak = Color.argb(155, 255, 255, 255);

        LinearGradient gradient = new LinearGradient(
                startX,
                0f,
                endX,
                0f,
                new int[]{
                        invisible,
                        soft,
                        bright,
                        hot,
                        whitePeak,
                        hot,
                        bright,
                        soft,
                        invisible
                },
                new float[]{
                        0f,
                        0.18f,
                        0.36f,
                        0.46f,
                        0.50f,
                        0.54f,
                        0.64f,
                        0.82f,
                        1f
                },
                Shader.TileMode.CLAMP
        );

        paint.setShader(gradient);
        canvas.drawRect(lineRect, paint);
        paint.setShader(null);

        // A second, narrower white peak spanning only 43% to 57% of the highlight is drawn on the
        // core band to sharpen its center.
        LinearGradient coreGradient = new LinearGradient(
                startX,
                0f,
                endX,
                0f,
                new int[]{
                        invisible,
                        Color.argb(0, 255, 255, 255),
                        Color.argb(135, 255, 255, 255),
                        Color.argb(0, 255, 255, 255),
                        invisible
                },
                new float[]{
                        0f,
                        0.43f,
                        0.50f,
                        0.57f,
                        1f
                },
                Shader.TileMode.CLAMP
        );

        paint.setShader(coreGradient);
        canvas.drawRect(coreRect, paint);
        paint.setShader(null);

        canvas.restore();
    }

    public void startFlow() {
        // Cancels any running animator first so repeated calls never leave two animators driving
        // progress.
        stopFlow();

        animator = ValueAnimator.ofFloat(0f, 1f);
        // Linear 1.55 s cycles give a constant sweep speed, each restarting from progress 0.
        animator.setDuration(1550);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());

        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });

        animator.start();
    }

    public void stopFlow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public void updateThemeColor(int newColor) {
        // Only invalidates, because every gradient is rebuilt from themeColor on each draw.
        themeColor = newColor;
        invalidate();
    }
}
