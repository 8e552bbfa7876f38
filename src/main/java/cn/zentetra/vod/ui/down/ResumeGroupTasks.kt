/*
 * Restarts every episode of a group through the view model one at a time, waiting 50 ms between
 * calls.
 */
package cn.zentetra.vod.ui.down

import cn.zentetra.vod.download.model.DownloadEpisodeGroup
import kotlinx.coroutines.delay

suspend fun AllDownloadActivity.DownloadingFragment.resumeGroupTasks(
    group: DownloadEpisodeGroup
) {
    group.episodes.forEach { task ->
        viewModel.startTask(task.id)
        delay(50)
    }
}
