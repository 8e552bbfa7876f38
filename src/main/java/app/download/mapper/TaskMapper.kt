/*
 * Converts download tasks between the stored entity form and the model form, in both directions.
 * The stored state is a string; reading turns it into a state object, rebuilding progress from
 * byte or segment counts and the file path from the entity. Writing does the reverse: it takes
 * speed and the completed file path out of the state, stores headers as JSON, marks the task as
 * M3U8 by URL text and stamps the update time.
 */
package app.download.mapper

import cn.zentetra.vod.download.model.DownloadState
import cn.zentetra.vod.download.model.DownloadTask
import com.google.gson.Gson
import download.entity.DownloadTaskEntity

internal object TaskMapper {

    /**
     * One Gson instance is shared by header parsing in toTask and header serialising in toEntity.
     */
    private val gson: Gson = Gson()

    private fun parseState(entity: DownloadTaskEntity): DownloadState {
        // Unknown or unexpected state strings fall back to Idle. An error state gets a new generic
        // exception, so the original failure cause is not restored.
        return when (entity.state) {
            "idle" -> DownloadState.Idle
            "queued" -> DownloadState.Queued
            "preparing" -> DownloadState.Preparing
            "downloading" -> {
                // Byte progress wins when a byte total is known: 50 of 200 bytes gives 0.25.
                // Otherwise segment progress is used: 3 of 12 segments also gives 0.25. With
                // neither total, progress is 0.
                val progress = if (entity.totalBytes > 0) {
                    entity.downloadedBytes.toFloat() / entity.totalBytes
                } else if (entity.totalSegments > 0) {
                    entity.completedSegments.toFloat() / entity.totalSegments
                } else 0f
                DownloadState.Downloading(progress, entity.speed)
            }
            "paused" -> DownloadState.Paused
            "completed" -> DownloadState.Completed(entity.filePath ?: "")
            "error" -> DownloadState.Error(Exception("Download failed"))
            "no_space" -> DownloadState.NoSpace
            else -> DownloadState.Idle
        }
    }

    private fun stateToString(state: DownloadState): String {
        // The when has no else branch, so any new state needs its own string here for this to
        // compile, and parseState needs the matching string to read it back.
        return when (state) {
            is DownloadState.Idle -> "idle"
            is DownloadState.Queued -> "queued"
            is DownloadState.Preparing -> "preparing"
            is DownloadState.Downloading -> "downloading"
            is DownloadState.Paused -> "paused"
            is DownloadState.Completed -> "completed"
            is DownloadState.Error -> "error"
            is DownloadState.NoSpace -> "no_space"
        }
    }

    fun toTasks(entities: List<DownloadTaskEntity>): List<DownloadTask> = entities.map { toTask(it) }
    fun toTask(entity: DownloadTaskEntity): DownloadTask {
        // Headers are stored as a JSON object. Entries with a null or blank key, or a null value,
        // are dropped, and values are turned into strings. Any parse failure, like a null or
        // missing column, gives an empty map.
        val headers = entity.requestHeaders?.let {
            try {
                @Suppress("UNCHECKED_CAST")
                (gson.fromJson(it, Map::class.java) as? Map<*, *>)
                    ?.mapNotNull { (k, v) ->
                        val key = k?.toString()?.takeIf { key -> key.isNotBlank() }
                        val value = v?.toString()
                        if (key != null && value != null) key to value else null
                    }
                    ?.toMap()
            } catch (e: Throwable) {
                null
            }
        } ?: emptyMap()

        return DownloadTask(
            id = entity.id,
            url = entity.url,
            title = entity.title,
            groupTitle = entity.groupTitle,
            posterUrl = entity.posterUrl,
            requestHeaders = headers,
            resolverVodId = entity.resolverVodId,
            resolverSourceIndex = entity.resolverSourceIndex,
            resolverUrlIndex = entity.resolverUrlIndex,
            resolverVodJson = entity.resolverVodJson,
            resolverPlayFromJson = entity.resolverPlayFromJson,
            resolverPlaySessionId = entity.resolverPlaySessionId,
            state = parseState(entity),
            createTime = entity.createTime,
            filePath = entity.filePath,
            totalBytes = entity.totalBytes,
            downloadedBytes = entity.downloadedBytes,
            totalSegments = entity.totalSegments,
            completedSegments = entity.completedSegments
        )
    }

    fun toEntities(tasks: List<DownloadTask>): List<DownloadTaskEntity> = tasks.map { toEntity(it) }
    fun toEntity(task: DownloadTask): DownloadTaskEntity {
        // An empty header map is stored as null rather than as an empty JSON object.
        val headersJson = task.requestHeaders.takeIf { it.isNotEmpty() }?.let {
            gson.toJson(it)
        }
        // Speed is only kept while downloading; every other state stores 0.
        val currentSpeed = if (task.state is DownloadState.Downloading) {
            (task.state as DownloadState.Downloading).speed
        } else 0L
        // For a completed task, the path held in the state replaces the task's own filePath.
        val currentFilePath = if (task.state is DownloadState.Completed) {
            (task.state as DownloadState.Completed).filePath
        } else task.filePath
        // Any URL containing ".m3u8" or "/m3u8", even in its query, is flagged as M3U8.
        val isM3u8 = task.url.contains(".m3u8") || task.url.contains("/m3u8")

        return DownloadTaskEntity(
            id = task.id,
            url = task.url,
            title = task.title,
            groupTitle = task.groupTitle,
            posterUrl = task.posterUrl,
            requestHeaders = headersJson,
            resolverVodId = task.resolverVodId,
            resolverSourceIndex = task.resolverSourceIndex,
            resolverUrlIndex = task.resolverUrlIndex,
            resolverVodJson = task.resolverVodJson,
            resolverPlayFromJson = task.resolverPlayFromJson,
            resolverPlaySessionId = task.resolverPlaySessionId,
            state = stateToString(task.state),
            totalBytes = task.totalBytes,
            downloadedBytes = task.downloadedBytes,
            speed = currentSpeed,
            createTime = task.createTime,
            updateTime = System.currentTimeMillis(),
            filePath = currentFilePath,
            isM3U8 = isM3u8,
            totalSegments = task.totalSegments,
            completedSegments = task.completedSegments
        )
    }
}
