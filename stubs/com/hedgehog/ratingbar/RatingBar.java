// Small stand-in for the hedgehog RatingBar (com.hedgehog.ratingbar), not the library's code:
// written from this app's calls (setStar, setOnRatingChangeListener, setStarFillDrawable,
// setStarEmptyDrawable). A row of stars drawn from the given drawables, or as plain star shapes
// when none are set; touching it sets the rating and notifies the listener.
package com.hedgehog.ratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.core.content.ContextCompat;

import org.xmlpull.v1.XmlPullParser;

/**
 * The rating in star is shared by drawing and touch, and starSize and starPadding set the geometry
 * of both. onMeasure sizes the row as starCount stars plus the gaps between them. onDraw paints
 * star i fully when star - i is at least 1, and partly, clipped to that fraction, when it lies
 * between 0 and 1. A touch maps x to a rating by rounding up to a whole or half star, never below
 * 1, or 0.5 with half steps.
 */
public class RatingBar extends View {

    /** Called when the user changes the rating. */
    public interface OnRatingChangeListener {
        void onRatingChange(float ratingCount);
    }

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private int starCount = 5;
    private float star;
    private float starSize;
    private float starPadding;
    private boolean touchable = true;
    private boolean halfStart;
    private Drawable starFill;
    private Drawable starEmpty;
    private Drawable starHalf;
    private int fillColor = 0xFFFFB300;
    private int emptyColor = 0xFFD8D8D8;
    private OnRatingChangeListener listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();
    private float pathSize = -1f;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        starSize = 24f * density;
        starPadding = 6f * density;
        paint.setStyle(Paint.Style.FILL);
        if (attrs != null) readAttributes(attrs);
    }

    /** Reads the library's layout attributes by name (starCount, starImageSize, starPadding, starFill, ...). */
    private void readAttributes(AttributeSet attrs) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if (name == null) continue;
            if (attrs instanceof XmlPullParser && ANDROID_NS.equals(((XmlPullParser) attrs).getAttributeNamespace(i))) {
                continue;
            }
            switch (name) {
                case "starCount":
                    starCount = Math.max(0, attrs.getAttributeIntValue(i, starCount));
                    break;
                case "starImageSize":
                case "starImageWidth":
                case "starImageHeight":
                    starSize = dimension(attrs, i, starSize);
                    break;
                case "starPadding":
                case "starImagePadding":
                    starPadding = dimension(attrs, i, starPadding);
                    break;
                case "starFill":
                    starFill = drawable(attrs, i, starFill);
                    break;
                case "starEmpty":
                    starEmpty = drawable(attrs, i, starEmpty);
                    break;
                case "starHalf":
                    starHalf = drawable(attrs, i, starHalf);
                    break;
                case "clickable":
                    touchable = attrs.getAttributeBooleanValue(i, touchable);
                    break;
                case "halfstart":
                    halfStart = attrs.getAttributeBooleanValue(i, halfStart);
                    break;
                default:
                    break;
            }
        }
    }

    private float dimension(AttributeSet attrs, int i, float fallback) {
        int res = attrs.getAttributeResourceValue(i, 0);
        if (res != 0) {
            try {
                return getResources().getDimension(res);
            } catch (Exception ignored) {
                return fallback;
            }
        }
        String v = attrs.getAttributeValue(i);
        if (v == null) return fallback;
        v = v.trim();
        int unit = TypedValue.COMPLEX_UNIT_PX;
        String[][] suffixes = {{"dip", "1"}, {"dp", "1"}, {"sp", "2"}, {"px", "0"}};
        for (String[] s : suffixes) {
            if (v.endsWith(s[0])) {
                v = v.substring(0, v.length() - s[0].length());
                unit = s[1].equals("1") ? TypedValue.COMPLEX_UNIT_DIP
                        : s[1].equals("2") ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_PX;
                break;
            }
        }
        try {
            return TypedValue.applyDimension(unit, Float.parseFloat(v), getResources().getDisplayMetrics());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private Drawable drawable(AttributeSet attrs, int i, Drawable fallback) {
        int res = attrs.getAttributeResourceValue(i, 0);
        if (res == 0) return fallback;
        try {
            Drawable d = ContextCompat.getDrawable(getContext(), res);
            return d != null ? d : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    // ------------------------------------------------------------------ API

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    /** Sets the shown rating (0..starCount); does not notify the listener. */
    public void setStar(float rating) {
        float v = Math.max(0f, Math.min(starCount, rating));
        if (v != star) {
            star = v;
            invalidate();
        }
    }

    public float getStar() {
        return star;
    }

    public void setStarCount(int count) {
        starCount = Math.max(0, count);
        if (star > starCount) star = starCount;
        requestLayout();
        invalidate();
    }

    public int getStarCount() {
        return starCount;
    }

    public void setStarFillDrawable(Drawable drawable) {
        starFill = drawable;
        invalidate();
    }

    public void setStarEmptyDrawable(Drawable drawable) {
        starEmpty = drawable;
        invalidate();
    }

    public void setStarHalfDrawable(Drawable drawable) {
        starHalf = drawable;
        invalidate();
    }

    /** Star edge length in pixels. */
    public void setStarImageSize(float px) {
        starSize = Math.max(0f, px);
        requestLayout();
        invalidate();
    }

    /** Gap between stars in pixels. */
    public void setStarPadding(float px) {
        starPadding = Math.max(0f, px);
        requestLayout();
        invalidate();
    }

    /** Colours of the drawn star shapes, used when no drawables are set. */
    public void setStarColors(int fill, int empty) {
        fillColor = fill;
        emptyColor = empty;
        invalidate();
    }

    /** Whether touching the bar changes the rating. */
    public void setmClickable(boolean clickable) {
        touchable = clickable;
    }

    /** Whether touch ratings move in half-star steps. */
    public void halfStar(boolean half) {
        halfStart = half;
    }

    // ------------------------------------------------------------------ layout and drawing

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + starCount * starSize
                + Math.max(0, starCount - 1) * starPadding);
        int h = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + starSize);
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = Math.round(starSize);
        if (size <= 0) return;
        int top = getPaddingTop() + Math.max(0, (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2);
        for (int i = 0; i < starCount; i++) {
            int left = Math.round(getPaddingLeft() + i * (starSize + starPadding));
            float part = Math.max(0f, Math.min(1f, star - i));
            if (part >= 1f) {
                drawStar(canvas, starFill, fillColor, left, top, size);
                continue;
            }
            drawStar(canvas, starEmpty, emptyColor, left, top, size);
            if (part > 0f) {
                if (starHalf != null && Math.abs(part - 0.5f) < 0.01f) {
                    drawStar(canvas, starHalf, fillColor, left, top, size);
                } else {
                    canvas.save();
                    canvas.clipRect(left, top, left + size * part, top + size);
                    drawStar(canvas, starFill, fillColor, left, top, size);
                    canvas.restore();
                }
            }
        }
    }

    private void drawStar(Canvas canvas, Drawable d, int color, int left, int top, int size) {
        if (d != null) {
            d.setBounds(left, top, left + size, top + size);
            d.draw(canvas);
            return;
        }
        if (pathSize != size) buildStarPath(size);
        paint.setColor(color);
        canvas.save();
        canvas.translate(left, top);
        canvas.drawPath(starPath, paint);
        canvas.restore();
    }

    /** Five-pointed star inscribed in a size x size square. */
    private void buildStarPath(float size) {
        starPath.reset();
        float cx = size / 2f;
        float cy = size / 2f + size * 0.04f;
        float outer = size / 2f;
        float inner = outer * 0.4f;
        for (int k = 0; k < 10; k++) {
            double angle = Math.PI / 2 + k * Math.PI / 5;
            float r = (k % 2 == 0) ? outer : inner;
            float x = (float) (cx + r * Math.cos(angle));
            float y = (float) (cy - r * Math.sin(angle));
            if (k == 0) starPath.moveTo(x, y);
            else starPath.lineTo(x, y);
        }
        starPath.close();
        pathSize = size;
    }

    // ------------------------------------------------------------------ touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable || !isEnabled() || starCount <= 0) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                updateFromTouch(event.getX());
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                updateFromTouch(event.getX());
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void updateFromTouch(float x) {
        float step = starSize + starPadding;
        if (step <= 0f) return;
        float pos = (x - getPaddingLeft() + starPadding / 2f) / step;
        float value;
        if (halfStart) {
            value = (float) Math.ceil(pos * 2f) / 2f;
        } else {
            value = (float) Math.ceil(pos);
        }
        value = Math.max(halfStart ? 0.5f : 1f, Math.min(starCount, value));
        if (value != star) {
            star = value;
            invalidate();
            if (listener != null) listener.onRatingChange(value);
        }
    }
}
