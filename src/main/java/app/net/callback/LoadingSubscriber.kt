package app.net.callback

import android.content.Context
import androidx.annotation.StringRes
import cn.zentetra.vod.R
import java.lang.ref.WeakReference

/**
 * 基于RxJava的观察者
 */
abstract class LoadingSubscriber<E>(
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
