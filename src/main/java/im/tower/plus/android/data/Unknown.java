package im.tower.plus.android.data;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * 默认资源类型
 */
@JsonApi(type = "default")
public class Unknown extends Resource {
}
