/*
 * Lazily creates one shared default Gson with double-checked locking; LoginUtils uses it for the
 * stored token and team JSON.
 */
package im.tower.plus.android.util;

import com.google.gson.Gson;

public class GsonUtils {
    private static Gson sInstance;

    public static Gson getInstance() {
        if (sInstance == null) {
            synchronized (GsonUtils.class) {
                if (sInstance == null) {
                    sInstance = new Gson();
                }
            }
        }
        return sInstance;
    }

    private GsonUtils() {
    }
}
