package im.tower.plus.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped response of POST /oauth/token. LoginUtils stores it as Gson JSON in preferences,
 * together with time, the moment it was saved.
 */
public class OauthToken {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("token_type")
    private String tokenType;
    @SerializedName("refresh_token")
    private String refreshToken;
    /**
     * Set by LoginUtils when the token is saved; the token's age is measured from it.
     */
    @SerializedName("time")
    private long time;

    /**
     * The Authorization header value, e.g. "Bearer 2f6c...".
     */
    public String authorizationToken() {
        return tokenType + " " + accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
