/*
 * Converts DownloadState values to a single string column for Room and back. States without data
 * become fixed lowercase words, while Downloading, Completed and Error become Gson JSON objects
 * tagged by a "type" key. fromJson checks the fixed words first, then parses any string that
 * starts with "{".
 */
package download.json

import androidx.room.TypeConverter
import cn.zentetra.vod.download.model.DownloadState
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * DownloadState的JSON转换工具类
 */
class DownloadStateJson {

    private val gson = Gson()

    @TypeConverter
    fun toJson(state: DownloadState): String {
        // Error keeps only its message text, so the exception type and stack trace are lost on a
        // round trip.
        return when (state) {
            is DownloadState.Idle -> "idle"
            is DownloadState.Queued -> "queued"
            is DownloadState.Preparing -> "preparing"
            is DownloadState.Downloading -> {
                gson.toJson(mapOf(
                    "type" to "downloading",
                    "progress" to state.progress,
                    "speed" to state.speed
                ))
            }
            is DownloadState.Paused -> "paused"
            is DownloadState.Completed -> {
                gson.toJson(mapOf(
                    "type" to "completed",
                    "filePath" to state.filePath
                ))
            }
            is DownloadState.Error -> {
                gson.toJson(mapOf(
                    "type" to "error",
                    "errorMessage" to (state.error.message ?: "Unknown error")
                ))
            }
            is DownloadState.NoSpace -> "no_space"
            else -> "unknown"
        }
    }

    @TypeConverter
    fun fromJson(value: String): DownloadState {
        return when {
            // 处理硬编码的简单字符串
            value == "idle" -> DownloadState.Idle
            value == "queued" -> DownloadState.Queued
            value == "preparing" -> DownloadState.Preparing
            value == "paused" -> DownloadState.Paused
            value == "no_space" -> DownloadState.NoSpace

            // 处理复杂的JSON对象
            value.startsWith("{") -> {
                try {
                    val typeToken = object : TypeToken<Map<String, Any>>() {}.type
                    // Gson reads JSON numbers as Double when the target is Map<String, Any>, which
                    // is why progress and speed are cast to Double and then narrowed: 0.5 becomes
                    // 0.5f and 1024.0 becomes 1024L.
                    val map: Map<String, Any> = gson.fromJson(value, typeToken)

                    // An object whose type is missing or not recognised becomes Idle, the same
                    // result as any other unmatched string.
                    when (map["type"] as? String) {
                        "downloading" -> DownloadState.Downloading(
                            progress = (map["progress"] as? Double)?.toFloat() ?: 0f,
                            speed = (map["speed"] as? Double)?.toLong() ?: 0L
                        )
                        "completed" -> DownloadState.Completed(
                            filePath = map["filePath"] as? String ?: ""
                        )
                        "error" -> DownloadState.Error(
                            error = Exception(map["errorMessage"] as? String ?: "Unknown error")
                        )
                        else -> DownloadState.Idle
                    }
                } catch (e: Exception) {
                    // Malformed JSON turns into an Error state that carries the parse exception's
                    // text, instead of being thrown out of the converter.
                    DownloadState.Error(Exception("转换错误: $e"))
                }
            }

            // 默认情况
            else -> DownloadState.Idle
        }
    }

}
