// Stand-in for the Turbolinks Android library (com.basecamp.turbolinks), written from this app's
// calls: a session around one WebView. visit() loads the url (with the given request headers);
// its WebViewClient reports to the adapter: page finished -> onPageFinished and visitCompleted,
// a failed main-frame load -> onReceivedError, an HTTP error status -> requestFailedWithStatusCode,
// a followed link -> visitProposedToLocationWithAction(url, "advance"). Pull-to-refresh asks the
// HookSwipeRefreshListener first and reloads the current location when it does not take it.
package com.basecamp.turbolinks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

public class TurbolinksSession {

    /** Asked before a pull-to-refresh reloads the page; returning true means it was handled. */
    public interface HookSwipeRefreshListener {
        boolean onRefresh();
    }

    private final WebView webView;
    private Activity activity;
    private TurbolinksAdapter adapter;
    private TurbolinksView view;
    private HookSwipeRefreshListener hookSwipeRefreshListener;
    private boolean pullToRefreshEnabled = true;
    private boolean restoreWithCachedSnapshot;
    private String location;
    private Map<String, String> headers;
    private boolean visitFailed;

    private TurbolinksSession(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new SessionClient());
    }

    public static TurbolinksSession getNew(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("a session needs a context for its webview");
        }
        return new TurbolinksSession(context);
    }

    public TurbolinksSession activity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public TurbolinksSession adapter(TurbolinksAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    /** Shows the session's WebView in this view (moving it from a view it was shown in before). */
    public TurbolinksSession view(TurbolinksView view) {
        this.view = view;
        view.attachWebView(webView);
        view.getRefreshLayout().setEnabled(pullToRefreshEnabled);
        view.getRefreshLayout().setOnRefreshListener(this::onPullToRefresh);
        return this;
    }

    /** When true, the next visit to the location already shown keeps that page instead of loading it again. */
    public TurbolinksSession restoreWithCachedSnapshot(boolean restoreWithCachedSnapshot) {
        this.restoreWithCachedSnapshot = restoreWithCachedSnapshot;
        return this;
    }

    public TurbolinksSession setHookSwipeRefreshListener(HookSwipeRefreshListener listener) {
        this.hookSwipeRefreshListener = listener;
        return this;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        pullToRefreshEnabled = enabled;
        if (view != null) {
            view.getRefreshLayout().setEnabled(enabled);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public void visit(String location) {
        visit(location, null);
    }

    public void visit(String location, Map<String, String> headers) {
        boolean restore = restoreWithCachedSnapshot;
        restoreWithCachedSnapshot = false;
        this.headers = headers;
        if (restore && location != null && location.equals(this.location) && location.equals(webView.getUrl())) {
            if (adapter != null) {
                adapter.visitCompleted();
            }
            return;
        }
        this.location = location;
        visitFailed = false;
        if (headers == null || headers.isEmpty()) {
            webView.loadUrl(location);
        } else {
            webView.loadUrl(location, headers);
        }
    }

    /**
     * Visits a location the screen accepted ("replace" shows it in place of the current page).
     * No request headers go with it: they were given for the earlier location only.
     */
    public void visitLocationWithAction(String location, String action) {
        visit(location, null);
    }

    /** Calls the page's JavaScript function of this name. */
    public void runJavascript(String functionName) {
        if (functionName == null || functionName.isEmpty()) {
            return;
        }
        Runnable run = () -> webView.evaluateJavascript(functionName + "()", null);
        if (activity != null) {
            activity.runOnUiThread(run);
        } else {
            webView.post(run);
        }
    }

    private void onPullToRefresh() {
        if (hookSwipeRefreshListener != null && hookSwipeRefreshListener.onRefresh()) {
            return;
        }
        if (location != null) {
            visit(location, headers);
        } else if (view != null) {
            view.getRefreshLayout().setRefreshing(false);
        }
    }

    private void stopRefreshing() {
        if (view != null) {
            view.getRefreshLayout().setRefreshing(false);
        }
    }

    private class SessionClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            visitFailed = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            stopRefreshing();
            if (adapter == null) {
                return;
            }
            adapter.onPageFinished();
            if (!visitFailed) {
                adapter.visitCompleted();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (!request.isForMainFrame()) {
                return;
            }
            visitFailed = true;
            stopRefreshing();
            if (adapter != null) {
                adapter.onReceivedError(error.getErrorCode());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (!request.isForMainFrame()) {
                return;
            }
            visitFailed = true;
            if (adapter != null) {
                adapter.requestFailedWithStatusCode(errorResponse.getStatusCode());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame() || request.isRedirect() || adapter == null) {
                return false;
            }
            adapter.visitProposedToLocationWithAction(request.getUrl().toString(), "advance");
            return true;
        }
    }
}
