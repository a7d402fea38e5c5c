/*
 * Exercises PDFActivity's download-and-display paths against the stub server, a local socket and a
 * fake content provider. The first test follows a file link from a web page, answers the size
 * prompt and checks that the bytes land in the preview directory. The second forces a Wi-Fi
 * network and a server that always answers 500, then counts requests to show that a failed
 * download is not started again. The third opens a content Uri from another app and checks that it
 * is copied under a fixed preview name. shown reports whatever the PDF view was last told to load,
 * read from the WebView shadow.
 */
package im.tower.plus.android.ui.pdf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import cn.gavinliu.android.lib.pdfjs.PDFWebView;
import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.R;
import im.tower.plus.android.ui.turbolinks.TurbolinksActivity;
import im.tower.plus.android.ui.turbolinks.TurbolinksFragment;
import im.tower.plus.android.util.ActivityRouter;
import im.tower.plus.android.util.CommonUtils;

import static im.tower.plus.android.ui.download.DownloadListActivityTest.PDF;
import static im.tower.plus.android.ui.download.DownloadListActivityTest.grantStorage;
import static im.tower.plus.android.ui.download.DownloadListActivityTest.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class PDFActivityTest extends AppTestCase {

    @Test
    public void pdfLinkAsksOffWifiThenDownloadsAndShows() throws Exception {
        login("alice@example.com", "alice123", "team-star");
        grantStorage();
        // upload stores the bytes on the stub server and returns a path prefix. Appending the file
        // name gives the link the page would hold.
        String url = upload("spec.pdf", PDF) + "/spec.pdf";
        AppCompatActivity page = (AppCompatActivity) launch(new Intent(RuntimeEnvironment.getApplication(), TurbolinksActivity.class)
                .putExtra("intentUrl", server.baseUrl() + "/projects/p-app"));
        // The user follows the page's link to the file.
        ((TurbolinksFragment) page.getSupportFragmentManager().getFragments().get(0)).visitProposedToLocationWithAction(url, "advance");
        // Following the link starts a separate activity rather than loading in the web page, so
        // the recorded intent is launched to get the PDF screen.
        Activity activity = launch(nextStarted(page));

        // No Wi-Fi network is configured here, unlike in the next test, so the size prompt appears
        // first. Its message carries PDF.length as the byte count.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("当前不是 Wi-Fi 网络，预览这个文件需要下载 " + PDF.length + " B，是否继续？",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // In this dialog the negative button is the one that goes on with the download: afterwards
        // the view shows the file and the activity is not finishing.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        PDFWebView view = activity.findViewById(R.id.pdf_view);
        waitUntil(() -> shown(view) != null);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The downloaded copy is named after the link's last path segment, inside
        // CommonUtils.getPreviewDir().
        assertArrayEquals(PDF, Files.readAllBytes(new File(CommonUtils.getPreviewDir(), "spec.pdf").toPath()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedDownloadOnWifiIsNotStartedAgain() throws Exception {
        grantStorage();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marking the active network as connected Wi-Fi means no size prompt, so the download
        // starts right away.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the OS pick a free port. Try-with-resources closes the socket when the test
        // ends, which makes accept throw and ends the thread's loop.
        try (ServerSocket failing = new ServerSocket(0)) {
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket socket = failing.accept()) {
                            // Each accepted connection counts as one request and gets an empty 500
                            // with Connection: close. Any further attempt must therefore open a
                            // new connection and is counted.
                            asked.incrementAndGet();
                            socket.getOutputStream().write("HTTP/1.1 500 Oops\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        }
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            });
            // A daemon thread, so a still-blocked accept cannot keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            // gotoPDF only asks from to start the PDF screen; the recorded intent is launched
            // next.
            ActivityRouter.gotoPDF(from, "http://127.0.0.1:" + failing.getLocalPort() + "/spec.pdf");
            launch(nextStarted(from));
            // Two requests are the size probe and the first download. The sleep and the looper
            // idle then give any repeat time to arrive, and the exact count of 2 fails if one did.
            waitUntil(() -> asked.get() >= 2);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("the size probe and one download", 2, asked.get());
        }
    }

    @Test
    public void pdfFromAnotherAppIsCopiedAndShown() throws Exception {
        grantStorage();
        Application app = RuntimeEnvironment.getApplication();
        // Registers the provider under the authority the content Uri below uses, so the app's
        // ContentResolver reaches OtherAppFiles.
        Robolectric.setupContentProvider(OtherAppFiles.class, "other.app.files");
        Files.write(new File(app.getCacheDir(), "spec.pdf").toPath(), PDF);
        Uri uri = Uri.parse("content://other.app.files/spec.pdf");
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf");
        // Resolving ACTION_VIEW with the PDF MIME type checks that the manifest declares a
        // handler. The resolved component is then set on the intent so that exact activity is
        // launched.
        ResolveInfo handler = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        Activity activity = launch(intent);

        PDFWebView view = activity.findViewById(R.id.pdf_view);
        waitUntil(() -> shown(view) != null);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Content from a Uri is stored under the fixed name .content in the preview directory, not
        // under the Uri's file name.
        assertArrayEquals(PDF, Files.readAllBytes(new File(CommonUtils.getPreviewDir(), ".content").toPath()));
    }

    /** Another app's files, handed out by content Uri. */
    public static class OtherAppFiles extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is looked up by the Uri's last segment in this provider's own cache
            // directory, where the test wrote it. If the file is missing, open throws
            // FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** What the PDF view was given to show: the file, or the page images beside it. */
    private static String shown(PDFWebView view) {
        ShadowWebView web = shadowOf(view);
        // A direct loadUrl takes precedence. Otherwise the base URL of loadDataWithBaseURL is
        // returned, and null means nothing has been loaded yet, which is what waitUntil polls on.
        if (web.getLastLoadedUrl() != null) return web.getLastLoadedUrl();
        return web.getLastLoadDataWithBaseURL() == null ? null : web.getLastLoadDataWithBaseURL().baseUrl;
    }
}
