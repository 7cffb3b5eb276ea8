package im.common.datastore;

import im.common.collections.LinqList;

import javax.annotation.Nullable;

/**
 * Keeps values by key, so they can be found again or read back all together.
 */
public abstract class DataStore {
	@Nullable
	public abstract <T> T find(String key, Class<T> type);

	public void set(int key, Object value) {
		set(String.valueOf(key), value);
	}

	/** Stores the value under the key, replacing what was there. */
	public abstract void set(String key, Object value);

	public abstract <T> LinqList<T> valuesAs(Class<T> type);
}
