package im.tower.plus.android.data;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

/**
 * A JSON:API links object, read from a document's links with {@code getLinks().get(new
 * Link.Adapter())}. next is the address of the following page, null on the last one.
 */
public class Link {

    private String next;

    public String getNext() {
        return next;
    }

    /**
     * Reads a links object. A link may be a string or an object with href; other keys are skipped.
     */
    public static class Adapter extends JsonAdapter<Link> {

        @Override
        public Link fromJson(JsonReader reader) throws IOException {
            if (reader.peek() == JsonReader.Token.NULL) {
                return reader.nextNull();
            }
            Link link = new Link();
            reader.beginObject();
            while (reader.hasNext()) {
                if ("next".equals(reader.nextName())) {
                    link.next = readHref(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return link;
        }

        private String readHref(JsonReader reader) throws IOException {
            if (reader.peek() == JsonReader.Token.NULL) {
                return reader.nextNull();
            }
            if (reader.peek() != JsonReader.Token.BEGIN_OBJECT) {
                return reader.nextString();
            }
            String href = null;
            reader.beginObject();
            while (reader.hasNext()) {
                if ("href".equals(reader.nextName())) {
                    href = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return href;
        }

        @Override
        public void toJson(JsonWriter writer, Link value) throws IOException {
            if (value == null) {
                writer.nullValue();
                return;
            }
            writer.beginObject();
            writer.name("next").value(value.next);
            writer.endObject();
        }
    }
}
