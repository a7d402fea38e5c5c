package im.tower.plus.android.data.bean;

import java.util.ArrayList;

/**
 * The rows of a screen that shows items of several types in one list, e.g. a todo followed by its
 * check items and comments.
 */
public class MultiTypeItems extends ArrayList<Object> {
}
