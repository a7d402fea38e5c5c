/*
 * Gson reads the attach key into one read-only field, which is null when the key is absent.
 */
package im.tower.plus.android.data.v1;

import com.google.gson.annotations.SerializedName;

/**
 * 上传附件后的返回, attach 为附件的 guid
 */
public class UploadRes {

    @SerializedName("attach")
    private String attach;

    public String getAttach() {
        return attach;
    }
}
