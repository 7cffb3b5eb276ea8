/*
 * Stores each value as JSON in its own file, named key.extension, inside one directory that is
 * created when the store is opened. find and set each read or write one file under the store's
 * lock. valuesAs lists the files with the extension and decodes each one under that lock. Files
 * with other extensions are ignored, and writing a key again overwrites its file.
 */
package im.common.datastore;

import im.common.collections.LinqList;
import im.common.functions.Functions;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * Keeps each value as JSON in a file of its own, named key.extension.
 */
public class DataStoreInDirectory extends DataStore {
	public static DataStoreInDirectory in(Filename directory, String extension) {
		return new DataStoreInDirectory(directory.ensureDirectory(), extension);
	}

	public static DataStoreInDirectory inTemp(TemporaryDirectory directory, String extension) {
		return in(directory.path(), extension);
	}

	private final Filename _directory;
	private final String _extension;

	private DataStoreInDirectory(Filename directory, String extension) {
		_directory = directory;
		_extension = extension;
	}

	@Override
	@Nullable
	public synchronized <T> T find(String key, Class<T> type) {
		// The key goes into the file name as it is, so key "a" with extension "value" is the file
		// a.value.
		Filename file = _directory.slash(key + "." + _extension);
		// A missing file gives null instead of reaching Json.decode.
		return file.isFile() ? Json.decode(file.read(), type) : null;
	}

	@Override
	public synchronized void set(String key, Object value) {
		_directory.slash(key + "." + _extension).write(Json.encode(value));
	}

	@Override
	public <T> LinqList<T> valuesAs(final Class<T> type) {
		// The method is not synchronized, so the listing runs outside the lock and only each
		// decode takes it.
		return _directory.filesWithExtension(_extension).select(new Functions.Func1<Filename, T>() {
			@Override
			public T apply(Filename file) {
				synchronized (DataStoreInDirectory.this) {
					return Json.decode(file.read(), type);
				}
			}
		});
	}

	public static class Tests extends TestBase {
		public static class Value {
			public final String name;

			public Value(String name) {
				this.name = name;
			}
		}

		@Test
		public void testValuesComeBackFromTheFiles() {
			TemporaryDirectory directory = tempDir();
			DataStore store = DataStoreInDirectory.inTemp(directory, "value");
			store.set("a", new Value("first"));
			store.set("a", new Value("second"));
			store.set(7, new Value("seventh"));
			directory.write("ignored.other", "{name: \"not a value\"}");

			DataStore reopened = DataStoreInDirectory.in(directory.path(), "value");
			// The directory holds a.value and 7.value; ignored.other is skipped, and the second
			// write to a replaced the first.
			assertEquals(2, reopened.valuesAs(Value.class).count());
			assertEquals("second", reopened.find("a", Value.class).name);
			assertEquals("seventh", reopened.find("7", Value.class).name);
			assertEquals(null, reopened.find("b", Value.class));
		}
	}
}
