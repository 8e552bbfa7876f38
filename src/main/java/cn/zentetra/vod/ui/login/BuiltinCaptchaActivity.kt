/*
 * Shows a server-issued image captcha and returns the typed answer to the launching activity.
 * initView creates the VodApi service, binds the views and calls loadCaptcha, which fetches a
 * BuiltinCaptchaBean, stores its captchaId and decodes its base64 picture into ivCaptcha; tapping
 * the image fetches a new one. captchaId is the state shared between loading and confirming:
 * onConfirmClick accepts input only once an id is present, then returns a JSON ticket under
 * EXTRA_BUILTIN_TICKET with RESULT_OK. The back button or a missing service finishes with
 * RESULT_CANCELED.
 */
package cn.zentetra.vod.ui.login

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import api.VodApi

import app.net.RequestSubscriber
import app.net.callback.ApiCallback
import exception.ApiException

import app.session.RetrofitManager as ServiceLocator
import app.session.ToastUtils2

import cn.zentetra.vod.R
import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.BuiltinCaptchaBean

import com.blankj.utilcode.util.BarUtils

import org.json.JSONObject

class BuiltinCaptchaActivity : BaseActivity() {

    private lateinit var ivBack: ImageView
    private lateinit var tvTitle: TextView

    private lateinit var ivCaptcha: ImageView
    private lateinit var etValue: EditText
    private lateinit var btnConfirm: Button
    private lateinit var tvTip: TextView

    private var scene: String = ""
    /**
     * Replaced on every successful response; stays blank until a response carries an id.
     */
    private var captchaId: String = ""

    /**
     * Created in initView; loadCaptcha treats a null service as fatal and closes the activity.
     */
    private var captchaService: VodApi? = null

    override fun getLayoutResID(): Int {
        return R.layout.activity_builtin_captcha
    }

    override fun initListener() {
        super.initListener()
        ivBack.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun initView() {
        super.initView()
        BarUtils.setStatusBarColor(this, Color.TRANSPARENT)

        scene = intent.getStringExtra(EXTRA_SCENE) ?: ""

        // Must be set before the loadCaptcha call at the end of initView.
        captchaService = ServiceLocator.createJsonService(VodApi::class.java)

        ivBack = findViewById(cn.zhuzhumeiju.android.R.id.iv_back)
        tvTitle = findViewById(R.id.tv_title)

        ivCaptcha = findViewById(R.id.iv_captcha)
        etValue = findViewById(R.id.et_captcha_value)
        btnConfirm = findViewById(R.id.btn_confirm)
        tvTip = findViewById(R.id.tv_tip)

        tvTitle.text = "图形验证码"

        ivCaptcha.setOnClickListener { loadCaptcha() }
        btnConfirm.setOnClickListener { onConfirmClick() }

        loadCaptcha()
    }

    fun onConfirmClick() {
        // Surrounding spaces are dropped, e.g. " ab3 " is sent as "ab3".
        val code = etValue.text?.toString()?.trim().orEmpty()
        // The captcha id is checked first, so with no image loaded the user is asked to refresh
        // even if text was typed.
        if (captchaId.isBlank()) {
            ToastUtils2.showShort(this, "请先刷新验证码")
            return
        }
        if (code.isBlank()) {
            ToastUtils2.showShort(this, "请输入验证码")
            return
        }

        // e.g. id "c1", input "ab3", scene "login" give
        // {"captchaProvider":"builtin","captchaId":"c1","captchaValue":"ab3","scene":"login"}.
        val ticket = JSONObject().apply {
            put("captchaProvider", "builtin")
            put("captchaId", captchaId)
            put("captchaValue", code)
            put("scene", scene)
        }.toString()

        val data = Intent().apply {
            putExtra(EXTRA_BUILTIN_TICKET, ticket)
        }
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    fun loadCaptcha() {
        // The old answer is cleared because it belonged to the previous image.
        etValue.setText("")
        tvTip.text = "加载中..."

        // Local copy so the null check smart-casts for the call below.
        val svc = captchaService
        if (svc == null) {
            ToastUtils2.showShort(this, "网络服务初始化失败")
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        RequestSubscriber.subscribeForActivity(
            this,
            svc.getBuiltinCaptcha(),
            object : ApiCallback<BuiltinCaptchaBean>() {
                // Delegates so both callback paths apply the same handling.
                override fun onNext(data: BuiltinCaptchaBean) {
                    onSuccess(data)
                }

                override fun onSuccess(data: BuiltinCaptchaBean) {
                    // The id is stored before validation, so a response with an id but no picture
                    // still replaces captchaId.
                    captchaId = data.captchaId.orEmpty()
                    val base64Pic = data.picPath.orEmpty()

                    if (captchaId.isBlank() || base64Pic.isBlank()) {
                        tvTip.text = "加载失败，请重试"
                        return
                    }

                    tvTip.text = "点击图片可刷新"
                    showCaptchaImage(base64Pic, ivCaptcha)
                }

                // On error captchaId keeps its previous value; only the tip changes.
                override fun onError(e: ApiException) {
                    Log.e(TAG, "getBuiltinCaptcha error: ${e.message}")
                    tvTip.text = "加载失败，请重试"
                }
            }
        )
    }

    private fun showCaptchaImage(base64Pic: String, imageView: ImageView) {
        try {
            // 去掉 data URI 前缀，只保留逗号后的 base64 数据
            val pure = if (base64Pic.contains(",")) base64Pic.substringAfter(",") else base64Pic
            // Invalid base64 throws and is only logged, leaving the previous image in place.
            val bytes = Base64.decode(pure, Base64.DEFAULT)
            // Returns null for bytes that are not a decodable image, which clears the ImageView.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            imageView.setImageBitmap(bmp)
        } catch (t: Throwable) {
            Log.e(TAG, "decode captcha base64 failed: ${t.message}")
        }
    }

    companion object {
        const val TAG = "BuiltinCaptchaActivity"

        // 启动参数：scene
        const val EXTRA_SCENE = "extra_scene"

        // 回传：builtin 票据 JSON
        const val EXTRA_BUILTIN_TICKET = "extra_builtin_ticket"

        /**
         * Aliases of the platform result codes.
         */
        const val RESULT_OK = Activity.RESULT_OK
        const val RESULT_CANCELED = Activity.RESULT_CANCELED

        /**
         * Launches for a result delivered to the caller's onActivityResult with requestCode; only
         * the scene is passed, and it is echoed back in the ticket.
         */
        fun start(
            activity: Activity,
            scene: String,
            requestCode: Int
        ) {
            val intent = Intent(activity, BuiltinCaptchaActivity::class.java).apply {
                putExtra(EXTRA_SCENE, scene)
            }
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
