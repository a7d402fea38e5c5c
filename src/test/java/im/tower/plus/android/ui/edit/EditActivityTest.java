/*
 * Tests project creation. A project opened from the project tab is named, members are picked in a
 * dialog with a search box, and the avatar row is checked for its overflow tile. Saving must post
 * the project with the picked members and open its page. An empty name must show a field error and
 * post nothing. Before the main test the server is reset with two extra team members.
 */
package im.tower.plus.android.ui.edit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import im.tower.plus.android.AppTestCase;
import im.tower.plus.android.R;
import im.tower.plus.android.data.Member;
import im.tower.plus.android.data.Project;
import im.tower.plus.android.data.source.TowerRepositoryImpl;
import im.tower.plus.android.ui.turbolinks.TurbolinksActivity;

import static im.tower.plus.android.ui.main.project.ProjectFragmentTest.find;
import static im.tower.plus.android.ui.main.project.ProjectFragmentTest.openTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditActivityTest extends AppTestCase {

    /** Clicks a toolbar action as the user taps it. */
    private static void clickAction(Activity activity, int id) {
        // Actions shown as icons exist as views with the item id; items in the overflow menu do
        // not, so these are clicked through the shadow activity instead.
        View action = activity.findViewById(id);
        if (action != null) action.performClick();
        else shadowOf(activity).clickMenuItem(id);
        // Idling runs the main-thread work the click posted before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of a list that holds the view. */
    private static View itemOf(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        // Precondition: view must be inside a RecyclerView, because the loop climbs parents until
        // a parent is one.
        return view;
    }

    /** Two more members in team-star, so that more are picked than the avatar row shows. */
    private static void seedTwoMoreMembers() throws Exception {
        // The seed file is read, extended in memory, and written to a temporary file, so the file
        // on disk stays unchanged.
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(
                Paths.get("stubs/server/apistub/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String name : new String[]{"gina:吉娜", "hank:汉克"}) {
            String[] p = name.split(":");
            JsonObject user = new JsonObject(), member = new JsonObject();
            user.addProperty("id", "u-" + p[0]);
            user.addProperty("email", p[0] + "@example.com");
            user.addProperty("password", p[0] + "123");
            user.addProperty("nickname", p[1]);
            member.addProperty("id", "m-" + p[0]);
            member.addProperty("team_id", "team-star");
            member.addProperty("user_id", "u-" + p[0]);
            member.addProperty("role", "member");
            member.add("group_ids", new JsonArray());
            seed.getAsJsonArray("users").add(user);
            seed.getAsJsonArray("members").add(member);
        }
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        // The property is set only around reset, and finally clears it even if reset throws, so
        // later resets use the default seed.
        System.setProperty("apistub.seed", file.getPath());
        try {
            server.reset();
        } finally {
            System.clearProperty("apistub.seed");
        }
    }

    @Test
    public void newProjectWithPickedMembersIsPostedAndOpened() throws Exception {
        seedTwoMoreMembers();
        Activity projects = openTab(R.id.navigation_project, "team-star", "移动应用改版");
        clickAction(projects, R.id.action_new_project);
        Intent intent = nextStarted(projects);
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        Activity edit = launch(intent);
        ((EditText) edit.findViewById(R.id.project_name)).setText("季度复盘");
        ((EditText) edit.findViewById(R.id.project_desc)).setText("回顾本季度");

        edit.findViewById(R.id.select_member).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View sheet = dialog.getWindow().getDecorView();
        // Waiting for the all-members entry and one member shows the list has loaded.
        waitUntil(() -> find(sheet, "所有成员") != null && find(sheet, "鲍博") != null);
        assertNull("the user is not offered", find(sheet, "艾丽"));
        // Picking the all-members entry selects every listed member at once.
        itemOf(find(sheet, "所有成员")).performClick();
        EditText search = sheet.findViewById(R.id.edt_search_member);
        search.setText("弗兰");
        shadowOf(Looper.getMainLooper()).idle();
        // The search filters the list, so a member whose name does not match disappears.
        assertNull(find(sheet, "鲍博"));
        // Tapping the matched member after select-all deselects it; the final member check expects
        // it absent.
        itemOf(find(sheet, "弗兰克")).performClick();
        // confirmed while the search still hides the others: they go too
        sheet.findViewById(R.id.select_complet).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());

        // the user and 6 picked: 5 avatars and a tile for the 2 not shown
        ViewGroup row = edit.findViewById(R.id.select_member_recycler);
        assertEquals(6, row.getChildCount());
        // Index 5 is the overflow tile holding the count; index 4 is an ordinary avatar whose
        // count overlay stays hidden.
        TextView more = row.getChildAt(5).findViewById(R.id.member_count_text);
        assertTrue(more.isShown());
        assertEquals("+2", more.getText().toString());
        assertTrue(!row.getChildAt(4).findViewById(R.id.member_count).isShown());

        clickAction(edit, R.id.action_save);
        waitUntil(edit::isFinishing);
        Intent next = nextStarted(edit);
        assertEquals(TurbolinksActivity.class.getName(), next.getComponent().getClassName());
        Project posted = null;
        // Finds the new project by name; if several share the name, the last one wins.
        for (Project p : TowerRepositoryImpl.getInstance().getProjects().blockingFirst()) {
            if (p.getName().equals("季度复盘")) posted = p;
        }
        assertTrue(next.getStringExtra("intentUrl").endsWith("/projects/" + posted.getId()));
        List<String> ids = new ArrayList<>();
        for (Member m : TowerRepositoryImpl.getInstance().getProjectMembersBatch(posted.getId()).blockingFirst().getMembers()) {
            ids.add(m.getId());
        }
        // Seven members: the creator and six picked. The list must include a seeded member added
        // only by select-all and leave out the deselected one.
        assertEquals(7, ids.size());
        assertTrue(ids.contains("m-alice") && ids.contains("m-hank") && !ids.contains("m-frank"));
    }

    @Test
    public void emptyNameShowsErrorAndPostsNothing() throws Exception {
        login("alice@example.com", "alice123", "team-star");
        Activity edit = launch(new Intent(RuntimeEnvironment.getApplication(), EditActivity.class));

        clickAction(edit, R.id.action_save);

        assertEquals("请输入项目名称", String.valueOf(((EditText) edit.findViewById(R.id.project_name)).getError()));
        assertNull(nextStarted(edit));
        // Three is the project count before the save, so an unchanged count shows nothing was
        // posted.
        assertEquals(3, TowerRepositoryImpl.getInstance().getProjects().blockingFirst().size());
    }
}
