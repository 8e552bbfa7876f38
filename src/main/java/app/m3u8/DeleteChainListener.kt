/*
 * Chains a batch delete: each success passes the remaining URLs back to the adapter, and the
 * parent gets onSuccess only once none remain.
 */
package app.m3u8

class DeleteChainListener(
    private val callback: DeleteListener?,
    private val urls: List<String>,
    private val adapter: M3u8DownloadAdapter
) : DeleteListener {

    /**
     * 删除成功回调：继续删除后续任务或通知完成
     */
    override fun onSuccess() {
        if (urls.isEmpty()) {
            callback?.onSuccess() // 所有任务删除完成
        } else {
            adapter.deleteTasks(urls, callback)
        }
    }

    /**
     * 删除取消回调：通知父级监听器
     */
    override fun onCancel() {
        callback?.onCancel()
    }

    /**
     * 删除开始回调：通知父级监听器
     */
    override fun onStart() {
        callback?.onStart()
    }

    /**
     * 删除错误回调：通知父级监听器
     */
    override fun onError(e: Throwable?) {
        // Errors pass through and end the chain; the remaining URLs are not deleted.
        callback?.onError(e)
    }
}
