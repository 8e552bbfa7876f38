package cn.zentetra.vod.ui.login

import app.net.callback.ApiCallback
import cn.zentetra.vod.R
import com.blankj.utilcode.util.ActivityUtils
import exception.ApiException
import app.session.ToastUtils2

class LoginActivity {
    class SendCodeCallback(private val activity: LoginActivity) : ApiCallback<Any>() {
        override fun onNext(data: Any) {
            onSuccess(data)
        }

        override fun onSuccess(data: Any) {
            ToastUtils2.showShort(activity, "验证码已发送")
            // Only a successful send starts the 60-second resend countdown. Errors show nothing
            // and start no countdown.
            activity.tvSendSmsCode.startCountDownFor(60L)
        }

        override fun onError(e: ApiException) {
            // 忽略错误
        }
    }

    /**
     * Opens the forgot-password screen sliding in from the right, with no exit animation.
     */
    object ForgotPasswordNavigator : () -> Unit {
        override fun invoke() {
            ActivityUtils.startActivity(
                ForgotPasswordActivity::class.java,
                R.anim.slide_in_right,
                R.anim.no_anim
            )
        }
    }
}
