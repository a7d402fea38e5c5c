package im.tower.plus.android.receiver;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.ui.push.PushActivity;

import static org.junit.Assert.assertEquals;
import static im.tower.plus.lib.pusher.PushReceiverTest.push;

public class NotificationClickReceiverTest extends AppTestCase {

    @Test
    public void tapOpensThePageInPushActivity() throws Exception {
        login("alice@example.com", "alice123", "team-star");
        Notification shown = push();

        shown.contentIntent.send();
        waitUntil(() -> true);
        Intent next = nextStarted(null);
        assertEquals(PushActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/projects/p-app/todos/td-review", next.getStringExtra("intentUrl"));
    }
}
