package im.common.collections;

import com.google.common.collect.Iterators;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.functions.Actions;
import im.common.functions.Functions;
import im.common.rx.Observable;
import im.common.rx.Scheduler;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * LinqList is a good enough list that wraps a basic iterable and adds some functionality to it. The iterable provides a
 * count and does not support adding or removing items.
 * <p>
 * You can construct these from an array or a set. You can enumerate it using a for comprehension just like any other
 * iterable. There is a method select() which uses a lambda to create an output element for every element in the input
 * list. It provides a toList() which will enumerate into a list if that is required. And it has a touch method that
 * takes a lambda that has no output, and returns a list with the same elements.
 * </p>
 */
public abstract class LinqList<T> implements Iterable<T> {
    /**
     * Wraps the array without copying, so later writes to it show through in iteration.
     */
    private static class ArrayWrapper<T> extends LinqList<T> {
        /** The array we are returning */
        private final T[] _theArray;

        public ArrayWrapper(final T[] theArray) {
            _theArray = theArray;
        }

        @Override
        public int count() {
            return _theArray.length;
        }

        @Override
        public Iterator<T> iterator() {
            return Ensure.notNull(Iterators.forArray(_theArray));
        }
    }

    private static class SelectingIterator<T, TOther> implements Iterator<TOther> {
        /** The function we are applying to elements in the underlying iterator */
        private final Functions.Func1<T, TOther> _theFunction;

        /** The iterator we are wrapping */
        private final Iterator<T> _underlying;

        public SelectingIterator(final Iterator<T> iterator, final Functions.Func1<T, TOther> theFunction) {
            _underlying = iterator;
            _theFunction = theFunction;
        }

        @Override
        public boolean hasNext() {
            return _underlying.hasNext();
        }

        @Override
        public TOther next() {
            // The function runs on every next(), so iterating twice maps each element twice.
            return _theFunction.apply(Ensure.notNull(_underlying.next()));
        }

        @Override
        public void remove() {
            throw ProgramError.withMessage("deleting from iterators is an abomination");
        }
    }

    /**
     * Selector applies its function lazily, only as the iterator is consumed.
     */
    private static class Selector<T, TOther> extends LinqList<TOther> {
        /** The selector function we are applying to the underlying */
        private final Functions.Func1<T, TOther> _theFunction;

        /** The linqlist being mapped */
        private final LinqList<T> _underlying;

        public Selector(final LinqList<T> underlying, final Functions.Func1<T, TOther> theFunction) {
            _underlying = underlying;
            _theFunction = theFunction;
        }

        @Override
        public int count() {
            // The count comes from the underlying list without running the function.
            return _underlying.count();
        }

        @Override
        public Iterator<TOther> iterator() {
            // Each call builds a new mapping iterator, and results are not cached.
            return new SelectingIterator<>(Ensure.notNull(_underlying.iterator()), _theFunction);
        }
    }

    /**
     * The set is not copied. Later changes to it show up in count() and iteration, in the set's
     * own order.
     */
    private static class SetWrapper<T> extends LinqList<T> {
        /** The underlying set we are wrapping */
        private final Set<T> _underlying;

        public SetWrapper(final Set<T> underlying) {
            _underlying = underlying;
        }

        @Override
        public int count() {
            return _underlying.size();
        }

        @Override
        public Iterator<T> iterator() {
            return Ensure.notNull(_underlying.iterator());
        }
    }

    public static <T> LinqList<T> fromArray(final T[] theArray) {
        return new ArrayWrapper<>(theArray);
    }

    /**
     * Constructs a linqlist that is wrapping some Java Set. We don't actually copy the input set, we just pretend that
     * the set is immutable since there are no methods allowing us to access it in a mutating manner.
     */
    public static <T> LinqList<T> wrapping(final Set<T> underlying) {
        return new SetWrapper<>(underlying);
    }

    /**
     * Must equal the number of elements iteration yields. select() and touch() pass it through
     * unchanged.
     */
    public abstract int count();

    /**
     * Executes an action for every element in the LinqList
     */
    public void each(final Actions.Action1<T> action) {
        // Iterating forces any pending select or touch functions.
        for (final T value : this) {
            action.run(Ensure.notNull(value));
        }
    }

    /**
     * Maps an input element of the underlying to a different element.
     */
    public <TOther> LinqList<TOther> select(final Functions.Func1<T, TOther> theFunction) {
        return new Selector<>(this, theFunction);
    }

    /**
     * Copies every element into a list
     */
    public List<T> toList() {
        // For the wrappers here, which are not Lists, this copies into a new list and runs any
        // select or touch functions once per element.
        return ListEx.toList(this);
    }

    public Observable<T> toObservable() {
        return Observable.fromIterable(this);
    }

    public Observable<T> toObservable(final Scheduler scheduler) {
        return Observable.fromIterable(this, scheduler);
    }

    /**
     * Touches every element in the list without changing it and returns a list of the same elements
     */
    public LinqList<T> touch(final Actions.Action1<T> action) {
        // Lazy like select(): the action runs only as the result is iterated, and again on every
        // iteration, never at this call.
        return new Selector<>(this, new Functions.Func1<T, T>() {
            @Override
            public T apply(final T input) {
                action.run(input);
                return input;
            }
        });
    }
}
