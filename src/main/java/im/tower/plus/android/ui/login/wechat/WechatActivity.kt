/*
 * Chooses the screen of a WeChat sign-in flow from whichever extra the starting intent carries,
 * and passes that extra's string value to the chosen fragment as its token.
 */
package im.tower.plus.android.ui.login.wechat

import android.support.v4.app.Fragment

import im.tower.plus.lib.base.ui.app.BaseActivity

class WechatActivity : BaseActivity() {
    override fun analyticsTag(): String {
        return TAG
    }

    override fun createFragment(): Fragment {
        // Extras are tested in the order login, sign-in, sign-up, so an intent carrying more than
        // one gets the first match. An intent carrying none of them gets a blank Fragment.
        when {
            intent.hasExtra(ACTION_INTENT_WECHAT_LOGIN) -> {
                val token = intent.getStringExtra(ACTION_INTENT_WECHAT_LOGIN)
                return WechatLoginFragment.newInstance(token)
            }
            intent.hasExtra(ACTION_INTENT_WECHAT_SIGNIN) -> {
                val token = intent.getStringExtra(ACTION_INTENT_WECHAT_SIGNIN)
                return WechatSigninFragment.newInstance(token)
            }
            intent.hasExtra(ACTION_INTENT_WECHAT_SIGNUP) -> {
                val token = intent.getStringExtra(ACTION_INTENT_WECHAT_SIGNUP)
                return WechatSignupFragment.newInstance(token)
            }
        }
        return Fragment()
    }

    companion object {
        const val ACTION_INTENT_WECHAT_LOGIN = "ACTION_INTENT_WECHAT_LOGIN"
        const val ACTION_INTENT_WECHAT_SIGNIN = "ACTION_INTENT_WECHAT_SIGNIN"
        const val ACTION_INTENT_WECHAT_SIGNUP = "ACTION_INTENT_WECHAT_SIGNUP"

        private val TAG = WechatActivity::class.java.simpleName
    }
}
