/*
 * Stand-in for the maker's outside library vi.collections (concurrent collections); not the
 * original code.
 */
package vi.collections.concurrent;

import java.util.function.BooleanSupplier;

/**
 * {@link DirtyReadHashMap} that compares keys by identity, like {@link java.util.IdentityHashMap}.
 */
public class IdentityDirtyReadHashMap<K, V> extends DirtyReadHashMap<K, V>
{
    public IdentityDirtyReadHashMap(Class<? super K> keyClass, Class<? super V> valueClass,
                                    BooleanSupplier dirtyReadsAllowed)
    {
        super(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR, keyClass, valueClass, dirtyReadsAllowed);
    }

    @Override
    protected int hashOf(Object key)
    {
        int h = System.identityHashCode(key);
        return h ^ (h >>> 16);
    }

    @Override
    protected boolean keysEqual(Object key1, Object key2)
    {
        return key1 == key2;
    }
}
