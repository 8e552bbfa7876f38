package cn.zentetra.vod.ui.play

/**
 * The download marks of the video shown on the play screen: whether its task is being cached
 * (downloading, queued or preparing) or already cached. DownloadStatusCollector keeps them up to
 * date from the task list; the play screen reads them to show its download button.
 */
class DownloadFlags {
    @Volatile
    var isDownloading: Boolean = false

    @Volatile
    var isCompleted: Boolean = false
}
