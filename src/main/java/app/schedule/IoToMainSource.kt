package app.schedule

import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Same as the sibling sources except for the first argument, Schedulers.io().
 */
class IoToMainSource<T> : ScheduledSource<T>(
    Schedulers.io(),
    AndroidSchedulers.mainThread()
)
