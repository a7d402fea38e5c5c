/*
 * Emits one OAuth token to each subscriber. Under a class-wide lock it reads the stored token,
 * builds a refresh call from that token's refresh token, and either executes the call when
 * `LoginUtils.getInstance().isTokenInvalid()` returns true or reuses the stored token. A
 * successful refresh is passed to `updateToken` while the lock is still held, so concurrent
 * subscribers run one after another. After the lock is released, the token is emitted and then
 * `onComplete`, and an unsuccessful HTTP response becomes an `HttpException`. The `CallDisposable`
 * given to `onSubscribe` cancels the refresh call, and once the call is cancelled nothing more is
 * sent downstream.
 */
package im.tower.plus.android.util;

import im.tower.plus.android.data.OauthToken;
import im.tower.plus.android.data.source.TowerRepository;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.plugins.RxJavaPlugins;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

public class TowerOauthObservable extends Observable<OauthToken> {
    /**
     * Static, so the lock is shared by every instance, not just per subscription.
     */
    private static final Object mLock = new Object();
    private TowerRepository mRepository;

    public TowerOauthObservable(TowerRepository repository) {
        mRepository = repository;
    }

    @Override
    protected void subscribeActual(Observer<? super OauthToken> observer) {
        Call<OauthToken> call = null;
        boolean isCallExecuted = false;
        Response<OauthToken> response = null;
        OauthToken oauthToken = null;
        boolean isObservableExecuted = false;
        try {
            synchronized (mLock) {
                OauthToken token = LoginUtils.getInstance().getOauthToken();
                if (token == null) {
                    // An empty token stands in when none is stored, so `getRefreshToken()` can
                    // still be called.
                    token = new OauthToken();
                }
                // The call is built and cloned even when it will not be executed, so `onSubscribe`
                // always receives a disposable backed by a real call.
                call = mRepository.refreshToken2("/oauth/token", token.getRefreshToken(), "refresh_token").clone();
                observer.onSubscribe(new CallDisposable(call));
                isCallExecuted = LoginUtils.getInstance().isTokenInvalid();
                if (isCallExecuted) {
                    response = call.execute();
                    // Only a successful response that was not cancelled replaces the stored token;
                    // failures leave it untouched.
                    if (!call.isCanceled() && response.isSuccessful()) {
                        oauthToken = response.body();
                        LoginUtils.getInstance().updateToken(oauthToken);
                    }
                } else {
                    oauthToken = token;
                }
            }
            if (!isCallExecuted) {
                observer.onNext(oauthToken);
                isObservableExecuted = true;
            } else {
                // A cancelled call ends the subscription silently, with no terminal event.
                if (call.isCanceled()) return;
                if (response.isSuccessful()) {
                    observer.onNext(response.body());
                } else {
                    isObservableExecuted = true;
                    observer.onError(new HttpException(response));
                    return;
                }
            }
            if (isCallExecuted) {
                if(call.isCanceled()) return;
            }
            // The flag is set before `onComplete`, so an exception thrown by the observer's
            // `onComplete` goes to `RxJavaPlugins` and is not sent back as `onError`.
            isObservableExecuted = true;
            observer.onComplete();
        } catch (Throwable t) {
            Exceptions.throwIfFatal(t);
            if (isObservableExecuted) {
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

    /**
     * Maps Rx disposal onto Retrofit cancellation: disposed means the call was cancelled.
     */
    private static final class CallDisposable implements Disposable {
        private final Call<?> call;

        CallDisposable(Call<?> call) {
            this.call = call;
        }

        @Override public void dispose() {
            call.cancel();
        }

        @Override public boolean isDisposed() {
            return call.isCanceled();
        }
    }
}
