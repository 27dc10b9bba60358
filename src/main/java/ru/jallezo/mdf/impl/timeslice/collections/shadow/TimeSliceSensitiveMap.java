/*
 * Presents a Map whose overridden operations each forward to a shadow map supplied by the base
 * class. Mutating calls request the shadow with true (writable) and queries request it with false.
 * The map passed at construction goes to the base class, which calls createShadowCollection to
 * wrap it in a ShadowMap when it needs one. View methods choose the flag from whether the
 * outermost package has an open time-slice write transaction, so changes made through a view reach
 * a writable shadow only inside such a transaction.
 */
package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import vellavex.utilities.collections.IEstimatedSize;
import vellavex.utilities.collections.IEstimatedSizeMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class TimeSliceSensitiveMap<K, V> extends AbstractTimeSliceSensitiveCollection<Map<K, V>> implements Map<K, V>,
        IEstimatedSizeMap<K, V> {

    public TimeSliceSensitiveMap(IInternalMDFOutermostPackage outermost, Map<K, V> map) {
        super(outermost, map);
    }

    @Override
    protected Map<K, V> createShadowCollection(Map<K, V> wrappedCollection) {
        return new ShadowMap<K, V>(wrappedCollection);
    }

    @Override
    public int size() {
        final Map<K, V> timeSliceWrappedMapAccess = this.getShadowCollection(false);
        return timeSliceWrappedMapAccess.size();
    }

    @Override
    public boolean isEmpty() {
        return getShadowCollection(false).isEmpty();
    }

    @Override
    public boolean containsKey(final Object key) {
        return getShadowCollection(false).containsKey(key);
    }

    @Override
    public boolean containsValue(final Object value) {
        return getShadowCollection(false).containsValue(value);
    }

    @Override
    public V get(final Object key) {
        return getShadowCollection(false).get(key);
    }

    @Override
    public V put(final K key, final V value) {
        return getShadowCollection(true).put(key, value);
    }

    /**
     * Forwarded whole to the writable shadow, so the lookup and the insert both run on that one
     * shadow map instead of going through this class's separate get and put.
     */
    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        return this.getShadowCollection(true).computeIfAbsent(key, mappingFunction);
    }

    @Override
    public V remove(final Object key) {
        return getShadowCollection(true).remove(key);
    }

    @Override
    public void putAll(final Map<? extends K, ? extends V> m) {
        getShadowCollection(true).putAll(m);
    }

    @Override
    public void clear() {
        getShadowCollection(true).clear();
    }

    @Override
    public Set<K> keySet() {
        return this.getShadowCollection(this._outermost.hasOpenTimeSliceWriteTransaction()).keySet();
    }

    @Override
    public Collection<V> values() {
        return this.getShadowCollection(this._outermost.hasOpenTimeSliceWriteTransaction()).values();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return this.getShadowCollection(this._outermost.hasOpenTimeSliceWriteTransaction()).entrySet();
    }

    /**
     * Reads through the non-writable request and uses the shadow's own estimate when it offers
     * one; otherwise it falls back to the exact size.
     */
    @Override
    public int getEstimatedSize() {
        final Map<K, V> shadowCollection = this.getShadowCollection(false);
        if (shadowCollection instanceof IEstimatedSize) {
            return ((IEstimatedSize) shadowCollection).getEstimatedSize();
        } else {
            return shadowCollection.size();
        }

    }

}
