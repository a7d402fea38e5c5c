package im.tower.plus.android.network.okhttp;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * The place for parameters common to every request, set through its Builder. NetworkClient builds
 * it with none, so every request passes through unchanged.
 */
public class BasicParamsInterceptor implements Interceptor {

    private BasicParamsInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }

    public static class Builder {
        public BasicParamsInterceptor build() {
            return new BasicParamsInterceptor();
        }
    }
}
