/*
 * Receives WeChat SDK callbacks for the app and turns a successful login response into an RxBus
 * event. On creation and on every new intent, the intent is passed to WechatClient's handler with
 * this activity as the event handler, which then calls onResp or onReq. onResp posts only a
 * matching successful SendAuth response, then finishes the activity whatever the response was.
 */
package im.tower.plus.android.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import im.tower.plus.android.network.wechat.WechatClient
import im.tower.plus.android.util.RxBus
import im.tower.plus.android.util.RxBusEvent

class WXEntryActivity :Activity(), IWXAPIEventHandler{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WechatClient.instance.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes getIntent return the new one; without it the handler
        // would see the original launch intent again.
        setIntent(intent)
        WechatClient.instance.handleIntent(getIntent(), this)
    }



    override fun onResp(resp: BaseResp?) {
        when(resp){
            is SendAuth.Resp->{
                // Only successful answers to this app's last request are posted; cancelled, denied
                // or unasked-for auth responses end silently.
                if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp.state != null && resp.state == WechatClient.instance.state){
                    RxBus.instance.post(RxBusEvent.WeChatLogin(resp))
                }
            }
        }
        // Runs for every response, including null or non-auth ones, so this screen never stays
        // open.
        finish()
    }

    override fun onReq(req: BaseReq?) {

    }
}
