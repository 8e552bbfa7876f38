package app.schedule

import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Same as the sibling sources except for the first argument, Schedulers.newThread().
 */
class NewThreadToMainSource<T> : ScheduledSource<T>(
    Schedulers.newThread(),
    AndroidSchedulers.mainThread()
)
