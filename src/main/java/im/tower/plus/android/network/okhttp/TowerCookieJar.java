/*
 * Attaches stored cookies to requests bound for the site host or its subdomains, rebuilding OkHttp
 * cookies from the string CookieUtils keeps for the exact request host; responses store nothing
 * here.
 */
package im.tower.plus.android.network.okhttp;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;

import im.tower.plus.android.util.CookieUtils;
import im.tower.plus.android.util.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class TowerCookieJar implements CookieJar {

    private static final String TAG = "TowerCookieJar";

    @Override
    public List<Cookie> loadForRequest(@NonNull HttpUrl url) {
        // Only the site's host (Host.get()) and its subdomains get cookies attached.
        String site = HttpUrl.get(Host.get()).host();
        if (!url.host().equals(site) && !url.host().endsWith("." + site)) {
            return Collections.emptyList();
        }
        List<Cookie> cookies = new ArrayList<>();
        String cookie = CookieUtils.getCookie(url.host());
        if (TextUtils.isEmpty(cookie)) {
            return cookies;
        }
        // Splitting on ';' and then '=' keeps only pairs with exactly one '='; for "a=1; b=x=y;
        // c=" only a=1 survives, since b splits into three parts and c into one.
        String[] list = cookie.split(";");
        if (list == null) {
            return cookies;
        }

        for (String cookie1: list) {
            String[] key_value = cookie1.split("=");
            if (key_value != null && key_value.length == 2) {
                LogUtils.d(TAG, "loadForRequest: " + key_value[0]);
                // Each cookie gets path / and the request host as its domain, so it matches this
                // request.
                cookies.add(new Cookie.Builder().path("/").domain(url.host()).name(key_value[0].trim()).value(key_value[1].trim()).build());
            }
        }
        return cookies;
    }

    @Override
    public void saveFromResponse(@NonNull HttpUrl url, @NonNull List<Cookie> cookies) {

    }
}
