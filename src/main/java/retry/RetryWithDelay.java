package retry;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

/**
 * For {@code retryWhen}: resubscribes after each error, waiting {@code retryDelaySeconds} before
 * every attempt, up to {@code maxRetries} times; the error after the last retry goes on
 * downstream. The count starts over for every subscription.
 */
public class RetryWithDelay implements Function<Observable<? extends Throwable>, ObservableSource<?>> {

    private final long retryDelaySeconds;
    private final int maxRetries;

    /**
     * @param retryDelaySeconds wait before each retry, in seconds
     * @param maxRetries        retries after the first failure
     */
    public RetryWithDelay(long retryDelaySeconds, int maxRetries) {
        this.retryDelaySeconds = Math.max(0L, retryDelaySeconds);
        this.maxRetries = Math.max(0, maxRetries);
    }

    @Override
    public ObservableSource<?> apply(Observable<? extends Throwable> attempts) {
        // One counter per subscription: apply runs once for each subscribe.
        final int[] retries = {0};
        return attempts.flatMap(new Function<Throwable, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(Throwable error) {
                if (retries[0] < maxRetries) {
                    retries[0]++;
                    return Observable.timer(retryDelaySeconds, TimeUnit.SECONDS);
                }
                return Observable.error(error);
            }
        });
    }
}
