package cn.zentetra.vod.ui.play

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import app.config.StartSettings
import app.session.CastNetworkHelper
import app.session.ToastUtils2
import cn.zentetra.vod.R
import cn.zentetra.vod.lebo.LeboCastManager

/**
 * The play screen's cast: its entry opens LeboCastActivity with the playing episode (for the member
 * levels the start config allows casting). Once a device plays it (CAST_STARTED) the local player
 * pauses and CastNetworkHelper's control overlay covers the video, driving LeboCastManager: pause and
 * resume, seek, quality (CastQualityDialog), switch device and exit. CAST_STOPPED takes the overlay away.
 */
internal class PlayCastControl(private val activity: NewPlayActivity) : BroadcastReceiver() {

    private val manager: LeboCastManager get() = LeboCastManager.getInstance(activity)
    private var overlay: View? = null
    private var paused = false

    /** True while the control overlay stands for a cast in progress. */
    val isCasting: Boolean get() = overlay != null

    fun register() {
        val filter = IntentFilter(LeboCastActivity.ACTION_CAST_STARTED)
        filter.addAction(LeboCastActivity.ACTION_CAST_STOPPED)
        activity.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    fun unregister() {
        activity.unregisterReceiver(this)
    }

    /**
     * Opens the device page for the playing episode; switching device keeps the running cast. While
     * casting, the entry offers CastNetworkHelper's control panel instead.
     */
    fun open(switchDevice: Boolean = false) {
        if (!switchDevice && isCasting) {
            CastNetworkHelper.showCastControlPanel(activity, manager.connectedDevice?.name.orEmpty(),
                { open(true) }, { showQuality() }, { exit() })
            return
        }
        if (!StartSettings.isCastAllowed()) {
            activity.showGate("vip", "投屏为会员专享功能")
            return
        }
        val url = activity.currentPlayUrl
        if (url.isNullOrEmpty()) {
            ToastUtils2.showShort(activity, "暂无播放地址")
            return
        }
        LeboCastActivity.start(activity, activity.mVodBean, activity.sourceIndex, activity.urlIndex, url,
            activity.mTitle, switchDevice)
    }

    override fun onReceive(context: Context, intent: Intent) {
        removeOverlay()
        if (intent.action != LeboCastActivity.ACTION_CAST_STARTED) return
        activity.videoView.pause()
        paused = false
        val view = CastNetworkHelper.addCastControlOverlay(activity.findViewById(R.id.container),
            intent.getStringExtra(LeboCastActivity.EXTRA_DEVICE_NAME).orEmpty(),
            { activity.onBackPressed() }, { open(true) }, { showQuality() }, { exit() })
        val pause = view.findViewById<TextView>(R.id.btn_cast_pause)
        pause.setOnClickListener {
            if (paused) manager.resume() else manager.pause()
            paused = !paused
            pause.text = if (paused) "继续" else "暂停"
        }
        val seek = view.findViewById<SeekBar>(R.id.sb_cast_seek)
        seek.max = activity.videoView.duration.toInt().coerceAtLeast(0)
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) = Unit
            override fun onStartTrackingTouch(bar: SeekBar) = Unit
            override fun onStopTrackingTouch(bar: SeekBar) = manager.seekTo(bar.progress / 1000)
        })
        overlay = view
    }

    private fun showQuality() {
        val dialog = CastQualityDialog(activity)
        dialog.setQualities(activity.videoView.hdData ?: LinkedHashMap(), manager.currentQuality)
        dialog.setListener(object : CastQualityDialog.QualitySelectListener {
            override fun onQualityChanged(qualityName: String, qualityValue: String?) =
                manager.switchQualityDirect(qualityName, qualityValue)

            /** The TV receiver's download page, which LeboCastActivity's download entry opens too. */
            override fun onDownloadRequested() {
                val url = StartSettings.getCastSubtitle().trim()
                if (url.isEmpty()) ToastUtils2.showShort(activity, R.string.no_download_url)
                else try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    ToastUtils2.showShort(activity, R.string.open_link_failed)
                }
            }
        })
        dialog.show()
    }

    /** Ends the cast and plays on here again. */
    private fun exit() {
        manager.stopPlay()
        manager.disconnect()
        removeOverlay()
        activity.videoView.start()
    }

    /** The overlay sits in a wrapper CastNetworkHelper added to the content view; both go. */
    private fun removeOverlay() {
        val wrapper = overlay?.parent as? View
        (wrapper?.parent as? ViewGroup)?.removeView(wrapper)
        overlay = null
    }
}
