/*
 * Reads Set-Cookie headers from each response after the request has been sent, keeps only each
 * cookie's name, value and domain, and passes the resulting list to the supplied jar. intercept
 * forwards the request unchanged, then receiveHeaders calls parseAll, which runs parse on each
 * header and drops the ones it rejects; domainMatch decides whether a Domain attribute fits the
 * request host. The jar's loadForRequest is never called here.
 */
package im.tower.plus.android.network.okhttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

public class RC2965DotInterceptor implements Interceptor {

    private CookieJar cookieJar;

    public RC2965DotInterceptor(CookieJar cookieJar) {
        this.cookieJar = cookieJar;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        Response response = chain.proceed(request);
        receiveHeaders(cookieJar, request.url(), response.headers());
        return response;
    }

    private static void receiveHeaders(CookieJar cookieJar, HttpUrl url, Headers headers) {
        // NO_COOKIES is compared by identity, so only that exact instance skips parsing.
        if (cookieJar == CookieJar.NO_COOKIES) return;

        List<RC2965DotCookie> cookies = parseAll(url, headers);
        // The jar is called only when at least one cookie parsed.
        if (cookies.isEmpty()) return;

        cookieJar.saveFromResponse(url, cookies);
    }

    private static List<RC2965DotCookie> parseAll(HttpUrl url, Headers headers) {
        List<String> cookieStrings = headers.values("Set-Cookie");

        int len = cookieStrings.size();
        // Created on the first accepted cookie; the result is unmodifiable, or the shared empty
        // list when none passed.
        List<RC2965DotCookie> list = null;
        for (int i = 0; i < len; i++) {
            RC2965DotCookie cookie = parse(url, cookieStrings.get(i));
            if (cookie != null) {
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(cookie);
            }
        }

        return list != null
                ? Collections.<RC2965DotCookie>unmodifiableList(list)
                : Collections.<RC2965DotCookie>emptyList();
    }

    private static RC2965DotCookie parse(HttpUrl url, String setCookie) {
        return parse(System.currentTimeMillis(), url, setCookie);
    }

    private static RC2965DotCookie parse(long currentTimeMillis, HttpUrl url, String setCookie) {
        int pos = 0;
        int limit = setCookie.length();
        // delimiterOffset returns limit when the character is absent, so a header without ';' is
        // treated as one pair.
        int cookiePairEnd = Util.delimiterOffset(setCookie, pos, limit, ';');

        int pairEqualsSign = Util.delimiterOffset(setCookie, pos, cookiePairEnd, '=');
        // A first pair without '=' rejects the whole header, as does an empty or non-ASCII name,
        // or a value with control or non-ASCII characters.
        if (pairEqualsSign == cookiePairEnd) return null;
        String cookieName = Util.trimSubstring(setCookie, pos, pairEqualsSign);
        if (cookieName.isEmpty() || Util.indexOfControlOrNonAscii(cookieName) != -1) return null;

        String cookieValue = Util.trimSubstring(setCookie, pairEqualsSign + 1, cookiePairEnd);
        if (Util.indexOfControlOrNonAscii(cookieValue) != -1) return null;

        pos = cookiePairEnd + 1;
        String domain = null;
        // Walks the remaining attributes; for example "a=b; Path=/; Domain=.example.com" gives
        // name a, value b and domain ".example.com", and attributes other than Domain are matched
        // but ignored.
        for (; pos < limit; pos = cookiePairEnd + 1) {
            cookiePairEnd = Util.delimiterOffset(setCookie, pos, limit, ';');

            int equalsSign = Util.delimiterOffset(setCookie, pos, cookiePairEnd, '=');
            String name = Util.trimSubstring(setCookie, pos, equalsSign);
            String value = equalsSign < cookiePairEnd
                    ? Util.trimSubstring(setCookie, equalsSign + 1, cookiePairEnd)
                    : "";

            if (name.equalsIgnoreCase("expires")) {

            } else if (name.equalsIgnoreCase("max-age")) {

            } else if (name.equalsIgnoreCase("domain")) {
                // Kept as written, leading dot included; a later Domain attribute overrides an
                // earlier one.
                domain = value;
            } else if (name.equalsIgnoreCase("path")) {

            } else if (name.equalsIgnoreCase("secure")) {

            } else if (name.equalsIgnoreCase("httponly")) {

            }
        }

        String host = url.host();
        // Without a Domain attribute, the request host becomes the domain.
        if (domain == null || domain.isEmpty()) {
            domain = host;
        } else if (!domainMatch(host, domain)) {
            return null;
        }

        return new RC2965DotCookie(domain, cookieName, cookieValue);
    }

    private static boolean domainMatch(String host, String domain) {
        // One leading dot is ignored for the comparison only; the cookie keeps its original domain
        // string.
        String d = domain.startsWith(".") ? domain.substring(1) : domain;
        if (d.isEmpty()) return false;
        if (host.equalsIgnoreCase(d)) return true;
        // For host a.example.com (13 chars) and d example.com (11), offset is 1 and ".example.com"
        // matches from there; offset must be positive so at least one character precedes the dot,
        // and IP-address hosts match only exactly.
        int offset = host.length() - d.length() - 1;
        return offset > 0
                && host.regionMatches(true, offset, "." + d, 0, d.length() + 1)
                && !Util.verifyAsIpAddress(host);
    }

    public interface CookieJar {
        List<RC2965DotCookie> loadForRequest(HttpUrl url);

        void saveFromResponse(HttpUrl url, List<RC2965DotCookie> cookies);

        /**
         * Sentinel jar that discards everything; receiveHeaders checks for it before parsing.
         */
        CookieJar NO_COOKIES = new CookieJar() {
            public List<RC2965DotCookie> loadForRequest(HttpUrl url) {
                return Collections.emptyList();
            }

            public void saveFromResponse(HttpUrl url, List<RC2965DotCookie> cookies) {
            }
        };
    }

    /**
     * Carries only domain, name and value; other attributes are not kept.
     */
    static class RC2965DotCookie {

        private String domain;
        private String name;
        private String value;

        public RC2965DotCookie(String domain, String name, String value) {
            this.domain = domain;
            this.name = name;
            this.value = value;
        }

        public String domain() {
            return domain;
        }

        public String name() {
            return name;
        }

        public String value() {
            return value;
        }

    }
}
