package cn.zentetra.vod.ui.play

import android.util.Log
import android.widget.Toast
import com.blankj.utilcode.util.ToastUtils
import download.presentation.viewmodel.DownloadViewModel

/**
 * The task is added without starting it. Toasts go through runOnUiThread because this suspend call
 * may resume off the main thread.
 */
suspend fun addPausedDownloadTask(
    viewModel: DownloadViewModel,
    url: String,
    name: String,
    savePath: String,
    fragment: VideoDetailFragment
) {
    try {
        viewModel.addTaskWithoutStarting(url, name, savePath)
        // If the fragment has no activity, nothing is shown in either branch.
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
