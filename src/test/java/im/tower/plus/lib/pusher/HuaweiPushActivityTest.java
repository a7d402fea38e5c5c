package im.tower.plus.lib.pusher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.ui.push.PushActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HuaweiPushActivityTest extends AppTestCase {

    @Test
    public void clickOpensThePageInPushActivity() {
        login("alice@example.com", "alice123", "team-star");
        Uri uri = new Uri.Builder().scheme("towerpush").authority("push")
                .appendQueryParameter("content", String.format(PushReceiverTest.PUSH, server.baseUrl())).build();
        Activity trampoline = Robolectric.buildActivity(HuaweiPushActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        assertTrue(trampoline.isFinishing());

        waitUntil(() -> true);
        // nextStarted gives the intent the trampoline started; its target class and intentUrl
        // extra show that the payload's uri was passed on.
        Intent next = nextStarted(trampoline);
        assertEquals(PushActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/projects/p-app/todos/td-review", next.getStringExtra("intentUrl"));
    }
}
