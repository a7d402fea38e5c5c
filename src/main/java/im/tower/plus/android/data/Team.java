package im.tower.plus.android.data;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API teams resource. LoginUtils saves the selected team as {"id","name","isPlus"} and
 * restores it with Gson, so the Java field names name and isPlus must stay as they are.
 */
@JsonApi(type = "teams")
public class Team extends Resource {

    @Json(name = "name")
    private String name;

    @Json(name = "is_plus")
    private boolean isPlus;

    /**
     * Boxed, so null means the field was absent from the payload.
     */
    @Json(name = "is_pro")
    private Boolean isPro;

    @Json(name = "is_pro_trial")
    private Boolean isProTrial;

    /**
     * Days left on Pro or its trial; null when the team has none.
     */
    @Json(name = "pro_remain")
    private Integer proRemain;

    public String getName() {
        return name;
    }

    public boolean isPlus() {
        return isPlus;
    }

    public Boolean isPro() {
        return isPro;
    }

    public Boolean isProTrial() {
        return isProTrial;
    }

    public Integer getProRemain() {
        return proRemain;
    }
}
