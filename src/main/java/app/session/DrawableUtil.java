package app.session;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config.ThemeUtils;

/**
 * Theme-coloured backgrounds built in code, so buttons, badges and progress bars follow the
 * theme colour from ThemeUtils without a drawable resource per colour.
 *
 * Every radius and stroke width is in dp and converted with the display density; for example a
 * 15 dp radius at density 3.0 is 45 px.
 */
public final class DrawableUtil {

    /**
     * Ring of an unselected check mark and track of a progress bar.
     */
    @ColorInt
    private static final int UNSELECTED_COLOR = 0xFF9AA0A6;
    @ColorInt
    private static final int TRACK_COLOR = 0x33999999;

    private DrawableUtil() {
    }

    // ===== 颜色 =====

    @ColorInt
    public static int getThemeColor(@Nullable Context context) {
        return ThemeUtils.getThemeColor(context);
    }

    @ColorInt
    public static int getPrimaryColor(@Nullable Context context) {
        return ThemeUtils.getPrimaryColor(context);
    }

    /**
     * Tint for icons that take the theme colour.
     */
    @ColorInt
    public static int getTintColor(@Nullable Context context) {
        return ThemeUtils.getThemeColor(context);
    }

    // ===== 圆角背景 =====

    /**
     * A rectangle filled with the theme colour, with the given corner radius.
     */
    @NonNull
    public static GradientDrawable createRoundedBackground(@Nullable Context context, float radiusDp) {
        return filled(context, getThemeColor(context), radiusDp);
    }

    @NonNull
    public static GradientDrawable createRoundDrawable(@Nullable Context context, float radiusDp) {
        return createRoundedBackground(context, radiusDp);
    }

    @NonNull
    public static GradientDrawable getThemeRoundDrawable(@Nullable Context context, float radiusDp) {
        return createRoundedBackground(context, radiusDp);
    }

    @NonNull
    public static GradientDrawable createFilledBackground(@Nullable Context context, float radiusDp) {
        return createRoundedBackground(context, radiusDp);
    }

    @NonNull
    public static GradientDrawable createButtonBackground(@Nullable Context context, float radiusDp) {
        return createRoundedBackground(context, radiusDp);
    }

    /**
     * Same fill; a radius of half the view's size or more gives a circle or pill.
     */
    @NonNull
    public static GradientDrawable createBackground(@Nullable Context context, float radiusDp) {
        return createRoundedBackground(context, radiusDp);
    }

    /**
     * A transparent rectangle outlined in the theme colour.
     */
    @NonNull
    public static GradientDrawable createStrokeBackground(@Nullable Context context, float strokeWidthDp, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(Math.max(1, Math.round(dp(context, strokeWidthDp))), getThemeColor(context));
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * Progress drawable for a horizontal ProgressBar: a faint track and a theme-coloured bar, both
     * rounded. The layers carry the android background and progress ids that ProgressBar looks
     * for, and the bar is clipped from the left by the progress level.
     */
    @NonNull
    public static LayerDrawable createProgressDrawable(@Nullable Context context, float radiusDp) {
        GradientDrawable track = filled(context, TRACK_COLOR, radiusDp);
        GradientDrawable bar = filled(context, getThemeColor(context), radiusDp);
        ClipDrawable progress = new ClipDrawable(bar, Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{track, progress});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        return layers;
    }

    // ===== 选择框 =====

    /**
     * Round mark for a selectable row: filled with the theme colour when selected, a grey ring
     * otherwise.
     */
    @NonNull
    public static GradientDrawable getCheckBoxBackground(@Nullable Context context, boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        if (selected) {
            drawable.setColor(getThemeColor(context));
        } else {
            drawable.setColor(Color.TRANSPARENT);
            drawable.setStroke(Math.max(1, Math.round(dp(context, 1f))), UNSELECTED_COLOR);
        }
        return drawable;
    }

    @NonNull
    public static GradientDrawable getSelectBackground(@Nullable Context context, boolean selected) {
        return getCheckBoxBackground(context, selected);
    }

    // ===== 直接设置到 View =====

    /**
     * Gives the view a theme-coloured rounded background.
     */
    public static void applyThemeBackground(@Nullable View view, float radiusDp) {
        if (view == null) return;
        view.setBackground(createRoundedBackground(view.getContext(), radiusDp));
    }

    public static void applyRoundedBackground(@Nullable View view, float radiusDp) {
        applyThemeBackground(view, radiusDp);
    }

    public static void setRoundBackground(@Nullable View view, float radiusDp) {
        applyThemeBackground(view, radiusDp);
    }

    /**
     * Theme-coloured rounded background with white text, for buttons.
     */
    public static void applyButtonStyle(@Nullable View view, float radiusDp) {
        if (view == null) return;
        applyThemeBackground(view, radiusDp);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(Color.WHITE);
        }
    }

    public static void applyStyle(@Nullable View view, float radiusDp) {
        applyButtonStyle(view, radiusDp);
    }

    /**
     * Rounds the corners of the view's current background and keeps its colour. A plain colour
     * background becomes a rounded one of the same colour; a view with no background, or one that
     * cannot be rounded, gets the theme colour.
     */
    public static void setCornerRadius(@Nullable View view, float radiusDp) {
        if (view == null) return;
        Drawable background = view.getBackground();
        if (background instanceof GradientDrawable) {
            GradientDrawable rounded = (GradientDrawable) background.mutate();
            rounded.setCornerRadius(dp(view.getContext(), radiusDp));
            view.setBackground(rounded);
        } else if (background instanceof ColorDrawable) {
            view.setBackground(filled(view.getContext(), ((ColorDrawable) background).getColor(), radiusDp));
        } else {
            applyThemeBackground(view, radiusDp);
        }
    }

    private static GradientDrawable filled(@Nullable Context context, @ColorInt int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    private static float dp(@Nullable Context context, float value) {
        float density = context != null
                ? context.getResources().getDisplayMetrics().density
                : android.content.res.Resources.getSystem().getDisplayMetrics().density;
        return value * density;
    }
}
