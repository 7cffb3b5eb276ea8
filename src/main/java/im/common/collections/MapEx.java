package im.common.collections;

import im.common.Ensure;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A set of operations for handling maps.
 */
public class MapEx {
    /**
     * Treats properties as the map of strings that they hold.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Map<String, String> cast(final Properties properties) {
        return (Map) properties;
    }

    /**
     * Returns the value for the key, or the default value when the map has none.
     */
    public static <K, V> V getDefault(final Map<K, V> map, final K key, final V defaultValue) {
        final V value = map.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Returns the entries of the map in the order of their keys.
     */
    public static <K, V> Iterable<Map.Entry<K, V>> sortedByKey(final Map<K, V> map) {
        return Ensure.notNull(new TreeMap<>(map).entrySet());
    }

    /**
     * Utility class constructor
     */
    private MapEx() {
    }
}
