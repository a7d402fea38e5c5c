/*
 * Error body returned by the server, mapped by Gson from its error, error_description and
 * sns_bind_token keys; the constants are error code values that getError() results can be compared
 * with.
 */
package im.tower.plus.android.data;

import com.google.gson.annotations.SerializedName;

public class Error {

    public static final String INVALID = "invalid_grant";
    public static final String OPTREQ = "otp_required";
    public static final String NEED_SWITCH = "need_switch";
    public static final String USER_NOT_FOUND = "user_not_found";
    public static final String USER_BINDED = "user_binded";

    @SerializedName("error")
    private String error;
    @SerializedName("error_description")
    private String errorDescription;
    /**
     * Stays null when the response has no sns_bind_token key, as do the other two fields.
     */
    @SerializedName("sns_bind_token")
    private String snsBindToken;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getSnsBindToken() {
        return snsBindToken;
    }

    public void setSnsBindToken(String snsBindToken) {
        this.snsBindToken = snsBindToken;
    }
}
