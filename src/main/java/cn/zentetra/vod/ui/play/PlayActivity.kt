package cn.zentetra.vod.ui.play

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import cn.zentetra.vod.bean.VodBean
import cn.zentetra.vod.ui.home.Vod
import cn.zentetra.vod.ui.settings.PlayerSettingsActivity
import com.blankj.utilcode.util.ActivityUtils

/**
 * The way into the play screen from every list: picks NewPlayActivity or IjkNewPlayActivity as
 * the player setting says and hands it the movie as "KEY_VOD". Also an activity, for pushes and
 * notifications that start it with an int "vodId" extra: it forwards to the player and closes.
 */
class PlayActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val vodId = intent.getIntExtra("vodId", 0)
        if (vodId > 0) {
            startActivity(playIntent(this, vodBeanOf(vodId)))
        }
        finish()
    }

    companion object {

        /** The player activity the saved player setting picks. */
        @JvmStatic
        fun playerClass(): Class<out NewPlayActivity> =
            if (PlayerSettingsActivity.getEffectivePlayerMode() == PlayerSettingsActivity.MODE_IJK) IjkNewPlayActivity::class.java
            else NewPlayActivity::class.java

        @JvmStatic
        fun playIntent(context: Context, vodBean: VodBean): Intent =
            Intent(context, playerClass()).putExtra("KEY_VOD", vodBean)

        private fun vodBeanOf(vodId: Int) = VodBean().apply { setVodId(vodId) }

        @JvmStatic
        fun start(vodBean: VodBean) {
            // Started from the top activity, or from the application with NEW_TASK.
            ActivityUtils.startActivity(playIntent(ActivityUtils.getTopActivity() ?: com.blankj.utilcode.util.Utils.getApp(), vodBean))
        }

        @JvmStatic
        fun start(vod: Vod) {
            if (vod is VodBean) start(vod) else start(vod.id?.toIntOrNull() ?: 0)
        }

        @JvmStatic
        fun start(vodId: Int) {
            start(vodBeanOf(vodId))
        }

        @JvmStatic
        fun start(fragment: Fragment, vodId: Int) {
            fragment.startActivity(playIntent(fragment.requireContext(), vodBeanOf(vodId)))
        }

        @JvmStatic
        fun startById(vodId: Int) = start(vodId)

        @JvmStatic
        fun startByVodId(vodId: Int) = start(vodId)

        @JvmStatic
        fun launch(vodId: Int) = start(vodId)
    }
}
