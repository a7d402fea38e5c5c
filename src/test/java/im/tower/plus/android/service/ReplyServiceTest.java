package im.tower.plus.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.JobQueue;
import im.tower.plus.android.data.Comment;
import im.tower.plus.android.data.source.TowerRepositoryImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static im.tower.plus.lib.pusher.PushReceiverTest.push;
import static org.robolectric.Shadows.shadowOf;

public class ReplyServiceTest extends AppTestCase {

    @Test
    public void replyFromNotificationPostsCommentAndRedrawsIt() throws Exception {
        login("alice@example.com", "alice123", "team-star");
        JobQueue.watch(ReplyService.class);
        Notification.Action reply = push().actions[0];

        Intent typed = new Intent();
        Bundle text = new Bundle();
        // The reply is stored under the first RemoteInput's result key, and addResultsToIntent
        // packs that bundle into the intent the service receives.
        text.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "收到，马上改");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
        // Sending with a fill-in intent merges the reply results into the action's PendingIntent
        // before it fires.
        reply.actionIntent.send(RuntimeEnvironment.getApplication(), 0, typed);
        waitUntil(() -> true);
        JobQueue.run(ReplyService.class);

        boolean posted = false;
        for (Comment c : TowerRepositoryImpl.getInstance().getTodoDetail("td-review").blockingFirst().getComments()) {
            posted |= c.getContent().contains("收到，马上改");
        }
        assertTrue(posted);
        Notification redrawn = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        // Index 0 of EXTRA_REMOTE_INPUT_HISTORY is the reply just sent, shown back in the redrawn
        // notification.
        assertEquals("收到，马上改", redrawn.extras.getCharSequenceArray(Notification.EXTRA_REMOTE_INPUT_HISTORY)[0].toString());
    }
}
