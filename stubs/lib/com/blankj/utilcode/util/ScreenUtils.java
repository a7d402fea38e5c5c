// Stand-in for com.blankj.utilcode.util.ScreenUtils (AndroidUtilCode 1.x): screen size.
package com.blankj.utilcode.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** Height of the whole display in pixels. */
    public static int getScreenHeight() {
        WindowManager wm = (WindowManager) Utils.getApp().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return Utils.getApp().getResources().getDisplayMetrics().heightPixels;
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        return size.y;
    }
}
