package im.tower.plus.android.data;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "todos_check_items")
public class TodoCheckItem extends Resource {
    @Json(name = "name")
    private String name;
    @Json(name = "is_completed")
    private boolean isCompleted;
    @Json(name = "due_at")
    private String dueAt;
    @Json(name = "completed_at")
    private String completedAt;
    @Json(name = "creator")
    HasOne<Member> creator;
    @Json(name = "assignee")
    HasOne<Member> assignee;
    @Json(name = "closer")
    HasOne<Member> closer;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public String getDueAt() {
        return dueAt;
    }

    public void setDueAt(String dueAt) {
        this.dueAt = dueAt;
    }

    public String getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(String completedAt) {
        this.completedAt = completedAt;
    }

    public HasOne<Member> getCreator() {
        return creator;
    }

    public void setCreator(HasOne<Member> creator) {
        this.creator = creator;
    }

    /**
     * Returns null when the payload carried no assignee link; otherwise it looks the member up
     * through the owning document, so the result depends on that document holding the linked
     * resource.
     */
    public Member getAssignee() {
        if (this.assignee == null) {
            return null;
        }
        return this.assignee.get(getDocument());
    }

    public void setAssignee(HasOne<Member> assignee) {
        this.assignee = assignee;
    }

    public Member getCloser() {
        if (this.closer == null) {
            return null;
        }
        return this.closer.get(getDocument());
    }

    public void setCloser(HasOne<Member> closer) {
        this.closer = closer;
    }
}
