// Stand-in for moe.banana.jsonapi2.Document of the moshi-jsonapi library: a JSON:API document,
// either an ArrayDocument (data is a list) or an ObjectDocument (data is one resource or null),
// with its included resources, links and meta. Read and written by ResourceAdapterFactory.
package moe.banana.jsonapi2;

import java.util.ArrayList;
import java.util.List;

public abstract class Document<T extends ResourceIdentifier> {

    private final List<Resource> included = new ArrayList<>();
    private JsonBuffer links;
    private JsonBuffer meta;

    /** The primary data as a list (one element or none for an ObjectDocument). */
    abstract List<? extends ResourceIdentifier> dataList();

    @SuppressWarnings("unchecked")
    public ArrayDocument<T> asArrayDocument() {
        if (!(this instanceof ArrayDocument)) {
            throw new IllegalStateException("the document's data is not an array");
        }
        return (ArrayDocument<T>) this;
    }

    @SuppressWarnings("unchecked")
    public ObjectDocument<T> asObjectDocument() {
        if (!(this instanceof ObjectDocument)) {
            throw new IllegalStateException("the document's data is not an object");
        }
        return (ObjectDocument<T>) this;
    }

    public List<Resource> getIncluded() {
        return included;
    }

    public JsonBuffer getLinks() {
        return links;
    }

    public void setLinks(JsonBuffer links) {
        this.links = links;
    }

    public JsonBuffer getMeta() {
        return meta;
    }

    public void setMeta(JsonBuffer meta) {
        this.meta = meta;
    }

    /** The resource with this type and id among the data and the included resources, or null. */
    Resource find(ResourceIdentifier identifier) {
        for (ResourceIdentifier r : dataList()) {
            if (r instanceof Resource && identifier.equals(r)) {
                return (Resource) r;
            }
        }
        for (Resource r : included) {
            if (identifier.equals(r)) {
                return r;
            }
        }
        return null;
    }
}
