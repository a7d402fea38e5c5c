/*
 * Acts as a Retrofit converter factory that turns response bodies into JSON:API documents and
 * documents into request bodies, using adapters from the injected Moshi. Each direction first
 * checks the raw type with isDocument and declines anything else, so this factory's place in
 * Retrofit's converter list decides which converter handles the other types.
 */
package im.tower.plus.android.network.retrofit;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import moe.banana.jsonapi2.Document;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Converts JSON:API documents (Document and its subclasses) through the given Moshi. Every other
 * type returns null here, so it falls to the converters registered after this one (Gson).
 */
public class JsonApiConverterFactory extends Converter.Factory {

    /**
     * This content type is set on every request body this factory builds.
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/vnd.api+json");

    private final Moshi mMoshi;

    public static JsonApiConverterFactory create(Moshi moshi) {
        return new JsonApiConverterFactory(moshi);
    }

    private JsonApiConverterFactory(Moshi moshi) {
        mMoshi = moshi;
    }

    private static boolean isDocument(Type type) {
        // Takes the raw class of a parameterized type, so generic arguments do not affect the
        // match and subclasses of Document also qualify.
        return Document.class.isAssignableFrom(Types.getRawType(type));
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (!isDocument(type)) {
            return null;
        }
        // The adapter is looked up once, when Retrofit asks for this endpoint's converter, not on
        // every call.
        final JsonAdapter<Object> adapter = mMoshi.adapter(type);
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws java.io.IOException {
                try {
                    return adapter.fromJson(value.source());
                } finally {
                    // Closes the body even when parsing throws, which releases the response
                    // stream.
                    value.close();
                }
            }
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        if (!isDocument(type)) {
            return null;
        }
        final JsonAdapter<Object> adapter = mMoshi.adapter(type);
        return new Converter<Object, RequestBody>() {
            @Override
            public RequestBody convert(Object value) throws java.io.IOException {
                Buffer buffer = new Buffer();
                // Serializes into an in-memory buffer first, so the whole body exists before the
                // request is created.
                adapter.toJson(buffer, value);
                return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
            }
        };
    }
}
