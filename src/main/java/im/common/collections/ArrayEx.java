/*
 * Static array helpers: one exposes an array as an Iterable view, and the other maps each element
 * through a function into a new array of a given element type.
 */
package im.common.collections;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import im.common.Ensure;

import java.lang.reflect.Array;
import java.util.Arrays;

public class ArrayEx {
    public static <T> Iterable<T> toIterable(final T[] items) {
        return Ensure.notNull(Arrays.asList(items));
    }

    public static <A, B> B[] transform(final A[] items, final Class<B> returnElementType,
            final Function<? super A, ? extends B> function) {
        // create an array of the correct return element type
        B[] result = Ensure.notNull((B[]) Array.newInstance(returnElementType, items.length));
        // Lists.transform is lazy, so the function runs on each element only when toArray copies
        // into result, which already has items.length slots.
        return Ensure.notNull(Lists.transform(Arrays.asList(items), function).toArray(result));
    }

    /**
     * Utility class constructor
     */
    private ArrayEx() {
    }
}
