/*
 * Shows the device model, OS version, screen size in pixels, and 4K and HEVC support, and offers
 * two actions. One action opens NetworkCheckActivity; the other opens WebViewActivity with a fixed
 * speed-test address and a title. initView fills every info field once through showDeviceInfo, and
 * each text is built inline as a label plus a value. If gathering fails, failure labels are shown
 * instead. backButton is only assigned in initView, so initView must run before initListener.
 */
package cn.zentetra.vod.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import app.session.DeviceInfo2

import cn.zentetra.av.play.DeviceCapabilityChecker
import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.ui.game.WebViewActivity

import com.blankj.utilcode.util.BarUtils

class NetworkDiagnosisActivity : BaseActivity() {
    private lateinit var backButton: ImageView
    private lateinit var statusBarView: View
    private lateinit var tvDeviceModel: TextView
    private lateinit var tvAndroidVersion: TextView
    private lateinit var tvScreenResolution: TextView
    private lateinit var tv4kSupport: TextView
    private lateinit var tvHevcSupport: TextView

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, NetworkDiagnosisActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutResID(): Int {
        return R.layout.activity_network_diagnosis
    }

    override fun initView() {
        super.initView()

        statusBarView = findViewById(R.id.status_bar)
        // Same status bar placeholder sizing as on the other settings pages: the height is set to
        // the system bar height, then the params are assigned back so the change is laid out.
        val statusBarHeight = BarUtils.getStatusBarHeight()

        val params = statusBarView.layoutParams
        params.height = statusBarHeight
        statusBarView.layoutParams = params

        backButton = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)

        tvDeviceModel = findViewById(R.id.tv_device_model)
        tvAndroidVersion = findViewById(R.id.tv_android_version)
        tvScreenResolution = findViewById(R.id.tv_screen_resolution)
        tv4kSupport = findViewById(R.id.tv_4k_support)
        tvHevcSupport = findViewById(R.id.tv_hevc_support)

        // 显示设备信息
        showDeviceInfo()
    }

    override fun initListener() {
        super.initListener()

        backButton.setOnClickListener { finish() }

        // 检查网络环境
        findViewById<View>(R.id.rl_check_network).setOnClickListener {
            // Opens the network environment check screen from this activity's context.
            NetworkCheckActivity.launch(this)
        }

        // 网速测试
        findViewById<View>(R.id.rl_speed_test).setOnClickListener {
            // The fixed address goes in the "url" extra and the page label in the "parameter"
            // extra, both read by WebViewActivity.
            val targetUrl = "https://test.ustc.edu.cn"
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("url", targetUrl)
            intent.putExtra("parameter", "网速测试")
            startActivity(intent)
        }
    }

    override fun isUseEventBus(): Boolean {
        return false
    }

    /**
     * 获取屏幕分辨率
     */
    private fun getScreenResolution(): String {
        // Returns the size as "WIDTHxHEIGHT", for example "1080x2400". Any exception is logged,
        // and the failure text is returned instead, so callers always get a string.
        return try {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()

            // API 30 以下版本使用旧方法
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and above, the size comes from the bounds of this activity's current
                // window rather than the display. In multi-window mode it can therefore be smaller
                // than the screen.
                val metrics = wm.currentWindowMetrics
                val bounds = metrics.bounds
                "${bounds.width()}x${bounds.height()}"
            } else {
                // Below API 30, the deprecated defaultDisplay.getMetrics fills dm. dm is created
                // on both paths but read only on this one.
                @Suppress("DEPRECATION")
                wm.defaultDisplay.getMetrics(dm)
                "${dm.widthPixels}x${dm.heightPixels}"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            "获取失败"
        }
    }

    /**
     * 显示设备信息
     */
    private fun showDeviceInfo() {
        // One try covers all five fields. An exception at any step replaces every field with
        // failure text, including fields that were already filled.
        try {
            // 设备型号
            val deviceModel = DeviceInfo2.getDeviceName()
            tvDeviceModel.text = "设备型号：$deviceModel"

            // Android 版本
            val androidVersion = DeviceInfo2.getOsVersion()
            tvAndroidVersion.text = "Android版本：$androidVersion"

            // 屏幕分辨率
            val resolution = getScreenResolution()
            tvScreenResolution.text = "屏幕分辨率：$resolution"

            // 4K 支持检测
            val supports4K = DeviceCapabilityChecker.supports4K()
            // The Boolean result is shown as yes/no text after the label.
            tv4kSupport.text = "4K支持：${if (supports4K) "是" else "否"}"

            // HEVC 支持检测
            val supportsHEVC = DeviceCapabilityChecker.supportsHEVC()
            tvHevcSupport.text = "HEVC支持：${if (supportsHEVC) "是" else "否"}"
        } catch (e: Exception) {
            e.printStackTrace()
            // 如果获取失败，显示默认值
            tvDeviceModel.text = "设备型号：获取失败"
            tvAndroidVersion.text = "Android版本：获取失败"
            tvScreenResolution.text = "屏幕分辨率：获取失败"
            tv4kSupport.text = "4K支持：检测失败"
            tvHevcSupport.text = "HEVC支持：检测失败"
        }
    }
}
