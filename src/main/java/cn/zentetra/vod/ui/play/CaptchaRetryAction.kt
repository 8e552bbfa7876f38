/*
 * Invoked with no arguments after a reply captcha fails; its body matches CaptchaFailAction.
 */
package cn.zentetra.vod.ui.play

import app.session.ToastUtils2

/**
 * 回复验证码失败时清空输入提示并提示用户重试。
 */
internal class CaptchaRetryAction(
    private val callback: CommentDialog.CommentListener,
    private val fragment: CommentFragment
) : () -> Unit {
    override fun invoke() {
        callback.onPreview("")
        // requireContext throws if the fragment is already detached when this runs.
        ToastUtils2.showShort(fragment.requireContext(), "人机验证失败，请重试")
    }
}
