/*
 * Emits true once the session cookie is current, fetching a new one through a blocking request
 * when LoginUtils says it needs updating. The request runs on the subscribing thread, and
 * disposing the subscription cancels it. A cancelled call sends no further events, and an error
 * after a terminal event goes to RxJavaPlugins instead of the observer.
 */
package im.tower.plus.android.util;

import im.tower.plus.android.data.OauthToken;
import im.tower.plus.android.data.source.TowerRepository;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.plugins.RxJavaPlugins;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.adapter.rxjava2.HttpException;

public class TowerCookieObservable extends Observable<Boolean> {

    /**
     * Static, so subscriptions from every instance run one at a time and each checks
     * needUpdateCookie only after any earlier refresh has finished.
     */
    private static final Object mLock = new Object();

    private TowerRepository mRepository;
    private OauthToken mOauthToken;

    public TowerCookieObservable(TowerRepository repository, OauthToken oauthToken) {
        mRepository = repository;
        mOauthToken = oauthToken;
    }

    @Override
    protected void subscribeActual(Observer<? super Boolean> observer) {
        synchronized (mLock) {
            // Set before each terminal event so that a throw from inside onError or onComplete
            // goes to RxJavaPlugins rather than becoming a second terminal event.
            boolean terminated = false;
            Call<Void> call = null;
            try {
                if (!LoginUtils.getInstance().needUpdateCookie()) {
                    observer.onSubscribe(Disposables.empty());
                    observer.onNext(true);
                    observer.onComplete();
                    return;
                }
                // A Retrofit call can be executed only once, so the clone gives this subscription
                // its own call.
                call = mRepository.getCookie2("/oauth/token/cookie", mOauthToken.authorizationToken()).clone();
                CallDisposable disposable = new CallDisposable(call);
                observer.onSubscribe(disposable);

                LoginUtils.getInstance().cleanCookie();
                Response<Void> response = call.execute();
                if (!call.isCanceled()) {
                    if (response.isSuccessful()) {
                        LoginUtils.getInstance().updateCookie();
                        observer.onNext(true);
                    } else {
                        terminated = true;
                        observer.onError(new HttpException(response));
                        return;
                    }
                }
                if (!call.isCanceled()) {
                    terminated = true;
                    observer.onComplete();
                }
            } catch (Throwable t) {
                Exceptions.throwIfFatal(t);
                // throwIfFatal rethrows errors too severe to deliver; a failure after disposal is
                // dropped, since the observer no longer wants events.
                if (terminated) {
                    RxJavaPlugins.onError(t);
                } else if (call == null || !call.isCanceled()) {
                    try {
                        observer.onError(t);
                    } catch (Throwable inner) {
                        Exceptions.throwIfFatal(inner);
                        RxJavaPlugins.onError(new CompositeException(t, inner));
                    }
                }
            }
        }
    }

    private static final class CallDisposable implements Disposable {
        private final Call<?> call;

        CallDisposable(Call<?> call) {
            this.call = call;
        }

        @Override
        public void dispose() {
            call.cancel();
        }

        @Override
        public boolean isDisposed() {
            return call.isCanceled();
        }
    }
}
