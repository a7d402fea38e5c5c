// Stand-in for com.meituan.android.walle.WalleChannelReader (Walle): this build writes no channel
// into the package, so the caller's default channel is returned.
package com.meituan.android.walle;

import android.content.Context;

public final class WalleChannelReader {
    private WalleChannelReader() {
    }

    public static String getChannel(Context context, String defaultChannel) {
        return defaultChannel;
    }
}
