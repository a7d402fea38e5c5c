package im.tower.plus.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped description of a newer app version, shown by UpdateDialog: its message, the APK
 * download address with its MD5 and version code, and whether the update is forced.
 */
public class Update {

    @SerializedName("is_forced_update")
    private boolean isForcedUpdate;
    @SerializedName("message")
    private String message;
    @SerializedName("download")
    private String download;
    @SerializedName("version_code")
    private int versionCode;
    @SerializedName("md5sum")
    private String md5sum;

    /**
     * Local state: false once the prompt has been dismissed.
     */
    private transient boolean showDialog = true;

    public boolean isForcedUpdate() {
        return isForcedUpdate;
    }

    public String getMessage() {
        return message;
    }

    public String getDownload() {
        return download;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getMd5sum() {
        return md5sum;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }
}
