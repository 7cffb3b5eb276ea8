/*
 * Encodes and decodes JSON through one shared Gson instance built when the class loads. Gson gets
 * two hooks. A factory sends any type assignable to JsonSerialize to a writer that calls the
 * value's own writeTo. An adapter carries DateTime as the string from toStringJson and reads it
 * back through DateTime.fromJson. Values of all other types take Gson's default handling.
 */
package im.common.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.testing.TestBase;
import im.common.time.DateTime;

import java.io.IOException;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * Centralized JSON encoder and decoder
 *
 */
public class Json {

    private static class DateTimeAdaptor extends TypeAdapter<DateTime> {
        @Override
        @Nullable
        public DateTime read(final @Nullable JsonReader in) throws IOException {
            // A JSON null has to be consumed with nextNull so the reader moves past it; anything
            // else is read as a string and parsed by DateTime.fromJson.
            if (Ensure.notNull(in).peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return DateTime.fromJson(Ensure.notNull(Ensure.notNull(in).nextString()));
        }

        @Override
        public void write(JsonWriter out, final @Nullable DateTime value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.toStringJson());
            }
        }
    }

    /**
     * Lets types implementing JsonSerialize write themselves with their own handcoded code,
     * while all other types are left to Gson's default handling.
     */
    private static class DiscoveryBasedSerialization implements TypeAdapterFactory {

        @Nullable
        @Override
        public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {

            Class<? super T> rawType = type.getRawType();
            // isAssignableFrom matches JsonSerialize itself and every implementing type, so a
            // field declared as JsonSerialize also gets this adapter; returning null tells Gson to
            // look for another adapter.
            if (JsonSerialize.class.isAssignableFrom(rawType))
                return new DiscoveryBasedSerializer<>(gson);

            return null;
        }

    }

    private static class DiscoveryBasedSerializer<T> extends TypeAdapter<T> {

        private final TypeAdapter<Object> _general;

        public DiscoveryBasedSerializer(final Gson gson) {
            // Gson's adapter for Object is handed to the writer wrapper so that values written
            // from inside writeTo go back through this same Gson.
            _general = Ensure.notNull(gson.getAdapter(Object.class));

        }

        @Override
        public T read(final @Nullable JsonReader in) throws IOException {
            throw ProgramError.notImplementedYet();
        }

        @Override
        public void write(final JsonWriter out, @Nullable T value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            // The cast holds because the factory creates this adapter only for types assignable to
            // JsonSerialize.
            JsonWriterGood writer = JsonWriterGood.wrapping(out, _general);
            ((JsonSerialize)value).writeTo(writer);
        }
    }

    public static class Tests extends TestBase {
        private static class Holder {
            @Nullable JsonSerialize part;
            @Nullable DateTime when;
        }

        @Test
        public void testNullFields() {
            // Gson leaves out null fields by default, so an empty Holder encodes as {}; the decode
            // input names only when, so the throwing read for part is never reached.
            assertEquals("{}", encode(new Holder()));
            assertTrue("no date", decode("{\"when\":null}", Holder.class).when == null);
        }
    }

    private final static Gson _gson = Ensure.notNull(
        new GsonBuilder()
                .registerTypeAdapterFactory(new DiscoveryBasedSerialization())
                .registerTypeAdapter(DateTime.class, new DateTimeAdaptor())
                .create()
    );

    public static <T> T decode(final String jsonString, final Class<T> theType) {
        return Ensure.notNull(_gson.fromJson(jsonString, theType));
    }

    public static String encode(final Object value) {
        return Ensure.notNull(_gson.toJson(value));
    }

}
