package im.tower.plus.android.data;

import com.squareup.moshi.Json;

import java.util.List;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "projects")
public class Project extends Resource {

    @Json(name = "name")
    private String name;

    @Json(name = "desc")
    private String desc;

    @Json(name = "team")
    private HasOne<Team> team;

    @Json(name = "todolists")
    private HasMany<TodoList> todoLists;

    /**
     * Boxed flags stay null when absent, so callers unboxing them need a null check.
     */
    @Json(name = "is_archived")
    private Boolean isArchived;

    @Json(name = "is_pinned")
    private Boolean isPinned;

    @Json(name = "project_groups")
    private HasMany<ProjectGroup> groups;

    /**
     * Primitive, so a missing icon_id reads as 0; color_id below behaves the same.
     */
    @Json(name = "icon_id")
    private int iconId;

    @Json(name = "color_id")
    private int colorId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Resolves through getContext with no null guard, so the team relationship must be present in
     * the JSON; getTodoLists has the same precondition.
     */
    public Team getTeam() {
        return team.get(this.getContext());
    }

    public void setTeam(HasOne<Team> team) {
        this.team = team;
    }

    public List<TodoList> getTodoLists() {
        return todoLists.get(this.getContext());
    }

    public void setTodoLists(HasMany<TodoList> todoLists) {
        this.todoLists = todoLists;
    }

    public Boolean getArchived() {
        return isArchived;
    }

    public void setArchived(Boolean archived) {
        isArchived = archived;
    }

    public Boolean getPinned() {
        return isPinned;
    }

    public void setPinned(Boolean pinned) {
        isPinned = pinned;
    }

    public List<ProjectGroup> getGroups() {
        if (groups == null) {
            return null;
        }
        return groups.get(getDocument());
    }

    public void setGroups(HasMany<ProjectGroup> groups) {
        this.groups = groups;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public int getColorId() {
        return colorId;
    }

    public void setColorId(int colorId) {
        this.colorId = colorId;
    }
}
