// Stand-in for moe.banana.jsonapi2.ResourceAdapterFactory of the moshi-jsonapi library: a Moshi
// JsonAdapter.Factory for JSON:API documents (Document, ArrayDocument, ObjectDocument). Each
// resource in "data" and "included" becomes an instance of the class registered for its "type"
// (the class registered for "default" when the type is unknown). Its non-transient fields are
// filled by @Json name (or field name): from "attributes" through Moshi, and HasOne/HasMany fields
// from "relationships". Documents are written back in the same shape.
package moe.banana.jsonapi2;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceAdapterFactory implements JsonAdapter.Factory {

    private final Map<String, Class<? extends Resource>> types;
    private final Map<Class<?>, Map<String, Field>> fields = new ConcurrentHashMap<>();

    private ResourceAdapterFactory(Map<String, Class<? extends Resource>> types) {
        this.types = types;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, Class<? extends Resource>> types = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder add(Class<? extends Resource> type) {
            JsonApi api = type.getAnnotation(JsonApi.class);
            if (api == null) {
                throw new IllegalArgumentException(type.getName() + " has no @JsonApi annotation");
            }
            types.put(api.type(), type);
            return this;
        }

        public ResourceAdapterFactory build() {
            return new ResourceAdapterFactory(Collections.unmodifiableMap(new LinkedHashMap<>(types)));
        }
    }

    @Override
    public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
        if (!annotations.isEmpty() || !Document.class.isAssignableFrom(Types.getRawType(type))) {
            return null;
        }
        return new DocumentAdapter(moshi).nullSafe();
    }

    /** The JSON-bound fields of a resource class by JSON name: its own and its superclasses' below Resource. */
    private Map<String, Field> fieldsOf(Class<?> type) {
        Map<String, Field> result = fields.get(type);
        if (result != null) {
            return result;
        }
        result = new LinkedHashMap<>();
        for (Class<?> c = type; c != null && c != Resource.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                Json json = field.getAnnotation(Json.class);
                String name = json != null ? json.name() : field.getName();
                if (!result.containsKey(name)) {
                    field.setAccessible(true);
                    result.put(name, field);
                }
            }
        }
        fields.put(type, result);
        return result;
    }

    private static boolean isRelationship(Field field) {
        return HasOne.class.isAssignableFrom(field.getType()) || HasMany.class.isAssignableFrom(field.getType());
    }

    private final class DocumentAdapter extends JsonAdapter<Document> {
        private final Moshi moshi;

        DocumentAdapter(Moshi moshi) {
            this.moshi = moshi;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Document fromJson(JsonReader reader) throws IOException {
            Document document = null;
            List<Resource> included = new ArrayList<>();
            JsonBuffer links = null;
            JsonBuffer meta = null;
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "data":
                        if (reader.peek() == JsonReader.Token.BEGIN_ARRAY) {
                            ArrayDocument array = new ArrayDocument();
                            reader.beginArray();
                            while (reader.hasNext()) {
                                array.add(readResource(reader));
                            }
                            reader.endArray();
                            document = array;
                        } else {
                            ObjectDocument object = new ObjectDocument();
                            if (reader.peek() == JsonReader.Token.NULL) {
                                reader.nextNull();
                            } else {
                                object.set(readResource(reader));
                            }
                            document = object;
                        }
                        break;
                    case "included":
                        reader.beginArray();
                        while (reader.hasNext()) {
                            included.add(readResource(reader));
                        }
                        reader.endArray();
                        break;
                    case "links":
                        links = readBuffer(reader);
                        break;
                    case "meta":
                        meta = readBuffer(reader);
                        break;
                    // Top-level keys other than data, included, links and meta, such as "errors",
                    // are skipped and lost here, whereas moshi-jsonapi reads "errors" into the
                    // document's error list.
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
            if (document == null) {
                document = new ObjectDocument();
            }
            document.getIncluded().addAll(included);
            document.setLinks(links);
            document.setMeta(meta);
            for (Object r : document.dataList()) {
                ((Resource) r).setDocument(document);
            }
            for (Resource r : included) {
                r.setDocument(document);
            }
            return document;
        }

        private JsonBuffer readBuffer(JsonReader reader) throws IOException {
            if (reader.peek() == JsonReader.Token.NULL) {
                reader.nextNull();
                return null;
            }
            return JsonBuffer.read(reader);
        }

        private String peekType(JsonReader reader) throws IOException {
            JsonReader peek = reader.peekJson();
            peek.beginObject();
            while (peek.hasNext()) {
                if ("type".equals(peek.nextName())) {
                    return peek.nextString();
                }
                peek.skipValue();
            }
            return null;
        }

        private Resource readResource(JsonReader reader) throws IOException {
            String type = peekType(reader);
            Class<? extends Resource> cls = types.get(type);
            if (cls == null) {
                cls = types.get("default");
            }
            if (cls == null) {
                throw new JsonDataException("No resource class for type " + type + " at " + reader.getPath());
            }
            Resource resource;
            try {
                Constructor<? extends Resource> constructor = cls.getDeclaredConstructor();
                constructor.setAccessible(true);
                resource = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + cls.getName(), e);
            }
            resource.setType(type);
            Map<String, Field> bound = fieldsOf(cls);
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        resource.setId(reader.peek() == JsonReader.Token.NULL ? reader.<String>nextNull() : reader.nextString());
                        break;
                    case "attributes":
                        readAttributes(reader, resource, bound);
                        break;
                    case "relationships":
                        readRelationships(reader, resource, bound);
                        break;
                    case "links":
                        resource.setLinks(readBuffer(reader));
                        break;
                    case "meta":
                        resource.setMeta(readBuffer(reader));
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
            return resource;
        }

        private void readAttributes(JsonReader reader, Resource resource, Map<String, Field> bound) throws IOException {
            reader.beginObject();
            while (reader.hasNext()) {
                Field field = bound.get(reader.nextName());
                if (field == null || isRelationship(field)) {
                    reader.skipValue();
                    continue;
                }
                Object value;
                if (reader.peek() == JsonReader.Token.NULL) {
                    reader.nextNull();
                    if (field.getType().isPrimitive()) {
                        continue;
                    }
                    value = null;
                } else {
                    value = moshi.adapter(field.getGenericType()).fromJson(reader);
                }
                set(field, resource, value);
            }
            reader.endObject();
        }

        private void readRelationships(JsonReader reader, Resource resource, Map<String, Field> bound) throws IOException {
            reader.beginObject();
            while (reader.hasNext()) {
                Field field = bound.get(reader.nextName());
                if (field == null || !isRelationship(field) || reader.peek() != JsonReader.Token.BEGIN_OBJECT) {
                    reader.skipValue();
                    continue;
                }
                reader.beginObject();
                while (reader.hasNext()) {
                    if (!"data".equals(reader.nextName())) {
                        reader.skipValue();
                        continue;
                    }
                    if (HasOne.class.isAssignableFrom(field.getType())) {
                        HasOne<?> hasOne = new HasOne<>();
                        if (reader.peek() == JsonReader.Token.NULL) {
                            reader.nextNull();
                        } else {
                            hasOne.set(readIdentifier(reader));
                        }
                        set(field, resource, hasOne);
                    } else {
                        HasMany<?> hasMany = new HasMany<>();
                        if (reader.peek() == JsonReader.Token.NULL) {
                            reader.nextNull();
                        } else {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                hasMany.add(readIdentifier(reader));
                            }
                            reader.endArray();
                        }
                        set(field, resource, hasMany);
                    }
                }
                reader.endObject();
            }
            reader.endObject();
        }

        private ResourceIdentifier readIdentifier(JsonReader reader) throws IOException {
            ResourceIdentifier identifier = new ResourceIdentifier();
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "type":
                        identifier.setType(reader.nextString());
                        break;
                    case "id":
                        identifier.setId(reader.nextString());
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
            return identifier;
        }

        private void set(Field field, Object target, Object value) {
            try {
                field.set(target, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        private Object get(Field field, Object target) {
            try {
                return field.get(target);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void toJson(JsonWriter writer, Document value) throws IOException {
            writer.beginObject();
            writer.name("data");
            if (value instanceof ArrayDocument) {
                writer.beginArray();
                for (Object r : value.dataList()) {
                    writeResource(writer, (ResourceIdentifier) r);
                }
                writer.endArray();
            } else {
                Object data = value.asObjectDocument().get();
                if (data == null) {
                    boolean serializeNulls = writer.getSerializeNulls();
                    writer.setSerializeNulls(true);
                    writer.nullValue();
                    writer.setSerializeNulls(serializeNulls);
                } else {
                    writeResource(writer, (ResourceIdentifier) data);
                }
            }
            List<Resource> included = value.getIncluded();
            if (!included.isEmpty()) {
                writer.name("included");
                writer.beginArray();
                for (Resource r : included) {
                    writeResource(writer, r);
                }
                writer.endArray();
            }
            if (value.getLinks() != null) {
                writer.name("links");
                value.getLinks().write(writer);
            }
            if (value.getMeta() != null) {
                writer.name("meta");
                value.getMeta().write(writer);
            }
            writer.endObject();
        }

        private void writeIdentifier(JsonWriter writer, ResourceIdentifier identifier) throws IOException {
            writer.beginObject();
            writer.name("type").value(identifier.getType());
            writer.name("id").value(identifier.getId());
            writer.endObject();
        }

        @SuppressWarnings("unchecked")
        private void writeResource(JsonWriter writer, ResourceIdentifier identifier) throws IOException {
            if (!(identifier instanceof Resource)) {
                writeIdentifier(writer, identifier);
                return;
            }
            Resource resource = (Resource) identifier;
            writer.beginObject();
            writer.name("type").value(resource.getType());
            if (resource.getId() != null) {
                writer.name("id").value(resource.getId());
            }
            Map<String, Field> bound = fieldsOf(resource.getClass());
            writer.name("attributes");
            writer.beginObject();
            for (Map.Entry<String, Field> entry : bound.entrySet()) {
                Object v = get(entry.getValue(), resource);
                if (v == null || isRelationship(entry.getValue())) {
                    continue;
                }
                writer.name(entry.getKey());
                ((JsonAdapter<Object>) moshi.adapter(entry.getValue().getGenericType())).toJson(writer, v);
            }
            writer.endObject();
            writer.name("relationships");
            writer.beginObject();
            for (Map.Entry<String, Field> entry : bound.entrySet()) {
                Object v = get(entry.getValue(), resource);
                if (v == null || !isRelationship(entry.getValue())) {
                    continue;
                }
                writer.name(entry.getKey());
                writer.beginObject();
                writer.name("data");
                if (v instanceof HasOne) {
                    ResourceIdentifier linked = ((HasOne<?>) v).get();
                    if (linked == null) {
                        boolean serializeNulls = writer.getSerializeNulls();
                        writer.setSerializeNulls(true);
                        writer.nullValue();
                        writer.setSerializeNulls(serializeNulls);
                    } else {
                        writeIdentifier(writer, linked);
                    }
                } else {
                    writer.beginArray();
                    for (ResourceIdentifier linked : ((HasMany<?>) v).get()) {
                        writeIdentifier(writer, linked);
                    }
                    writer.endArray();
                }
                writer.endObject();
            }
            writer.endObject();
            if (resource.getLinks() != null) {
                writer.name("links");
                resource.getLinks().write(writer);
            }
            if (resource.getMeta() != null) {
                writer.name("meta");
                resource.getMeta().write(writer);
            }
            writer.endObject();
        }
    }
}
