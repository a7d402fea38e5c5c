/*
 * Delivers a push the way the push service broadcasts it and checks what the app shows. When
 * logged out it shows nothing; when logged in it shows a notification with the payload's title and
 * alert, and the unread count is refreshed once the TowerService work runs. A second test drops
 * the singletons and re-runs the application's onCreate, checking that a push reaching a fresh
 * process is shown only when a login was stored beforehand. push() and PUSH are public so the
 * Huawei trampoline test reuses the same payload.
 */
package im.tower.plus.lib.pusher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.JobQueue;
import im.tower.plus.android.service.TowerService;
import im.tower.plus.android.util.LoginUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushReceiverTest extends AppTestCase {

    public static final String PUSH = "{\"title\":\"艾丽的任务\",\"alert\":\"鲍勃回复了：设计稿已上传\","
            + "\"uri\":\"%s/projects/p-app/todos/td-review\",\"notification\":{\"subject_uuid\":\"td-review\"},"
            + "\"commentable\":{\"type\":\"todo\",\"guid\":\"td-review\"}}";

    /** Delivers a push as the push service broadcasts it, and returns the notification shown. */
    public static Notification push() {
        // The action and the com.avos.avoscloud.Data extra form the broadcast the app's receiver
        // gets; setPackage makes the broadcast explicit to this app's package.
        Intent push = new Intent("im.tower.plus.lib.pusher.avos")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("com.avos.avoscloud.Data", String.format(PUSH, server.baseUrl()));
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        // The broadcast is delivered through the main looper, so idling it runs the receiver and
        // anything it posts before the notification manager is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        // Only the first notification posted is returned; when none has been posted the result is
        // null, which the logged-out cases assert.
        return notifications.size() == 0 ? null : notifications.getAllNotifications().get(0);
    }

    @Test
    public void pushWhileLoggedInShowsNotificationAndChecksUnread() throws Exception {
        // Logged out, a push shows nothing.
        assertEquals(null, push());

        login("alice@example.com", "alice123", "team-star");
        JobQueue.watch(TowerService.class);
        Notification shown = push();
        assertNotNull(shown);
        assertEquals("艾丽的任务", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("鲍勃回复了：设计稿已上传", shown.extras.getString(Notification.EXTRA_TEXT));
        // Not muted, vibration off: the channel sounds the app's tone and doesn't vibrate.
        NotificationChannel channel = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getNotificationChannel(shown.getChannelId());
        assertTrue(channel.getSound().toString().startsWith("android.resource://"));
        assertFalse(channel.shouldVibrate());

        JobQueue.run(TowerService.class);
        // The seed holds three unread notifications for alice in team-star.
        assertEquals(3, LoginUtils.getInstance().getUnreadNotifications().findCount("team-star"));
    }

    /** A process started anew, as Android starts one for a push: no singletons yet, then the application created. */
    private static void newProcess() throws Exception {
        // With the singletons gone, only state the app reads back from storage during onCreate can
        // carry a login into the new process.
        dropSingletons();
        RuntimeEnvironment.getApplication().onCreate();
    }

    @Test
    public void pushToANewProcessShowsOnlyWithAStoredLogin() throws Exception {
        newProcess();
        assertNull(push());

        login("alice@example.com", "alice123", "team-star");
        // The second fresh process follows a login, so the notification can appear only if that
        // login was stored and read back.
        newProcess();
        assertNotNull(push());
    }
}
