package im.tower.plus.android.data;

import com.squareup.moshi.Json;

import java.util.List;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "todos")
public class Todo extends Resource {

    @Json(name = "content")
    private String content;

    @Json(name = "desc")
    private String desc;

    @Json(name = "due_at")
    private String dueAt;

    /**
     * Primitive flags read as false when is_completed or is_active is absent.
     */
    @Json(name = "is_completed")
    private boolean isCompleted;

    @Json(name = "is_active")
    private boolean isActive;

    @Json(name = "closed_at")
    private String closedAt;

    /**
     * Package-private relationship handles; each getter checks for null before resolving.
     */
    @Json(name = "todolist")
    HasOne<TodoList> todoList;

    @Json(name = "todos_check_items")
    HasMany<TodoCheckItem> todosCheckItems;

    @Json(name = "creator")
    HasOne<Member> creator;

    @Json(name = "assignee")
    HasOne<Member> assignee;

    @Json(name = "closer")
    HasOne<Member> closer;

    @Json(name = "project")
    HasOne<Project> project;

    @Json(name = "comments")
    HasMany<Comment> comments;

    /**
     * Primitive, so box is 0 and sequence is 0.0 when missing.
     */
    @Json(name = "box")
    private int box;

    @Json(name = "sequence")
    private float sequence;

    /**
     * Transient, so Moshi neither reads nor writes these; they start as false, 0 or null and
     * change only through their setters.
     */
    private transient boolean isDayBefore;
    private transient boolean isDayAfter;
    private transient boolean isCompletedTitle;
    private transient String nextLink;
    private transient boolean isEmptyItem;
    private transient int nowCount;
    private transient int afterCount;
    private transient int newCount;
    private transient int nextCount;
    /**
     * Typed Object, but the field is private and written only by setRealContent with a
     * CharSequence, which the getter casts back.
     */
    private transient Object mRealContent;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDueAt() {
        return dueAt;
    }

    public void setDueAt(String dueAt) {
        this.dueAt = dueAt;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public String getClosedAt() {
        return closedAt;
    }

    public void setClosedAt(String closedAt) {
        this.closedAt = closedAt;
    }

    /**
     * Resolves via getContext, as getCreator does; the other relationship getters use getDocument.
     */
    public TodoList getTodoList() {
        if (todoList == null) return null;
        return todoList.get(this.getContext());
    }

    public Member getCreator() {
        if (creator == null) return null;
        return creator.get(this.getContext());
    }

    public Member getAssignee() {
        // If the assignee isn't resolved from the document, fall back to the document's primary member with the same id
        if (assignee == null) return null;
        // First tries to find the assignee among the document's resources.
        Member ori = assignee.get(getDocument());
        if (ori == null) {
            try {
                // Fallback: take the document's primary data, which must be a Member, and return
                // it only if its id matches the relationship identifier's id. For example, if
                // assignee id "7" is not found in the document and the primary data is Member "7",
                // that Member is returned; a different id gives null.
                Member ext = (Member) getDocument().asObjectDocument().get();
                if (ext != null)
                    if (ext.getId().equals(assignee.get().getId()))
                        return ext;
            } catch (Exception e) {
                // Any failure in the fallback, such as primary data that isn't a Member or isn't a
                // single object, returns null, since ori is null on this path.
                return ori;
            }
        }
        return ori;
    }

    public Member getCloser() {
        if (closer == null) return null;
        return closer.get(getDocument());
    }

    public Project getProject() {
        if (project == null) return null;
        return project.get(getDocument());
    }

    public void setRealContent(CharSequence content) {
        mRealContent = content;
    }

    public CharSequence getRealContent() {
        return (CharSequence) mRealContent;
    }

    public int getNowCount() {
        return nowCount;
    }

    public void setNowCount(int nowCount) {
        this.nowCount = nowCount;
    }

    public int getAfterCount() {
        return afterCount;
    }

    public void setAfterCount(int afterCount) {
        this.afterCount = afterCount;
    }

    public int getNewCount() {
        return newCount;
    }

    public void setNewCount(int newCount) {
        this.newCount = newCount;
    }

    public int getNextCount() {
        return nextCount;
    }

    public void setNextCount(int nextCount) {
        this.nextCount = nextCount;
    }

    public boolean isDayBefore() {
        return isDayBefore;
    }

    public void setDayBefore(boolean dayBefore) {
        isDayBefore = dayBefore;
    }

    public boolean isDayAfter() {
        return isDayAfter;
    }

    public void setDayAfter(boolean dayAfter) {
        isDayAfter = dayAfter;
    }

    public boolean isCompletedTitle() {
        return isCompletedTitle;
    }

    public void setCompletedTitle(boolean completedTitle) {
        isCompletedTitle = completedTitle;
    }

    public String getNextLink() {
        return nextLink;
    }

    public void setNextLink(String nextLink) {
        this.nextLink = nextLink;
    }

    public boolean isEmptyItem() {
        return isEmptyItem;
    }

    public void setEmptyItem(boolean emptyItem) {
        isEmptyItem = emptyItem;
    }

    public List<TodoCheckItem> getTodoCheckItem() {
        if (todosCheckItems == null) {
            return null;
        }
        return todosCheckItems.get(this.getDocument());
    }

    public void setTodosCheckItems(HasMany<TodoCheckItem> todosCheckItems) {
        this.todosCheckItems = todosCheckItems;
    }

    /**
     * Same null rule as getTodoCheckItem, for the comments relationship.
     */
    public List<Comment> getComments() {
        if (comments == null) {
            return null;
        }
        return comments.get(getDocument());
    }

    public void setComments(HasMany<Comment> comments) {
        this.comments = comments;
    }

    public int getBox() {
        return box;
    }

    public void setBox(int box) {
        this.box = box;
    }

    public float getSequence() {
        return sequence;
    }

    public void setSequence(float sequence) {
        this.sequence = sequence;
    }
}
