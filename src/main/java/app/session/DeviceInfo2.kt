/*
 * Gathers device and app details for request bodies and maps, and adds two small formatters for
 * counts and time ages. The device id comes from resolveFingerprint, which caches it in SPUtils
 * under FINGERPRINT_KEY. It uses the Android ID when usable and otherwise a random UUID kept under
 * UUID_KEY, so repeated calls return the same value. fillDeviceParams always sends a non-empty id,
 * while getDeviceFingerprint and getDeviceInfoMap first consult DeviceConfigStore. Platform
 * detection probes Huawei classes by reflection and Xiaomi build values, falling back to Android
 * defaults on failure.
 */
package app.session

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import com.blankj.utilcode.util.SPUtils
import java.util.Locale
import java.util.UUID

object DeviceInfo2 {

    const val FINGERPRINT_KEY = "device_fingerprint"
    const val UUID_KEY = "device_uuid"

    /**
     * Writes into the caller's map. deviceName, deviceType and appVersion overwrite existing keys,
     * but platform is only added when absent. Unlike getDeviceFingerprint, this ignores
     * DeviceConfigStore.
     */
    fun fillDeviceParams(context: Context, body: MutableMap<String, Any>, platform: String = "app") {
        val fingerprint = resolveFingerprint(context)
        if (fingerprint.isNotEmpty()) body["deviceId"] = fingerprint
        body["deviceName"] = getDeviceName()
        body["deviceType"] = getDeviceType().toString()
        body["appVersion"] = getAppVersion(context)
        if (!body.containsKey("platform")) body["platform"] = platform
    }

    /**
     * Counts below 1000 are shown exactly. From 1000 they are scaled to one decimal with a k
     * suffix, and from 10000 with a w suffix. For example, 1234 gives 1.2k次 and 25000 gives 2.5w次.
     */
    fun formatCount(count: Int): String {
        return when {
            count < 1000 -> "${count}次"
            count < 10000 -> String.format("%.1fk次", count / 1000.0)
            else -> String.format("%.1fw次", count / 10000.0)
        }
    }

    fun formatTimeAgo(timestamp: Long): String {
        if (timestamp <= 0) return "未知"
        // Values above 10000000000 are taken as milliseconds and divided to seconds, so
        // 5000000000000 becomes 5000000000; smaller values are taken as seconds already.
        val ts = if (timestamp > 10000000000L) timestamp / 1000 else timestamp
        val now = System.currentTimeMillis() / 1000
        val diff = now - ts
        // A future timestamp is shown the same as one under a minute old.
        if (diff < 0) return "刚刚"
        if (diff < 60) return "刚刚"
        if (diff < 3600) return "${diff / 60}分钟前"
        if (diff < 86400) return "${diff / 3600}小时前"
        if (diff < 30 * 86400) return "${diff / 86400}天前"
        // Months count as 30 days and years as 365 days. A 40-day diff gives 1个月前, and a 400-day
        // diff gives 1年前.
        if (diff < 365 * 86400) return "${diff / (30 * 86400)}个月前"
        return "${diff / (365 * 86400)}年前"
    }

    fun getAppVersion(context: Context): String {
        return try {
            val pm = context.packageManager
            val pi = pm.getPackageInfo(context.packageName, 0)
            // A null versionName and a failed lookup both give 1.0.0.
            pi.versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    /** 获取系统品牌（首字母大写） */
    fun getBrand(): String {
        return try {
            // Only the first character is title-cased, so "samsung" becomes "Samsung" and the rest
            // is kept as is.
            Build.BRAND.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
        } catch (e: Exception) {
            "Unknown"
        }
    }

    @SuppressLint("HardwareIds")
    fun getDeviceFingerprint(context: Context): String {
        // Returns empty when the feature is disabled, without reading or writing the cache.
        if (!DeviceConfigStore.isFeatureEnabled()) return ""
        return resolveFingerprint(context)
    }

    /** 获取设备信息字段 */
    fun getDeviceInfoMap(context: Context): Map<String, String> {
        val map = mutableMapOf<String, String>()
        val fp = getDeviceFingerprint(context)
        if (fp.isNotEmpty()) map["device_fingerprint"] = fp
        // Each output group is gated by config field names: ua or screen adds type, brand and
        // model; timezone or language adds os_version; ip adds platform. app_version is always
        // present.
        if (DeviceConfigStore.hasField("ua") || DeviceConfigStore.hasField("screen")) {
            map["device_type"] = getDeviceType().toString()
            map["device_brand"] = getBrand()
            map["device_model"] = getModel()
        }
        if (DeviceConfigStore.hasField("timezone") || DeviceConfigStore.hasField("language")) {
            map["os_version"] = getOsVersion()
        }
        map["app_version"] = getAppVersion(context)
        if (DeviceConfigStore.hasField("ip")) {
            map["platform"] = "android"
        }
        return map
    }

    fun getModel(): String {
        return try {
            Build.MODEL
        } catch (e: Exception) {
            "Unknown"
        }
    }

    fun getDeviceName(): String {
        val brand = getBrand()
        val model = getModel()
        // If the brand is empty, the model alone is returned.
        return if (brand.isNotEmpty() && model.isNotEmpty()) "$brand $model" else model
    }

    /** 获取设备类型（Int） */
    fun getDeviceType(): Int {
        // 优先检测鸿蒙
        if (isHarmonyOs()) return 3
        // 小米电视/盒子
        if (isXiaomiTv()) return 5
        // Android 手机/平板
        return 2
    }

    fun getPlatformName(): String {
        // Maps the code from getDeviceType to a display name. A Xiaomi box not on HarmonyOS gives
        // 5, and so 电视.
        return when (getDeviceType()) {
            1 -> "iOS"
            2 -> "Android"
            3 -> "鸿蒙"
            4 -> "浏览器"
            5 -> "电视"
            else -> "未知"
        }
    }

    fun getHarmonyVersion(): String {
        return try {
            // On systems without this class, forName throws and the catch returns the Android
            // release. A null or non-String result also falls back to the release.
            val clazz = Class.forName("ohos.system.version.SystemVersion")
            val method = clazz.getMethod("getVersion")
            (method.invoke(clazz) as? String) ?: Build.VERSION.RELEASE
        } catch (e: Exception) {
            Build.VERSION.RELEASE
        }
    }

    fun getOsVersion(): String {
        return try {
            // HarmonyOS is checked first, so a Harmony device reports its Harmony version instead
            // of the Android release.
            if (isHarmonyOs()) "HarmonyOS ${getHarmonyVersion()}"
            else "Android ${Build.VERSION.RELEASE}"
        } catch (e: Exception) {
            "Unknown"
        }
    }

    @SuppressLint("HardwareIds")
    fun resolveFingerprint(context: Context): String {
        // A cache hit returns at once, so the id stays fixed for as long as the stored preferences
        // survive.
        val cached = SPUtils.getInstance().getString(FINGERPRINT_KEY, "")
        if (!TextUtils.isEmpty(cached)) return cached

        var fingerprint = ""
        try {
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            // An empty Android ID, or one equal to this fixed value, is skipped and falls through
            // to the UUID path.
            if (!TextUtils.isEmpty(androidId) && androidId != "9774d56d682e549c") {
                fingerprint = androidId
                SPUtils.getInstance().put(FINGERPRINT_KEY, fingerprint)
                return fingerprint
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The UUID is stored under its own key and reused if present, so clearing only
        // FINGERPRINT_KEY still yields the same id. It is 32 hex characters once the dashes are
        // removed.
        var uuid = SPUtils.getInstance().getString(UUID_KEY, "")
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString().replace("-", "")
            SPUtils.getInstance().put(UUID_KEY, uuid)
        }
        fingerprint = uuid
        SPUtils.getInstance().put(FINGERPRINT_KEY, fingerprint)
        return fingerprint
    }

    /** 检测是否鸿蒙系统 */
    fun isHarmonyOs(): Boolean {
        return try {
            val clazz = Class.forName("com.huawei.system.BuildEx")
            val method = clazz.getMethod("getOsBrand")
            val osBrand = method.invoke(clazz) as? String
            // A null brand or any brand other than harmony (case ignored) gives false; a missing
            // class or method throws and also gives false.
            osBrand?.equals("harmony", ignoreCase = true) == true
        } catch (e: Exception) {
            false
        }
    }

    /** 检测是否小米电视 */
    fun isXiaomiTv(): Boolean {
        return try {
            // 小米电视特征：manufacturer=Xiaomi，model 包含 TV 或 Box
            if (Build.MANUFACTURER.equals("xiaomi", ignoreCase = true)) {
                val model = Build.MODEL
                model.contains("TV", ignoreCase = true) || model.contains("Box", ignoreCase = true)
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }
}
