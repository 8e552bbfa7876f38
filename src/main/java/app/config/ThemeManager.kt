package app.config

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

/**
 * 主题模式管理器（跟随系统 / 浅色模式 / 深色模式）
 *
 * The chosen mode is saved in its own preferences file and applied through AppCompat's default
 * night mode, which every AppCompat activity follows. BaseActivity applies the saved mode as each
 * screen is created, so the choice holds across launches.
 */
object ThemeManager {

    /**
     * Saved by name, so renaming a constant makes older saved choices read as SYSTEM.
     */
    enum class ThemeMode { SYSTEM, LIGHT, DARK }

    const val PREF_NAME = "app_theme_pref"
    const val PREF_KEY_MODE = "key_theme_mode"

    /** 已读取或已保存的主题模式缓存 */
    @Volatile
    private var cachedMode: ThemeMode? = null

    /**
     * The saved mode, SYSTEM when none is saved or it cannot be read. The first successful read is
     * cached for the process; setMode updates the cache.
     */
    fun getMode(context: Context?): ThemeMode {
        cachedMode?.let { return it }
        return try {
            val ctx = context?.applicationContext ?: context ?: return ThemeMode.SYSTEM
            val saved = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(PREF_KEY_MODE, null)
            val mode = ThemeMode.values().firstOrNull { it.name == saved } ?: ThemeMode.SYSTEM
            cachedMode = mode
            mode
        } catch (e: Throwable) {
            ThemeMode.SYSTEM
        }
    }

    /** Same as getMode; the name the list and title binders use. */
    fun getThemeMode(context: Context?): ThemeMode = getMode(context)

    /**
     * The mode the user chose. SYSTEM means the device decides, so callers check the system night
     * flag themselves for that case.
     */
    fun resolveMode(context: Context?): ThemeMode = getMode(context)

    /**
     * Saves the mode only; refresh applies it.
     */
    fun setMode(context: Context?, mode: ThemeMode) {
        // The cache is set first, so the mode holds for this process even if the write fails.
        cachedMode = mode
        try {
            val ctx = context?.applicationContext ?: context
            ctx?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                ?.edit()
                ?.putString(PREF_KEY_MODE, mode.name)
                ?.apply()
        } catch (e: Throwable) {
        }
    }

    /**
     * Applies the saved mode. AppCompat recreates the running activities whose night mode
     * changes, this one included, so they redraw in the new theme.
     */
    fun refresh(activity: Activity) {
        applySavedMode(activity)
    }

    /**
     * Sets AppCompat's default night mode from the saved mode. Nothing happens when it is already
     * in effect.
     */
    fun applySavedMode(context: Context?) {
        val nightMode = when (getMode(context)) {
            ThemeMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            ThemeMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
            ThemeMode.SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
            AppCompatDelegate.setDefaultNightMode(nightMode)
        }
    }

    /** 获取当前主题显示名用于 UI */
    fun getThemeName(context: Context): String {
        return when (getMode(context)) {
            ThemeMode.LIGHT -> "\u6d45\u8272\u6a21\u5f0f"
            ThemeMode.DARK -> "\u6df1\u8272\u6a21\u5f0f"
            ThemeMode.SYSTEM -> "\u8ddf\u968f\u7cfb\u7edf"
        }
    }
}
