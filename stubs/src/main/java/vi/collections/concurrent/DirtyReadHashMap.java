/*
 * Stand-in for the maker's outside library vi.collections (concurrent collections); not the
 * original code.
 */
package vi.collections.concurrent;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BooleanSupplier;

/**
 * Hash map whose writes are serialized on one lock while reads may run without it ("dirty reads"):
 * a reader never blocks on a writer and never sees a broken chain, but may miss a write that is
 * running at the same time. Iterators work on the table as it was when they were created and never
 * throw ConcurrentModificationException.
 * <p>
 * The supplier given to the constructor is asked on each read whether dirty reads are allowed at
 * the moment; when it answers false, reads take the write lock and see the exact state. Key and
 * value class are checked on each put. Null keys and null values are allowed.
 */
public class DirtyReadHashMap<K, V> extends AbstractMap<K, V>
{
    static final int DEFAULT_INITIAL_CAPACITY = 16;
    static final float DEFAULT_LOAD_FACTOR = 0.75f;

    private final Class<? super K> _keyClass;
    private final Class<? super V> _valueClass;
    private final float _loadFactor;
    private final BooleanSupplier _dirtyReadsAllowed;
    private final Object _writeLock = new Object();

    private volatile AtomicReferenceArray<Node<K, V>> _table;
    private volatile int _size;

    /**
     * Chain node; key and successor never change, so a reader walking a chain sees it whole.
     * Removing a node copies the nodes in front of it.
     */
    private static final class Node<K, V>
    {
        final int _hash;
        final K _key;
        volatile V _value;
        final Node<K, V> _next;

        Node(int hash, K key, V value, Node<K, V> next)
        {
            _hash = hash;
            _key = key;
            _value = value;
            _next = next;
        }
    }

    /** Map that allows dirty reads at all times. */
    public DirtyReadHashMap(int initialCapacity, float loadFactor, Class<? super K> keyClass,
                            Class<? super V> valueClass)
    {
        this(initialCapacity, loadFactor, keyClass, valueClass, () -> true);
    }

    public DirtyReadHashMap(int initialCapacity, float loadFactor, Class<? super K> keyClass,
                            Class<? super V> valueClass, BooleanSupplier dirtyReadsAllowed)
    {
        _keyClass = keyClass;
        _valueClass = valueClass;
        _loadFactor = loadFactor;
        _dirtyReadsAllowed = dirtyReadsAllowed;
        int capacity = 1;
        while (capacity < initialCapacity)
        {
            capacity <<= 1;
        }
        _table = new AtomicReferenceArray<>(capacity);
    }

    /** Hash code of a key; subclasses with another key equality override this with keysEqual. */
    protected int hashOf(Object key)
    {
        int h = Objects.hashCode(key);
        return h ^ (h >>> 16);
    }

    protected boolean keysEqual(Object key1, Object key2)
    {
        return Objects.equals(key1, key2);
    }

    private Node<K, V> findNode(Object key)
    {
        AtomicReferenceArray<Node<K, V>> table = _table;
        int hash = hashOf(key);
        for (Node<K, V> node = table.get(hash & (table.length() - 1)); node != null; node = node._next)
        {
            if (node._hash == hash && keysEqual(key, node._key))
            {
                return node;
            }
        }
        return null;
    }

    @Override
    public V get(Object key)
    {
        if (_dirtyReadsAllowed.getAsBoolean())
        {
            Node<K, V> node = findNode(key);
            return node == null ? null : node._value;
        }
        synchronized (_writeLock)
        {
            Node<K, V> node = findNode(key);
            return node == null ? null : node._value;
        }
    }

    @Override
    public boolean containsKey(Object key)
    {
        if (_dirtyReadsAllowed.getAsBoolean())
        {
            return findNode(key) != null;
        }
        synchronized (_writeLock)
        {
            return findNode(key) != null;
        }
    }

    @Override
    public int size()
    {
        if (_dirtyReadsAllowed.getAsBoolean())
        {
            return _size;
        }
        synchronized (_writeLock)
        {
            return _size;
        }
    }

    @Override
    public V put(K key, V value)
    {
        _keyClass.cast(key);
        _valueClass.cast(value);
        synchronized (_writeLock)
        {
            Node<K, V> node = findNode(key);
            if (node != null)
            {
                V old = node._value;
                node._value = value;
                return old;
            }
            AtomicReferenceArray<Node<K, V>> table = _table;
            int hash = hashOf(key);
            int index = hash & (table.length() - 1);
            table.set(index, new Node<>(hash, key, value, table.get(index)));
            _size = _size + 1;
            if (_size > table.length() * _loadFactor)
            {
                resize(table);
            }
            return null;
        }
    }

    /** Builds a table of twice the length with new nodes; readers on the old table go on there. */
    private void resize(AtomicReferenceArray<Node<K, V>> oldTable)
    {
        AtomicReferenceArray<Node<K, V>> newTable = new AtomicReferenceArray<>(oldTable.length() * 2);
        for (int i = 0; i < oldTable.length(); i++)
        {
            for (Node<K, V> node = oldTable.get(i); node != null; node = node._next)
            {
                int index = node._hash & (newTable.length() - 1);
                newTable.set(index, new Node<>(node._hash, node._key, node._value, newTable.get(index)));
            }
        }
        _table = newTable;
    }

    @Override
    public V remove(Object key)
    {
        synchronized (_writeLock)
        {
            AtomicReferenceArray<Node<K, V>> table = _table;
            int hash = hashOf(key);
            int index = hash & (table.length() - 1);
            Node<K, V> head = table.get(index);
            Node<K, V> target = head;
            while (target != null && !(target._hash == hash && keysEqual(key, target._key)))
            {
                target = target._next;
            }
            if (target == null)
            {
                return null;
            }
            Node<K, V> newHead = target._next;
            for (Node<K, V> node = head; node != target; node = node._next)
            {
                newHead = new Node<>(node._hash, node._key, node._value, newHead);
            }
            table.set(index, newHead);
            _size = _size - 1;
            return target._value;
        }
    }

    @Override
    public void clear()
    {
        synchronized (_writeLock)
        {
            _table = new AtomicReferenceArray<>(_table.length());
            _size = 0;
        }
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        return new AbstractSet<Map.Entry<K, V>>()
        {
            @Override
            public Iterator<Map.Entry<K, V>> iterator()
            {
                return new EntryIterator();
            }

            @Override
            public int size()
            {
                return DirtyReadHashMap.this.size();
            }
        };
    }

    /** Entry handed out by the iterator; setValue writes through to the map. */
    private final class WriteThroughEntry extends AbstractMap.SimpleEntry<K, V>
    {
        private static final long serialVersionUID = 1L;

        WriteThroughEntry(K key, V value)
        {
            super(key, value);
        }

        @Override
        public V setValue(V value)
        {
            super.setValue(value);
            return DirtyReadHashMap.this.put(getKey(), value);
        }
    }

    private final class EntryIterator implements Iterator<Map.Entry<K, V>>
    {
        private final AtomicReferenceArray<Node<K, V>> _iteratedTable = _table;
        private int _nextIndex = 0;
        private Node<K, V> _next;
        private Node<K, V> _last;

        EntryIterator()
        {
            advance(null);
        }

        private void advance(Node<K, V> current)
        {
            Node<K, V> node = current == null ? null : current._next;
            while (node == null && _nextIndex < _iteratedTable.length())
            {
                node = _iteratedTable.get(_nextIndex++);
            }
            _next = node;
        }

        @Override
        public boolean hasNext()
        {
            return _next != null;
        }

        @Override
        public Map.Entry<K, V> next()
        {
            if (_next == null)
            {
                throw new NoSuchElementException();
            }
            _last = _next;
            advance(_next);
            return new WriteThroughEntry(_last._key, _last._value);
        }

        @Override
        public void remove()
        {
            if (_last == null)
            {
                throw new IllegalStateException();
            }
            DirtyReadHashMap.this.remove(_last._key);
            _last = null;
        }
    }
}
