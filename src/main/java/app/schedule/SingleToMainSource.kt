package app.schedule

import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Same as the sibling sources except for the first argument, Schedulers.single().
 */
class SingleToMainSource<T> : ScheduledSource<T>(
    Schedulers.single(),
    AndroidSchedulers.mainThread()
)
