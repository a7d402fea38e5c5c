/*
 * Builds and owns one shared HTTP stack: an OkHttp client with a disk cache, timeouts, cookie jars
 * and custom interceptors, plus a Retrofit instance bound to that client which converts bodies and
 * returns calls as RxJava 2 types. The singleton is created lazily by the first getInstance()
 * call. That call needs the application instance to exist already, because the cache directory is
 * taken from it.
 */
package im.tower.plus.android.network;

import com.blankj.utilcode.util.LogUtils;

import im.tower.plus.android.TowerApplication;
import im.tower.plus.android.network.okhttp.BasicParamsInterceptor;
import im.tower.plus.android.network.okhttp.CacheInterceptor;
import im.tower.plus.android.network.okhttp.RC2965DotCookieJar;
import im.tower.plus.android.network.okhttp.RC2965DotInterceptor;
import im.tower.plus.android.network.okhttp.TowerCookieJar;
import im.tower.plus.android.network.retrofit.JsonApiConverterFactory;
import im.tower.plus.android.util.Host;
import im.tower.plus.android.util.MoshiUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * 网络连接方式
 */
public class NetworkClient {
    private static volatile NetworkClient sInstance = null;

    private Retrofit mRetrofit;
    private OkHttpClient mOkHttpClient;

    public static NetworkClient getInstance() {
        // Double-checked locking: the volatile field lets later calls skip the lock once the
        // instance is set, and the second check stops two threads that both saw null from building
        // two clients.
        if (sInstance == null) {
            synchronized (NetworkClient.class) {
                if (sInstance == null) {
                    sInstance = new NetworkClient();
                }
            }
        }

        return sInstance;
    }

    private NetworkClient() {
        // 日志
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // 缓存
        File httpCacheDirectory = new File(TowerApplication.getInstance().getCacheDir(), "responses");
        // Caps the response cache at 10 MiB (10 * 1024 * 1024 = 10485760 bytes) in a responses
        // folder under the app cache directory. CacheInterceptor is added as a network
        // interceptor, so it runs only for requests that reach the network, not for responses
        // served from this cache.
        Cache cache = new Cache(httpCacheDirectory, 10 * 1024 * 1024);

        // OkHttpClient
        mOkHttpClient = new OkHttpClient.Builder()
                .cache(cache)
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .addNetworkInterceptor(new CacheInterceptor())
                .addInterceptor(new BasicParamsInterceptor.Builder().build())
                .addInterceptor(new RC2965DotInterceptor(new RC2965DotCookieJar()))
                .cookieJar(new TowerCookieJar())
                .build();

        // Retrofit
        LogUtils.d("NetworkClient: " + Host.get());

        // The base URL is read from Host once here, so later changes to it do not reach this
        // singleton. Retrofit tries converter factories in the order added: scalars first, then
        // JSON:API, and Gson last, since Gson accepts any type.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(Host.get())
                .client(mOkHttpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JsonApiConverterFactory.create(MoshiUtils.getInstance()))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    public Retrofit getRetrofit() {
        return mRetrofit;
    }
}
