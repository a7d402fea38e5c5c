/*
 * Checks that the scheduled mute window and the vibration switch set on the settings screen are
 * stored in PreferencesUtils and then shape a push notification. The test toggles scheduled mute
 * to reveal the start and end rows, fills each through its text dialog with enter, and turns
 * vibration on. It then reads the stored values back and sends the push broadcast to get a
 * notification whose channel is inspected. row searches only the list's attached children, so it
 * returns null for a row not yet shown.
 */
package im.tower.plus.android.ui.setting;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.lib.util.PreferencesUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends AppTestCase {

    @Test
    public void muteWindowAndVibrationAreSavedForPushes() {
        login("alice@example.com", "alice123", "team-star");
        AppCompatActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The preference screen is the first fragment, and its list view holds one child per
        // visible preference row.
        RecyclerView list = ((PreferenceFragmentCompat) activity.getSupportFragmentManager().getFragments().get(0)).getListView();
        shadowOf(Looper.getMainLooper()).idle();
        // Until scheduled mute is switched on, the start-time row is absent from the list.
        assertNull(row(list, "开始时间"));

        row(list, "定时免打扰").performClick();
        waitUntil(() -> row(list, "开始时间") != null && row(list, "结束时间") != null);
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        // Starting one hour before now and ending one hour after puts the current time inside the
        // window. For example, at 14:30 the window is 13:30 to 15:30, so a push sent now falls
        // inside it.
        String start = hhmm.format(new Date(System.currentTimeMillis() - 3_600_000));
        String end = hhmm.format(new Date(System.currentTimeMillis() + 3_600_000));
        enter(list, "开始时间", start);
        enter(list, "结束时间", end);
        row(list, "振动").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        PreferencesUtils preferences = PreferencesUtils.Companion.getInstance();
        assertEquals(start, preferences.getNotificationMuteStartTime());
        assertEquals(end, preferences.getNotificationMuteEndTime());
        assertTrue(preferences.isNotificationVibrator());

        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is limited to the app's own package and carries a JSON payload in the data
        // extra; its uri points at the stub server.
        app.sendBroadcast(new Intent("im.tower.plus.lib.pusher.avos").setPackage(app.getPackageName())
                .putExtra("com.avos.avoscloud.Data", "{\"alert\":\"艾丽 评论了任务\",\"title\":\"Tower\",\"uri\":\""
                        + server.baseUrl() + "/projects/p-app\"}"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("艾丽 评论了任务", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // From Android 8 the channel, not the notification, decides sound and vibration.
        NotificationChannel channel = manager.getNotificationChannel(notification.getChannelId());
        // With the current time inside the mute window, the channel has no sound, and the stored
        // vibration setting makes it vibrate.
        assertNull(channel.getSound());
        assertTrue(channel.shouldVibrate());
    }

    /**
     * Opens the preference's text dialog, replaces its text and confirms. The looper is idled
     * after each click so the dialog exists before it is read and the value is saved before the
     * next call.
     */
    private static void enter(RecyclerView list, String title, String value) {
        row(list, title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(android.R.id.title);
            // contentEquals compares the CharSequence directly, so a non-String title still
            // matches. Rows scrolled off screen are not children and are not found.
            if (text != null && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        return null;
    }
}
