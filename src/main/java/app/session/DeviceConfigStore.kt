/*
 * Keeps one device configuration in a volatile in-memory field, backed by a JSON copy in its own
 * SharedPreferences file so that it survives restarts. setConfig updates both layers together.
 * getConfig returns the memory copy first and otherwise parses the stored JSON, filling the cache
 * only when parsing succeeds. The two query helpers read through getConfig and treat missing
 * values permissively.
 */
package app.session

import cn.zentetra.vod.bean.DeviceSysConfigBean
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson

/**
 * 保存设备系统配置到本地，供全局读取。
 */
object DeviceConfigStore {

    private const val SP_NAME = "device_sys_config"
    private const val KEY_JSON = "json"

    @Volatile
    private var cachedConfig: DeviceSysConfigBean? = null

    fun setConfig(config: DeviceSysConfigBean?) {
        cachedConfig = config
        if (config == null) {
            SPUtils.getInstance(SP_NAME).remove(KEY_JSON)
        } else {
            val json = Gson().toJson(config)
            SPUtils.getInstance(SP_NAME).put(KEY_JSON, json)
        }
    }

    fun getConfig(): DeviceSysConfigBean {
        cachedConfig?.let { return it }
        val json = SPUtils.getInstance(SP_NAME).getString(KEY_JSON, "")
        if (json.isNullOrBlank()) return DeviceSysConfigBean()
        return try {
            Gson().fromJson(json, DeviceSysConfigBean::class.java).also { cachedConfig = it }
        } catch (e: Exception) {
            DeviceSysConfigBean()
        }
    }

    fun isFeatureEnabled(): Boolean {
        val config = getConfig()
        // Null counts as enabled, so only an explicit false turns the feature off.
        return config.fingerprintEnabled != false
    }

    fun hasField(field: String): Boolean {
        val fields = getConfig().collectFields
        // A null or empty list means no restriction, so every field name matches.
        if (fields.isNullOrEmpty()) return true
        return fields.any { it.equals(field, ignoreCase = true) }
    }
}
