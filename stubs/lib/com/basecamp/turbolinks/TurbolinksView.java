// Stand-in for the Turbolinks Android library (com.basecamp.turbolinks), written from this app's
// calls: the layout view a session shows its WebView in, inside a pull-to-refresh layout.
package com.basecamp.turbolinks;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class TurbolinksView extends FrameLayout {
    private SwipeRefreshLayout refreshLayout;

    public TurbolinksView(Context context) {
        super(context);
        init();
    }

    public TurbolinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TurbolinksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        refreshLayout = new SwipeRefreshLayout(getContext());
        addView(refreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    /** Moves the WebView here from wherever it was shown before. */
    void attachWebView(WebView webView) {
        if (webView.getParent() == refreshLayout) {
            return;
        }
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        refreshLayout.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
