package im.common.collections;

import com.google.common.collect.Iterables;

import im.common.Ensure;

/**
 * A set of operations for handling iterables.
 */
public class IterableEx {
    /**
     * Lists the items as [a, b, c].
     */
    public static String toString(final Iterable<?> iterable) {
        return Ensure.notNull(Iterables.toString(iterable));
    }

    /**
     * Utility class constructor
     */
    private IterableEx() {
    }
}
