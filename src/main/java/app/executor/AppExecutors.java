/*
 * Contract that pairs a serial background queue with a main-thread executor on top of
 * WorkManager's TaskExecutor. Callers either take the executors directly or submit runnables
 * through the two helpers.
 */
package app.executor;

import androidx.annotation.RestrictTo;

import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.concurrent.Executor;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface AppExecutors extends TaskExecutor {

    /**
     * 串行后台任务队列。
     */
    SerialExecutor getBackgroundExecutor();

    /**
     * 主线程执行器。
     */
    Executor getMainThreadExecutor();

    /**
     * 在串行后台队列中执行代码。
     */
    void executeOnBackgroundThread(Runnable runnable);

    /**
     * 在主线程中执行代码。
     */
    void postToMainThread(Runnable runnable);
}
