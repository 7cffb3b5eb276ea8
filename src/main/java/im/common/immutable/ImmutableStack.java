package im.common.immutable;

import im.common.Ensure;
import im.common.collections.IteratorEx;

import java.util.Iterator;

import javax.annotation.Nullable;

/**
 * A stack that never changes: push returns a new stack that shares this one. Iterates from the top down.
 */
public final class ImmutableStack<T> implements Iterable<T> {
    private static final ImmutableStack<Object> _empty = new ImmutableStack<>(null, null);

    @SuppressWarnings("unchecked")
    public static <T> ImmutableStack<T> empty() {
        return (ImmutableStack<T>) _empty;
    }

    /** The top of the stack, null only on the empty stack */
    @Nullable
    private final T _top;

    /** The rest of the stack, null only on the empty stack */
    @Nullable
    private final ImmutableStack<T> _rest;

    private ImmutableStack(@Nullable final T top, @Nullable final ImmutableStack<T> rest) {
        _top = top;
        _rest = rest;
    }

    @Override
    public Iterator<T> iterator() {
        final ImmutableStack<T> rest = _rest;
        return rest == null ? IteratorEx.<T>empty() : IteratorEx.chain(Ensure.notNull(_top), rest);
    }

    public ImmutableStack<T> push(final T value) {
        return new ImmutableStack<>(value, this);
    }
}
