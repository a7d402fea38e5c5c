// Stand-in for the Turbolinks Android library (com.basecamp.turbolinks), written from this app's
// calls: what a TurbolinksSession reports to the screen that shows it.
package com.basecamp.turbolinks;

public interface TurbolinksAdapter {
    /** The WebView finished loading a page. */
    void onPageFinished();

    /** The page could not be loaded; errorCode is one of WebViewClient's ERROR_* codes. */
    void onReceivedError(int errorCode);

    /**
     * The shown page must be reloaded in full. A plain WebView session has no Turbolinks asset
     * tracking, so this stand-in never finds a page invalidated.
     */
    void pageInvalidated();

    /** The server answered the page request with an HTTP error status (400 and above). */
    void requestFailedWithStatusCode(int statusCode);

    /** A visit ended with the page shown. */
    void visitCompleted();

    /** A link in the page was followed; the screen decides where it goes ("advance" for a click). */
    void visitProposedToLocationWithAction(String location, String action);
}
