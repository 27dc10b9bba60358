/*
 * A Map whose reads, while the sequence provider reports an active time slice, return the value
 * that is valid for the reader's sequence number. With no active time slice, most operations go
 * straight to the backing DirtyReadHashMap. While a time slice is active, put and remove either
 * wrap a plain value into a TimeSliceValueCollectionEntry or insert a new interval into an
 * existing one. Reads resolve a wrapper to the interval covering the read sequence number. Once
 * only one interval is left, a read swaps the wrapper back for its plain value or drops the key.
 * Writes mark the map, so cleanup later walks every entry to trigger that collapse.
 */
package ru.jallezo.mdf.impl.timeslice.collections;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.exception.MDFTimeSliceUnsupportedOperationException;

import vi.collections.concurrent.DirtyReadHashMap;

public class TimeSliceHashMap<K, V> extends AbstractTimeSliceValueCollection implements Map<K, V> {
    /**
     * Each stored value is either a plain V or a TimeSliceValueCollectionEntry wrapping its
     * history, which is why the value type is Object.
     */
    private final DirtyReadHashMap<K, Object> backingMap;
    private final Class<V> valueClass;
    private static final int DEFAULT_INITIAL_CAPACITY = 16;
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;
    private Class<K> keyClass;

    /**
     * Iterating the entry set resolves every wrapper with markForCleanup set, so any wrapper down
     * to one interval is replaced or removed; the getValue call only consumes the already resolved
     * value.
     */
    @Override
    protected void internalCleanup() {
        for (Map.Entry<K, V> entry: entrySet()) {
            entry.getValue();
        }
    }

    /**
     * A snapshot of a key and its resolved value; setValue throws, so changes must go through put
     * or remove.
     */
    public class TimeSliceEntry implements Map.Entry<K, V> {
        private V value;
        private K key;

        public TimeSliceEntry(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Look-ahead iterator over the backing map: advanced records that nextEntry already holds the
     * fetched entry, so repeated hasNext calls do not skip entries.
     */
    public abstract class AbstractTimeSliceIterator implements Iterator<Map.Entry<K, V>> {
        private final Iterator<Map.Entry<K, Object>> backingIterator;
        private Map.Entry<K, V> nextEntry;
        private boolean advanced = false;

        protected AbstractTimeSliceIterator() {
            backingIterator = backingMap.entrySet().iterator();
        }

        @Override
        public Map.Entry<K, V> next() {
            if (!advanced) {
                moveToNext();
            }
            if (nextEntry == null) {
                throw new NoSuchElementException();
            }
            // Clearing the flag makes the next hasNext or next fetch a fresh entry.
            advanced = false;
            return nextEntry;
        }

        @Override
        public boolean hasNext() {
            if (!advanced) {
                moveToNext();
            }
            if (nextEntry != null) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void remove() {
            throw new MDFTimeSliceUnsupportedOperationException("Remove is not supported");
        }

        /**
         * Loops past keys whose wrapper resolves to null for the read sequence number, since such
         * keys count as removed; plain values are returned as they are, and nextEntry becomes null
         * at the end.
         */
        protected void moveToNext() {
            advanced = true;
            while (true) {
                if (backingIterator.hasNext()) {
                    Map.Entry<K, Object> temp = backingIterator.next();
                    if (temp.getValue() instanceof TimeSliceValueCollectionEntry) {
                        Object value = resolveEntry((TimeSliceValueCollectionEntry<V>) temp.getValue(), keyClass.cast(temp.getKey()), true);
                        if (value != null) {
                            nextEntry = new TimeSliceEntry(temp.getKey(), (V) value);
                            return;
                        }
                    } else {
                        nextEntry = new TimeSliceEntry(temp.getKey(), valueClass.cast(temp.getValue()));
                        return;
                    }
                } else {
                    nextEntry = null;
                    return;
                }
            }
        }
    }

    public final class EntrySetIterator extends AbstractTimeSliceIterator {
        public EntrySetIterator() {
            super();
        }
    }

    /**
     * Projects the entry iterator to keys or values; remove is delegated, and the entry iterators
     * these views wrap throw on remove.
     */
    public abstract class WrappedEntrySetIterator<T_Element> implements Iterator<T_Element> {
        protected Iterator<Map.Entry<K, V>> _wrappedIterator;

        public WrappedEntrySetIterator(Iterator<Map.Entry<K, V>> wrappedIterator) {
            _wrappedIterator = wrappedIterator;
        }

        @Override
        public boolean hasNext() {
            return _wrappedIterator.hasNext();
        }

        @Override
        public void remove() {
            _wrappedIterator.remove();
        }
    }

    public final class ValueSetIterator extends WrappedEntrySetIterator<V> {
        public ValueSetIterator(Iterator<Entry<K, V>> wrappedIterator) {
            super(wrappedIterator);
        }

        @Override
        public V next() {
            return _wrappedIterator.next().getValue();
        }
    }

    public final class KeySetIterator extends WrappedEntrySetIterator<K> {
        public KeySetIterator(Iterator<Entry<K, V>> wrappedIterator) {
            super(wrappedIterator);
        }

        @Override
        public K next() {
            return _wrappedIterator.next().getKey();
        }
    }

    public abstract class AbstractTimeSliceEntrySet<T> extends AbstractSet<T> {
        protected AbstractTimeSliceEntrySet() {
        }

        /**
         * Delegates to the map's size, which in time-slice mode counts visible entries by
         * iterating.
         */
        @Override
        public int size() {
            return TimeSliceHashMap.this.size();
        }
    }

    public class TimeSliceEntrySet extends AbstractTimeSliceEntrySet<Map.Entry<K, V>> {
        protected TimeSliceEntrySet() {
        }

        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
            return new EntrySetIterator();
        }
    }

    public class TimeSliceKeySet extends AbstractTimeSliceEntrySet<K> {
        protected TimeSliceKeySet() {
        }

        @Override
        public Iterator<K> iterator() {
            return new KeySetIterator(TimeSliceHashMap.this.entrySet().iterator());
        }

        /**
         * Answers by key lookup instead of the set's default scan through the iterator.
         */
        @Override
        public boolean contains(Object o) {
            return TimeSliceHashMap.this.containsKey(o);
        }

        @Override
        public boolean containsAll(Collection<?> objects) {
            Iterator<?> iterator = objects.iterator();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                if (!TimeSliceHashMap.this.containsKey(key)) {
                    return false;
                }
            }
            return true;
        }
    }

    public class TimeSliceValueSet extends AbstractTimeSliceEntrySet<V> {
        protected TimeSliceValueSet() {
        }

        @Override
        public Iterator<V> iterator() {
            return new ValueSetIterator(TimeSliceHashMap.this.entrySet().iterator());
        }
    }

    /**
     * Guards writes to backingMap in put, remove and resolveEntry; reads are taken without this
     * lock.
     */
    private Object writeLock = new Object();

    public TimeSliceHashMap(IModelSequenceProvider modelSequenceProvider, Class<K> keyClass, Class<V> valueClass) {
        this(modelSequenceProvider, keyClass, valueClass, DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
    }

    public TimeSliceHashMap(IModelSequenceProvider modelSequenceProvider, Class<K> keyClass, Class<V> valueClass,
                            int initialCapacity, float initialLoadFactor) {
        super(modelSequenceProvider);
        this.valueClass = valueClass;
        this.keyClass = keyClass;
        backingMap = new DirtyReadHashMap<K, Object>(initialCapacity, initialLoadFactor, keyClass, Object.class);
    }

    /**
     * In time-slice mode the count walks all entries, so it costs O(n) and leaves out keys whose
     * wrapper resolves to null.
     */
    @Override
    public int size() {
        if (!_modelSequenceProvider.isTimeSliceActive()) {
            return backingMap.size();
        } else {
            int count = 0;
            for (Map.Entry<K, V> entry : entrySet()) {
                count++;
            }
            return count;
        }
    }

    @Override
    public boolean isEmpty() {
        if (!_modelSequenceProvider.isTimeSliceActive()) {
            return backingMap.isEmpty();
        } else {
            // Empty means the time-slice iterator finds no visible entry.
            return entrySet().iterator().hasNext() == false;
        }
    }

    @Override
    public boolean containsKey(Object key) {
        // Works the same whether or not a time slice is active: a wrapper that resolves to null
        // counts as absent, and any other non-null stored object counts as present.
        Object entry = backingMap.get(key);
        if (entry instanceof TimeSliceValueCollectionEntry) {
            V value = resolveEntry((TimeSliceValueCollectionEntry<V>)entry, keyClass.cast(key), true);
            if (value != null) {
                return true;
            }
            return false;
        } else if (entry != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean containsValue(Object value) {
        // Compares against the raw stored objects, so a value held inside a wrapper is not
        // unwrapped here.
        return backingMap.containsValue(value);
    }

    @Override
    public V get(Object key) {
        if (!_modelSequenceProvider.isTimeSliceActive()) {
            return valueClass.cast(backingMap.get(key));
        } else {
            Object entry = backingMap.get(key);
            if (entry instanceof TimeSliceValueCollectionEntry) {
                // A wrapped value is resolved at the current read sequence number, and resolving
                // may also collapse the wrapper.
                return resolveEntry((TimeSliceValueCollectionEntry<V>) entry, keyClass.cast(key), true);
            } else {
                return valueClass.cast(entry);
            }
        }
    }

    @Override
    public V put(K key, V value) {
        // Without a time slice, the backing map's previous value is returned.
        if (!_modelSequenceProvider.isTimeSliceActive()) {
            return valueClass.cast(backingMap.put(key, value));
        } else {
            // Marking comes first, so the map is registered for cleanup before any wrapper can
            // exist.
            markForCleanup();
            Object oldEntry = backingMap.get(key);
            if (oldEntry instanceof TimeSliceValueCollectionEntry) {
                synchronized (writeLock) {
                    // If another thread replaced or collapsed the wrapper after the unlocked read,
                    // the put starts over against the current stored object.
                    if (backingMap.get(key) != oldEntry) {
                        return put(key, value);
                    }
                    // Adds an interval from the future sequence number to Long.MAX_VALUE and
                    // returns the value of the interval it cut short, or null if none qualified.
                    V result = ((TimeSliceValueCollectionEntry<V>)oldEntry).insert(_modelSequenceProvider.getFutureModelSequenceNumber(), Long.MAX_VALUE, value);
                    return result;
                }
            } else if (oldEntry == null || valueClass.isAssignableFrom(oldEntry.getClass())) {
                // An absent or plain old value becomes a two-interval wrapper: the old value up to
                // the future sequence number, the new value after it. This branch returns null
                // even when a plain old value existed.
                Object entry = wrapValue(value, valueClass.cast(oldEntry));
                synchronized (writeLock) {
                    backingMap.put(key, entry);
                }
                return null;
            } else {
                throw new MDFRuntimeException("Undefined state in time slice map");
            }
        }
    }

    @Override
    public V remove(Object key) {
        if (!_modelSequenceProvider.isTimeSliceActive()) {
            return valueClass.cast(backingMap.remove(key));
        } else {
            // In time-slice mode a removal records null as the newest value instead of deleting
            // the key, so readers at earlier sequence numbers still see the old value.
            markForCleanup();
            Object entry = backingMap.get(key);
            if (entry instanceof TimeSliceValueCollectionEntry) {
                return ((TimeSliceValueCollectionEntry<V>) entry).insert(_modelSequenceProvider.getFutureModelSequenceNumber(), Long.MAX_VALUE, null);
            } else if (entry == null) {
                return null;
            } else if (valueClass.isAssignableFrom(entry.getClass())) {
                // A plain value is wrapped with null as its future value, and the plain value is
                // returned as the removed one.
                V oldValue = valueClass.cast(entry);
                entry = wrapValue(null, oldValue);
                synchronized (writeLock) {
                    backingMap.put(keyClass.cast(key), entry);
                }
                return oldValue;
            } else {
                return null;
            }
        }
    }


    @Override
    public void putAll(Map<? extends K, ? extends V> other) {
        // Each entry goes through put, so every key gets its own interval.
        if (_modelSequenceProvider.isTimeSliceActive()) {
            for (Entry<? extends K, ? extends V> entry : other.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        } else {
            backingMap.putAll(other);
        }
    }

    @Override
    public void clear() {
        if (!_modelSequenceProvider.isTimeSliceActive()) {
            backingMap.clear();
        } else {
            // Clearing is refused while a time slice is active.
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public Set<K> keySet() {
        if (!_modelSequenceProvider.isTimeSliceActive()) {
            // Without a time slice, the backing map's own key set is returned.
            return backingMap.keySet();
        } else {
            return new TimeSliceKeySet();
        }
    }

    @Override
    public Collection<V> values() {
        if (!_modelSequenceProvider.isTimeSliceActive()) {
            return (Collection<V>) (Collection<?>) backingMap.values();
        } else {
            return new TimeSliceValueSet();
        }
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        // The time-slice view is used even with no active time slice; its iteration still resolves
        // any wrappers present.
        return new TimeSliceEntrySet();
    }

    /**
     * Scans the backing map and returns true as soon as one stored value is a wrapper.
     */
    public boolean hasTimeSliceValues() {
        Iterator<Entry<K, Object>> iterator = backingMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<K, Object> entry = iterator.next();
            if (entry.getValue() instanceof TimeSliceValueCollectionEntry) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the interval covering the read sequence number and passes the oldest reserved sequence
     * number so expired intervals are unlinked. When markForCleanup is set and one interval
     * remains, the key maps to that plain value, or is removed if the value is null. Example: with
     * [0,F) old and [F,MAX) new, a read at or after F while the oldest reserved number is at least
     * F drops the first interval and stores new as a plain value. The check is repeated under
     * writeLock because a concurrent put may add an interval in between.
     */
    private V resolveEntry(TimeSliceValueCollectionEntry<?> timeSliceEntry, K key, boolean markForCleanup) {
        long sequenceNumber = _modelSequenceProvider.getReadModelSequenceNumber();
        V value = valueClass.cast(timeSliceEntry.getIntervalForStartingSequence(sequenceNumber, _modelSequenceProvider.getOldestReservedModelSequenceNumber()).getValue());
        if (markForCleanup) {
            if (timeSliceEntry.isTimesliceWrappingStillNeeded() == false) {
                synchronized (writeLock) {
                    if (timeSliceEntry.isTimesliceWrappingStillNeeded() == false) {
                        if (value == null) {
                            backingMap.remove(key);
                        } else {
                            backingMap.put(key, value);
                        }
                    }
                }
            }
        }
        return value;
    }

    /**
     * Builds a two-interval wrapper only while a time slice is active; otherwise the new value is
     * returned unwrapped.
     */
    private Object wrapValue(V newValue, V oldValue) {
        if (_modelSequenceProvider.isTimeSliceActive()) {
            TimeSliceValueCollectionEntry<V> timeSliceValueCollectionEntry = new TimeSliceValueCollectionEntry<V>();
            timeSliceValueCollectionEntry.initTimeSliceValueCollection(newValue, oldValue, _modelSequenceProvider);
            return timeSliceValueCollectionEntry;
        } else {
            return newValue;
        }
    }
}
