package observer;

import io.reactivex.Observer;

/**
 * The observer type the screens subscribe with to raw API calls; each implementation handles
 * subscribe, next, error and complete itself.
 */
public interface BaseObserver<T> extends Observer<T> {
}
