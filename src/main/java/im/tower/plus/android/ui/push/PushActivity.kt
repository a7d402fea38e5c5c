/*
 * Opens a Turbolinks screen from a push notification and sends the user to the login screen when
 * they are not logged in. The login check runs both when the activity is first created and when a
 * new push intent reaches an instance that is already running.
 */
package im.tower.plus.android.ui.push

import android.content.Intent
import android.os.Bundle
import com.avos.avoscloud.AVAnalytics
import com.blankj.utilcode.util.LogUtils
import im.tower.plus.android.ui.turbolinks.TurbolinksActivity
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.LoginUtils

class PushActivity : TurbolinksActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val loginUtils = LoginUtils.getInstance()
        // Checked after super.onCreate, so the Turbolinks setup in the parent runs before any
        // redirect to login.
        if (!loginUtils.isLogin) {
            ActivityRouter.gotoLogin(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // 推送统计
        AVAnalytics.trackAppOpened(intent)
        LogUtils.d("onNewIntent: ")
        getIntent().putExtras(intent)   // 把新 Intent 的数据合并到当前 Intent，之后从 getIntent() 取出的才是最新的值
        // Called after the extras are merged, so the rebuilt fragment reads the new push's values.
        replaceFragment()
        val loginUtils = LoginUtils.getInstance()
        if (!loginUtils.isLogin) {
            ActivityRouter.gotoLogin(this)
        }
    }
}
