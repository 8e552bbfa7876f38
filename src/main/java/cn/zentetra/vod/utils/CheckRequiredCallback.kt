/*
 * Turns the result of the server's verification-required check into a plain Boolean callback: a
 * successful response passes its required flag, while any error is logged and reported as false.
 */
package cn.zentetra.vod.utils

import android.util.Log
import app.net.callback.ApiCallback
import cn.zentetra.vod.bean.GeetestCheckBean
import exception.ApiException

/**
 * 检查是否需要验证的回调
 */
class CheckRequiredCallback(
    private val callback: (Boolean) -> Unit
) : ApiCallback<GeetestCheckBean>() {

    override fun onNext(data: GeetestCheckBean) {
        onSuccess(data)
    }

    override fun onSuccess(data: GeetestCheckBean) {
        callback(data.required)
    }

    override fun onError(e: ApiException) {
        Log.e("GeetestUtils", "检查是否需要验证失败: ${e.message}")
        // API失败时，按不需要验证处理
        callback(false)
    }
}
