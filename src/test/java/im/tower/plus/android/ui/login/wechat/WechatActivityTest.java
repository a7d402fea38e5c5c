/*
 * Tests the WeChat follow-up screen in the three modes chosen by which action extra carries the
 * token: the choice page, linking an existing account, and signing up with a new team. bindToken
 * gets a real bind token by trying a WeChat login for a code and reading the token from the
 * refused request's error body, so the server accepts the later bind or sign-up. open() sets the
 * screen field, and every other helper reads it. The switch test counts dialogs by their title to
 * check that the confirmation appears once, and that its negative button leads to the launchpad,
 * after which the same WeChat code logs in on its own.
 */
package im.tower.plus.android.ui.login.wechat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.R;
import im.tower.plus.android.data.source.TowerRepositoryImpl;
import im.tower.plus.android.ui.launchpad.LaunchpadActivity;
import im.tower.plus.android.util.Constants;
import im.tower.plus.android.util.LoginUtils;
import retrofit2.HttpException;

import static im.tower.plus.android.ui.login.LoginActivityTest.clickSpan;
import static im.tower.plus.android.ui.login.LoginActivityTest.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WechatActivityTest extends AppTestCase {
    /**
     * Matched exactly against each dialog's title by shows().
     */
    private static final String SWITCH_TITLE = "该账号已绑定别的微信，是否切换？";
    private Activity screen;

    /** The bind token the server hands out for a WeChat user no account is linked to. */
    private static String bindToken(String wechatCode) {
        // Only a refused login yields a token; if the login succeeds, the method falls through and
        // fails with no bind token.
        try {
            TowerRepositoryImpl.getInstance().loginByWechat(wechatCode).blockingFirst();
        } catch (HttpException e) {
            try {
                // Reads the sns_bind_token member of the JSON error body; a failed read becomes an
                // AssertionError, so the helper needs no throws clause.
                return new JsonParser().parse(e.response().errorBody().string()).getAsJsonObject().get("sns_bind_token").getAsString();
            } catch (java.io.IOException io) {
                throw new AssertionError(io);
            }
        }
        throw new AssertionError("no bind token");
    }

    private void open(String action, String token) {
        screen = Robolectric.buildActivity(WechatActivity.class, new Intent().putExtra(action, token)).setup().get();
    }

    private Intent waitForNext() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = nextStarted(screen)) != null);
        return next[0];
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void choosePage() {
        // In login mode the screen only routes: each button passes the same token on under the
        // action for the next step.
        open(WechatActivity.ACTION_INTENT_WECHAT_LOGIN, "token-1");
        screen.findViewById(R.id.sign_in).performClick();
        assertEquals("token-1", nextStarted(screen).getStringExtra(WechatActivity.ACTION_INTENT_WECHAT_SIGNIN));
        screen.findViewById(R.id.sign_up).performClick();
        assertEquals("token-1", nextStarted(screen).getStringExtra(WechatActivity.ACTION_INTENT_WECHAT_SIGNUP));
        clickSpan(screen.findViewById(R.id.copy_right_text), "了解如何加入已有团队");
        assertEquals(Constants.URL.howToJoinTeam, nextStarted(screen).getStringExtra("intentUrl"));
    }

    @Test
    public void linkExistingAccount() {
        // A fresh bind token together with correct credentials binds the WeChat user and signs in.
        open(WechatActivity.ACTION_INTENT_WECHAT_SIGNIN, bindToken("wx-code-alice"));
        type(R.id.edt_name, "alice@example.com");
        type(R.id.edt_pwd, "alice123");
        screen.findViewById(R.id.btn_submit).performClick();
        Intent next = waitForNext();
        assertEquals(LaunchpadActivity.class.getName(), next.getComponent().getClassName());
        // The launchpad is started with FLAG_ACTIVITY_CLEAR_TASK, so it replaces the existing task
        // instead of stacking on the WeChat screens.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void accountLinkedElsewhereSwitches() {
        open(WechatActivity.ACTION_INTENT_WECHAT_SIGNIN, bindToken("wx-code-new"));
        // This account is already bound to another WeChat user, so submitting shows the switch
        // confirmation instead of signing in.
        type(R.id.edt_name, "carol@example.com");
        type(R.id.edt_pwd, "carol123");
        screen.findViewById(R.id.btn_submit).performClick();
        waitUntil(() -> switchDialogs() == 1);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(LaunchpadActivity.class.getName(), waitForNext().getComponent().getClassName());
        // Waits 1.5 s of wall time so that a second dialog or an error Snackbar posted late would
        // be seen; exactly one dialog and no Snackbar may result.
        long end = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals(1, switchDialogs());
        assertNull(snackbar(screen));
        // After logout, the new WeChat code logs in directly, which shows the binding now belongs
        // to this account.
        LoginUtils.getInstance().logout();
        assertTrue(TowerRepositoryImpl.getInstance().loginByWechat("wx-code-new").blockingFirst());
    }

    private static long switchDialogs() {
        // Counts every dialog Robolectric has recorded as shown during the test, not just those
        // open now, so the count is cumulative.
        return ShadowDialog.getShownDialogs().stream().filter(d -> shows(d, SWITCH_TITLE)).count();
    }

    private static boolean shows(Dialog dialog, String text) {
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        // A dialog without an appcompat alert title gives null here and is not counted.
        return title != null && text.contentEquals(title.getText());
    }

    @Test
    public void createTeam() {
        open(WechatActivity.ACTION_INTENT_WECHAT_SIGNUP, bindToken("wx-code-new"));
        clickSpan(screen.findViewById(R.id.copy_right_text), "《Tower 服务条款》");
        // The terms link opens the agreement URL before any field is filled.
        assertEquals(Constants.URL.agreement, nextStarted(screen).getStringExtra("intentUrl"));

        type(R.id.nikename, "新用户");
        type(R.id.teamName, "新团队");
        screen.findViewById(R.id.create).performClick();
        Intent next = waitForNext();
        assertEquals(LaunchpadActivity.class.getName(), next.getComponent().getClassName());
        // Creating the team signs the new user in, and the team list fetched afterward starts with
        // the new team.
        assertEquals("新团队", TowerRepositoryImpl.getInstance().getTeam().blockingFirst().get(0).getName());
    }
}
