/*
 * A Result that also carries a value; toResult gives the bare Result.
 */
package im.common;

public abstract class ValueResult<T> extends Result {
	public abstract Result toResult();

	public abstract T value();
}
