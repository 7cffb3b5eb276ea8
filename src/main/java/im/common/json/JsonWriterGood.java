/*
 * Wraps a Gson JsonWriter together with a general TypeAdapter. value writes any Iterable as a JSON
 * array, recursing into each item, and hands every other value, null included, to the adapter. An
 * IOException from either path is turned into a ProgramError.
 */
package im.common.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import im.common.ProgramError;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * A JsonWriter that throws no checked exceptions, writes any iterable as an array and leaves other values to Gson.
 */
public class JsonWriterGood {

    public static JsonWriterGood wrapping(final JsonWriter writer, final TypeAdapter<Object> general) {
        return new JsonWriterGood(writer, general);
    }

    private final TypeAdapter<Object> _general;
    private final JsonWriter _writer;

    private JsonWriterGood(final JsonWriter writer, final TypeAdapter<Object> general) {
        _writer = writer;
        _general = general;
    }

    public void value(final @Nullable Object value) {
        try {
            if (value instanceof Iterable) {
                _writer.beginArray();
                // Because of the recursion, nested iterables become nested arrays, so a list
                // holding [1,2] and [3] is written as [[1,2],[3]].
                for (Object item : (Iterable<?>) value)
                    value(item);
                _writer.endArray();
            } else {
                _general.write(_writer, value);
            }
        } catch (IOException theException) {
            throw ProgramError.insteadOf(theException);
        }
    }

}
