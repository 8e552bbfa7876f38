/*
 * Bridges EnhancedParser callbacks to a suspended coroutine: success resumes it with a
 * URL-to-headers pair, and an error resumes it with an IOException.
 */
package app.download

import cn.zentetra.vod.jiexi.EnhancedParser
import java.io.IOException
import kotlinx.coroutines.CancellableContinuation

/**
 * 解析结果监听器
 */
class ParseResultListener(
    private val continuation: CancellableContinuation<Pair<String, Map<String, String>>>
) : EnhancedParser.ParseListener {
    override fun onSuccess(url: String, headers: Map<String, String>) {
        // Inactive means cancelled or already resumed; skipping then avoids a second resume.
        if (continuation.isActive) {
            continuation.resumeWith(Result.success(url to headers))
        }
    }

    override fun onError(errorMsg: String) {
        if (continuation.isActive) {
            continuation.resumeWith(Result.failure(IOException(errorMsg)))
        }
    }

    override fun onStateChanged(state: Int, message: String) {
        // 忽略状态变化
    }
}
