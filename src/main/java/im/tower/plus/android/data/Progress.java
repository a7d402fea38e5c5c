/*
 * JSON:API resource of type progresses holding the strings for one progress item: nickname,
 * avatar, subject, action, content and type. Each is a plain JSON field that stays null when its
 * key is absent.
 */
package im.tower.plus.android.data;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "progresses")
public class Progress extends Resource {

    @Json(name = "nickname")
    private String nickname;
    @Json(name = "avatar")
    private String avatar;
    @Json(name = "subject_str")
    private String subjectStr;
    @Json(name = "action_str")
    private String actionStr;
    @Json(name = "content_str")
    private String contentStr;
    @Json(name = "progress_ty")
    private String progressType;

    /**
     * Transient, so Moshi neither reads nor writes it. It holds a CharSequence form of the subject
     * for display, stored by whoever calls setSubjectStrUi, and stays null until then; it is never
     * filled from the JSON.
     */
    private transient CharSequence subjectStrUi;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSubjectStr() {
        return subjectStr;
    }

    public void setSubjectStr(String subjectStr) {
        this.subjectStr = subjectStr;
    }

    public String getActionStr() {
        return actionStr;
    }

    public void setActionStr(String actionStr) {
        this.actionStr = actionStr;
    }

    public String getContentStr() {
        return contentStr;
    }

    public void setContentStr(String contentStr) {
        this.contentStr = contentStr;
    }

    public String getProgressType() {
        return progressType;
    }

    public void setProgressType(String progressType) {
        this.progressType = progressType;
    }

    public CharSequence getSubjectStrUi() {
        return subjectStrUi;
    }

    public void setSubjectStrUi(CharSequence subjectStrUi) {
        this.subjectStrUi = subjectStrUi;
    }
}
