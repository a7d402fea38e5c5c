package im.tower.plus.android.data;

import com.google.gson.annotations.SerializedName;

import im.tower.plus.android.data.bean.CommentAttachment;

/**
 * Gson-mapped response of POST /api/v1/teams/{id}/attachments: where to post the file and the
 * signed form fields to post with it. The attachment is local state and never sent.
 */
public class UploadSignature {

    @SerializedName("url")
    private String url;
    @SerializedName("key")
    private String key;
    @SerializedName("OSSAccessKeyId")
    private String OSSAccessKeyId;
    @SerializedName("policy")
    private String policy;
    @SerializedName("signature")
    private String signature;
    @SerializedName("callback")
    private String callback;

    private transient CommentAttachment attachment;

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    public String getOSSAccessKeyId() {
        return OSSAccessKeyId;
    }

    public String getPolicy() {
        return policy;
    }

    public String getSignature() {
        return signature;
    }

    public String getCallback() {
        return callback;
    }

    public CommentAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(CommentAttachment attachment) {
        this.attachment = attachment;
    }
}
