/*
 * Adds a download to the queue without starting it, then tells the user it waits paused on the
 * downloading page. Any exception is logged, and its message is shown in a short toast. Both the
 * top-level suspend function and the class's run do this with the same kind of inputs. The
 * function posts its toasts through the fragment's activity onto the UI thread, while run shows
 * them directly.
 */
package cn.zentetra.vod.ui.play

import android.util.Log
import android.widget.Toast
import com.blankj.utilcode.util.ToastUtils
import download.presentation.viewmodel.DownloadViewModel

suspend fun addPausedDownloadTask(
    viewModel: DownloadViewModel,
    url: String,
    name: String,
    savePath: String,
    fragment: VideoDetailFragment
) {
    try {
        viewModel.addTaskWithoutStarting(url, name, savePath)
        // If the fragment has no activity, no toast is shown, though the task has already been
        // queued.
        fragment.activity?.runOnUiThread {
            Toast.makeText(
                fragment.activity,
                "已添加到下载队列(已暂停)\n可在【下载中】页面查看",
                Toast.LENGTH_LONG
            ).show()
        }
    } catch (e: Exception) {
        Log.e("VideoDetailFragment", "添加下载任务失败", e)
        fragment.activity?.runOnUiThread {
            ToastUtils.showShort("添加下载任务失败: ${e.message}")
        }
    }
}

/**
 * 添加下载任务（仅添加到队列，不立即开始）
 *
 * 说明：任务以已暂停状态加入下载队列，成功后提示用户，失败时记录日志并提示错误信息
 */

class AddPausedDownloadTask(
    private val viewModel: DownloadViewModel,
    private val url: String,
    private val title: String,
    private val savePath: String,
    private val fragment: VideoDetailFragment
) {
    suspend fun run() {
        try {
            viewModel.addTaskWithoutStarting(
                url = url,
                title = title,
                coverUrl = savePath
            )

            Toast.makeText(
                fragment.activity,
                "已添加到下载队列(已暂停)\n可在【下载中】页面查看", Toast.LENGTH_LONG
            ).show()

        } catch (e: Exception) {
            Log.e("VideoDetailFragment", "添加下载任务失败", e)
            ToastUtils.showShort("添加下载任务失败: ${e.message}")
        }
    }
}
