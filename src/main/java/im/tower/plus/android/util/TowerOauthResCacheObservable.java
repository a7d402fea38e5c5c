/*
 * Abstract base for requests that need an OAuth token first. It subscribes itself to
 * `TowerRepositoryImpl.getInstance().getOauthToken()`, and when a token arrives it either emits
 * the value from `getCache()` or executes the call built by `getCall(token)`. Subclasses supply
 * the lock, the cache lookup and the call. The downstream observer and disposable are instance
 * fields, so each instance holds only one subscriber at a time. `terminated` records that this
 * class has already sent a terminal event, which stops the token source's own `onComplete` or
 * `onError` from reaching the observer a second time.
 */
package im.tower.plus.android.util;

import android.util.Log;

import im.tower.plus.android.data.OauthToken;
import im.tower.plus.android.data.source.TowerRepositoryImpl;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.plugins.RxJavaPlugins;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

public abstract class TowerOauthResCacheObservable<T> extends Observable<T> implements Observer<OauthToken> {
    private Observer<? super T> observer;
    private CallDisposable disposable;
    private boolean terminated = false;

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        this.observer = observer;
        // Subscribing here triggers `onSubscribe` and then `onNext` below.
        TowerRepositoryImpl.getInstance().getOauthToken().subscribe(this);
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Starts out wrapping only the token subscription; the request call is attached later
        // through `setCall`.
        disposable = new CallDisposable(d);
        observer.onSubscribe(disposable);
    }

    @Override
    public void onNext(OauthToken oauthToken) {
        Call<T> call = null;
        Response<T> response = null;
        try {
            // The cache check and the network call run under the same subclass-chosen lock, so
            // instances that return the same lock object never load concurrently.
            synchronized (getLockObject()) {
                final T cache = getCache();
                if (cache != null) {
                    observer.onNext(cache);
                    // Set before `onComplete`, so the token source's later `onComplete` is
                    // ignored.
                    terminated = true;
                    observer.onComplete();
                    return;
                }
                call = getCall(oauthToken).clone();
                // Attaches the call so that disposing downstream also cancels the running request.
                if (disposable != null) {
                    disposable.setCall(call);
                }
                response = call.execute();
            }
            // A cancelled call sends no `onNext` and no `onComplete`.
            if (!call.isCanceled()) {
                if (response.isSuccessful()) {
                    observer.onNext(response.body());
                } else {
                    terminated = true;
                    Throwable t = new HttpException(response);
                    try {
                        observer.onError(t);
                    } catch (Throwable inner) {
                        Exceptions.throwIfFatal(inner);
                        RxJavaPlugins.onError(new CompositeException(t, inner));
                    }
                    return;
                }
            }
            if (!call.isCanceled()) {
                terminated = true;
                observer.onComplete();
            }
        } catch (Throwable t) {
            Exceptions.throwIfFatal(t);
            // After a terminal event has been sent, a late exception goes to the global handler.
            // Otherwise it reaches the observer only when a call exists and was not cancelled.
            if (terminated) {
                RxJavaPlugins.onError(t);
            } else if (call != null && !call.isCanceled()) {
                try {
                    observer.onError(t);
                } catch (Throwable inner) {
                    Exceptions.throwIfFatal(inner);
                    RxJavaPlugins.onError(new CompositeException(t, inner));
                }
            }
        }
    }

    @Override
    public void onComplete() {
        if (!terminated)
            observer.onComplete();
    }

    @Override
    public void onError(Throwable e) {
        if (!terminated) {
            // Forwards a token failure downstream. If this class already terminated, the error is
            // wrapped in an `AssertionError` and sent to `RxJavaPlugins`.
            observer.onError(e);
        } else {
            AssertionError error = new AssertionError(
                    "This should never happen! Report as a bug with the full stacktrace.");
            error.initCause(e);
            RxJavaPlugins.onError(error);
        }
    }

    protected abstract Object getLockObject();

    /**
     * A non-null return is emitted at once and completes, and no call is made.
     */
    public abstract T getCache();

    /**
     * The returned call is cloned before it runs, so it is never executed itself.
     */
    public abstract Call<T> getCall(OauthToken oauthToken);

    /**
     * Combines the token subscription and the request call into one disposable.
     */
    private static final class CallDisposable implements Disposable {
        private final Disposable disposable;
        private Call<?> call;

        private CallDisposable(Disposable disposable) {
            this.disposable = disposable;
        }

        public void setCall(Call<?> call) {
            this.call = call;
        }

        @Override public void dispose() {
            if (call != null) {
                Log.d("dispose", "dispose: call");
                call.cancel();
            }
            if (disposable != null)
                disposable.dispose();
        }

        @Override public boolean isDisposed() {
            // When both parts are present, this reports disposed only if the call is cancelled and
            // the token subscription is disposed; one without the other returns false.
            if (disposable == null)
                return call.isCanceled();
            else if (call == null)
                return disposable.isDisposed();
            else return call.isCanceled() && disposable.isDisposed();
        }
    }
}
