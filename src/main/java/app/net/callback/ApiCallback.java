package app.net.callback;

import androidx.annotation.Nullable;

import app.net.function.ErrorHandler;
import app.net.function.ResultMapper;
import exception.ApiException;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer for API calls: the value goes to {@link #onSuccess}, and every failure reaches
 * {@link #onError(ApiException)} mapped by {@link ErrorHandler} (HTTP, network, timeout and parse
 * errors, and non-success envelope codes from {@link ResultMapper}).
 *
 * <p>{@code cancelable} says whether the screen that started the call may cancel it when it goes
 * away: {@link #getDisposable()} hands the screen the subscription to dispose, or, for a
 * non-cancelable call, a handle whose dispose leaves the request running.
 */
public abstract class ApiCallback<T> implements Observer<T> {

    private final boolean cancelable;
    @Nullable
    private Disposable disposable;

    public ApiCallback() {
        this(true);
    }

    public ApiCallback(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public abstract void onSuccess(T data);

    public abstract void onError(ApiException e);

    @Override
    public void onSubscribe(Disposable d) {
        this.disposable = d;
    }

    @Override
    public void onNext(T t) {
        try {
            onSuccess(t);
        } catch (ClassCastException e) {
            // A success without data reaches a callback that wants typed data: report it as a
            // failure instead of crashing the stream.
            if (t != ResultMapper.EMPTY_DATA) throw e;
            onError(new ApiException(ApiException.CODE_PARSE, null, null, "返回数据为空", e));
        }
    }

    @Override
    public void onError(Throwable e) {
        onError(ErrorHandler.toApiException(e));
    }

    @Override
    public void onComplete() {
    }

    /**
     * The subscription, for the host to dispose when it is destroyed; null before subscribe.
     * For a non-cancelable call the returned handle reports the real state but its dispose
     * does nothing.
     */
    public Disposable getDisposable() {
        final Disposable d = disposable;
        if (d == null || cancelable) {
            return d;
        }
        return new Disposable() {
            @Override
            public void dispose() {
                // Not cancelable: the request runs to its end.
            }

            @Override
            public boolean isDisposed() {
                return d.isDisposed();
            }
        };
    }
}
