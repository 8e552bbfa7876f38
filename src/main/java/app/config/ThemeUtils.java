package app.config;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.zentetra.vod.App;
import cn.zentetra.vod.R;

/**
 * The app's theme colour, as screens read it.
 *
 * The app has one brand colour, R.color.colorPrimary: the primary, accent and theme getters all
 * return it, and so do the text getters used for highlighted text. The many names are the ones
 * the callers use. A null context falls back to the application; without either, DEFAULT_COLOR is
 * returned (the same fallback DanmakuInputDialogFragment uses).
 */
public final class ThemeUtils {

    @ColorInt
    public static final int DEFAULT_COLOR = 0xFFFD3939;

    private ThemeUtils() {
    }

    @ColorInt
    public static int getThemeColor(@Nullable Context context) {
        Context ctx = context != null ? context : App.getInstance();
        if (ctx == null) {
            return DEFAULT_COLOR;
        }
        try {
            return ContextCompat.getColor(ctx, R.color.colorPrimary);
        } catch (Exception e) {
            return DEFAULT_COLOR;
        }
    }

    @ColorInt
    public static int getPrimaryColor(@Nullable Context context) {
        return getThemeColor(context);
    }

    /**
     * Also looked up by name through reflection, so the name and the (Context) signature stay.
     */
    @ColorInt
    public static int primaryColor(@Nullable Context context) {
        return getThemeColor(context);
    }

    @ColorInt
    public static int themeColor(@Nullable Context context) {
        return getThemeColor(context);
    }

    @ColorInt
    public static int getAccentColor(@Nullable Context context) {
        return getThemeColor(context);
    }

    @ColorInt
    public static int accentColor(@Nullable Context context) {
        return getThemeColor(context);
    }

    /**
     * Colour of highlighted text such as tags and reward symbols.
     */
    @ColorInt
    public static int getTextColor(@Nullable Context context) {
        return getThemeColor(context);
    }

    /**
     * Text colour used in the light theme where the dark theme uses the primary text colour.
     */
    @ColorInt
    public static int getDefaultTextColor(@Nullable Context context) {
        return getThemeColor(context);
    }

    /**
     * Colours for a SwipeRefreshLayout spinner.
     */
    public static int[] getSwipeColors(@Nullable Context context) {
        return new int[]{getThemeColor(context)};
    }
}
