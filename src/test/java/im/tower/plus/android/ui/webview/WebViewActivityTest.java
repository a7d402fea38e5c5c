/*
 * Opens the web-view screen on the sign-up address and checks that it loads that address. It then
 * checks that the screen closes with a success toast once the page proposes a visit to the sign-in
 * path carrying type=signup_success.
 */
package im.tower.plus.android.ui.webview;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.R;
import im.tower.plus.android.util.Constants;
import im.tower.plus.android.util.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends AppTestCase {

    @Test
    public void signUpPageClosesOnSuccess() throws Exception {
        Activity a = launch(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("intentUrl", Constants.URL.signUp));
        // The web view is found by walking the layout: the first child of turbolinks_view is taken
        // as a container and its children are scanned, and the last WebView child is kept.
        android.view.ViewGroup pull = (android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(R.id.turbolinks_view)).getChildAt(0);
        WebView web = null;
        for (int i = 0; i < pull.getChildCount(); i++) if (pull.getChildAt(i) instanceof WebView) web = (WebView) pull.getChildAt(i);
        // Robolectric's WebView shadow records the URL last passed to loadUrl, so this proves that
        // the intentUrl extra reached the view unchanged.
        assertEquals(Constants.URL.signUp, shadowOf(web).getLastLoadedUrl());

        WebViewFragment page = null;
        // The page fragment is found the same way among the support fragments, keeping the last
        // WebViewFragment.
        for (android.support.v4.app.Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments())
            if (f instanceof WebViewFragment) page = (WebViewFragment) f;
        // The visit callback is called directly, as the page would call it: the current host's
        // sign-in path with type=signup_success and the advance action.
        page.visitProposedToLocationWithAction(Host.get() + "/users/sign_in?type=signup_success", "advance");
        // isFinishing is true as soon as finish() has been called, so no further lifecycle step is
        // needed before asserting.
        assertTrue(a.isFinishing());
        assertEquals("注册成功请登录", ShadowToast.getTextOfLatestToast());
    }
}
