/*
 * Ignores both the success and the error result of a request.
 */
package cn.zentetra.vod.ui.play

import app.net.callback.ApiCallback
import exception.ApiException

class NoOpApiCallback : ApiCallback<Any>(false) {
    override fun onError(e: ApiException) {
    }

    override fun onSuccess(data: Any) {
    }
}
