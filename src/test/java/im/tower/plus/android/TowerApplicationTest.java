package im.tower.plus.android;

import android.content.Intent;
import android.os.Looper;

import com.avos.avoscloud.AVInstallation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import im.tower.plus.android.ui.main.MainActivity;
import im.tower.plus.android.ui.main.MainFragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TowerApplicationTest extends AppTestCase {

    @Test
    public void startRegistersForPushAndMainRegistersTheDevice() {
        // The installation save started by the application's onCreate ends on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("com.avos.avoscloud.push", 0)
                .getStringSet("channels", Collections.<String>emptySet()).contains("public"));

        login("alice@example.com", "alice123", "team-pro");
        // Opened on the Projects tab: the Me tab resets its spinner in onItemSelected, which
        // Robolectric's Spinner calls back at once, without end.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("intentTeamID", "team-pro").putExtra(MainFragment.INTENT_ITEM_ID, R.id.navigation_project);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        String deviceId = AVInstallation.getCurrentInstallation().getInstallationId();
        waitUntil(() -> server.deviceIds().contains(deviceId));
    }
}
