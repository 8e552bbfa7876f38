/*
 * Adds a download task and starts it at once, then confirms with a toast. An exception is logged
 * and its message is shown in a toast.
 */
package cn.zentetra.vod.ui.play

import android.util.Log
import com.blankj.utilcode.util.ToastUtils
import download.presentation.viewmodel.DownloadViewModel

fun startDownloadTask(
    viewModel: DownloadViewModel,
    url: String,
    name: String,
    savePath: String
) {
    try {
        viewModel.addAndStartTask(url, name, savePath)
        ToastUtils.showShort("已添加到下载队列")
    } catch (e: Exception) {
        Log.e("VideoDetailFragment", "添加下载任务失败", e)
        ToastUtils.showShort("添加下载任务失败: ${e.message}")
    }
}
