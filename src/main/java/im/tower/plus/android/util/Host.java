package im.tower.plus.android.util;

import java.util.regex.Pattern;

/**
 * The site root, with no trailing slash. Paths in Constants start with "/" and are appended to it
 * directly. The system property "tower.host" points it at another server.
 */
public class Host {
    public static String get() {
        return System.getProperty("tower.host", "https://workspace.example");
    }

    /**
     * The site's host with its port, if any, e.g. "workspace.example".
     */
    public static String authority() {
        return get().replaceFirst("^https?://", "");
    }

    /**
     * authority() quoted for use inside a regular expression, for matching page addresses.
     */
    public static String pattern() {
        return Pattern.quote(authority());
    }

    /**
     * The start of a regular expression for an address on the site or a subdomain of it: the
     * scheme, then pattern() in the address's host part, never in its path or query.
     */
    public static String urlPattern() {
        return "https?://([^/?#]*\\.)?" + pattern();
    }
}
