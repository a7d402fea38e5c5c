package im.tower.plus.android.util;

/**
 * The site root, with no trailing slash. Paths in Constants start with "/" and are appended to it
 * directly.
 */
public class Host {
    public static String get() {
        return "https://workspace.example";
    }
}
