package im.tower.plus.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import im.tower.plus.android.ui.login.LoginActivity;
import im.tower.plus.android.ui.main.MainActivity;
import im.tower.plus.android.util.LoginUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class TowerApplicationTest extends AppTestCase {

    @Test
    public void expiredSessionReturnsToLogin() throws Exception {
        login("alice@example.com", "alice123", "team-pro");
        server.reset(); // the server forgets every token it issued
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("intentTeamID", "team-pro")).setup().get();

        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(main.getString(R.string.oauth_expired), title.getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = nextStarted(main)) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertFalse(LoginUtils.getInstance().isLogin());
    }
}
