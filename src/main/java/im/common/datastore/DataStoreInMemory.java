/*
 * Keeps the stored objects themselves in an insertion-ordered map. find and valuesAs therefore
 * return the very instances that were set, not copies, and later changes to those instances show
 * through. Every method holds the store's lock.
 */
package im.common.datastore;

import im.common.collections.LinqList;
import im.common.functions.Functions;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Keeps the values themselves in memory.
 */
public class DataStoreInMemory extends DataStore {
	public static DataStoreInMemory create() {
		return new DataStoreInMemory();
	}

	private final Map<String, Object> _values = new LinkedHashMap<>();

	private DataStoreInMemory() {
	}

	@Override
	@Nullable
	public synchronized <T> T find(String key, Class<T> type) {
		// A missing key casts null and gives null; a stored value of another type makes type.cast
		// throw ClassCastException.
		return type.cast(_values.get(key));
	}

	@Override
	public synchronized void set(String key, Object value) {
		_values.put(key, value);
	}

	@Override
	public synchronized <T> LinqList<T> valuesAs(final Class<T> type) {
		return LinqList.fromArray(_values.values().toArray()).select(new Functions.Func1<Object, T>() {
			@Override
			public T apply(Object value) {
				return type.cast(value);
			}
		});
	}
}
