package im.tower.plus.android.data;

import com.squareup.moshi.Json;

import java.util.List;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API members resource: a person in a team. The same type carries the GA attributes of
 * ga_data and, for assigned_todos and created_todos, the todos relationship.
 */
@JsonApi(type = "members")
public class Member extends Resource {

    @Json(name = "nickname")
    private String nickname;

    @Json(name = "gavatar")
    private String gavatar;

    @Json(name = "mailbox")
    private String mailbox;

    @Json(name = "phone")
    private String phone;

    @Json(name = "role")
    private String role;

    /**
     * Boxed, so null means the field was absent from the payload.
     */
    @Json(name = "incomplete_from_wxwork")
    private Boolean incompleteFromWxwork;

    @Json(name = "locked_by_free_team_quota")
    private Boolean lockedByFreeTeamQuota;

    @Json(name = "groups")
    private HasMany<SubGroup> groups;

    @Json(name = "todos")
    private HasMany<Todo> todos;

    /**
     * Primitive, so a missing member_id reads as 0, the same as a real 0; userId, teamId and
     * teamMemberCounts behave the same way.
     */
    @Json(name = "member_id")
    private int memberId;

    @Json(name = "user_id")
    private int userId;

    @Json(name = "team_id")
    private int teamId;

    @Json(name = "team_name")
    private String teamName;

    @Json(name = "team_member_counts")
    private int teamMemberCounts;

    @Json(name = "team_plan")
    private String teamPlan;

    /**
     * UI-only selection state.
     */
    private transient boolean select;

    public String getNickname() {
        return nickname;
    }

    /**
     * Of the JSON-mapped fields, only nickname, gavatar, mailbox and role can be changed locally;
     * the others keep their parsed values.
     */
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getGavatar() {
        return gavatar;
    }

    public void setGavatar(String gavatar) {
        this.gavatar = gavatar;
    }

    public String getMailbox() {
        return mailbox;
    }

    public void setMailbox(String mailbox) {
        this.mailbox = mailbox;
    }

    public String getPhone() {
        return phone;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Boolean getIncompleteFromWxwork() {
        return incompleteFromWxwork;
    }

    public Boolean getLockedByFreeTeamQuota() {
        return lockedByFreeTeamQuota;
    }

    public List<SubGroup> getGroups() {
        // Returns null rather than an empty list when the relationship is absent.
        if (groups == null) {
            return null;
        }
        // Looks up each linked subgroup in the document this resource belongs to, so the result
        // depends on what that document includes.
        return groups.get(getDocument());
    }

    public List<Todo> getTodos() {
        // Same null-for-absent rule as getGroups; otherwise resolved against the document.
        if (todos == null) {
            return null;
        }
        return todos.get(getDocument());
    }

    public int getMemberId() {
        return memberId;
    }

    public int getUserId() {
        return userId;
    }

    public int getTeamId() {
        return teamId;
    }

    public String getTeamName() {
        return teamName;
    }

    public int getTeamMemberCounts() {
        return teamMemberCounts;
    }

    public String getTeamPlan() {
        return teamPlan;
    }

    /**
     * Starts false on every parsed member, because the transient field is left out of JSON reading
     * and writing.
     */
    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
