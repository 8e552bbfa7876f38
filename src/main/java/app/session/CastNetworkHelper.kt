/*
 * Builds the dialogs and video-area overlays for casting and mobile-data playback or download, and
 * decides from the active network and saved settings whether a download or playback may go ahead.
 * Each dialog is inflated fresh on every call, sized to 85% of the screen width, and dismisses
 * itself before running the caller's callback. The two overlays sit in a tagged FrameLayout
 * wrapper sized and placed over the videoView. The wrapper goes into the Activity content view, or
 * next to videoView when the context is not an Activity. The ensure and when methods run the Wi-Fi
 * check first, then read the PlayDownloadActivity setting, then show a dialog or the warning
 * overlay.
 */
package app.session

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import cn.zentetra.av.R as AvR
import cn.zentetra.vod.R
import cn.zentetra.vod.ui.settings.PlayDownloadActivity
import cn.zhuzhumeiju.android.R as AppR

object CastNetworkHelper {

    /**
     * Tag of the inflated warning view; addMobileNetworkWarningOverlay sets it and
     * removeMobileNetworkWarningViews searches for it.
     */
    const val WARNING_TAG = "mobile_network_warning"
    /**
     * Tag of the FrameLayout wrapper around the warning view. Removal searches for this tag first,
     * so the warning view leaves together with its wrapper.
     */
    const val WARNING_CONTAINER_TAG = "mobile_network_warning_container"

    /**
     * 显示投屏控制面板对话框
     */
    fun showCastControlPanel(
        context: Context,
        deviceName: String,
        onSwitchDevice: () -> Unit,
        onQuality: () -> Unit,
        onExitCast: () -> Unit
    ) {
        // A new Dialog is built on each call and no reference is kept, so calling twice shows two
        // stacked panels.
        val dialog = Dialog(context, R.style.DefaultDialogStyle)
        val view = LayoutInflater.from(context).inflate(
            R.layout.layout_cast_control_panel, null
        )
        dialog.setContentView(view)
        // Width is 85% of the display width, so 1080 px gives (1080 * 0.85).toInt() = 918 px.
        // Height follows the layout content.
        dialog.window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        
        // 设置投屏状态文字
        view.findViewById<TextView>(R.id.tv_cast_status).text = 
            context.getString(AvR.string.casting_to_device_fmt, deviceName)
        
        // 设置按钮点击
        view.findViewById<Button>(R.id.btn_switch_device).setOnClickListener {
            // Dismissing before the callback lets the callback open another dialog, such as a
            // device picker, without this panel staying on screen.
            dialog.dismiss()
            onSwitchDevice()
        }
        view.findViewById<Button>(R.id.btn_quality).setOnClickListener {
            dialog.dismiss()
            onQuality()
        }
        view.findViewById<Button>(R.id.btn_exit_cast).setOnClickListener {
            dialog.dismiss()
            onExitCast()
        }
        
        // Back or an outside tap closes the panel without running any of the three callbacks.
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * 在视频容器中添加悬浮投屏控制面板（覆盖视频区域）
     */
    fun addCastControlOverlay(
        container: ViewGroup,
        deviceName: String,
        onBack: () -> Unit,
        onSwitchDevice: () -> Unit,
        onQuality: () -> Unit,
        onExitCast: () -> Unit
    ): View {
        // 先移除已存在的
        val existing = container.findViewWithTag<View>("cast_control_overlay_container")
            ?: (container.context as? android.app.Activity)?.findViewById<ViewGroup>(android.R.id.content)
                ?.findViewWithTag<View>("cast_control_overlay_container")
        // The wrapper tagged "cast_control_overlay_container" is looked up in container and, for an
        // Activity, in its content view, then removed from its parent. Any
        // earlier overlay is cleared before this one is added, so repeated calls do not stack
        // overlays in container.
        (existing?.parent as? ViewGroup)?.removeView(existing)

        // container must hold a view with id videoView. Its position and size below are read from
        // it, and the overlay copies them.
        val videoView = container.findViewById<View>(AppR.id.videoView)
        val context = container.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.layout_cast_control_overlay, null)
        // This tag is on the inner view, but removal at the top searches for the wrapper's tag
        // "cast_control_overlay_container".
        view.tag = "cast_control_overlay"

        view.findViewById<android.widget.TextView>(R.id.tv_cast_status).text = deviceName
        // Unlike the dialog version, these handlers do not remove the overlay. The caller decides
        // when to take it down.
        view.findViewById<android.widget.ImageView>(AppR.id.iv_back).setOnClickListener {
            onBack()
        }
        view.findViewById<android.widget.TextView>(R.id.btn_switch_device).setOnClickListener {
            onSwitchDevice()
        }
        view.findViewById<android.widget.TextView>(R.id.btn_quality).setOnClickListener {
            onQuality()
        }
        view.findViewById<android.widget.TextView>(R.id.btn_exit_cast).setOnClickListener {
            onExitCast()
        }

        // 获取videoView的位置和大小
        val videoViewLoc = IntArray(2)
        // The window coordinates and sizes are taken once, at call time. If videoView has not been
        // laid out yet, width and height are 0 and the overlay stays that size.
        videoView.getLocationInWindow(videoViewLoc)
        val vw = videoView.width
        val vh = videoView.height

        val wrapper = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(vw, vh)
            tag = "cast_control_overlay_container"
        }
        wrapper.addView(view, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        // An elevation of 1000 on the wrapper and the view draws them above siblings with lower
        // elevation in the same parent, such as player controls.
        wrapper.elevation = 1000f
        view.elevation = 1000f

        val activity = context as? android.app.Activity
        if (activity != null) {
            val contentView = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
            val contentLoc = IntArray(2)
            contentView.getLocationInWindow(contentLoc)
            val params = FrameLayout.LayoutParams(vw, vh).apply {
                // Margins turn window coordinates into offsets inside the content view. For
                // example, videoView at (0, 200) and the content view at (0, 80) give leftMargin 0
                // and topMargin 120.
                leftMargin = videoViewLoc[0] - contentLoc[0]
                topMargin = videoViewLoc[1] - contentLoc[1]
            }
            contentView.addView(wrapper, params)
        } else {
            // Without an Activity, the wrapper takes videoView's own layout params and the index
            // just after it in the same parent, so it fills the same slot and draws on top.
            val videoParent = videoView.parent as ViewGroup
            wrapper.layoutParams = videoView.layoutParams
            videoParent.addView(wrapper, videoParent.indexOfChild(videoView) + 1)
        }
        // Returns the inner view, not the wrapper. The next call to this method removes the
        // wrapper through its tag.
        return view
    }

    /**
     * 显示移动网络下载确认对话框
     */
    fun showMobileDataConfirmDialog(context: Context, onConfirm: () -> Unit) {
        val dialog = Dialog(context, R.style.DefaultDialogStyle)
        val view = LayoutInflater.from(context).inflate(
            R.layout.dialog_mobile_network_download_confirm, null
        )
        dialog.setContentView(view)
        dialog.window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        
        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }
        
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * Not cancelable, so the dialog closes only through its two buttons, and exactly one of
     * onConfirm or onCancel runs.
     */
    fun showMobileDataDisableDialog(context: Context, onConfirm: () -> Unit, onCancel: () -> Unit) {
        val dialog = Dialog(context, R.style.DefaultDialogStyle)
        val view = LayoutInflater.from(context).inflate(
            R.layout.dialog_mobile_network_download_disable_confirm, null
        )
        dialog.setContentView(view)
        dialog.window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        
        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            dialog.dismiss()
            onCancel()
        }
        view.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }
        
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Same flow as showMobileDataDisableDialog, but with the enable-confirmation layout. Back
     * cannot dismiss it.
     */
    fun showMobileDataEnableDialog(context: Context, onConfirm: () -> Unit, onCancel: () -> Unit) {
        val dialog = Dialog(context, R.style.DefaultDialogStyle)
        val view = LayoutInflater.from(context).inflate(
            R.layout.dialog_mobile_network_download_enable_confirm, null
        )
        dialog.setContentView(view)
        dialog.window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        
        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            dialog.dismiss()
            onCancel()
        }
        view.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }
        
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * btn_confirm only closes the dialog without a callback. Only btn_go_to_settings reaches the
     * caller.
     */
    fun showMobileDataWarningDialog(context: Context, onGoToSettings: () -> Unit) {
        val dialog = Dialog(context, R.style.DefaultDialogStyle)
        val view = LayoutInflater.from(context).inflate(
            R.layout.dialog_mobile_network_download_warning, null
        )
        dialog.setContentView(view)
        dialog.window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        
        view.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.btn_go_to_settings).setOnClickListener {
            dialog.dismiss()
            onGoToSettings()
        }
        
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * 显示移动网络警告对话框
     */
    fun showMobileNetworkWarningDialog(context: Context, onConfirm: () -> Unit, onCancel: () -> Unit) {
        val dialog = Dialog(context, R.style.DefaultDialogStyle)
        val view = LayoutInflater.from(context).inflate(
            R.layout.dialog_mobile_network_warning, null
        )
        dialog.setContentView(view)
        dialog.window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        
        view.findViewById<Button>(R.id.btn_use_mobile_data).setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }
        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            dialog.dismiss()
            onCancel()
        }
        
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * 在播放器界面显示移动网络提示条（覆盖videoView区域，使用FrameLayout包裹）
     */
    fun addMobileNetworkWarningOverlay(
        container: ViewGroup,
        onConfirm: () -> Unit
    ): View {
        // Clears any earlier warning from both the content view and container, so repeated calls
        // leave a single overlay.
        removeMobileNetworkWarningViews(container)
        
        val videoView = container.findViewById<View>(AppR.id.videoView)
        val context = container.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.layout_mobile_network_warning_player, null)
        view.tag = WARNING_TAG

        view.findViewById<Button>(R.id.btn_use_mobile_data).setOnClickListener {
            // The overlay is removed before onConfirm, so playback starts with the video area
            // uncovered.
            removeMobileNetworkWarningViews(container)
            onConfirm()
        }

        // Position and size follow the same steps as addCastControlOverlay, with the warning tags
        // in place of the cast tags.
        val videoViewLoc = IntArray(2)
        videoView.getLocationInWindow(videoViewLoc)
        val vw = videoView.width
        val vh = videoView.height

        val wrapper = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(vw, vh)
            tag = WARNING_CONTAINER_TAG
        }
        wrapper.addView(view, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        wrapper.elevation = 1000f
        view.elevation = 1000f

        val activity = context as? android.app.Activity
        if (activity != null) {
            val contentView = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
            val contentLoc = IntArray(2)
            contentView.getLocationInWindow(contentLoc)
            val params = FrameLayout.LayoutParams(vw, vh).apply {
                leftMargin = videoViewLoc[0] - contentLoc[0]
                topMargin = videoViewLoc[1] - contentLoc[1]
            }
            contentView.addView(wrapper, params)
        } else {
            (videoView.parent as ViewGroup).let { vp ->
                wrapper.layoutParams = videoView.layoutParams
                vp.addView(wrapper, vp.indexOfChild(videoView) + 1)
            }
        }
        return view
    }

    // ====== 下载网络权限检查 ======

    /**
     * 检查下载是否允许
     */
    fun isDownloadAllowed(context: Context): Boolean {
        // Any state other than Wi-Fi, including no active network, falls through to the
        // mobile-download setting.
        return if (isWifiConnected(context)) {
            true
        } else {
            PlayDownloadActivity.isMobileDownloadAllowed()
        }
    }

    /**
     * 检查播放是否允许
     */
    fun isPlaybackAllowed(context: Context): Boolean {
        // Same rule as isDownloadAllowed, but reads the mobile-playback setting instead of the
        // download one.
        return if (isWifiConnected(context)) {
            true
        } else {
            PlayDownloadActivity.isMobilePlayAllowed()
        }
    }

    /**
     * 跳转设置页
     */
    fun openDownloadSettings(context: Context) {
        val intent = Intent(context, PlayDownloadActivity::class.java)
        context.startActivity(intent)
    }

    /**
     * 统一的下载网络权限检查
     * 返回true表示可以直接下载，false表示需要等待用户选择
     */
    fun ensureDownloadPermission(
        context: Context,
        onConfirm: () -> Unit,
        onGoToSettings: () -> Unit
    ): Boolean {
        // Returns true only on Wi-Fi. False means a dialog is now showing, and onConfirm runs
        // later only if the user confirms there.
        if (isWifiConnected(context)) {
            // WiFi连接，直接允许
            return true
        }
        // The setting being on still asks once per call. The dialog's cancel runs no callback, so
        // the download is simply dropped.
        if (PlayDownloadActivity.isMobileDownloadAllowed()) {
            // 移动网络下载已开启，弹框确认
            showMobileDataConfirmDialog(context, onConfirm)
            return false
        }
        // 移动网络下载未开启，提示去设置
        showMobileDataWarningDialog(context, onGoToSettings)
        return false
    }

    /** Runs download at once on Wi-Fi; on mobile data after the user confirms, or sends the user to the setting when it is off. */
    fun whenDownloadAllowed(context: Context, download: () -> Unit) {
        // download is passed as onConfirm, and the trailing lambda is onGoToSettings. download
        // therefore runs once on Wi-Fi, or after confirmation on mobile data, never both.
        if (ensureDownloadPermission(context, download) { openDownloadSettings(context) }) download()
    }

    /**
     * 播放时的移动网络检查
     * 静默情况（已开启播放权限）直接返回true
     */
    fun ensurePlaybackPermission(
        context: Context,
        container: ViewGroup,
        onConfirm: () -> Unit
    ): Boolean {
        // True means the caller may start playback now. False means the warning overlay is in
        // container, and playback must wait for onConfirm from its button.
        if (isWifiConnected(context)) {
            // WiFi连接，直接允许
            return true
        }
        // When mobile playback is allowed, the Toast is the only notice and nothing blocks
        // playback.
        if (PlayDownloadActivity.isMobilePlayAllowed()) {
            // 移动网络播放已开启，静默播放，仅Toast提示
            Toast.makeText(context, "您正在使用移动网络，运营商将收取流量费用", Toast.LENGTH_SHORT).show()
            return true
        }
        // 移动网络播放未开启，添加提示条
        addMobileNetworkWarningOverlay(container, onConfirm)
        return false
    }

    /**
     * 移动网络是否已连接
     */
    fun isMobileNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network or missing capabilities both give false.
        val activeNetwork = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(activeNetwork) ?: return false
        // Needs both a cellular transport and the internet capability. Cellular with no internet
        // access gives false.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * WiFi是否已连接
     */
    fun isWifiConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(activeNetwork) ?: return false
        // Only the Wi-Fi transport is tested. Unlike isMobileNetworkConnected, the internet
        // capability is not checked.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * 移除所有提示条和占位view（无论在哪个容器）
     */
    fun removeMobileNetworkWarningViews(container: ViewGroup) {
        // 在Activity的contentView中查找
        val activity = container.context as? android.app.Activity
        // The overlay sits in the content view when the context is an Activity, and in videoView's
        // parent otherwise, so both places are searched.
        if (activity != null) {
            val contentView = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
            // findViewWithTag returns the first match, so each search removes at most one view
            // carrying that tag. The wrapper goes first, taking its warning view with it.
            contentView.findViewWithTag<View>(WARNING_CONTAINER_TAG)?.let {
                (it.parent as? ViewGroup)?.removeView(it)
            }
            contentView.findViewWithTag<View>(WARNING_TAG)?.let {
                (it.parent as? ViewGroup)?.removeView(it)
            }
        }
        // 在container中查找
        container.findViewWithTag<View>(WARNING_CONTAINER_TAG)?.let {
            (it.parent as? ViewGroup)?.removeView(it)
        }
        // This catches a warning view that is still attached somewhere in container after its
        // wrapper is gone.
        container.findViewWithTag<View>(WARNING_TAG)?.let {
            (it.parent as? ViewGroup)?.removeView(it)
        }
    }
}
