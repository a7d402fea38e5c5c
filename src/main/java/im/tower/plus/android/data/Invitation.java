package im.tower.plus.android.data;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API invitations resource: someone invited to a team who has not joined yet.
 */
@JsonApi(type = "invitations")
public class Invitation extends Resource {

    @Json(name = "nickname")
    private String nickname;

    @Json(name = "gavatar")
    private String gavatar;

    @Json(name = "email")
    private String email;

    public String getNickname() {
        return nickname;
    }

    public String getGavatar() {
        return gavatar;
    }

    public String getEmail() {
        return email;
    }
}
