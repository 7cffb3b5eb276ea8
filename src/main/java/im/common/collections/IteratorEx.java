package im.common.collections;

import im.common.Ensure;
import im.common.ProgramError;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

public class IteratorEx {
    /**
     * Yields _value first, then the elements of _restOfValues. A non-null _value means the head is
     * still pending, so the head itself must not be null.
     */
    private static class ChainingIterator<T> extends IteratorBase<T> {
        @Nullable
        private Iterator<T> _nextIterator;

        private Iterable<T> _restOfValues;

        @Nullable
        private T _value;

        public ChainingIterator(final T value, final Iterable<T> values) {
            _value = value;
            _restOfValues = values;
        }

        @Override
        public boolean hasNext() {
            if (_value != null) {
                return true;
            }

            // Only valid after the head was returned, which is when _nextIterator gets set.
            return Ensure.notNull(_nextIterator).hasNext();
        }

        @Override
        @Nullable
        public T next() {
            final T result = _value;
            if (result != null) {
                // grab an iterator over the rest - if it is another ChainingIterator, then instead of storing the
                // iterator itself as the next value, we copy the instance fields off it. This avoids nesting
                // chained iterators inside each other.
                final Iterator<T> next = _restOfValues.iterator();
                if (next instanceof ChainingIterator) {
                    // copy the state over, but don't change the underlying iterator we are holding
                    ChainingIterator<T> asChain = (ChainingIterator<T>) next;
                    // The fetched chain is discarded and its head becomes ours. The next call
                    // returns that head, and nested chains stay one level deep.
                    _value = asChain._value;
                    _restOfValues = asChain._restOfValues;
                } else {
                    // otherwise just use the other iterator
                    _value = null;
                    _nextIterator = next;
                }

                // return the current value
                return result;
            }

            // next away to the other iterator
            return Ensure.notNull(_nextIterator).next();
        }
    }

    private static class EmptyIterator<T> extends IteratorBase<T> {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public T next() {
            throw new NoSuchElementException();
        }
    }

    /**
     * Every iterator here rejects remove() with a ProgramError.
     */
    public abstract static class IteratorBase<T> implements Iterator<T> {
        @Override
        public void remove() {
            throw ProgramError.withMessage("Removing from an iterator is just evil");
        }
    }

    private static class SingleIterator<T> extends IteratorBase<T> {
        @Nullable
        private T _value;

        public SingleIterator(final T value) {
            _value = value;
        }

        @Override
        public boolean hasNext() {
            // A null value gives an empty iterator.
            return (_value != null);
        }

        @Override
        public T next() {
            final T result = _value;
            if (result == null) {
                throw new NoSuchElementException();
            }

            // Cleared so a second next() throws NoSuchElementException.
            _value = null;
            return result;
        }
    }

    /**
     * Chains a value and values from an iterable into one iterator without creating a list first.
     */
    public static <T> Iterator<T> chain(final T value, final Iterable<T> values) {
        // The rest is not iterated until the first next() call.
        return new ChainingIterator<>(value, values);
    }

    /**
     * Creates an empty iterator
     */
    public static <T> Iterator<T> empty() {
        return new EmptyIterator<>();
    }

    /**
     * Creates an iterator that will return only one value.
     */
    public static <T> Iterator<T> single(final T value) {
        return new SingleIterator<>(value);
    }

    /**
     * Utility class constructor
     */
    private IteratorEx() {
    }
}
