/*
 * Scans QR codes with the camera and passes the first decoded text on to one of two flows.
 * onCreate reads the scan_type extra into castMode, sets the title and asks for camera permission.
 * Only once the permission is held does startScanning register a continuous decode callback and
 * start the preview. The first result sets scanHandled and then either goes to the cast manager in
 * cast mode or opens QrConfirmActivity with the text as a URL or id extra, closing this screen.
 * cameraReady carries the permission outcome to onResume, so the preview restarts only after a
 * grant.
 */
package cn.zentetra.vod.ui.qrcode

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import cn.zentetra.vod.R
import cn.zentetra.vod.lebo.LeboCastManager

import com.google.zxing.ResultPoint
import com.hjq.permissions.OnPermission
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView

import app.session.showToast

/**
 * 二维码扫描界面
 *
 * 支持用途：
 * 1. 登录扫码：扫描后跳转 QrConfirmActivity 确认登录
 * 2. 投屏扫码：扫描后连接投屏设备（EXTRA_SCAN_TYPE=cast）
 */
class QrScanActivity : Activity() {

    /**
     * This is set only on the permission paths and read in onResume.
     */
    private var cameraReady = false
    private var scanHandled = false  // 防止重复处理扫描结果
    private var castMode = false     // 投屏模式：跳过 QrConfirmActivity，直接连接投屏设备
    /**
     * Every use goes through a null-safe call.
     */
    private var barcodeView: DecoratedBarcodeView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scan)

        val ivBack = findViewById<ImageView>(cn.zhuzhumeiju.android.R.id.iv_back)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        barcodeView = findViewById(R.id.barcode_view)

        // 根据启动参数判断是否为投屏扫码模式
        castMode = intent.getStringExtra(EXTRA_SCAN_TYPE) == VALUE_CAST
        tvTitle.text = getString(if (castMode) R.string.scan_cast_screen else R.string.scan_qr_code)

        // 提示文字置于取景框下方，引导用户将二维码对准框内
        barcodeView?.statusView?.text = getString(R.string.scan_qr_hint)

        ivBack.setOnClickListener { finish() }

        // 请求相机权限
        requestCameraPermission()
    }

    /**
     * 请求相机权限，通过后启动扫码
     */
    private fun requestCameraPermission() {
        // When the permission is already granted, scanning starts directly without the library's
        // request flow.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            cameraReady = true
            startScanning()
        } else {
            XXPermissions.with(this)
                .permission(Permission.CAMERA)
                .request(object : OnPermission {
                    // If `all` is false, scanning does not start and the screen does not close, so
                    // it stays open without a preview.
                    override fun hasPermission(granted: MutableList<String>, all: Boolean) {
                        if (all) {
                            cameraReady = true
                            startScanning()
                        }
                    }

                    // A denial closes the screen, since nothing can be scanned.
                    override fun noPermission(denied: MutableList<String>, never: Boolean) {
                        cameraReady = false
                        showToast(getString(R.string.camera_permission_required))
                        finish()
                    }
                })
        }
    }

    /** 通过扫描到的二维码连接投屏设备 */
    private fun castToDevice(code: String) {
        // If connecting throws, the screen stays open with the exception message shown, while
        // scanHandled stays set.
        try {
            val manager = LeboCastManager.getInstance(this)
            manager.connectByQrCode(code)
            showToast(getString(R.string.connecting_device))
            finish()
        } catch (e: Exception) {
            showToast(getString(R.string.scan_failed_fmt, e.message ?: ""))
        }
    }

    /**
     * 注册扫码回调并启动扫码
     * - 投屏模式：直接连接投屏设备
     * - 登录模式：跳转 QrConfirmActivity 进行登录确认
     */
    private fun startScanning() {
        // decodeContinuous keeps delivering results while the preview runs, which is why
        // scanHandled is checked first.
        barcodeView?.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult?) {
                if (result == null) return
                // 防止重复处理：已处理过则忽略
                if (scanHandled) return
                // A result with null text returns before the flag is set, so a later frame can
                // still be handled.
                val code = result.text ?: return
                scanHandled = true
                if (castMode) {
                    // 投屏模式：直接连接投屏设备
                    castToDevice(code)
                } else {
                    // 登录模式：跳转 QrConfirmActivity 确认登录
                    val intent = Intent(this@QrScanActivity, QrConfirmActivity::class.java)
                    // 含 :// 或 qrcode_id= 等视为完整二维码 URL，否则按 ID 传递
                    if (code.contains("://") || code.contains("") || code.contains("qrcode_id=")) {
                        intent.putExtra(QrConfirmActivity.EXTRA_QR_URL, code)
                    } else {
                        intent.putExtra(QrConfirmActivity.EXTRA_QRCODE_ID, code)
                    }
                    startActivity(intent)
                    // Finishing here means Back from the confirm screen does not return to the
                    // scanner.
                    finish()
                }
            }

            override fun possibleResultPoints(resultPoints: List<ResultPoint>?) {}
        })
        // 启动相机预览
        barcodeView?.resume()
    }

    override fun onPause() {
        super.onPause()
        // Pausing releases the camera while this screen is in the background.
        barcodeView?.pause()
    }

    override fun onResume() {
        super.onResume()
        // Before a grant the camera is not resumed, so no preview starts without permission.
        if (cameraReady) barcodeView?.resume()
    }

    companion object {
        /** 扫码用途类型，传 "cast" 表示投屏扫码 */
        const val EXTRA_SCAN_TYPE = "scan_type"
        /**
         * Callers put this value under EXTRA_SCAN_TYPE to choose cast mode.
         */
        const val VALUE_CAST = "cast"
    }

}
