/*
 * Tests the image gallery opened from a page. The page's NativeBridge gets three image URLs with
 * index 1 tapped, and the started gallery must open on that image. A fake drag then moves to the
 * last image, and a long press plus confirmation saves one file under external storage. The public
 * bridge and webView helpers are reused by other tests.
 */
package im.tower.plus.android.ui.gallery;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.R;
import im.tower.plus.android.ui.turbolinks.TurbolinksActivity;
import im.tower.plus.lib.base.ui.widget.HackyViewPager;
import im.tower.plus.lib.turbolinks.NativeBridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class GalleryActivityTest extends AppTestCase {

    @Test
    public void pageImagesOpenAtTappedOneSwipeAndSaveOne() throws Exception {
        login("alice@example.com", "alice123", "team-star");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity page = launch(new Intent(RuntimeEnvironment.getApplication(), TurbolinksActivity.class)
                .putExtra("intentUrl", server.baseUrl() + "/projects/p-app"));
        String base = server.baseUrl() + "/avatars/";
        // The page's script hands its images over, the second one tapped.
        bridge(page).setPageImages(1, new String[]{base + "u-alice.png", base + "u-bob.png", base + "u-carol.png"});

        Activity gallery = launch(nextStarted(page));
        HackyViewPager pager = gallery.findViewById(R.id.pager);
        // The test waits for layout because the drag distance below is derived from the pager's
        // width.
        waitUntil(() -> pager.getWidth() > 0);
        assertEquals(1, pager.getCurrentItem());
        pager.beginFakeDrag();
        // Dragging left by 70 percent of the width, -336 px for a 480 px pager, crosses the
        // page-change threshold, so item 1 becomes item 2.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        assertEquals(2, pager.getCurrentItem());

        // ViewPager's child order need not match page order, so lastPage picks the rightmost child
        // by its left edge.
        lastPage(pager).findViewById(R.id.photo_view).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is the one that saves, as the toast and the saved file confirm.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> "图片已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/Tower").listFiles();
        assertEquals(1, saved.length);
    }

    /** The rightmost page the pager holds (the last image, once swiped to). */
    private static View lastPage(HackyViewPager pager) {
        // Precondition: the pager holds at least one child, otherwise getChildAt(0) is null.
        View last = pager.getChildAt(0);
        for (int i = 1; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() > last.getLeft()) last = pager.getChildAt(i);
        }
        return last;
    }

    public static NativeBridge bridge(Activity page) {
        // Looks up the object the page's WebView registered under the name NativeBridge; the cast
        // assumes it is that type.
        return (NativeBridge) shadowOf(webView(page.getWindow().getDecorView())).getJavascriptInterface("NativeBridge");
    }

    /** The first WebView at or under view, shown or not. */
    public static WebView webView(View view) {
        // Searches depth-first in child order and returns the first match, or null when there is
        // none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
