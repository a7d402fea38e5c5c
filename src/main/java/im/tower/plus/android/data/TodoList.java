package im.tower.plus.android.data;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * JSON:API todolists resource. Only a relationship target of Todo and Project.
 */
@JsonApi(type = "todolists")
public class TodoList extends Resource {
}
