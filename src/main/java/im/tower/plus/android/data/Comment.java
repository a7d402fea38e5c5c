package im.tower.plus.android.data;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API comments resource. content is HTML; created_at is an ISO offset time.
 */
@JsonApi(type = "comments")
public class Comment extends Resource {

    @Json(name = "content")
    private String content;

    @Json(name = "created_at")
    private String createdAt;

    @Json(name = "creator")
    private HasOne<Member> creator;

    public String getContent() {
        return content;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Member getCreator() {
        // Null when the payload has no creator relationship.
        if (creator == null) {
            return null;
        }
        return creator.get(getDocument());
    }
}
