/*
 * Stores the user's chosen app language as an integer mode in SharedPreferences, keeps it in an
 * in-memory cache, and turns it into a Locale. That Locale is either applied to the application
 * resources or wrapped into a Context. Mode 0 means follow the system: localeForMode returns null
 * for it, and callers then fall back to the system locale or leave the Context unchanged.
 * applyAndRestart ties the steps together by saving the mode, applying it, posting a change event
 * and relaunching the Activity. Display names and the picker's option list are built from the same
 * mode constants.
 */
package app.session

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.LocaleList
import cn.zentetra.vod.R
import cn.zentetra.vod.bean.LanguageChangeEvent
import org.greenrobot.eventbus.EventBus
import java.util.Locale

/**
 * 应用内多语言管理器（15 语种 + 跟随系统）
 */
object LanguageManager {

    /**
     * One picker row: the mode it selects, a name written in that language, and a subtitle.
     */
    data class LanguageOption(val mode: Int, val name: String, val subName: String)

    const val PREF_NAME = "app_language_pref"
    const val PREF_KEY_MODE = "key_language_mode"

    /**
     * Values 1 to 15 map to fixed locales in localeForMode; any other stored value behaves like
     * MODE_SYSTEM.
     */
    const val MODE_SYSTEM = 0
    const val MODE_SIMPLIFIED_CHINESE = 1
    const val MODE_TRADITIONAL_CHINESE = 2
    const val MODE_ENGLISH = 3
    const val MODE_UYGHUR = 4
    const val MODE_RUSSIAN = 5
    const val MODE_SPANISH = 6
    const val MODE_KOREAN = 7
    const val MODE_MALAY = 8
    const val MODE_THAI = 9
    const val MODE_VIETNAMESE = 10
    const val MODE_INDONESIAN = 11
    const val MODE_JAPANESE = 12
    const val MODE_PORTUGUESE = 13
    const val MODE_ARABIC = 14
    const val MODE_FRENCH = 15

    /** 已读取或已保存的语言模式缓存 */
    @Volatile
    private var cachedMode: Int? = null

    /** 读取已保存的语言模式（优先使用缓存） */
    fun loadSavedMode(context: Context?): Int {
        // Once set, the cache is returned for the rest of the process, so preference edits made
        // elsewhere are not seen; only saveMode changes it.
        cachedMode?.let { return it }
        return try {
            // Prefers the application context; with a null context sp stays null and the default
            // MODE_SYSTEM is returned.
            val ctx = context?.applicationContext ?: context
            val sp = ctx?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val saved = sp?.getInt(PREF_KEY_MODE, MODE_SYSTEM) ?: MODE_SYSTEM
            // The default is cached too, so a first call with no context, such as getSavedMode(),
            // fixes the mode at MODE_SYSTEM until saveMode runs.
            cachedMode = saved
            saved
        } catch (e: Throwable) {
            // A failing preference read also settles on following the system, and that result is
            // cached.
            cachedMode = MODE_SYSTEM
            MODE_SYSTEM
        }
    }

    /** 便捷读取（无上下文版本） */
    fun getSavedMode(): Int {
        return loadSavedMode(null)
    }

    fun saveMode(context: Context?, mode: Int) {
        // The cache is updated before the write, so in-process reads see the new mode even if the
        // write throws or has not finished; apply() writes asynchronously.
        cachedMode = mode
        try {
            val ctx = context?.applicationContext ?: context
            ctx?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                ?.edit()
                ?.putInt(PREF_KEY_MODE, mode)
                ?.apply()
        } catch (e: Throwable) {}
    }

    /** 立即对 Application Context 应用 Locale */
    fun applyLocale(context: Context) {
        try {
            val locale = getLocale(context)
            // Both the JVM default Locale and the default LocaleList are replaced, which also
            // changes what getSystemLocale returns afterwards.
            Locale.setDefault(locale)
            val appCtx = context.applicationContext ?: context
            val resources = appCtx.resources
            val config = Configuration(resources.configuration)
            val locales = LocaleList(locale)
            LocaleList.setDefault(locales)
            config.setLocales(locales)
            // Updates the application Resources in place rather than producing a new Context; any
            // failure leaves the configuration as it was.
            resources.updateConfiguration(config, resources.displayMetrics)
        } catch (e: Throwable) {}
    }

    fun getLocale(): Locale {
        return getLocale(null)
    }

    fun getLocale(context: Context?): Locale {
        val mode = loadSavedMode(context)
        // For MODE_SYSTEM this falls back to the first entry of the process default LocaleList.
        return localeForMode(mode) ?: getSystemLocale()
    }

    /** 用 Locale 包装 Context */
    private fun wrapContext(baseContext: Context, locale: Locale): Context {
        // Like applyLocale, this resets the process-wide locale defaults as a side effect.
        Locale.setDefault(locale)
        val config = Configuration(baseContext.resources.configuration)
        val locales = LocaleList(locale)
        LocaleList.setDefault(locales)
        config.setLocales(locales)
        // Returns a new Context carrying the locale; the base Context's own resources are not
        // modified.
        return baseContext.createConfigurationContext(config)
    }

    fun wrapWithSavedLocale(baseContext: Context): Context {
        return try {
            val mode = loadSavedMode(baseContext)
            // Following the system returns the base Context unchanged, and any failure in the try
            // block does the same.
            val locale = localeForMode(mode) ?: return baseContext
            wrapContext(baseContext, locale)
        } catch (e: Throwable) {
            baseContext
        }
    }

    /** 获取当前语言显示名用于 UI */
    fun getLanguageName(context: Context): String {
        // Names are written in their own language so they read correctly whatever locale is
        // active.
        return when (loadSavedMode(context)) {
            MODE_SIMPLIFIED_CHINESE -> "\u7b80\u4f53\u4e2d\u6587"
            MODE_TRADITIONAL_CHINESE -> "\u7e41\u9ad4\u4e2d\u6587"
            MODE_ENGLISH -> "English"
            MODE_UYGHUR -> "\u0626\u06c7\u064a\u063a\u06c7\u0631\u0686\u06d5"
            MODE_RUSSIAN -> "\u0420\u0443\u0441\u0441\u043a\u0438\u0439"
            MODE_SPANISH -> "Espa\u00f1ol"
            MODE_KOREAN -> "\ud55c\uad6d\uc5b4"
            MODE_MALAY -> "Bahasa Melayu"
            MODE_THAI -> "\u0e44\u0e17\u0e22"
            MODE_VIETNAMESE -> "Ti\u1ebfng Vi\u1ec7t"
            MODE_INDONESIAN -> "Bahasa Indonesia"
            MODE_JAPANESE -> "\u65e5\u672c\u8a9e"
            MODE_PORTUGUESE -> "Portugu\u00eas"
            MODE_ARABIC -> "\u0627\u0644\u0639\u0631\u0628\u064a\u0629"
            MODE_FRENCH -> "Fran\u00e7ais"
            else -> try {
                // Reached for MODE_SYSTEM and any unknown value; the built-in literal covers a
                // failing resource lookup.
                context.getString(R.string.language_system)
            } catch (e: Exception) {
                "\u8ddf\u968f\u7cfb\u7edf"
            }
        }
    }

    /** 全部语言选项 */
    fun getLanguageOptions(context: Context): List<LanguageOption> {
        // Resource lookups fall back to the given literal if getString throws.
        fun s(id: Int, fallback: String): String {
            return try { context.getString(id) } catch (e: Exception) { fallback }
        }
        // Sixteen entries in mode order, system first; only the system row comes from resources,
        // the rest use native names and fixed subtitles.
        return listOf(
            LanguageOption(MODE_SYSTEM,
                s(R.string.language_system, "\u8ddf\u968f\u7cfb\u7edf"),
                s(R.string.language_system_desc, "\u4e0e\u624b\u673a\u7cfb\u7edf\u8bed\u8a00\u4fdd\u6301\u4e00\u81f4")),
            LanguageOption(MODE_SIMPLIFIED_CHINESE, "\u7b80\u4f53\u4e2d\u6587", "Simplified Chinese"),
            LanguageOption(MODE_TRADITIONAL_CHINESE, "\u7e41\u9ad4\u4e2d\u6587", "Traditional Chinese"),
            LanguageOption(MODE_ENGLISH, "English", "English"),
            LanguageOption(MODE_UYGHUR, "\u0626\u06c7\u064a\u063a\u06c7\u0631\u0686\u06d5", "Uyghurche / \u7ef4\u543e\u5c14\u8bed"),
            LanguageOption(MODE_RUSSIAN, "\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "Russian / \u4fc4\u8bed"),
            LanguageOption(MODE_SPANISH, "Espa\u00f1ol", "Spanish / \u897f\u73ed\u7259\u8bed"),
            LanguageOption(MODE_KOREAN, "\ud55c\uad6d\uc5b4", "Korean / \u97e9\u8bed"),
            LanguageOption(MODE_MALAY, "Bahasa Melayu", "Malay / \u9a6c\u6765\u8bed"),
            LanguageOption(MODE_THAI, "\u0e44\u0e17\u0e22", "Thai / \u6cf0\u8bed"),
            LanguageOption(MODE_VIETNAMESE, "Ti\u1ebfng Vi\u1ec7t", "Vietnamese / \u8d8a\u5357\u8bed"),
            LanguageOption(MODE_INDONESIAN, "Bahasa Indonesia", "Indonesian / \u5370\u5c3c\u8bed"),
            LanguageOption(MODE_JAPANESE, "\u65e5\u672c\u8a9e", "Japanese / \u65e5\u8bed"),
            LanguageOption(MODE_PORTUGUESE, "Portugu\u00eas", "Portuguese / \u8461\u8404\u7259\u8bed"),
            LanguageOption(MODE_ARABIC, "\u0627\u0644\u0639\u0631\u0628\u064a\u0629", "Arabic / \u963f\u62c9\u4f2f\u8bed"),
            LanguageOption(MODE_FRENCH, "Fran\u00e7ais", "French / \u6cd5\u8bed")
        )
    }

    fun getSystemLocale(): Locale {
        // LocaleList.get returns null when the list is empty, in which case the JVM default Locale
        // is used.
        return LocaleList.getDefault()[0] ?: Locale.getDefault()
    }

    /**
     * Without an argument, the saved mode is read through the cache with no context.
     */
    fun localeForMode(mode: Int = loadSavedMode(null)): Locale? {
        return when (mode) {
            MODE_SIMPLIFIED_CHINESE -> Locale.SIMPLIFIED_CHINESE
            MODE_TRADITIONAL_CHINESE -> Locale.TRADITIONAL_CHINESE
            MODE_ENGLISH -> Locale.ENGLISH
            MODE_UYGHUR -> Locale("ug")
            MODE_RUSSIAN -> Locale("ru")
            MODE_SPANISH -> Locale("es")
            MODE_KOREAN -> Locale.KOREAN
            MODE_MALAY -> Locale("ms", "MY")
            MODE_THAI -> Locale("th")
            MODE_VIETNAMESE -> Locale("vi")
            // Indonesian uses the language code in with country ID, and Malay carries country MY;
            // the other constructor-built locales give a language only.
            MODE_INDONESIAN -> Locale("in", "ID")
            MODE_JAPANESE -> Locale.JAPANESE
            MODE_PORTUGUESE -> Locale("pt")
            MODE_ARABIC -> Locale("ar")
            MODE_FRENCH -> Locale.FRENCH
            else -> null
        }
    }

    /** 应用选择并重建 Activity */
    fun applyAndRestart(activity: Activity, mode: Int) {
        // Saving first matters: applyLocale reads the mode back through the cache, so the new
        // value must already be in place.
        saveMode(activity, mode)
        applyLocale(activity)
        try {
            // A failure while posting the event does not stop the restart.
            EventBus.getDefault().post(LanguageChangeEvent(mode))
        } catch (e: Exception) {
        }
        val intent = Intent(activity, activity.javaClass).apply {
            // Starts the same Activity class again so it is created under the new locale;
            // CLEAR_TOP closes activities stacked above an existing instance.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
        // Suppresses the transition animation so the swap looks like an in-place refresh, then
        // finishes the old instance.
        activity.overridePendingTransition(0, 0)
        activity.finish()
    }
}
