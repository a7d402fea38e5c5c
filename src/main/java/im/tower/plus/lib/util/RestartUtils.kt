/*
 * Detects a process restart by comparing a PID saved in instance state with the current one.
 */
package im.tower.plus.lib.util

import android.os.Bundle

class RestartUtils private constructor() {
    init {
        throw UnsupportedOperationException("u can't instantiate me...")
    }

    companion object {
        fun savePIDInstanceState(outState: Bundle) {
            outState.putInt("APP_PID", android.os.Process.myPid())
        }

        // A different saved PID means the process was restarted
        fun checkRestart(savedInstanceState: Bundle?): Boolean {
            if (savedInstanceState == null) {
                return false
            }
            // A bundle without the key gives 0, which differs from the live PID and so counts as a
            // restart.
            val pid = savedInstanceState.getInt("APP_PID")
            return pid != android.os.Process.myPid()
        }
    }
}
