package im.tower.plus.android.data;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API subgroups resource: a group of members inside a team, ordered by position.
 */
@JsonApi(type = "subgroups")
public class SubGroup extends Resource {

    @Json(name = "name")
    private String name;

    @Json(name = "position")
    private int position;

    /**
     * UI-only selection state.
     */
    private transient boolean select;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
