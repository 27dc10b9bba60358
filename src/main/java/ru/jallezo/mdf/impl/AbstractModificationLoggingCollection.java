/*
 * Wraps a collection of type T, forwards every read and write to it, and records each successful
 * add or remove, and every clear, as a Modification in _listModifications in call order.
 * Subclasses decide, through applyModifications, how that log is applied to a given collection of
 * the same type. A second reference, the original, is kept unchanged next to the wrapped one. The
 * wrapped target can be replaced later, while the log keeps growing across the swap.
 */
package ru.jallezo.mdf.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractModificationLoggingCollection<T extends Collection<E>, E> implements Collection<E> {

    /**
     * Nothing in this class calls this; subclasses read the entries in _listModifications, oldest
     * first, to change the collection passed in.
     */
    public abstract void applyModifications (final T collection);

    // ---- Enums ----------------------------------------------------------------------------------------------------

    protected enum ModificationType {
        /**
         * CLEAR entries carry a null object and apply to the whole collection.
         */
        ADD, REMOVE, CLEAR
    }

    // ---- Inner Classes --------------------------------------------------------------------------------------------

    protected static class Modification {
        /**
         * Every call in this class passes -1 as the index, so entries record no position.
         */
        public Modification(int index, Object object, ModificationType type) {
            _index = index;
            _object = object;
            _type = type;
        }

        public int getIndex() {
            return _index;
        }

        public Object getObject() {
            return _object;
        }

        public ModificationType getType() {
            return _type;
        }

        private final int _index;
        private final Object _object;
        private final ModificationType _type;
    }

    // ---- Fields ---------------------------------------------------------------------------------------------------

    protected final List<Modification> _listModifications = new ArrayList<Modification>(4);
    /**
     * Replaceable through setWrappedCollection; reads then see the new collection, while entries
     * logged against the old one stay in the list.
     */
    protected T _wrappedCollection;
    /**
     * Fixed at construction; none of the mutators here touch it.
     */
    protected final T _original;

    // ---- Constructors ---------------------------------------------------------------------------------------------

    public AbstractModificationLoggingCollection(T wrappedCollection, T original) {
        _wrappedCollection = wrappedCollection;
        _original = original;
    }

    // ---------------------------------------------------------------------------------------------------------------

    public boolean add(E e) {
        boolean result = _wrappedCollection.add(e);
        // Logged only when the wrapped collection reports a change, so adding a duplicate to a set
        // leaves no entry.
        if (result)
            _listModifications.add(new Modification(-1, e, ModificationType.ADD));

        return result;
    }

    public boolean remove(Object o) {
        boolean result = _wrappedCollection.remove(o);
        if (result)
            _listModifications.add(new Modification(-1, o, ModificationType.REMOVE));

        return result;
    }

    @SuppressWarnings("unchecked")
    public boolean addAll(Collection<? extends E> c) {
        boolean result = false;
        result = _wrappedCollection.addAll(c);
        // Once any change is reported, one ADD is logged per element of c, in c's iteration order:
        // for c = [a, b], that gives two entries.
        if (result) {
            for (final Object o : c)
                _listModifications.add(new Modification(-1, (E) o, ModificationType.ADD));
        }

        return result;
    }

    public boolean removeAll(Collection<?> c) {
        boolean result = false;
        result = _wrappedCollection.removeAll(c);
        if (result) {
            for (final Object o : c)
                _listModifications.add(new Modification(-1, o, ModificationType.REMOVE));
        }

        return result;
    }

    public boolean retainAll(Collection<?> c) {
        return false;
    }

    public void clear() {
        _wrappedCollection.clear();
        // Logged even if the collection was already empty.
        _listModifications.add(new Modification(-1, null, ModificationType.CLEAR));
    }

    // ---------------------------------------------------------------------------------------------------------------

    public int size() {
        return _wrappedCollection.size();
    }

    public boolean isEmpty() {
        return _wrappedCollection.isEmpty();
    }

    public boolean contains(Object o) {
        return _wrappedCollection.contains(o);
    }

    public Iterator<E> iterator() {
        // The iterator comes straight from the wrapped collection, so removals made through it are
        // not logged.
        return _wrappedCollection.iterator();
    }

    public Object[] toArray() {
        return _wrappedCollection.toArray();
    }

    /**
     * This method's own T hides the class's T, hence the suppression.
     */
    @SuppressWarnings("hiding") //$NON-NLS-1$
    public <T> T[] toArray(T[] a) {
        return _wrappedCollection.toArray(a);
    }

    public boolean containsAll(Collection<?> c) {
        return _wrappedCollection.containsAll(c);
    }

    // ---- Helper methods ------------------------------------------------------------------------------------------

	public T getOriginal() {
		return _original;
	}

	public T getWrappedCollection() {
		return _wrappedCollection;
	}

	/**
	 * Swapping the target leaves the modification list as it is.
	 */
	protected void setWrappedCollection(T newWrappedCollection) {
		_wrappedCollection = newWrappedCollection;
	}
}
