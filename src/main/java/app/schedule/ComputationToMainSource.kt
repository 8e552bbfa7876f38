package app.schedule

import ve.b_2
import wd.a_2

/**
 * Only the first argument differs between the *ToMainSource classes. All of them share a_2.c().
 */
class ComputationToMainSource<T> : ScheduledSource<T>(
    b_2.a(),
    a_2.c()
)
