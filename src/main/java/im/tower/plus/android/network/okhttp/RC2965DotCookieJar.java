/*
 * Stores cookies parsed by the interceptor into CookieUtils as name=value strings keyed by each
 * cookie's domain, and adds a team cookie for the site host; it supplies nothing to requests.
 */
package im.tower.plus.android.network.okhttp;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import im.tower.plus.android.util.CookieUtils;
import im.tower.plus.android.util.Host;
import im.tower.plus.android.util.LoginUtils;

import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;

public class RC2965DotCookieJar implements RC2965DotInterceptor.CookieJar {

    @Override
    public void saveFromResponse(@NonNull HttpUrl url, @NonNull List<RC2965DotInterceptor.RC2965DotCookie> cookies) {
        for (RC2965DotInterceptor.RC2965DotCookie cookie : cookies) {
            // Cookies with a null or empty value are skipped rather than stored.
            if (TextUtils.isEmpty(cookie.value())) {
                continue;
            }
            String c = cookie.name() + "=" + cookie.value();
            CookieUtils.addCookie(cookie.domain(), c);
        }

        // Written once per call after the loop, keyed by a leading dot plus the host of
        // Host.get(), and only while a team is selected.
        if (LoginUtils.getInstance().getSelectedTeam() != null) {
            CookieUtils.addCookie("." + HttpUrl.get(Host.get()).host(), "remember_team_guid=" + LoginUtils.getInstance().getSelectedTeam().getId());
        }
    }

    @Override
    public List<RC2965DotInterceptor.RC2965DotCookie> loadForRequest(@NonNull HttpUrl url) {
        // This jar only stores cookies; nothing is sent back on requests.
        return Collections.emptyList();
    }

}
