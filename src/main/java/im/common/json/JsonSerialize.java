package im.common.json;

/**
 * A type that writes its own JSON.
 */
public interface JsonSerialize {

    void writeTo(JsonWriterGood writer);

}
