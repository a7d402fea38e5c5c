// Stand-in for com.blankj.utilcode.util.ConvertUtils (AndroidUtilCode 1.x): dp to pixels.
package com.blankj.utilcode.util;

import android.content.res.Resources;

public final class ConvertUtils {
    private ConvertUtils() {
    }

    public static int dp2px(float dpValue) {
        return (int) (dpValue * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
