package cn.zentetra.vod.download.model

/**
 * Download tasks shown together: the episodes of one show, or a single movie.
 */
data class DownloadEpisodeGroup(
    val groupKey: String,
    val groupTitle: String,
    val posterUrl: String?,
    val episodes: List<DownloadTask>,
    val isMovie: Boolean = false,
    val showTitle: String = groupTitle
) {
    /** A group for one show ([groupTitle] is the section label, [coverUrl] the show's cover). */
    constructor(
        groupKey: String,
        isMovie: Boolean,
        showTitle: String,
        groupTitle: String,
        coverUrl: String?,
        episodes: List<DownloadTask>
    ) : this(groupKey, groupTitle, coverUrl, episodes, isMovie, showTitle)

    /**
     * A group keyed by series title. A task that could not be grouped is keyed by its own id and
     * stands alone as a movie.
     */
    constructor(key: String, title: String, coverUrl: String?, tasks: List<DownloadTask>) : this(
        groupKey = key,
        groupTitle = title,
        posterUrl = coverUrl,
        episodes = tasks,
        isMovie = tasks.size == 1 && tasks[0].id == key,
        showTitle = title
    )

    val coverUrl: String?
        get() = posterUrl

    /** A movie has one task and no episode list to expand. */
    val isSingleMovie: Boolean
        get() = isMovie

    val totalCount: Int
        get() = episodes.size
    val completedCount: Int
        get() = episodes.count { it.state is DownloadState.Completed }
    val downloadingCount: Int
        get() = episodes.count {
            it.state is DownloadState.Downloading || it.state is DownloadState.Preparing
        }
    val pausedCount: Int
        get() = episodes.count { it.state is DownloadState.Paused }
    val errorCount: Int
        get() = episodes.count { it.state is DownloadState.Error || it.state is DownloadState.NoSpace }

    val totalBytes: Long
        get() = episodes.sumOf { it.totalBytes }
    val downloadedBytes: Long
        get() = episodes.sumOf { it.downloadedBytes }

    /** Mean progress of the episodes, 0..1 (0 for an empty group). */
    val progress: Float
        get() = if (episodes.isEmpty()) 0f else episodes.map { it.progress() }.average().toFloat()

    /** "N集 · 已完成 M" for a show, the movie's state text for a single movie. */
    fun displaySubtitle(): String =
        if (isSingleMovie) episodes.firstOrNull()?.state?.stateText ?: ""
        else "共${totalCount}集 · 已完成${completedCount}集"
}
