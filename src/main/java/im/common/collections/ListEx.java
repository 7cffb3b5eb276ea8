package im.common.collections;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import im.common.Ensure;

import java.util.List;

/**
 * A set of operations for handling lists of things.
 */
public class ListEx {
    /**
     * Returns an immutable empty list.
     */
    public static <T> List<T> empty() {
        // Immutable, so adding to it throws UnsupportedOperationException.
        return Ensure.notNull(ImmutableList.<T>of());
    }

    /**
     * Constructs an array list with the input values.
     */
    @SafeVarargs
    public static <T> List<T> from(final T... values) {
        // A new mutable ArrayList holding the values.
        return Ensure.notNull(Lists.<T>newArrayList(values));
    }

    /**
     * Returns the iterable as a list, copying it only if it isn't already one
     */
    public static <T> List<T> toList(final Iterable<? extends T> iterable) {
        if (iterable instanceof List) {
            // Returned as is, not copied, so changes to the result change the input.
            return (List<T>) iterable;
        }

        // create a new list and return it
        return Ensure.notNull(Lists.<T>newArrayList(iterable));
    }

    /**
     * Utility class constructor
     */
    private ListEx() {
    }
}
