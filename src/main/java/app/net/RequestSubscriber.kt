package app.net

import cn.zentetra.vod.base.BaseActivity
import cn.zentetra.vod.bean.BaseResult
import com.github.StormWyrm.wanandroid.base.fragment.BaseFragment
import app.net.callback.ApiCallback
import app.net.function.ErrorHandler
import app.net.function.ResultMapper
import app.schedule.IoToMainSource
import io.reactivex.Observable

/**
 * Request subscriber for handling API calls
 */
object RequestSubscriber {

    /**
     * Subscribe to an activity-based API call
     * 
     * @param activity The base activity that keeps the subscription
     * @param observable The API call observable
     * @param observer The callback observer
     */
    @JvmStatic
    fun <T> subscribeForActivity(activity: BaseActivity, observable: Observable<BaseResult<T>>?, observer: ApiCallback<T>) {
        // A null observable fails here with a RuntimeException before any chain is built, so
        // nothing is subscribed or registered.
        if (observable == null) throw RuntimeException("the observable is null")
        // Mapping runs before the error handler, so failures raised while mapping the result also
        // reach the error handler; the scheduler switch is applied last.
        observable
            .map(ResultMapper())
            .onErrorResumeNext(ErrorHandler())
            .compose(IoToMainSource())
            .subscribe(observer)
        // The disposable is read only after subscribe, then handed to the activity to hold.
        activity.addDisposable(observer.getDisposable())
    }

    /**
     * Subscribe to a fragment-based API call
     * 
     * @param fragment The base fragment that keeps the subscription
     * @param observable The API call observable
     * @param observer The callback observer
     */
    @JvmStatic
    fun <T> subscribeForFragment(fragment: BaseFragment, observable: Observable<BaseResult<T>>?, observer: ApiCallback<T>) {
        if (observable == null) throw RuntimeException("the observable is null")
        observable
            .map(ResultMapper())
            .onErrorResumeNext(ErrorHandler())
            .compose(IoToMainSource())
            .subscribe(observer)
        // Same chain as the activity variant; the disposable is handed to the fragment through w.
        fragment.w(observer.getDisposable())
    }
}
