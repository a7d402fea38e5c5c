/*
 * Maps the nickname, email and avatar attributes of a users resource to read-only fields. There
 * are no setters, so the values change only when a new document is parsed.
 */
package im.tower.plus.android.data;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API users resource: the signed-in account, from GET /api/v1/user.
 */
@JsonApi(type = "users")
public class User extends Resource {

    @Json(name = "nickname")
    private String nickname;

    @Json(name = "email")
    private String email;

    @Json(name = "avatar")
    private String avatar;

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatar() {
        return avatar;
    }
}
