package im.tower.plus.android.data.bean;

import im.tower.plus.android.data.Link;

import java.util.List;

/**
 * One page of a paged list: its items and the links that lead to the next page.
 */
public class Paginate<T> {

    private Link link;
    private List<T> data;

    public Link getLink() {
        return link;
    }

    public void setLink(Link link) {
        this.link = link;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }
}
