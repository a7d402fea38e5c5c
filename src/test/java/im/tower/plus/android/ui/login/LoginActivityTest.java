/*
 * Exercises the login screen: password sign-in with field checks and failure feedback, the
 * two-factor step, the WeChat round trip through WXEntryActivity, and the links to web pages.
 * open() builds the activity through a controller kept in a field, so a test can later take that
 * screen through pause, stop and destroy. view, type and waitForNext all read the login field, so
 * they act on whichever screen open() built last. wechatAnswer builds the intents delivered to new
 * WXEntryActivity instances, whose results reach the login screen asynchronously. snackbar and
 * clickSpan are public static so the WeChat screen tests reuse them.
 */
package im.tower.plus.android.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.R;
import im.tower.plus.android.network.wechat.WechatClient;
import im.tower.plus.android.ui.launchpad.LaunchpadActivity;
import im.tower.plus.android.ui.login.wechat.WechatActivity;
import im.tower.plus.android.ui.webview.WebViewActivity;
import im.tower.plus.android.util.Constants;
import im.tower.plus.android.util.LoginUtils;
import im.tower.plus.android.wxapi.WXEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestCase {
    private Activity login;
    /**
     * Held so signInWithWechat can destroy the finished login screen before it opens a new one.
     */
    private org.robolectric.android.controller.ActivityController<LoginActivity> controller;

    private void open() {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
    }

    private TextView view(int id) {
        // Returns TextView so callers can read text directly; callers cast the input fields
        // further to EditText.
        return login.findViewById(id);
    }

    private void type(String email, String password) {
        ((EditText) view(R.id.edt_name)).setText(email);
        ((EditText) view(R.id.edt_pwd)).setText(password);
    }

    private Intent waitForNext() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = nextStarted(login)) != null);
        return next[0];
    }

    /** Text of the Snackbar shown over the screen, or null. */
    public static String snackbar(Activity activity) {
        // Searches the whole window with the design library's snackbar text id, because the
        // Snackbar is attached outside the activity's own content view; null means no Snackbar is
        // on screen.
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    @Test
    public void logInWithPassword() {
        open();
        // An empty email and a three-character password both fail the local checks, so no request
        // is sent and each field carries its own error.
        type("", "abc");
        view(R.id.btn_submit).performClick();
        assertEquals(login.getString(R.string.error_field_required), ((EditText) view(R.id.edt_name)).getError().toString());
        assertEquals(login.getString(R.string.error_invalid_password), ((EditText) view(R.id.edt_pwd)).getError().toString());

        type("alice@example.com", "wrong-password");
        view(R.id.btn_submit).performClick();
        // The wrong password is refused by the server, and the refusal arrives later as a
        // Snackbar; no next screen is started.
        waitUntil(() -> snackbar(login) != null);
        assertEquals(login.getString(R.string.error_login_failure), snackbar(login));
        assertNull(nextStarted(login));

        type("alice@example.com", "alice123");
        // The Go action on the password field submits just as the button does, and a dialog is
        // showing while the request runs.
        view(R.id.edt_pwd).onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(LaunchpadActivity.class.getName(), waitForNext().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(LoginUtils.getInstance().isLogin());
    }

    @Test
    public void twoFactorCode() {
        open();
        type("bob@example.com", "bob123");
        view(R.id.btn_submit).performClick();
        // For this account the server asks for a second factor, and the same screen switches to a
        // code field, a two-factor title and a line naming the current account.
        waitUntil(() -> view(R.id.edt_captcha).isShown());
        assertEquals(login.getString(R.string.two_factor_auth), view(R.id.title).getText().toString());
        assertEquals("当前账号：bob@example.com", view(R.id.current_account).getText().toString());

        ((EditText) view(R.id.edt_captcha)).setText("246810");
        // With the code field showing, submitting sends the code and leads on to the launchpad.
        view(R.id.btn_submit).performClick();
        assertEquals(LaunchpadActivity.class.getName(), waitForNext().getComponent().getClassName());
    }

    /** WeChat's answer to the app's auth request, as WeChat delivers it to WXEntryActivity. */
    private static Intent wechatAnswer(String code, String state) {
        // toBundle writes the response in the SDK's own bundle format, and the extras around it
        // are what WXEntryActivity reads from an answer delivered by WeChat.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = state;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp?appid=WECHAT_APP_ID";
        // The checksum extra is given the same content string, version number and package as the
        // extras beside it, so all three must stay identical in both places.
        Intent intent = new Intent().putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 620823808)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", b.a(content, 620823808, "com.tencent.mm"));
        return intent;
    }

    @Test
    public void signInWithWechat() {
        open();
        view(R.id.btn_wechat).performClick();
        // The state the client generated for this request; an answer must carry it back to be
        // accepted.
        String asked = WechatClient.Companion.getInstance().getState();
        // An answer that does not carry the state this request sent is not taken.
        Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer("wx-code-carol", "wechat_sdk_demo_test")).setup();
        // The main looper is idled so any work the rejected answer posted gets the chance to run;
        // no dialog appears, which shows it started nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        // With the matching state, the entry activity finishes itself, and a code for a linked
        // account leads to the launchpad.
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer("wx-code-carol", asked)).setup().get();
        assertTrue(entry.isFinishing());
        assertEquals(LaunchpadActivity.class.getName(), waitForNext().getComponent().getClassName());

        controller.pause().stop().destroy(); // the finished login screen goes, as on a device
        // Logging out lets the second round start from a signed-out login screen.
        LoginUtils.getInstance().logout();
        open();
        view(R.id.btn_wechat).performClick();
        // A code for a WeChat user with no linked account leads instead to WechatActivity, with a
        // non-null string under the login action, and that screen shows its sign-in choice.
        Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer("wx-code-new", WechatClient.Companion.getInstance().getState())).setup();
        Intent next = waitForNext();
        assertEquals(WechatActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getStringExtra(WechatActivity.ACTION_INTENT_WECHAT_LOGIN));
        assertTrue(Robolectric.buildActivity(WechatActivity.class, next).setup().get().findViewById(R.id.sign_in).isShown());
    }

    @Test
    public void forgotPasswordAndSignUpOpenWebPages() {
        open();
        view(R.id.forgot_password).performClick();
        // These links start their activity synchronously, so nextStarted is read without waiting.
        Intent next = nextStarted(login);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Constants.URL.forgotPassword, next.getStringExtra("intentUrl"));

        // The sign-up link is a span inside the text, so it is tapped through clickSpan using the
        // registered string.
        clickSpan(view(R.id.sign_up), login.getString(R.string.registered));
        assertEquals(Constants.URL.signUp, nextStarted(login).getStringExtra("intentUrl"));
    }

    /** Taps the link in a text view that covers the given words. */
    public static void clickSpan(TextView view, String words) {
        android.text.Spanned text = (android.text.Spanned) view.getText();
        int at = text.toString().indexOf(words);
        // Takes the clickable spans overlapping the range of the words and clicks the first one;
        // the words must appear in the view's text.
        android.text.style.ClickableSpan[] spans = text.getSpans(at, at + words.length(), android.text.style.ClickableSpan.class);
        spans[0].onClick(view);
    }
}
