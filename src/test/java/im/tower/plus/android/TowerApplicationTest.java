/*
 * Checks two app-wide behaviours through real activities against ApiServer. In the first, a lost
 * session raises a dialog whose negative button logs out and starts LoginActivity; in the second,
 * application start subscribes to push and MainActivity registers the device with the server. Both
 * log in through AppTestCase.login and poll with waitUntil, which idles the main looper while
 * requests finish on other threads.
 */
package im.tower.plus.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.avos.avoscloud.AVInstallation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import im.tower.plus.android.ui.login.LoginActivity;
import im.tower.plus.android.ui.main.MainActivity;
import im.tower.plus.android.util.LoginUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TowerApplicationTest extends AppTestCase {

    @Test
    public void expiredSessionReturnsToLogin() throws Exception {
        login("alice@example.com", "alice123", "team-pro");
        // The token saved by login is now unknown to the server, so MainActivity's requests fail
        // authorization, which is what raises the expiry dialog.
        server.reset(); // the server forgets every token it issued
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("intentTeamID", "team-pro")).setup().get();

        // The title view is waited for as well as the showing state, so the assertion below reads
        // a title that is in place.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(main.getString(R.string.oauth_expired), title.getText().toString());

        // The negative button is the one that logs out and leads to the login screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep the intent it found; nextStarted looks at the
        // activity's started intents first, then the application's.
        waitUntil(() -> (next[0] = nextStarted(main)) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertFalse(LoginUtils.getInstance().isLogin());
    }

    @Test
    public void startRegistersForPushAndMainRegistersTheDevice() {
        // The installation save started by the application's onCreate ends on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The "public" channel in the push library's saved preferences shows the subscription made
        // at start has been stored.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("com.avos.avoscloud.push", 0)
                .getStringSet("channels", Collections.<String>emptySet()).contains("public"));

        login("alice@example.com", "alice123", "team-pro");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("intentTeamID", "team-pro");
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // waitUntil polls until the device ids the server has recorded include this installation's
        // id.
        String deviceId = AVInstallation.getCurrentInstallation().getInstallationId();
        waitUntil(() -> server.deviceIds().contains(deviceId));
    }
}
