/*
 * Opened with a Huawei push payload in its intent data, it parses the payload and, when that
 * yields PushData, rebroadcasts it inside the app as a notification click, then finishes.
 */
package im.tower.plus.lib.pusher

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class HuaweiPushActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val data = LeanCloudDataParser.parserFromHuawei(intent)

        if (data != null) {
            val clickIntent = Intent("im.tower.plus.notification.click")
            clickIntent.setPackage(packageName)
            clickIntent.putExtra(PushData.TAG, data)
            sendBroadcast(clickIntent)
        }

        finish()
    }
}
