/*
 * Converts DownloadState values to and from Gson JSON objects whose "type" string names the state,
 * adding progress and speed for Downloading, filePath for Completed and errorMessage for Error.
 * serialize writes that shape and deserialize reads it back, so the type strings in both methods
 * must stay in step. A round trip keeps only the message of an error, and any unrecognised or
 * missing type is read back as Idle.
 */
package cn.zentetra.vod.download.repository

import cn.zentetra.vod.download.model.DownloadState
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * DownloadState 类型适配器
 */
class DownloadStateTypeAdapter : JsonSerializer<DownloadState>, JsonDeserializer<DownloadState> {

    override fun serialize(
        src: DownloadState,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val obj = JsonObject()

        // Subtypes not matched here are written with type "unknown", which deserialize turns into
        // Idle.
        when (src) {
            is DownloadState.Idle -> obj.addProperty("type", "idle")
            is DownloadState.Queued -> obj.addProperty("type", "queued")
            is DownloadState.Preparing -> obj.addProperty("type", "preparing")
            is DownloadState.Downloading -> {
                obj.addProperty("type", "downloading")
                obj.addProperty("progress", src.progress)
                obj.addProperty("speed", src.speed)
            }
            is DownloadState.Paused -> obj.addProperty("type", "paused")
            is DownloadState.Completed -> {
                obj.addProperty("type", "completed")
                obj.addProperty("filePath", src.filePath)
            }
            is DownloadState.Error -> {
                obj.addProperty("type", "error")
                // A null exception message is stored as "Unknown error", so error states always
                // carry this field.
                obj.addProperty("errorMessage", src.error.message ?: "Unknown error")
            }
            else -> obj.addProperty("type", "unknown")
        }

        return obj
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): DownloadState {
        val obj = json.asJsonObject
        // A missing "type" gives null and falls through to the Idle branch.
        val type = obj.get("type")?.asString

        return when (type) {
            "idle" -> DownloadState.Idle
            "queued" -> DownloadState.Queued
            "preparing" -> DownloadState.Preparing
            "downloading" -> {
                // Absent fields default to zero, e.g. {"type":"downloading"} becomes
                // Downloading(0f, 0L).
                DownloadState.Downloading(
                    progress = obj.get("progress")?.asFloat ?: 0f,
                    speed = obj.get("speed")?.asLong ?: 0L
                )
            }
            "paused" -> DownloadState.Paused
            "completed" -> {
                DownloadState.Completed(
                    filePath = obj.get("filePath")?.asString ?: ""
                )
            }
            "error" -> {
                // A new Exception carries only the stored message; the original exception class
                // and stack trace are not restored.
                DownloadState.Error(
                    error = Exception(obj.get("errorMessage")?.asString ?: "Unknown error")
                )
            }
            else -> DownloadState.Idle
        }
    }
}
