/*
 * Flow collector that passes each non-null download task to the fragment for the row at the given
 * position. A null emission leaves the row unchanged.
 */
package cn.zentetra.vod.ui.play

import androidx.recyclerview.widget.RecyclerView
import cn.zentetra.vod.download.model.DownloadTask
import kotlinx.coroutines.flow.FlowCollector

class DownloadTaskCollector(
    private val fragment: VideoDetailFragment,
    private val position: Int,
    private val view: RecyclerView
) : FlowCollector<DownloadTask?> {
    override suspend fun emit(value: DownloadTask?) {
        if (value != null) {
            VideoDetailFragment.updateTaskView(fragment, position, value, view)
        }
    }
}
