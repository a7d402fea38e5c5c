// Stand-in for moe.banana.jsonapi2.ResourceIdentifier of the moshi-jsonapi library: a JSON:API
// {type, id} pair. Two identifiers (or resources) are equal when type and id are equal.
package moe.banana.jsonapi2;

public class ResourceIdentifier {

    private String type;
    private String id;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResourceIdentifier)) return false;
        ResourceIdentifier that = (ResourceIdentifier) o;
        return java.util.Objects.equals(type, that.type) && java.util.Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(type, id);
    }
}
