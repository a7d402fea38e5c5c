// Stand-in for moe.banana.jsonapi2.ObjectDocument of the moshi-jsonapi library: a document whose
// primary data is a single resource (or null).
package moe.banana.jsonapi2;

import java.util.Collections;
import java.util.List;

public class ObjectDocument<T extends ResourceIdentifier> extends Document<T> {

    private T data;

    public ObjectDocument() {
    }

    public T get() {
        return data;
    }

    public void set(T data) {
        this.data = data;
    }

    @Override
    List<? extends ResourceIdentifier> dataList() {
        return data == null ? Collections.<ResourceIdentifier>emptyList() : Collections.singletonList(data);
    }
}
