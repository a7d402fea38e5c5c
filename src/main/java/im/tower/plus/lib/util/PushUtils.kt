/*
 * Holds the push channel and device id shared across the app.
 */
package im.tower.plus.lib.util

import com.avos.avoscloud.AVInstallation
import com.blankj.utilcode.util.LogUtils

class PushUtils private constructor() {
    init {
        throw UnsupportedOperationException("u can't instantiate me...")
    }

    companion object {

        var pushChannel: String? = null

        // Lazily taken from the current installation when not set
        var pushDeviceId: String? = null
            get() {
                if (field == null) {
                    val installation = AVInstallation.getCurrentInstallation()
                    // Read once from the current installation and cached, so later reads skip the
                    // lookup; assigning null forces another.
                    field = installation.installationId
                    LogUtils.d(field)
                }
                return field
            }
    }
}
