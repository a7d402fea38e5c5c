// Stand-in for com.blankj.utilcode.util.SnackbarUtils (AndroidUtilCode 1.x): a chained builder
// over the support design library's Snackbar.
package com.blankj.utilcode.util;

import android.support.design.widget.Snackbar;
import android.view.View;

public final class SnackbarUtils {
    private final View view;
    private CharSequence message = "";
    private int duration = Snackbar.LENGTH_SHORT;
    private Integer bgColor;

    private SnackbarUtils(View view) {
        this.view = view;
    }

    public static SnackbarUtils with(View view) {
        return new SnackbarUtils(view);
    }

    public SnackbarUtils setMessage(CharSequence msg) {
        message = msg == null ? "" : msg;
        return this;
    }

    public SnackbarUtils setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public SnackbarUtils setBgColor(int color) {
        bgColor = color;
        return this;
    }

    public Snackbar show() {
        if (view == null) return null;
        Snackbar snackbar = Snackbar.make(view, message, duration);
        if (bgColor != null) snackbar.getView().setBackgroundColor(bgColor);
        snackbar.show();
        return snackbar;
    }
}
