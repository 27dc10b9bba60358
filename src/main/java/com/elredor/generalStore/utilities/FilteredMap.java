package com.elredor.generalStore.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map view that hides entries whose value fails the filter; keys are filtered through the value
 * they map to.
 */
public class FilteredMap<T_Key, T_Value> implements Map<T_Key, T_Value> {
	/**
	 * The wrapped map.
	 */
	private Map<T_Key, T_Value> _innerMap;

	/**
	 * The filter to be used on this map while returning objects.
	 */
	private final ICollectionFilter _filter;

	/**
	 * Important, we need the passed value type for runtime casting later.
	 */
	private final Class<T_Value> _valueType;

	private final Class<T_Key> _keyType;

	/**
	 * A filtered entry set which uses the parents one during generating
	 * the filtered result.
	 */
	private class FilteredEntrySet implements Set<Map.Entry<T_Key, T_Value>> {

		public FilteredEntrySet() {
		}

		@Override
		public Iterator<Map.Entry<T_Key, T_Value>> iterator() {
			return new FilteredEntrySetIterator(FilteredMap.this._innerMap.entrySet().iterator());
		}

		@Override
		public boolean contains(Object o) {
			if((o instanceof Map.Entry) == false) {
				return false;
			}

			final Map.Entry<T_Key, T_Value> entry = ((Map.Entry<T_Key, T_Value>)o);
			// Goes through the filtered get, so an entry with a rejected value counts as not
			// contained.
			final T_Value value = FilteredMap.this.get(entry.getKey());

			if(value != null) {
				return value.equals(entry.getValue());
			} else {
				return false;
			}
		}

		@Override
		public boolean remove(Object o) {
			if((o instanceof Map.Entry) == false) {
				return false;
			}

			final Map.Entry<T_Key, T_Value> entry = ((Map.Entry<T_Key, T_Value>)o);
			// Removes the key even when its value is filtered out or differs from the entry's
			// value; a null value reports false.
			if(FilteredMap.this._innerMap.remove(entry.getKey()) != null) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public int size() {
			return FilteredMap.this.size();
		}

		@Override
		public void clear() {
			FilteredMap.this._innerMap.clear();
		}

		@Override
		public boolean isEmpty() {
			// Unlike size(), this ignores the filter and can be false while size() is 0.
			return FilteredMap.this._innerMap.isEmpty();
		}

		@Override
		public Object[] toArray() {
			final List<Object> result = new ArrayList<>(FilteredMap.this._innerMap.size());
			final Iterator<Map.Entry<T_Key, T_Value>> t = this.iterator();
			while (t.hasNext()) {
				result.add(t.next());
			}
			return result.toArray();
		}

		@Override
		public <T> T[] toArray(T[] a) {
			final List<Object> result = new ArrayList<>(FilteredMap.this._innerMap.size());
			final Iterator<Map.Entry<T_Key, T_Value>> t = this.iterator();
			while (t.hasNext()) {
				result.add(t.next());
			}
			return result.toArray(a);
		}

		@Override
		public boolean add(Map.Entry<T_Key, T_Value> e) {
			// True means a previous value was replaced, which is the opposite of the Set contract
			// for add.
			if(FilteredMap.this._innerMap.put(e.getKey(), e.getValue()) != null) {
				return true;
			} else {
				return false;
			}
		}

		@SuppressWarnings("unlikely-arg-type") // It does not matter, we know the type.
		@Override
		public boolean containsAll( Collection<?> c ) {
			for(final Object object : c) {
				if(this.contains(object) == false) {
					return false;
				}
			}

			return true;
		}

		@Override
		public boolean addAll(Collection<? extends Entry<T_Key, T_Value>> c) {
			boolean changed = false;
			for(final Entry<T_Key, T_Value> entry : c) {
				changed |= (FilteredMap.this._innerMap.put(entry.getKey(), entry.getValue()) != null);
			}

			return changed;
		}

		@SuppressWarnings("unlikely-arg-type") // It does not matter, we know the type.
		@Override
		public boolean retainAll(Collection<?> c) {
			final Iterator<Entry<T_Key, T_Value>> iterator = this.iterator();
			boolean changed = false;

			while(iterator.hasNext()) {
				final Entry<T_Key, T_Value> next = iterator.next();
				if(c.contains(next) == false) {
					iterator.remove();
					changed = true;
				}
			}

			return changed;
		}

		@SuppressWarnings("unlikely-arg-type") // It does not matter, we know the type.
		@Override
		public boolean removeAll(Collection<?> c) {
			boolean changed = false;

			for(final Object object : c) {
				changed |= this.remove(object);
			}

			return changed;
		}
	}

	private class FilteredEntrySetIterator implements Iterator<Map.Entry<T_Key, T_Value>> {

		private final Iterator<Map.Entry<T_Key, T_Value>> _wrappedIterator;

		private Map.Entry<T_Key, T_Value> _next;

		/**
		 * Constructor.
		 *
		 * @param wrappedIterator
		 */
		public FilteredEntrySetIterator(final Iterator<Map.Entry<T_Key, T_Value>> wrappedIterator) {
			this._wrappedIterator = wrappedIterator;
		}

		@Override
		public boolean hasNext() {
			if(_next != null) {
				// We have a element available fulfilling the filter conditions.
				return true;
			} else {
				// Search for the next wanted element.
				while(this._wrappedIterator.hasNext()) {
					final Map.Entry<T_Key, T_Value> nextElement = this._wrappedIterator.next();

					if(FilteredMap.this._filter.passes(nextElement.getValue())) {
						// Only accepted entries are type checked; a null value passes the check.
						_next = cast(nextElement);
						return true;
					} else {
						// Skip rejected element and search for next one.
					}
				}

				return false;
			}
		}

		private Entry<T_Key, T_Value> cast(final Entry<T_Key, T_Value> value) {
			if(value.getValue() == null || FilteredMap.this._valueType.isInstance(value.getValue())) {
				return value;
			} else {
				throw new ClassCastException("unable to cast " + value.getValue().getClass().getCanonicalName() + " to " + FilteredMap.this._valueType.getCanonicalName());
			}
		}

		@Override
		public Map.Entry<T_Key, T_Value> next() {
			if(_next != null) {
				final Map.Entry<T_Key, T_Value> returnValue = _next;
				_next = null;
				return returnValue;
			} else {
				// Search for the next wanted element.
				while(this._wrappedIterator.hasNext()) {
					final Map.Entry<T_Key, T_Value> returnValue = this._wrappedIterator.next();

					if(FilteredMap.this._filter.passes(returnValue.getValue())) {
						return cast(returnValue);
					} else {
						// Skip rejected element and search for next one.
					}
				}

				// Returns null instead of throwing when no accepted entry is left.
				return null;
			}
		}

		@Override
		public void remove() {
			this._wrappedIterator.remove();
		}
	}

	/**
	 * Standard constructor.
	 *
	 * @param keyType
	 * @param valueType
	 * @param filter
	 * @param map
	 */
	public FilteredMap(	final Class<T_Key> keyType,
			               final Class<T_Value> valueType,
			               final ICollectionFilter filter,
			               final Map<T_Key, T_Value> map ) {
		_filter = filter;
		_keyType = keyType;
		_valueType = valueType;
		_innerMap = map;
	}

	@Override
	public boolean containsKey( Object key ) {
		// A key with a null value is found only if the filter accepts null.
		final T_Value value = _innerMap.get(key);

		if( _filter.passes(value) ) {
			return _innerMap.containsKey(key);
		}
		else {
			return false;
		}
	}

	@Override
	public boolean containsValue( Object value ) {
		if( _filter.passes(value) ) {
			return _innerMap.containsValue(value);
		}
		else {
			return false;
		}
	}

	@Override
	public T_Value get( Object key ) {
		// A missing key yields null, which is still handed to the filter; if the filter accepts
		// null, the cast of null returns null.
		final Object v = _innerMap.get(key);

		/*
		 * Will only return values which fulfill the filter criteria.
		 */
		if( _filter.passes( v ) ) {
			return _valueType.cast( v );
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The implementation of this method is a little more complex. This is
	 * because we have to iterate over all entries to check if there is at least
	 * one element which passes the filter criteria.
	 */
	@Override
	public boolean isEmpty() {
		// Stops at the first accepted value, so it is cheaper than size() == 0.
		Collection<T_Value> values = _innerMap.values();
		for( T_Value next : values ) {
			if( _filter.passes( next ) ) {
				return false;
			}
		}

		return true;
	}

	@Override
	public Set<Map.Entry<T_Key, T_Value>> entrySet() {
		return new FilteredEntrySet();
	}

	@SuppressWarnings("unlikely-arg-type") // We know the values type, so user is not able to add any bad object.
	@Override
	public int size() {
		// Linear scan on every call; the value lies in 0..inner size.
		int count = 0;
		Collection<Map.Entry<T_Key, T_Value>> values = _innerMap.entrySet();

		for (Iterator<Map.Entry<T_Key, T_Value>> iterator = values.iterator(); iterator.hasNext();) {
			Object next = iterator.next().getValue();

			if( _filter.passes( next ) ) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Filter for the {@link FilteredSet} of the keys. It looks up the value
	 * of each key and passes that value to the wrapped filter, which only
	 * works on value objects.
	 */
 private class KeySetFilterWrapper implements ICollectionFilter<T_Value> {
		/**
		 * The inner filter which is using for filtering.
		 */
		private final ICollectionFilter<T_Value> _wrappedFilter;

		public KeySetFilterWrapper( final ICollectionFilter<T_Value> wrappedFilter ) {
			_wrappedFilter = wrappedFilter;
		}

		@Override
		public boolean passes( Object value ) {
			// The key set's elements are keys, so the value is looked up first, which makes the
			// key filter agree with containsKey.
			return _wrappedFilter.passes( _innerMap.get( value ) );
		}

		@Override
		public void detachModelReferences() {
			if( _wrappedFilter != null ) {
				_wrappedFilter.detachModelReferences();
			}
		}
	}

	@SuppressWarnings("unlikely-arg-type") // We know the values type, so user is not able to add any bad object.
	@Override
	public Set<T_Key> keySet() {
		return new FilteredSet<T_Key, T_Key>( _keyType, _keyType, _innerMap.keySet(), new KeySetFilterWrapper( _filter ) );
	}

	@Override
	public Collection<T_Value> values() {
		return new FilteredCollection<T_Value, T_Value>( _valueType, _valueType, _innerMap.values(), _filter );
	}

	@Override
	public T_Value put( T_Key key, T_Value value ) {
		// Returns the previous value whether or not the filter accepts it.
		return _valueType.cast( _innerMap.put( key, value ) );
	}

	@Override
	public T_Value remove( Object key ) {
		return _valueType.cast( _innerMap.remove( key ) );
	}

	@Override
	public void putAll( Map<? extends T_Key, ? extends T_Value> m ) {
		_innerMap.putAll( m );
	}

	@Override
	public void clear() {
		// Will clear the whole inner map.
		_innerMap.clear();
	}

}
