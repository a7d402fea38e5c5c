/*
 * Exercises file downloads. A small PDF is first uploaded through the repository so the server can
 * serve it. In one test the download starts from a page's NativeBridge after a network prompt. In
 * the others RxDownload missions appear as rows in DownloadListActivity, whose button label
 * changes as a mission is started, finishes, is paused or is deleted. A @Before step clears
 * FileProvider's static cache, and a local socket that never finishes its reply keeps one download
 * running long enough to pause it.
 */
package im.tower.plus.android.ui.download;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.R;
import im.tower.plus.android.data.bean.CommentAttachment;
import im.tower.plus.android.data.bean.UploadStatus;
import im.tower.plus.android.data.source.TowerRepositoryImpl;
import im.tower.plus.android.ui.gallery.GalleryActivityTest;
import im.tower.plus.android.ui.turbolinks.TurbolinksActivity;
import im.tower.plus.android.util.CommonUtils;
import io.reactivex.processors.BehaviorProcessor;
import zlc.season.rxdownload3.RxDownload;
import zlc.season.rxdownload3.core.Mission;
import zlc.season.rxdownload3.core.Normal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class DownloadListActivityTest extends AppTestCase {
    /**
     * The bytes are 45 ASCII bytes, so a finished download of them shows 45 B of 45 B; tests also
     * compare saved files with them byte for byte.
     */
    public static final byte[] PDF = "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    /** Puts a file on the stand-in as a comment attachment is uploaded, and returns its address. */
    public static String upload(String name, byte[] data) throws Exception {
        // createTempFile takes name as its suffix, so the temporary file keeps the ".pdf" ending.
        File file = File.createTempFile("upload", name);
        Files.write(file.toPath(), data);
        // The MIME type and extension are fixed as PDF, whatever data is passed.
        CommentAttachment attachment = new CommentAttachment(Uri.fromFile(file), name, file.getPath(), "application/pdf", "pdf");
        TowerRepositoryImpl repository = TowerRepositoryImpl.getInstance();
        // The team-star upload signature is fetched first and flatMap chains the upload itself;
        // blockingFirst waits for its first result, and getAttach gives the stored file's guid.
        String guid = repository.getUploadSignature("team-star", attachment)
                .flatMap(signature -> repository.upload(signature, BehaviorProcessor.<UploadStatus>create()))
                .blockingFirst().getAttach();
        // For example, a guid g becomes the server base URL followed by /oss/files/g.
        return server.baseUrl() + "/oss/files/" + guid;
    }

    /**
     * Both storage permissions are granted on the shadow application, so the download code's
     * permission checks pass.
     */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** FileProvider keeps the folders of the first application it served; each test has its own. */
    @Before
    public void forgetEarlierApplicationsFolders() throws Exception {
        // sCache is a non-public static field, so it is reached through reflection with a null
        // instance.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void fileFromPageDownloadsWithNotification() throws Exception {
        login("alice@example.com", "alice123", "team-star");
        grantStorage();
        String url = upload("plan.pdf", PDF);
        Activity page = launch(new Intent(RuntimeEnvironment.getApplication(), TurbolinksActivity.class)
                .putExtra("intentUrl", server.baseUrl() + "/projects/p-app"));

        // Calls the bridge method directly, as the page's script would.
        GalleryActivityTest.bridge(page).downloadFile(url);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("当前不是 Wi-Fi 网络，继续下载会使用移动数据流量。", text(ask.getWindow().getDecorView(), android.R.id.message));
        // The negative button is the choice that goes on with the download, because the test
        // expects the file on disk afterwards.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        File file = new File(CommonUtils.getDownloadDir(), "plan.pdf");
        waitUntil(file::isFile);
        assertArrayEquals(PDF, Files.readAllBytes(file.toPath()));
        NotificationManager manager = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // getSavedIntent reads the Intent held by the shadow PendingIntent; tapping the
        // notification must lead to DownloadListActivity.
        assertEquals(DownloadListActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void rowStartsOpensAndIsDeleted() throws Exception {
        login("alice@example.com", "alice123", "team-star");
        grantStorage();
        Mission mission = new Mission(upload("plan.pdf", PDF), true);
        mission.setSavePath(CommonUtils.getDownloadDir());
        // The test blocks until the mission reports Normal, so it is registered before the list
        // opens.
        RxDownload.INSTANCE.create(mission).filter(status -> status instanceof Normal).blockingFirst();

        Activity activity = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        RecyclerView rows = activity.findViewById(R.id.list);
        waitUntil(() -> rows.getChildCount() == 1 && "下载".equals(text(rows.getChildAt(0), R.id.open)));
        assertEquals("plan.pdf", text(rows.getChildAt(0), R.id.title));
        rows.getChildAt(0).findViewById(R.id.open).performClick();
        waitUntil(() -> "打开".equals(text(rows.getChildAt(0), R.id.open)));
        // A finished download shows the size both as done and as total, for example "45 B/45 B"
        // for these bytes.
        assertEquals(PDF.length + " B/" + PDF.length + " B", text(rows.getChildAt(0), R.id.progress_text));

        rows.getChildAt(0).findViewById(R.id.open).performClick();
        // A one-element array lets the lambda store the intent it finds, because locals captured
        // by a lambda must be effectively final.
        Intent[] opened = new Intent[1];
        waitUntil(() -> (opened[0] = nextStarted(activity)) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        // The content URI is built by FileProvider from the app's authority and the download path
        // mapping; it depends on the cache cleared in the @Before step.
        assertEquals("content://im.tower.plus.android.fileProvider/download/Tower/plan.pdf", opened[0].getData().toString());

        rows.getChildAt(0).performLongClick();
        // Idling the main looper lets the long-click's work finish, so that the delete action
        // exists among the window's views.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getWindow().getDecorView().findViewById(R.id.action_delete).performClick();
        waitUntil(() -> rows.getChildCount() == 0);
        // Deleting the row must also remove the saved file.
        assertFalse(new File(CommonUtils.getDownloadDir(), "plan.pdf").exists());
    }

    @Test
    public void runningRowStops() throws Exception {
        grantStorage();
        // Port 0 picks any free port, with a backlog of 50 and bound to loopback only. Closing the
        // socket at the end of the try makes accept throw in the serving thread, which then closes
        // its connections.
        try (ServerSocket stalled = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            serveFirstBytesOnly(stalled);
            Mission mission = new Mission("http://127.0.0.1:" + stalled.getLocalPort() + "/big.pdf", true);
            mission.setSavePath(CommonUtils.getDownloadDir());
            RxDownload.INSTANCE.create(mission).filter(status -> status instanceof Normal).blockingFirst();

            Activity activity = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
            RecyclerView rows = activity.findViewById(R.id.list);
            // The row shows the not-started label before it is tapped, then the running label,
            // then the paused labels after a second tap.
            waitUntil(() -> rows.getChildCount() == 1 && "下载".equals(text(rows.getChildAt(0), R.id.open)));
            rows.getChildAt(0).findViewById(R.id.open).performClick();
            waitUntil(() -> "暂停".equals(text(rows.getChildAt(0), R.id.open)));
            rows.getChildAt(0).findViewById(R.id.open).performClick();
            waitUntil(() -> "继续".equals(text(rows.getChildAt(0), R.id.open)));
            assertEquals("已暂停", text(rows.getChildAt(0), R.id.status));
        }
    }

    /** Answers each request with the start of a long file and then sends nothing more, so a download stays running. */
    private static void serveFirstBytesOnly(ServerSocket server) {
        // Connections are kept in open rather than closed, so the client sees a stalled transfer
        // instead of an early end of stream.
        Thread thread = new Thread(() -> {
            List<Socket> open = new ArrayList<>();
            try {
                while (true) {
                    // accept blocks until a client connects; once the ServerSocket is closed it
                    // throws IOException, which ends the loop.
                    Socket socket = server.accept();
                    open.add(socket);
                    // The header promises 1048576 bytes but only 9 body bytes follow, so the
                    // client keeps waiting for the rest.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1048576\r\n\r\n%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
                    socket.getOutputStream().flush();
                }
            } catch (IOException closed) {
                for (Socket socket : open) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if the server socket is never closed.
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    public void noDownloadsShowsEmptyView() {
        // Deletes every stored mission first, so missions left by other tests do not fill the
        // list.
        for (Mission mission : RxDownload.INSTANCE.getAllMission().blockingGet()) {
            RxDownload.INSTANCE.delete(mission, true).blockingGet();
        }
        Activity activity = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        View empty = activity.findViewById(R.id.empty_view);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("你下载的文件会显示在这里", text(empty, R.id.empty_view_text));
    }

    /**
     * Precondition: id must name a TextView under parent, or the cast or the null result throws.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
