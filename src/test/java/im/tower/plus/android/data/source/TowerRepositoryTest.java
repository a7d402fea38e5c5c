package im.tower.plus.android.data.source;

import android.net.Uri;
import android.webkit.CookieManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.thread.EventThread;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.data.Comment;
import im.tower.plus.android.data.Member;
import im.tower.plus.android.data.OauthToken;
import im.tower.plus.android.data.Project;
import im.tower.plus.android.data.ProjectGroup;
import im.tower.plus.android.data.SubGroup;
import im.tower.plus.android.data.Todo;
import im.tower.plus.android.data.User;
import im.tower.plus.android.data.bean.CommentAttachment;
import im.tower.plus.android.data.bean.Members;
import im.tower.plus.android.data.bean.Projects;
import im.tower.plus.android.data.bean.UploadStatus;
import im.tower.plus.android.data.v1.CommentBean;
import im.tower.plus.android.data.v1.ProfileDisplayBean;
import im.tower.plus.android.data.v1.UploadRes;
import im.tower.plus.android.network.NetworkClient;
import im.tower.plus.android.util.GsonUtils;
import im.tower.plus.android.util.Host;
import im.tower.plus.android.util.LoginUtils;
import im.tower.plus.android.util.RxBus;
import im.tower.plus.android.util.RxBusEvent;
import im.tower.plus.android.util.RxUtils;
import io.reactivex.processors.BehaviorProcessor;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The repository rules many screens rest on, run against the API stand-in as the app calls them.
 */
public class TowerRepositoryTest extends AppTestCase {
    private TowerRepositoryImpl repository;

    @Before
    public void signIn() {
        login("alice@example.com", "alice123", "team-star");
        repository = TowerRepositoryImpl.getInstance();
    }

    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        // The property asks ApiServer for one-second tokens during this second login only; the
        // finally clears it so it cannot reach later logins.
        System.setProperty("apistub.tokenSeconds", "1");
        try {
            login("alice@example.com", "alice123", "team-star");
        } finally {
            System.clearProperty("apistub.tokenSeconds");
        }
        String expired = LoginUtils.getInstance().getOauthToken().authorizationToken();
        // Sleeping 1.5 seconds outlives the one-second token, so getUser's first request goes out
        // expired and has to pass through a refresh.
        Thread.sleep(1500);

        User user = repository.getUser().blockingFirst();

        assertEquals("艾丽", user.getNickname());
        // A different authorization value shows the refreshed token was stored back in LoginUtils.
        assertNotEquals(expired, LoginUtils.getInstance().getOauthToken().authorizationToken());
    }

    @Test
    public void secondUnauthorizedAnswerPostsLogout() throws Exception {
        // The access and refresh values are both unknown to the server, so the refresh after the
        // first unauthorized answer is refused as well.
        OauthToken revoked = GsonUtils.getInstance().fromJson(
                "{\"access_token\":\"revoked\",\"token_type\":\"Bearer\",\"refresh_token\":\"revoked\"}", OauthToken.class);
        LoginUtils.getInstance().updateToken(revoked);
        final CountDownLatch logout = new CountDownLatch(1);
        Object listener = new Object() {
            // TRAMPOLINE delivers on the posting thread, so the latch counts down whichever thread
            // posts the Logout event.
            @Subscribe(thread = EventThread.TRAMPOLINE)
            public void onLogout(RxBusEvent.Logout event) {
                logout.countDown();
            }
        };
        RxBus.getInstance().register(listener);
        try {
            // The call runs asynchronously and its error is expected, so onError2 does nothing;
            // the test waits on the latch for up to ten seconds instead.
            repository.getUser().subscribe(new RxUtils.TowerObserver2<User>() {
                @Override
                public void onError2(Throwable e) {
                }
            });
            assertTrue(logout.await(10, TimeUnit.SECONDS));
        } finally {
            // Unregistered in finally so the listener does not stay on the bus when the assertion
            // fails.
            RxBus.getInstance().unregister(listener);
        }
    }

    @Test
    public void teamMembersBatchReadsEveryPageWithGroups() {
        // Six members can only come back if every page of the member list was read and merged.
        Members members = repository.getTeamMembersBatch("team-star").blockingFirst();

        assertEquals(6, members.getMembers().size());
        List<String> groups = new ArrayList<>();
        for (SubGroup g : members.getGroups()) {
            groups.add(g.getName());
        }
        assertEquals(Arrays.asList("研发组", "设计组"), groups);
        // Group members are keyed by sub-group id, and one member appears under both groups.
        assertEquals(Arrays.asList("艾丽", "鲍博", "艾琳"), nicknames(members.getGroupMembers().get("sg-dev")));
        assertEquals(Arrays.asList("鲍博", "卡萝"), nicknames(members.getGroupMembers().get("sg-design")));
    }

    @Test
    public void projectsAreGroupedPinnedFirst() {
        // The key "1" holds the first group with only the pinned project, and "0" holds every
        // project, so p-app is listed in both.
        Projects projects = repository.getProjects().map(new RxUtils.GroupifyProjectFunction()).blockingFirst();

        List<String> groups = new ArrayList<>();
        for (ProjectGroup g : projects.getMGroups()) {
            groups.add(g.getName());
        }
        assertEquals(Arrays.asList("星标", "所有项目", "客户项目", "内部项目"), groups);
        assertEquals(Arrays.asList("p-app"), ids(projects.getMGroupProjects().get("1")));
        assertEquals(Arrays.asList("p-app", "p-site", "p-plan"), ids(projects.getMGroupProjects().get("0")));
        assertEquals(Arrays.asList("p-site"), ids(projects.getMGroupProjects().get("pg-inner")));
    }

    @Test
    public void invitationsBecomeMembers() {
        // Each invitation becomes a Member whose id is the invitation's id, whose role is
        // "invitation" and whose mailbox is the invited address.
        List<Member> invited = repository.getTeamInvitations("team-star").blockingFirst();

        assertEquals(Arrays.asList("格蕾丝", "亨利"), nicknames(invited));
        assertEquals("inv-grace", invited.get(0).getId());
        assertEquals("invitation", invited.get(0).getRole());
        assertEquals("grace@example.com", invited.get(0).getMailbox());
        assertTrue(invited.get(0).getGavatar().endsWith("/avatars/inv-grace.png"));
    }

    @Test
    public void sortingMovesTodoIntoBoxBetweenNeighbours() {
        // The bean puts td-images into box 1 between td-crash and td-apidoc, which is the order
        // checked below.
        repository.memberTodosSort("td-images", new ProfileDisplayBean(1, "td-crash", "td-apidoc")).blockingFirst();

        List<Todo> todos = repository.getAssignedUncompletedTodos("m-alice").blockingFirst();

        List<String> nowBox = new ArrayList<>();
        for (Todo t : todos) {
            if (t.getBox() == 1) {
                nowBox.add(t.getId());
            }
        }
        assertEquals(Arrays.asList("td-crash", "td-images", "td-apidoc"), nowBox);
    }

    @Test
    public void cookieFetchFillsWebViewCookieStore() {
        // With the stored cookie cleared, getCookie has to fetch one from the server.
        LoginUtils.getInstance().cleanCookie();

        assertTrue(repository.getCookie().blockingFirst());

        assertTrue(CookieManager.getInstance().getCookie(Host.get()).contains("_apistub_session="));
        // Still fresh: answered without a request, and the stream completes.
        repository.getCookie().test().awaitDone(5, TimeUnit.SECONDS).assertValue(true).assertComplete();
    }

    @Test
    public void uploadedFileGuidGoesWithComment() throws Exception {
        // The text is four three-byte UTF-8 characters, so the file is 12 bytes long, the count
        // the upload progress must end on.
        File file = File.createTempFile("notes", ".txt");
        Files.write(file.toPath(), "会议纪要".getBytes(StandardCharsets.UTF_8));
        CommentAttachment attachment = new CommentAttachment(Uri.fromFile(file), "notes.txt", file.getPath(), "text/plain", "txt");
        // A BehaviorProcessor keeps the last UploadStatus, so the final bytes written can be read
        // after the upload has completed.
        BehaviorProcessor<UploadStatus> progress = BehaviorProcessor.create();

        // The signature request comes first and its result is passed to upload.
        UploadRes uploaded = repository.getUploadSignature("team-star", attachment)
                .flatMap(signature -> repository.upload(signature, progress)).blockingFirst();
        // The guid is sent with a trailing comma, as a comma-separated list of one.
        Comment comment = repository.postTodoComment("td-review", new CommentBean("<p>见附件</p>", uploaded.getAttach() + ","))
                .blockingFirst();

        assertEquals(file.length(), progress.getValue().getBytesWritten());
        assertEquals("<p>见附件</p>", comment.getContent());
        assertEquals(uploaded.getAttach(), serverCommentAttachment("td-review", comment.getId()));
    }

    /** The guid of the first attachment the server lists for the comment, read from its todo document. */
    private static String serverCommentAttachment(String todoId, String commentId) throws Exception {
        // The request bypasses the repository, so the check sees what the server stored rather
        // than what the repository returned.
        Request request = new Request.Builder().url(Host.get() + "/api/v1/todos/" + todoId)
                .header("Authorization", LoginUtils.getInstance().getOauthToken().authorizationToken()).build();
        String body = NetworkClient.getInstance().getOkHttpClient().newCall(request).execute().body().string();
        // Related resources sit in the document's "included" array; when no entry matches the
        // comment id, null is returned and the caller's assertEquals fails.
        for (JsonElement e : new JsonParser().parse(body).getAsJsonObject().getAsJsonArray("included")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("id").getAsString().equals(commentId)) {
                return r.getAsJsonObject("attributes").getAsJsonArray("attachments").get(0)
                        .getAsJsonObject().get("guid").getAsString();
            }
        }
        return null;
    }

    private static List<String> nicknames(List<Member> members) {
        List<String> out = new ArrayList<>();
        for (Member m : members) {
            out.add(m.getNickname());
        }
        return out;
    }

    private static List<String> ids(List<Project> projects) {
        List<String> out = new ArrayList<>();
        for (Project p : projects) {
            out.add(p.getId());
        }
        return out;
    }
}
