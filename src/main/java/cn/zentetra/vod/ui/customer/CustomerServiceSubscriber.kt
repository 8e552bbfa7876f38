/*
 * API callback that discards results: onNext forwards each value to an empty onSuccess, and errors
 * are ignored.
 */
package cn.zentetra.vod.ui.customer

import exception.ApiException
import app.net.callback.ApiCallback

internal class CustomerServiceSubscriber : ApiCallback<Any>() {
    override fun onNext(value: Any) {
        onSuccess(value)
    }

    override fun onSuccess(data: Any) {
    }

    override fun onError(e: ApiException) {
    }
}
