/*
 * Confirms or cancels a QR-code login for another device. initView resolves the code id from the
 * intent, either a direct id extra or a scanned URL parsed by parseQrcodeId, and then previews it
 * with scanQrLogin. Only a successful preview sets infoLoaded and enables the confirm button.
 * Confirm and cancel each send their own request with the same qrcodeId and close the screen on
 * success; confirm also returns RESULT_OK to the caller. A failed preview hides both buttons when
 * isExpiredError matches, and otherwise shows the error message.
 */
package cn.zentetra.vod.ui.qrcode

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import api.VodApi

import app.net.callback.ApiCallback

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.QRScanResp

import exception.ApiException

import app.net.RequestSubscriber.subscribeForActivity

import app.session.RetrofitManager as ServiceLocator
import app.session.isBlocked
import app.session.showToast

/**
 * 二维码登录确认页。
 *
 * 工作流程：
 * 1. 从二维码 URL 中提取 qrcode_id
 * 2. 调用 scanQrLogin(qrcode_id) 预览：展示二维码类型 + 设备信息
 *    - 若二维码过期，展示过期提示并隐藏按钮
 *    - 预览成功：启用"确认登录"按钮
 * 3. 用户点击"确认登录" → confirmQrLogin(qrcode_id)，成功后设置结果并关闭
 * 4. 用户点击"取消" → cancelQrLogin(qrcode_id)，成功后 Toast 提示并关闭
 */
class QrConfirmActivity : BaseActivity() {

    /** 二维码唯一标识 */
    private var qrcodeId = ""

    /** 预览返回的设备位置信息 */
    private var deviceName = ""

    /** scanQrLogin 预览是否成功，confirmQrLogin 前置校验 */
    private var infoLoaded = false

    override fun getLayoutResID() = R.layout.activity_qr_confirm

    /**
     * The id is resolved before any click listener is attached, so an empty id returns early and
     * leaves the hidden buttons with no handlers at all.
     */
    override fun initView() {
        super.initView()

        val ivBack = findViewById<ImageView>(cn.zhuzhumeiju.android.R.id.iv_back)
        val ivDevice = findViewById<ImageView>(R.id.iv_device)
        val tvLocation = findViewById<TextView>(R.id.tv_location)
        val btnConfirm = findViewById<Button>(R.id.btn_confirm)
        val btnCancel = findViewById<Button>(R.id.btn_cancel)

        ivBack.setOnClickListener { finish() }

        // 解析二维码 ID（兼容直接传 ID / 传二维码 URL）
        qrcodeId = intent.getStringExtra(EXTRA_QRCODE_ID) ?: ""
        // An id extra takes priority, and the URL extra is parsed only when no id was passed.
        if (qrcodeId.isEmpty()) {
            val fullUrl = intent.getStringExtra(EXTRA_QR_URL) ?: ""
            qrcodeId = parseQrcodeId(fullUrl)
        }

        // Without an id no request can be built, so the screen shows a message and hides both
        // actions instead of running a preview.
        if (qrcodeId.isEmpty()) {
            tvLocation.text = "未获取到二维码ID"
            btnConfirm.visibility = View.GONE
            btnCancel.visibility = View.GONE
            return
        }

        // 网络预览前先禁用"确认登录"，避免二维码无效时仍可提交
        btnConfirm.isEnabled = false

        tvLocation.text = ""

        // 调用 scanQrLogin 预览，分析二维码和设备信息
        val vodApi = ServiceLocator.createJsonService(VodApi::class.java)
        // When the service reports blocked, no preview runs, so infoLoaded stays false and confirm
        // stays disabled.
        if (!vodApi.isBlocked()) {
            subscribeForActivity(mActivity, vodApi.scanQrLogin(qrcodeId), object : ApiCallback<QRScanResp>() {
                override fun onSuccess(data: QRScanResp) {
                    // This flag is what the confirm click checks.
                    infoLoaded = true
                    // 预览请求成功后，允许用户提交确认登录
                    btnConfirm.isEnabled = true
                    // 显示二维码来源图标
                    showDeviceIcon(data.qrcode_type, ivDevice)

                    // 显示设备位置/名称
                    val deviceInfo = data.device_info
                    // Only the IP address is shown and kept in deviceName; a missing device_info
                    // or address blanks the text instead.
                    val locationText = deviceInfo?.ip_address
                    if (locationText != null) {
                        deviceName = locationText
                        tvLocation.text = locationText
                    } else {
                        tvLocation.text = ""
                    }
                }

                override fun onError(e: ApiException) {
                    // Any preview failure resets the flag, so a later confirm click is refused.
                    infoLoaded = false
                    // 预览失败时保持禁用，防止使用无效上下文提交
                    btnConfirm.isEnabled = false
                    // Expiry is detected only from the message text, because ApiException is
                    // classified by substring match.
                    if (isExpiredError(e)) {
                        // 二维码已过期：展示提示，隐藏操作按钮
                        ivDevice.setImageResource(R.drawable.ic_qr_expired)
                        tvLocation.text = "二维码已过期或失效"
                        btnConfirm.visibility = View.GONE
                        btnCancel.visibility = View.GONE
                    } else {
                        // 其余错误：显示错误信息
                        tvLocation.text = e.message
                    }
                }
            })
        }

        // 确认登录
        btnConfirm.setOnClickListener {
            // This guard sits alongside the disabled state, so confirmQrLogin is only sent after a
            // successful preview.
            if (!infoLoaded) {
                showToast("正在读取二维码信息，请稍后")
                return@setOnClickListener
            }
            val vodApi = ServiceLocator.createJsonService(VodApi::class.java)
            // A blocked service makes the click do nothing, with no message shown.
            if (vodApi.isBlocked()) return@setOnClickListener
            subscribeForActivity(mActivity, vodApi.confirmQrLogin(qrcodeId), object : ApiCallback<Any?>() {
                override fun onError(e: ApiException) {
                    showToast(e.message ?: "")
                }

                // On failure the screen stays open, so the user can tap again.
                override fun onSuccess(data: Any?) {
                    showToast("登录确认成功")
                    // RESULT_OK tells the launching activity that the login was confirmed, and it
                    // is set before finish so it is delivered.
                    setResult(RESULT_OK)
                    finish()
                }
            })
        }

        // 取消登录
        btnCancel.setOnClickListener {
            val vodApi = ServiceLocator.createJsonService(VodApi::class.java)
            if (vodApi.isBlocked()) return@setOnClickListener
            subscribeForActivity(mActivity, vodApi.cancelQrLogin(qrcodeId), object : ApiCallback<Any?>() {
                override fun onError(e: ApiException) {
                    showToast(e.message ?: "")
                }

                // Cancelling closes the screen without setting a result.
                override fun onSuccess(data: Any?) {
                    showToast("")
                    finish()
                }
            })
        }
    }

    /**
     * 判断错误是否表示二维码已过期或失效（按错误消息匹配）
     */
    private fun isExpiredError(e: ApiException): Boolean {
        // A null message is replaced before matching so that contains can run on it.
        val msg = e.message ?: ""
        return msg.contains("") || msg.contains("") ||
                msg.contains("") || msg.contains("") ||
                msg.contains("") || msg.contains("")
    }

    /**
     * 从二维码 URL 中提取 qrcode_id
     *
     * 支持格式：
     * - 完整 URL: ...?qrcode_id=xxx
     * - 纯参数串: qrcode_id=xxx
     * - 以 ID 作为最后一段路径的 URL 或直接纯 ID 字符串
     *
     * @param url 扫描到的原始内容
     * @return 提取的 id，获取失败返回空字符串
     */
    private fun parseQrcodeId(url: String): String {
        // An empty result here is what initView treats as "no id".
        if (url.isEmpty()) return ""
        // 取出 ? 之后的参数部分
        val query = if (url.contains("?")) {
            url.substring(url.indexOf('?') + 1)
        } else {
            url
        }
        val params = LinkedHashMap<String, String>()
        for (pair in query.split('&')) {
            val eqIdx = pair.indexOf('=')
            // Segments with no '=', with '=' first (empty key) or with '=' last (empty value) are
            // skipped. Later duplicates overwrite earlier ones, and the value keeps any further
            // '=' characters. For example, "a=1&=2&b=" keeps only a=1.
            if (eqIdx > 0 && eqIdx < pair.length - 1) {
                val key = pair.substring(0, eqIdx)
                val value = pair.substring(eqIdx + 1)
                params[key] = value
            }
        }
        val idParam = params[""]
        if (!idParam.isNullOrEmpty()) return idParam
        val qrcodeIdParam = params["qrcode_id"]
        if (!qrcodeIdParam.isNullOrEmpty()) return qrcodeIdParam
        // 参数中未找到时，取 URL 最后一段非空路径作为 ID（保底逻辑）
        return url.trimEnd('/').split('/').filter { it.isNotEmpty() }.lastOrNull() ?: ""
    }

    /**
     * 根据二维码来源类型显示对应图标
     * @param qrcodeType 二维码来源 type 字段
     * @param ivDevice   图标 ImageView
     */
    private fun showDeviceIcon(qrcodeType: Int?, ivDevice: ImageView) {
        // Type 1 shows the TV icon; 2, any other value and null all show the computer icon.
        val iconRes = when (qrcodeType) {
            1 -> R.drawable.ic_device_tv
            2 -> R.drawable.ic_device_computer
            else -> R.drawable.ic_device_computer
        }
        ivDevice.setImageResource(iconRes)
    }

    /**
     * QrScanActivity picks one of these extras depending on the scanned text.
     */
    companion object {

        const val EXTRA_QRCODE_ID = ""

        const val EXTRA_QR_URL = "qr_url"
    }
}
