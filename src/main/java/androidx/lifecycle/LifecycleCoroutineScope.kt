/*
 * Gives a Lifecycle-bound coroutine scope three launch helpers. Each starts a coroutine in this
 * scope, passes the block to the lifecycle's matching whenCreated, whenStarted or whenResumed
 * call, and returns that coroutine's Job.
 */
package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class LifecycleCoroutineScope internal constructor() : CoroutineScope {
    abstract val lifecycle: Lifecycle
    fun launchWhenCreated(block: suspend CoroutineScope.() -> Unit): Job {
        return launch {
            lifecycle.whenCreated(block)
        }
    }
    fun launchWhenStarted(block: suspend CoroutineScope.() -> Unit): Job {
        return launch {
            lifecycle.whenStarted(block)
        }
    }
    fun launchWhenResumed(block: suspend CoroutineScope.() -> Unit): Job {
        return launch {
            lifecycle.whenResumed(block)
        }
    }
}
