package app.schedule

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Scheduler

/**
 * For `compose`: subscribes upstream on [subscribeScheduler] and delivers results on
 * [observeScheduler]. The *ToMainSource classes pick the first and deliver on the main thread.
 */
abstract class ScheduledSource<T>(
    private val subscribeScheduler: Scheduler,
    private val observeScheduler: Scheduler
) : ObservableTransformer<T, T> {

    override fun apply(upstream: Observable<T>): ObservableSource<T> =
        upstream.subscribeOn(subscribeScheduler).observeOn(observeScheduler)
}
