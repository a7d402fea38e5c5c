package im.tower.plus.android.util;

/**
 * The site root, with no trailing slash. Paths in Constants start with "/" and are appended to it
 * directly. The system property "tower.host" points it at another server, such as the API stand-in.
 */
public class Host {
    public static String get() {
        return System.getProperty("tower.host", "https://workspace.example");
    }
}
