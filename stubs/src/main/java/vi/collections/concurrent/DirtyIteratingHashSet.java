/*
 * Stand-in for the maker's outside library vi.collections (concurrent collections); not the
 * original code.
 */
package vi.collections.concurrent;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Hash set whose iterators never throw ConcurrentModificationException: an iteration goes over the
 * elements as they were when it began, while elements are added or removed at the same time.
 * Backed by a {@link DirtyReadHashMap}.
 */
public class DirtyIteratingHashSet<E> extends AbstractSet<E>
{
    private final DirtyReadHashMap<E, Boolean> _map;

    public DirtyIteratingHashSet(Class<? super E> elementClass)
    {
        _map = new DirtyReadHashMap<>(DirtyReadHashMap.DEFAULT_INITIAL_CAPACITY,
                DirtyReadHashMap.DEFAULT_LOAD_FACTOR, elementClass, Boolean.class);
    }

    @Override
    public boolean add(E element)
    {
        return _map.put(element, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object element)
    {
        return _map.remove(element) != null;
    }

    @Override
    public boolean contains(Object element)
    {
        return _map.containsKey(element);
    }

    @Override
    public void clear()
    {
        _map.clear();
    }

    @Override
    public int size()
    {
        return _map.size();
    }

    @Override
    public Iterator<E> iterator()
    {
        return _map.keySet().iterator();
    }
}
