/*
 * Startup hook called from the application's onCreate; its init does nothing.
 */
package im.tower.plus.android;

import android.app.Application;

class DebugManager {
    static void init(Application application) {
    }
}
