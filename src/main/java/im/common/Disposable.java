package im.common;

/** An AutoCloseable whose close throws nothing. */
public interface Disposable extends AutoCloseable {
	@Override
	void close();
}
