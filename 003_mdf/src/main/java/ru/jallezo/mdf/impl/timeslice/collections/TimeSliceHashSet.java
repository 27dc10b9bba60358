/*
 * A Set built on a TimeSliceHashMap that maps each element to itself, so which elements are
 * visible follows the map's time-slice rules for the reader's sequence number. Reads and writes
 * are passed to the map, and the key set's iterator serves iteration and toArray. internalCleanup
 * forwards to the map's own cleanup.
 */
package ru.jallezo.mdf.impl.timeslice.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

public class TimeSliceHashSet<T_Element> extends AbstractTimeSliceValueCollection implements Set<T_Element> {

    private final TimeSliceHashMap<T_Element, Object> map;

    public TimeSliceHashSet(IModelSequenceProvider sequenceProvider, Class<T_Element> elementClass) {
        super(sequenceProvider);
        map = new TimeSliceHashMap<T_Element, Object>(sequenceProvider, elementClass, Object.class);
    }

    public TimeSliceHashSet(Collection<T_Element> collection, IModelSequenceProvider sequenceProvider, Class<T_Element> elementClass) {
        this(sequenceProvider, elementClass);
        for (T_Element element: collection) {
            add(element);
        }
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean contains(Object element) {
        // Each element is stored as its own value, so a non-null lookup means the element is
        // visible.
        if (map.get(element) != null) {
            return true;
        }
        return false;
    }

    @Override
    public Iterator<T_Element> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public Object[] toArray() {
        return map.keySet().toArray();
    }

    @Override
    public <T> T[] toArray(T[] tArray) {
        return map.keySet().toArray(tArray);
    }

    @Override
    public boolean add(T_Element element) {
        // Always reports a change, even for an element already present, so addAll returns true for
        // any non-empty input.
        map.put(element, element);
        return true;
    }

    @Override
    public boolean remove(Object element) {
        // True only when the map returns a previous value. For an existing wrapper this is the
        // value of the interval that insert cut short.
        if (map.remove(element) != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        Iterator<?> iterator = c.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            if (map.containsKey(element) == false) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends T_Element> c) {
        boolean changed = false;
        for (T_Element element: c) {
            changed |= add(element);
        }
        return changed;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        // Not supported in any mode.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean changed = false;
        for (Object element: c) {
            // Every element is tried; the result is true if any single removal reported a change.
            changed |= remove(element);
        }
        return changed;
    }

    @Override
    public void clear() {
        // Clearing throws while a time slice is active, because the map refuses clear in that
        // mode.
        map.clear();
    }

    @Override
    protected void internalCleanup() {
        map.cleanup();
    }
}
