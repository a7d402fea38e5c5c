// Stand-in for moe.banana.jsonapi2.Resource of the moshi-jsonapi library: the base of every
// JSON:API resource class. A new instance takes its type from the class's @JsonApi annotation.
// The document it was read from is kept (transient, so Gson never sees it) for resolving its
// HasOne/HasMany relationships; links and meta are kept as raw JSON.
package moe.banana.jsonapi2;

public abstract class Resource extends ResourceIdentifier {

    private transient Document document;
    private JsonBuffer links;
    private JsonBuffer meta;

    public Resource() {
        JsonApi api = getClass().getAnnotation(JsonApi.class);
        if (api != null) {
            setType(api.type());
        }
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /**
     * Older name of {@link #getDocument()}.
     */
    @Deprecated
    public Document getContext() {
        return document;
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
}
