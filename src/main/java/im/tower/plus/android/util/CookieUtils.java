/*
 * Static helpers over the WebView CookieManager that read, set and wipe cookies by address;
 * getInstance lazily creates one instance with double-checked locking, although every helper is
 * static.
 */
package im.tower.plus.android.util;

import android.webkit.CookieManager;

public class CookieUtils {
    private static CookieUtils sInstance;

    public static CookieUtils getInstance() {
        if (sInstance == null) {
            synchronized (CookieUtils.class) {
                if (sInstance == null) {
                    sInstance = new CookieUtils();
                }
            }
        }
        return sInstance;
    }

    private CookieUtils() {
    }

    /**
     * Removes all cookies, then the session and expired ones; LoginUtils.cleanCookie calls this.
     */
    public static void clean() {
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeExpiredCookie();
    }

    public static String getCookie(String url){
        return CookieManager.getInstance().getCookie(url);
    }

    public static void addCookie(String url, String cookie){
        CookieManager.getInstance().setCookie(url, cookie);
    }
}
