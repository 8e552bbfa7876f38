/*
 * Click handler for a series item. It plays the clicked video through the fragment, and any
 * exception becomes a toast and an error log.
 */
package cn.zentetra.vod.ui.play

import android.util.Log
import android.widget.Toast
import cn.zentetra.vod.bean.VodBean

class SeriesClickAction(
    private val fragment: VideoDetailFragment
) : (Int, VodBean) -> Unit {
    override fun invoke(position: Int, bean: VodBean) {
        try {
            VideoDetailFragment.playVod(fragment, bean)
        } catch (e: Exception) {
            Toast.makeText(fragment.activity, "播放视频失败", Toast.LENGTH_SHORT).show()
            Log.e("VideoDetailFragment", "系列视频点击错误", e)
        }
    }
}
