/*
 * JSON:API resource of type notifications, read through Moshi's jsonapi2 adapters: plain
 * attributes map to fields, while progress is a to-one relationship resolved against the
 * resource's document when asked for. ExtraInfo holds nested completion flags, and copy builds a
 * new instance carrying the same document, identity and field values.
 */
package im.tower.plus.android.data;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "notifications")
public class Notification extends Resource {

    @Json(name = "notifyable_type")
    private String notifyableType;
    @Json(name = "read")
    private Boolean read;
    @Json(name = "target_guid")
    private String targetGuid;
    @Json(name = "created_at")
    private String createdAt;
    @Json(name = "progress")
    private HasOne<Progress> progress;
    @Json(name = "extra_info")
    private ExtraInfo extraInfo;

    /**
     * Shallow copy: the progress relationship and the ExtraInfo object are shared with the
     * original, so editing ExtraInfo through one shows in the other, while calling a setter on the
     * copy leaves the original alone. Keeping the document lets getProgress still resolve on the
     * copy.
     */
    public Notification copy() {
        Notification notification = new Notification();
        notification.setDocument(this.getDocument());
        notification.setId(this.getId());
        notification.setType(this.getType());
        notification.setMeta(this.getMeta());
        notification.setLinks(this.getLinks());
        notification.setNotifyableType(notifyableType);
        notification.setRead(read);
        notification.setTargetGuid(targetGuid);
        notification.setCreatedAt(createdAt);
        notification.setProgress(progress);
        notification.setExtraInfo(extraInfo);
        return notification;
    }


    public String getNotifyableType() {
        return notifyableType;
    }

    public void setNotifyableType(String notifyableType) {
        this.notifyableType = notifyableType;
    }

    /**
     * Boxed, so it is null when the read key is missing; unboxing it straight into a boolean would
     * then throw.
     */
    public Boolean isRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public String getTargetGuid() {
        return targetGuid;
    }

    public void setTargetGuid(String targetGuid) {
        this.targetGuid = targetGuid;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public ExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(ExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setProgress(HasOne<Progress> progress) {
        this.progress = progress;
    }

    /**
     * Null when the relationship is absent; otherwise the linked Progress is looked up in the
     * document.
     */
    public Progress getProgress() {
        if (progress == null) {
            return null;
        }
        return this.progress.get(getDocument());
    }

    /**
     * Both flags are boxed and stay null when their keys are absent.
     */
    public static class ExtraInfo {

        @Json(name = "is_completed_todo")
        private Boolean isCompletedTodo;
        @Json(name = "is_completed_check_item")
        private Boolean isCompletedCheckitem;

        public Boolean getCompletedTodo() {
            return isCompletedTodo;
        }

        public void setCompletedTodo(Boolean isCompletedTodo) {
            this.isCompletedTodo = isCompletedTodo;
        }

        public Boolean getCompletedCheckitem() {
            return isCompletedCheckitem;
        }

        public void setCompletedCheckitem(Boolean isCompletedCheckitem) {
            this.isCompletedCheckitem = isCompletedCheckitem;
        }
    }

}
