/*
 * Groups small event classes: WeChatLogin carries a WeChat SendAuth response, while Logout and
 * NotificationCounts hold no data, so only their type carries meaning.
 */
package im.tower.plus.android.util;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class RxBusEvent {

    public static class WeChatLogin {
        private SendAuth.Resp mResp;

        public WeChatLogin(SendAuth.Resp resp) {
            mResp = resp;
        }

        public SendAuth.Resp getResp() {
            return mResp;
        }
    }

    public static class Logout {

    }

    public static class NotificationCounts {

    }
}
