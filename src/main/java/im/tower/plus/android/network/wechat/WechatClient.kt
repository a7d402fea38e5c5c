/*
 * Wraps the WeChat SDK API as a lazily created, process-wide singleton that registers the app id
 * when it is built. sendLogin sends an authorization request for the user-info scope and records a
 * fresh random state. handleIntent forwards incoming intents to the SDK, which dispatches them to
 * the given handler.
 */
package im.tower.plus.android.network.wechat

import android.content.Intent

import com.blankj.utilcode.util.Utils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.UUID

class WechatClient {
    var api: IWXAPI
    // The state sent with the last login request; WXEntryActivity takes only an answer that carries it.
    var state: String? = null

    constructor() {
        val appId = "WECHAT_APP_ID"
        val app = Utils.getApp()
        // The true argument tells the SDK to check the app signature.
        api = WXAPIFactory.createWXAPI(app, appId, true)
        api.registerApp(appId)
    }

    fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler) {
        api.handleIntent(intent, handler)
    }

    fun sendLogin() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // A new UUID per request overwrites the stored state, so only the answer to the latest
        // login matches.
        req.state = UUID.randomUUID().toString().also { state = it }
        api.sendReq(req)
    }

    companion object {

        @Volatile
        private var INSTANCE: WechatClient? = null

        val instance: WechatClient
            get() {
                // The volatile field lets this unlocked check skip synchronization once the client
                // exists. The second check inside the lock stops two threads from both creating a
                // client.
                if (INSTANCE == null) {
                    synchronized(WechatClient::class.java) {
                        if (INSTANCE == null) {
                            INSTANCE = WechatClient()
                        }
                    }
                }
                return INSTANCE as WechatClient
            }
    }
}
