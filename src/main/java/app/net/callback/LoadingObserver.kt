/*
 * Abstract ApiCallback base that passes cancelable up, keeps a loading message resource, and holds
 * the Context weakly so it can be collected.
 */
package app.net.callback

import android.content.Context
import androidx.annotation.StringRes
import cn.zentetra.vod.R
import java.lang.ref.WeakReference

abstract class LoadingObserver<E>(
    context: Context,
    @StringRes val loadingMsgRes: Int = R.string.loading_msg,
    showLoading: Boolean = true,
    cancelable: Boolean = true
) : ApiCallback<E>(cancelable) {

    /**
     * 上下文弱引用
     */
    val contextRef = WeakReference<Context>(context)

}
