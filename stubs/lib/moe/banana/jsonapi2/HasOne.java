// Stand-in for moe.banana.jsonapi2.HasOne of the moshi-jsonapi library: a to-one relationship,
// kept as the linked {type, id} and resolved against a document's data and included resources.
package moe.banana.jsonapi2;

public class HasOne<T extends Resource> {

    private ResourceIdentifier linkedResource;

    /** The linked identifier, or null when the relationship's data is null. */
    public ResourceIdentifier get() {
        return linkedResource;
    }

    /** The linked resource found in the document, or null when it is not there. */
    @SuppressWarnings("unchecked")
    public T get(Document document) {
        if (document == null || linkedResource == null) {
            return null;
        }
        return (T) document.find(linkedResource);
    }

    public void set(ResourceIdentifier linkedResource) {
        this.linkedResource = linkedResource;
    }
}
