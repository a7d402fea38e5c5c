package im.tower.plus.android.data.bean;

import java.util.List;

/**
 * Title text with its tag and priority strings; the lists are stored as given, so later changes by
 * the caller show through.
 */
public class TodoTitle {
    private String content;
    private List<String> tags;
    private List<String> priorities;

    public TodoTitle(String content, List<String> tags, List<String> priorities) {
        this.content = content;
        this.tags = tags;
        this.priorities = priorities;
    }

    public String getContent() {
        return content;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<String> getPriorities() {
        return priorities;
    }
}
