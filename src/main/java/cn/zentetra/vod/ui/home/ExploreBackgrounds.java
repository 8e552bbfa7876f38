/*
 * Picks the drawable for the explore background. A caller-supplied resource wins unless it is zero
 * or one of the two stock explore drawables; in that case the light or dark stock drawable is
 * chosen. Dark mode is judged in turn by the app theme setting, then the night bit of the
 * configuration, then the brightness of the surface colour.
 */
package cn.zentetra.vod.ui.home;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import cn.zentetra.vod.R;

import app.config.ThemeManager;

public final class ExploreBackgrounds {

    @DrawableRes
    public static int getExploreBackground(@Nullable Context context) {
        return resolveBackground(context, R.drawable.explore_bg);
    }

    @DrawableRes
    public static int getExploreBackgroundFor(@Nullable View view) {
        return resolveBackgroundFor(view, R.drawable.explore_bg);
    }

    @DrawableRes
    public static int resolveBackgroundFor(@Nullable View view, @DrawableRes int providedBackgroundResId) {
        // A null view becomes a null context, which isDarkMode treats as light.
        return resolveBackground(view != null ? view.getContext() : null, providedBackgroundResId);
    }

    @DrawableRes
    public static int resolveBackground(@Nullable Context context, @DrawableRes int providedBackgroundResId) {
        // Example: passing explore_bg in dark mode returns explore_bg_dark, while any other
        // non-zero drawable is returned unchanged in either theme.
        if (providedBackgroundResId != 0 && !isDefaultBackgroundRes(providedBackgroundResId)) {
            return providedBackgroundResId;
        }
        return isDarkMode(context) ? R.drawable.explore_bg_dark : R.drawable.explore_bg;
    }

    private static boolean isDefaultBackgroundRes(@DrawableRes int backgroundResId) {
        return backgroundResId == 0 || backgroundResId == R.drawable.explore_bg || backgroundResId == R.drawable.explore_bg_dark;
    }

    public static boolean isDarkMode(@Nullable Context context) {
        if (context == null) {
            return false;
        }

        try {
            // Only DARK or LIGHT settles the answer. Any other mode, or an exception, falls
            // through to the next check.
            ThemeManager.ThemeMode themeMode = ThemeManager.INSTANCE.resolveMode(context);
            if (themeMode == ThemeManager.ThemeMode.DARK) {
                return true;
            }
            if (themeMode == ThemeManager.ThemeMode.LIGHT) {
                return false;
            }
        } catch (Throwable ignored) {
            // ignore and continue with secondary checks
        }

        try {
            if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES) {
                return true;
            }
        } catch (Throwable ignored) {
            // ignore and continue with secondary checks
        }

        try {
            int surfaceBackgroundColor = ContextCompat.getColor(context, R.color.color_surface_background);
            // Luminance runs from 0 to 1, so a surface colour below half brightness counts as
            // dark. Failing to read the colour gives light.
            return ColorUtils.calculateLuminance(surfaceBackgroundColor) < 0.5d;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
