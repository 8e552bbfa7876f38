/*
 * Receives the share-report response; success posts a new LoginBean on the default EventBus.
 */
package cn.zentetra.vod.ui.share

import app.net.callback.ApiCallback
import exception.ApiException

import cn.zentetra.vod.bean.LoginBean

import com.blankj.utilcode.util.ToastUtils

import org.greenrobot.eventbus.EventBus

/**
 * 分享上报成功后：提示并发送 LoginBean 事件
 */
class ShareSuccessCallback : ApiCallback<Any?>() {
    override fun onSuccess(data: Any?) {
        ToastUtils.showShort("分享成功")
        EventBus.getDefault().post(LoginBean())
    }

    /**
     * Errors produce neither a toast nor an event.
     */
    override fun onError(e: ApiException) {
    }
}
