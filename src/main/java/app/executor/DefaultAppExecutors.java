/*
 * Posts main-thread work through a Handler on the main looper, and funnels background work through
 * a SerialExecutor wrapped around a caller-supplied executor. The main-thread Executor and
 * postToMainThread share that one Handler.
 */
package app.executor;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import androidx.work.impl.utils.SerialExecutor;

import java.util.concurrent.Executor;

/**
 * Executors backed by the main looper and a serial background executor.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class DefaultAppExecutors implements AppExecutors {

    public final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Delegates to postToMainThread, so execute never runs the command inline, even on the main
     * thread. The command always goes to the back of the looper queue.
     */
    public final Executor mainThreadExecutor = new Executor() {
        @Override
        public void execute(@NonNull Runnable command) {
            postToMainThread(command);
        }
    };

    public final SerialExecutor diskIOExecutor;

    /**
     * The supplied executor may run tasks in parallel. Wrapping it in SerialExecutor runs the
     * submitted tasks one at a time, in submission order.
     */
    public DefaultAppExecutors(@NonNull Executor background) {
        this.diskIOExecutor = new SerialExecutor(background);
    }

    @Override
    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    @Override
    public void executeOnBackgroundThread(Runnable runnable) {
        diskIOExecutor.execute(runnable);
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        mainThreadHandler.post(runnable);
    }

    @NonNull
    @Override
    public SerialExecutor getBackgroundExecutor() {
        return diskIOExecutor;
    }

}
