// Stand-in for moe.banana.jsonapi2.HasMany of the moshi-jsonapi library: a to-many relationship,
// kept as the linked {type, id} list and resolved against a document's data and included resources.
package moe.banana.jsonapi2;

import java.util.ArrayList;
import java.util.List;

public class HasMany<T extends Resource> {

    private final List<ResourceIdentifier> linkedResources = new ArrayList<>();

    public List<ResourceIdentifier> get() {
        return linkedResources;
    }

    /**
     * The linked resources found in the document, in link order; links the document does not
     * hold are left out.
     */
    @SuppressWarnings("unchecked")
    public List<T> get(Document document) {
        List<T> result = new ArrayList<>();
        if (document == null) {
            return result;
        }
        for (ResourceIdentifier identifier : linkedResources) {
            Resource resource = document.find(identifier);
            if (resource != null) {
                result.add((T) resource);
            }
        }
        return result;
    }

    public void add(ResourceIdentifier identifier) {
        linkedResources.add(identifier);
    }
}
