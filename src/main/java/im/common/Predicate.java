/*
 * A test on one value; apply returns true when the value passes.
 */
package im.common;

public interface Predicate<T> {
	boolean apply(T input);
}
