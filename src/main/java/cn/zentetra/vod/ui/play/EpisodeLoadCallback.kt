/*
 * Handles the result of an episode-detail request for one source. A null or empty episode list
 * reports false to the callback. Otherwise the list is stored under sourceId in the activity's
 * mVodBean, notifyEpisodesChanged is called and true is reported. Errors are logged with the
 * sourceId and report false.
 */
package cn.zentetra.vod.ui.play

import android.util.Log
import app.net.callback.ApiCallback
import cn.zentetra.vod.bean.VodBean
import exception.ApiException

// 拉取分集详情后处理数据
class EpisodeLoadCallback(private val callback: (Boolean) -> Unit, private val activity: NewPlayActivity, private val sourceId:Int) : ApiCallback<VodBean>() {
    override fun onSuccess(data: VodBean) {
        val list  = data.episodes
        if (list == null || list.isEmpty()) {
            callback(false)
        } else {

            activity.mVodBean.updateEpisodes(sourceId,list)
            activity.mVodBean.notifyEpisodesChanged()
            callback(true)
        }
    }

    override fun onError(e: ApiException) {

        Log.e(activity.TAG, "拉取播放源分集失败: sourceId=$sourceId", e)
        callback(false)
    }
}
