package im.tower.plus.android.ui.turbolinks;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.R;
import im.tower.plus.android.network.NetworkClient;
import im.tower.plus.android.util.CommonUtils;
import im.tower.plus.android.util.Host;
import im.tower.plus.android.util.LoginUtils;
import im.tower.plus.android.util.router.RouterParser;
import im.tower.plus.android.widget.MentionEditText;
import im.tower.plus.lib.turbolinks.NativeBridge;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web pages: the test plays the page's part (adapter callbacks and NativeBridge calls). */
public class TurbolinksActivityTest extends AppTestCase {
    /**
     * Base address of team-star's pages on the current host, set in signIn before each test.
     */
    private String home;

    @Before
    public void signIn() {
        login("alice@example.com", "alice123", "team-star");
        home = Host.get() + "/teams/team-star";
        // Granted for every test, so code that checks these permissions finds them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Activity open(String url) throws Exception {
        Activity a = launch(page(url));
        // Polling on the exact last loaded URL, not just on the WebView's presence, waits until
        // the visit has started. webView gives null while the fragment has no view.
        waitUntil(() -> webView(a) != null && url.equals(shadowOf(webView(a)).getLastLoadedUrl()));
        return a;
    }

    /** The intent ActivityRouter.gotoTurbolinks builds. */
    private static Intent page(String url) {
        // intentUrl is the address the fragment loads.
        return new Intent(RuntimeEnvironment.getApplication(), TurbolinksActivity.class)
                .putExtra("intentUrl", url).putExtra("intentIsPlus", true);
    }

    private static TurbolinksFragment fragment(Activity a) {
        // Returns the first TurbolinksFragment among the support fragments and fails the test with
        // AssertionError if none has been added yet.
        for (Fragment f : ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof TurbolinksFragment) return (TurbolinksFragment) f;
        }
        throw new AssertionError("no page fragment");
    }

    /**
     * Depth-first search returning the first view of the type, the root included. A null root or
     * no match gives null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static WebView webView(Activity a) {
        return find(fragment(a).getView(), WebView.class);
    }

    private static NativeBridge bridge(Activity a) {
        // The bridge is read back from the JavaScript interfaces the shadow WebView recorded under
        // NativeBridge, so calling its methods stands in for page script.
        return (NativeBridge) shadowOf(webView(a)).getJavascriptInterface("NativeBridge");
    }

    private static Intent waitStarted(Activity a) {
        Intent[] next = new Intent[1];
        // Unlike a single nextStarted call, this polls, for starts that happen only after
        // background work such as sign-out.
        waitUntil(() -> (next[0] = nextStarted(a)) != null);
        return next[0];
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms, running tasks posted with delays up to that
        // point.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static void layout(View v) {
        // Measures and lays out at a fixed 1080 by 1920 pixels. RecyclerView creates its rows only
        // during layout, so this gives the lists real children to click.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /** The server's comment on a todo whose content holds the text, from the todo's document. */
    private static com.google.gson.JsonObject serverComment(String todoId, String content) throws Exception {
        // Sends the logged-in OAuth token through the app's own OkHttp client, so the server sees
        // the same user as the app.
        Request request = new Request.Builder().url(Host.get() + "/api/v1/todos/" + todoId)
                .header("Authorization", LoginUtils.getInstance().getOauthToken().authorizationToken()).build();
        String body = NetworkClient.getInstance().getOkHttpClient().newCall(request).execute().body().string();
        // Comments arrive in the document's included array. The first entry whose attributes hold
        // a content containing the text is returned; otherwise the result is null.
        for (JsonElement e : new JsonParser().parse(body).getAsJsonObject().getAsJsonArray("included")) {
            com.google.gson.JsonObject at = e.getAsJsonObject().getAsJsonObject("attributes");
            if (at.has("content") && at.get("content").getAsString().contains(content)) return at;
        }
        return null;
    }

    @Test
    public void openingPageFetchesCookieThenVisits() throws Exception {
        open(home + "/todos");
        // Opening a page obtains a session cookie for the host before the visit.
        assertTrue(CookieManager.getInstance().getCookie(Host.get()).contains("_apistub_session="));

        // A dispatch URL is loaded with the OAuth token as an Authorization header, which the
        // shadow records among the additional headers.
        String dispatch = CommonUtils.toDispatchUrl(home + "/todos");
        WebView web = webView(open(dispatch));
        assertEquals(LoginUtils.getInstance().getOauthToken().authorizationToken(),
                shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void followedLinksGoWhereTheUrlSays() throws Exception {
        Activity a = open(home + "/todos");
        TurbolinksFragment page = fragment(a);

        // Each advance visit is routed by its URL. Launchpad, member and file addresses open
        // native screens, while a replace stays in this WebView and starts nothing.
        page.visitProposedToLocationWithAction(Host.get() + "/launchpad", "advance");
        assertEquals("im.tower.plus.android.ui.launchpad.LaunchpadActivity", nextStarted(a).getComponent().getClassName());
        page.visitProposedToLocationWithAction(Host.get() + "/members/m-bob", "advance");
        Intent member = nextStarted(a);
        assertEquals("im.tower.plus.android.ui.member.MemberActivity", member.getComponent().getClassName());
        assertEquals("m-bob", member.getStringExtra("args_member_id"));
        page.visitProposedToLocationWithAction(Host.get() + "/files/plan.pdf", "advance");
        assertEquals("im.tower.plus.android.ui.pdf.PDFActivity", nextStarted(a).getComponent().getClassName());
        page.visitProposedToLocationWithAction(home + "/calendar", "replace");
        assertEquals(home + "/calendar", shadowOf(webView(a)).getLastLoadedUrl());
        assertNull(nextStarted(a));
        page.visitProposedToLocationWithAction(home + "/projects", "advance");
        Intent next = nextStarted(a);
        assertEquals(TurbolinksActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(home + "/projects", next.getStringExtra("intentUrl"));
        // Another page of the same team opens in a new web screen within the current task.
        assertEquals(0, next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // An address for a different team starts with NEW_TASK set.
        page.visitProposedToLocationWithAction(Host.get() + "/teams/42", "advance");
        assertTrue((nextStarted(a).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A foreign page whose address only mentions the site's sign-out path is opened, not obeyed.
        page.visitProposedToLocationWithAction("https://outside.example/?next=" + Host.authority() + "/users/sign_out", "advance");
        assertEquals(TurbolinksActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(LoginUtils.getInstance().isLogin());
        // RouterParser keeps the query and fragment in the URL it returns.
        String address = Host.get() + "/members/m-bob?tab=todos#top";
        assertEquals(address, RouterParser.INSTANCE.parse(address).url());
        // Sign-out on the site's own host logs out and opens the login screen. waitStarted polls
        // because that start follows the logout work.
        page.visitProposedToLocationWithAction(Host.get() + "/users/sign_out", "advance");
        assertEquals("im.tower.plus.android.ui.login.LoginActivity", waitStarted(a).getComponent().getClassName());
        assertFalse(LoginUtils.getInstance().isLogin());
    }

    @Test
    public void refreshRetryAndExpiredTokenLoadAgain() throws Exception {
        Activity a = open(home + "/todos");
        TurbolinksFragment page = fragment(a);
        WebView web = webView(a);

        // A pull with a stale cookie: the layout's refresh listener, as the gesture calls it.
        LoginUtils.getInstance().cleanCookie();
        web.loadUrl("about:blank"); // so that each reload below shows
        SwipeRefreshLayout pull = (SwipeRefreshLayout) web.getParent();
        // The listener is held in a private field, so reflection is the only way to reach the one
        // the fragment set. A renamed field in the support library breaks this with
        // NoSuchFieldException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // With the cookie cleared, the refresh must obtain a new session cookie before reloading
        // the page.
        waitUntil(() -> (home + "/todos").equals(shadowOf(web).getLastLoadedUrl()));
        assertTrue(CookieManager.getInstance().getCookie(Host.get()).contains("_apistub_session="));

        // A 404 shows the empty view with the 404 title, and retry hides it and reloads the same
        // page.
        page.requestFailedWithStatusCode(404);
        View empty = a.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(a.getString(R.string.error_tips_404_title), ((TextView) a.findViewById(R.id.empty_view_title)).getText().toString());
        // Loading about:blank first makes the reload after retry show up as a change in the last
        // loaded URL.
        web.loadUrl("about:blank");
        a.findViewById(R.id.empty_view_retry).performClick();
        waitUntil(() -> (home + "/todos").equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(View.GONE, empty.getVisibility());

        String dispatch = CommonUtils.toDispatchUrl(home + "/todos");
        Activity b = open(dispatch);
        String oldToken = shadowOf(webView(b)).getLastAdditionalHttpHeaders().get("Authorization");
        // A 401 makes the page obtain a new token and reload the same dispatch URL with it. The
        // poll waits for the Authorization header to change.
        fragment(b).requestFailedWithStatusCode(401);
        waitUntil(() -> !oldToken.equals(shadowOf(webView(b)).getLastAdditionalHttpHeaders().get("Authorization")));
        assertEquals(dispatch, shadowOf(webView(b)).getLastLoadedUrl());
    }

    @Test
    public void pageBuildsTitleButtonsAndCommentBar() throws Exception {
        Activity a = open(home + "/todos/td-review");
        bridge(a).buildNativePageUI("{\"titleBarButtons\":[{\"name\":\"邀请\",\"image\":\"BarButton-Invite\",\"callback\":\"invite\"}],"
                + "\"showCommentView\":{\"type\":\"Todo\",\"guid\":\"td-review\",\"project\":\"p-app\"}}");
        idle(10);

        Menu menu = shadowOf(a).getOptionsMenu();
        MenuItem invite = null;
        // The item is found by title; if none matches, invite stays null and the selection would
        // not return true.
        for (int i = 0; i < menu.size(); i++) if ("邀请".contentEquals(menu.getItem(i).getTitle())) invite = menu.getItem(i);
        assertTrue(a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, invite));
        idle(10);
        // The button's callback is evaluated in the page as a call with no arguments.
        assertEquals("invite()", shadowOf(webView(a)).getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, a.findViewById(R.id.comment_input_container).getVisibility());
    }

    @Test
    public void bridgeSharesClosesAndSignsOut() throws Exception {
        Activity a = open(home + "/todos");
        // The payload's title and content are joined with a newline into the text of the chooser's
        // target intent.
        bridge(a).share("{\"title\":\"周报\",\"content\":\"本周完成\"}");
        idle(10);
        Intent chooser = nextStarted(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("周报\n本周完成", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // popToRootViewController returns to the main screen, and popViewController finishes this
        // activity.
        bridge(a).NavigationController("popToRootViewController");
        idle(10);
        assertEquals("im.tower.plus.android.ui.main.MainActivity", nextStarted(a).getComponent().getClassName());
        bridge(a).NavigationController("popViewController");
        idle(10);
        assertTrue(a.isFinishing());

        // A fresh page is opened because the first one was finished above.
        Activity b = open(home + "/todos");
        bridge(b).logout();
        assertEquals("im.tower.plus.android.ui.login.LoginActivity", waitStarted(b).getComponent().getClassName());
        assertFalse(LoginUtils.getInstance().isLogin());
    }

    @Test
    public void menuOpensThePageInBrowser() throws Exception {
        // An address off the site, used to check both sharing and opening in a browser.
        String outside = "https://outside.example/help?from=" + Host.authority();
        Activity a = open(outside);
        Menu menu = shadowOf(a).getOptionsMenu();
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_share));
        // Reflection fetches the ActivityChooserModel that ShareActionProvider uses for the
        // default history file and reads the share intent the menu set on it.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        java.lang.reflect.Method get = model.getDeclaredMethod("get", android.content.Context.class, String.class);
        java.lang.reflect.Method intent = model.getDeclaredMethod("getIntent");
        get.setAccessible(true);
        intent.setAccessible(true);
        Intent share = (Intent) intent.invoke(get.invoke(null, a, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        assertEquals(outside, share.getStringExtra(Intent.EXTRA_TEXT));

        // The open-in-browser item starts ACTION_VIEW on the page's own address.
        assertTrue(menu.performIdentifierAction(R.id.action_open_browser, 0));
        Intent view = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(outside), view.getData());
    }

    private Activity openCommentPage(String guid) throws Exception {
        Activity a = open(home + "/todos/" + guid);
        bridge(a).buildNativePageUI("{\"showCommentView\":{\"type\":\"Todo\",\"guid\":\"" + guid + "\",\"project\":\"p-app\"}}");
        idle(10);
        return a;
    }

    @Test
    public void commentWithMentionIsPosted() throws Exception {
        Activity a = openCommentPage("td-review");
        MentionEditText edit = a.findViewById(R.id.comment_input_edit);
        edit.getText().append("请看 ");
        // Typing @ opens the member picker dialog, whose list fills once members have loaded.
        edit.getText().append("@");
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        idle(200);
        // Layout creates the rows so the row with the wanted name can be clicked.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("鲍博".contentEquals(((TextView) row.findViewById(R.id.tv_select_member_name)).getText())) row.performClick();
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.select_complet).performClick();
        assertTrue(edit.getText().toString().contains("@鲍博"));

        a.findViewById(R.id.comment_input_enter).performClick();
        // The input being cleared marks that the comment was posted.
        waitUntil(() -> edit.getText().length() == 0);
        assertTrue(serverComment("td-review", "请看 <a href=\"/members/m-bob\" data-mention=\"true\">@鲍博</a>") != null);

        // For td-missing the post fails and a failure toast is shown instead.
        Activity b = openCommentPage("td-missing");
        ((MentionEditText) b.findViewById(R.id.comment_input_edit)).getText().append("好的");
        b.findViewById(R.id.comment_input_enter).performClick();
        waitUntil(() -> "添加评论失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void attachmentsUploadAndGoWithComment() throws Exception {
        Activity a = openCommentPage("td-review");
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File notes = new File(dir, "notes.txt"), plan = new File(dir, "plan.txt");
        Files.write(notes.toPath(), "会议纪要".getBytes(StandardCharsets.UTF_8));
        Files.write(plan.toPath(), "计划".getBytes(StandardCharsets.UTF_8));

        a.findViewById(R.id.comment_input_attachment).performClick();
        idle(10);
        // The attachment button starts a document picker for a result. The test answers with two
        // file Uris in ClipData, the form a multiple selection takes.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(notes));
        clip.addItem(new ClipData.Item(Uri.fromFile(plan)));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);

        RecyclerView tiles = a.findViewById(R.id.comment_input_attachment_recycler);
        // A tile appears for each file. Uploads must finish before the second tile's close button
        // removes it.
        waitUntil(() -> tiles.getAdapter().getItemCount() == 2);
        // Lays out the whole window so the tiles exist as children and their close buttons can be
        // clicked.
        layout(a.getWindow().getDecorView());
        waitUntil(() -> !((CommentAttachmentAdapter) tiles.getAdapter()).haveUploading());
        tiles.getChildAt(1).findViewById(R.id.ib_attachment_close).performClick();
        idle(10);
        assertEquals(1, tiles.getAdapter().getItemCount());

        ((MentionEditText) a.findViewById(R.id.comment_input_edit)).getText().append("见附件");
        a.findViewById(R.id.comment_input_enter).performClick();
        // The extension area going hidden marks the send as done.
        waitUntil(() -> a.findViewById(R.id.comment_input_ext).getVisibility() == View.GONE);
        // Only the remaining attachment goes with the comment.
        assertEquals(1, serverComment("td-review", "见附件").getAsJsonArray("attachments").size());
    }

    @Test
    public void commentDraftIsKeptPerPage() throws Exception {
        Intent intent = page(home + "/todos/td-review");
        // The first activity is run through to destroy via its controller before the same intent
        // is launched again, so the draft must come back for the same page.
        org.robolectric.android.controller.ActivityController<TurbolinksActivity> first =
                Robolectric.buildActivity(TurbolinksActivity.class, intent).setup();
        ((MentionEditText) first.get().findViewById(R.id.comment_input_edit)).getText().append("还没写完");
        first.pause().stop().destroy();

        Activity again = launch(intent);
        idle(10);
        assertEquals("还没写完", ((MentionEditText) again.findViewById(R.id.comment_input_edit)).getText().toString());
    }

    @Test
    public void fileInputHandsChosenFilesToPage() throws Exception {
        Activity a = open(home + "/todos");
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        ValueCallback<Uri[]> callback = chosen::set;
        // Minimal parameters for picking multiple files of any type. createIntent returns null,
        // yet a picker is still started, so the activity builds its own intent.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        // Returning true tells WebView the app will answer through the callback; the picked result
        // is delivered later via receiveResult.
        assertTrue(shadowOf(webView(a)).getWebChromeClient().onShowFileChooser(webView(a), callback, params));
        idle(10);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://docs/report.pdf");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        // A single Uri set with setData, without ClipData, comes back as a one-element array.
        assertEquals(1, chosen.get().length);
        assertEquals(file, chosen.get()[0]);
    }
}
