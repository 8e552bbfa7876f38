package app.schedule

import ve.b_2
import wd.a_2

/**
 * Same as the sibling sources except for the first argument, b_2.i().
 */
class TrampolineToMainSource<T> : ScheduledSource<T>(
    b_2.i(),
    a_2.c()
)
