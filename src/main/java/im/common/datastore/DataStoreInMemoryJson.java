/*
 * Keeps each value as its JSON text in an insertion-ordered map. It encodes on set and decodes on
 * every read, so callers get fresh objects, as a store in files would give them. Every method
 * holds the store's lock.
 */
package im.common.datastore;

import im.common.collections.LinqList;
import im.common.functions.Functions;
import im.common.json.Json;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Keeps the JSON of the values in memory, so what is read back is a copy, as from a file.
 */
public class DataStoreInMemoryJson extends DataStore {
	public static DataStoreInMemoryJson create() {
		return new DataStoreInMemoryJson();
	}

	private final Map<String, String> _values = new LinkedHashMap<>();

	private DataStoreInMemoryJson() {
	}

	@Override
	@Nullable
	public synchronized <T> T find(String key, Class<T> type) {
		String json = _values.get(key);
		return json == null ? null : Json.decode(json, type);
	}

	@Override
	public synchronized void set(String key, Object value) {
		_values.put(key, Json.encode(value));
	}

	@Override
	public synchronized <T> LinqList<T> valuesAs(final Class<T> type) {
		// The texts are copied to an array under the lock, so later sets change the map but not
		// this snapshot.
		return LinqList.fromArray(_values.values().toArray(new String[0])).select(new Functions.Func1<String, T>() {
			@Override
			public T apply(String json) {
				return Json.decode(json, type);
			}
		});
	}
}
