package app.schedule

import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Only the first argument differs between the *ToMainSource classes. All of them share AndroidSchedulers.mainThread().
 */
class ComputationToMainSource<T> : ScheduledSource<T>(
    Schedulers.computation(),
    AndroidSchedulers.mainThread()
)
