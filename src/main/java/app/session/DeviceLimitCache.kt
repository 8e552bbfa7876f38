/*
 * Keeps one DeviceLimitBean in memory and mirrors it as Gson JSON in shared preferences; load
 * serves the memory copy first and otherwise parses the stored JSON, while save with null clears
 * both.
 */
package app.session

import cn.zentetra.vod.bean.DeviceLimitBean
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson

object DeviceLimitCache {
    private const val PREFS_NAME = "device_limit"
    private const val KEY_JSON = "json"

    @Volatile
    private var cached: DeviceLimitBean? = null

    fun save(bean: DeviceLimitBean?) {
        cached = bean
        if (bean == null) {
            SPUtils.getInstance(PREFS_NAME).remove(KEY_JSON)
        } else {
            SPUtils.getInstance(PREFS_NAME).put(KEY_JSON, Gson().toJson(bean))
        }
    }

    fun load(): DeviceLimitBean {
        cached?.let { return it }
        val raw = SPUtils.getInstance(PREFS_NAME).getString(KEY_JSON, "")
        // Blank or unparsable storage yields a fresh default bean that is not cached, so the next
        // load reads storage again.
        if (raw.isNullOrBlank()) return DeviceLimitBean()
        return try {
            Gson().fromJson(raw, DeviceLimitBean::class.java).also { cached = it }
        } catch (_: Exception) {
            DeviceLimitBean()
        }
    }
}
