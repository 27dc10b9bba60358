/*
 * Presents a Set whose operations forward to a shadow set from the base class. add, remove and the
 * bulk mutators request the shadow with true, and queries and array copies request it with false.
 * createShadowCollection wraps the set given at construction in a ShadowSet whenever the base
 * class asks for one.
 */
package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class TimeSliceSensitiveSet<E> extends AbstractTimeSliceSensitiveCollection<Set<E>> implements Set<E> {

    public TimeSliceSensitiveSet(IInternalMDFOutermostPackage outermost, Set<E> collection) {
        super(outermost, collection);
    }

    @Override
    protected Set<E> createShadowCollection(Set<E> wrappedCollection) {
        return new ShadowSet<E>(wrappedCollection);
    }

    @Override
    public int size() {
        return this.getShadowCollection(false).size();
    }

    @Override
    public boolean isEmpty() {
        return this.getShadowCollection(false).isEmpty();
    }

    @Override
    public boolean contains(final Object o) {
        return getShadowCollection(false).contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        // Inside a write time slice the iterator comes from the writable request, so removing
        // through it is covered by the writable shadow.
        return getShadowCollection(_outermost.hasOpenTimeSliceWriteTransaction()).iterator();
    }

    /**
     * toArray returns a fresh array rather than a live view, so the non-writable request is enough
     * even inside a write transaction.
     */
    @Override
    public Object[] toArray() {
        return getShadowCollection(false).toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return getShadowCollection(false).toArray(a);
    }

    @Override
    public boolean add(final E e) {
        return getShadowCollection(true).add(e);
    }

    @Override
    public boolean remove(final Object o) {
        return getShadowCollection(true).remove(o);
    }

    /**
     * containsAll only reads, so it takes the non-writable request like contains.
     */
    @Override
    public boolean containsAll(final Collection<?> c) {
        return getShadowCollection(false).containsAll(c);
    }

    @Override
    public boolean addAll(final Collection<? extends E> c) {
        return getShadowCollection(true).addAll(c);
    }

    /**
     * retainAll can drop elements, so it takes the writable request like the other mutators.
     */
    @Override
    public boolean retainAll(final Collection<?> c) {
        return getShadowCollection(true).retainAll(c);
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
        return getShadowCollection(true).removeAll(c);
    }

    @Override
    public void clear() {
        getShadowCollection(true).clear();
    }

}
