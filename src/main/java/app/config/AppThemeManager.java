package app.config;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

/**
 * Theme colour for the sign-in screens' styling (ThemeStyler); the same colour ThemeUtils gives
 * every other screen.
 */
public final class AppThemeManager {

    private AppThemeManager() {
    }

    @ColorInt
    public static int getPrimaryColor(@Nullable Context context) {
        return ThemeUtils.getPrimaryColor(context);
    }
}
