// Stand-in for moe.banana.jsonapi2.JsonBuffer of the moshi-jsonapi library: a piece of JSON
// (links, meta) kept as it came, read later through whatever Moshi adapter the caller hands over.
package moe.banana.jsonapi2;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;

import okio.Buffer;

public class JsonBuffer {

    private final String json;

    private JsonBuffer(String json) {
        this.json = json;
    }

    /**
     * Reads the kept JSON through the adapter, e.g. {@code links.get(new Link.Adapter())}.
     */
    public <R> R get(JsonAdapter<R> adapter) {
        try {
            return adapter.fromJson(json);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies the next value of the reader, whatever its shape, into a buffer. */
    static JsonBuffer read(JsonReader reader) throws IOException {
        Buffer buffer = new Buffer();
        JsonWriter writer = JsonWriter.of(buffer);
        writer.setSerializeNulls(true);
        copy(reader, writer);
        writer.close();
        return new JsonBuffer(buffer.readUtf8());
    }

    void write(JsonWriter writer) throws IOException {
        writer.value(new Buffer().writeUtf8(json));
    }

    private static void copy(JsonReader reader, JsonWriter writer) throws IOException {
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                reader.beginObject();
                writer.beginObject();
                while (reader.hasNext()) {
                    writer.name(reader.nextName());
                    copy(reader, writer);
                }
                reader.endObject();
                writer.endObject();
                break;
            case BEGIN_ARRAY:
                reader.beginArray();
                writer.beginArray();
                while (reader.hasNext()) {
                    copy(reader, writer);
                }
                reader.endArray();
                writer.endArray();
                break;
            case STRING:
                writer.value(reader.nextString());
                break;
            case NUMBER:
                writer.value(new BigDecimal(reader.nextString()));
                break;
            case BOOLEAN:
                writer.value(reader.nextBoolean());
                break;
            case NULL:
                reader.nextNull();
                writer.nullValue();
                break;
            default:
                reader.skipValue();
                writer.nullValue();
        }
    }
}
