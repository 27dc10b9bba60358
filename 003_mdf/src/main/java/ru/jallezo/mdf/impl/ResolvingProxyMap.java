/*
 * Presents a map of string ids to MDFObject values on top of an inner map whose values are either
 * loaded MDFObjects or MDFObjectProxy placeholders. Lookups and entry iteration load a proxy
 * through the package database, then read the inner map again under the same key, because the load
 * replaces the proxy in the inner map and does not return the object. The resolving instance
 * reports every key, while the view from getLoadedMap wraps the same inner map, never loads, and
 * reports only values already holding an MDFObject. The put, remove and clear methods keep counts
 * of all ids and of loaded ones. After detachModelReferences, get and getLoadedMap throw.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.ICollectionFilter;
import com.elredor.generalStore.utilities.IEstimatedSizeCollection;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import almeRel.DetachableMap;
import almeRel.FilteredCollection;
import almeRel.FilteredSet;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;

public class ResolvingProxyMap implements IEstimatedSizeCollection, Map<String, MDFObject>
{
	/**
	 * When false, proxies are never loaded, and containsKey, isEmpty, keySet and size consider
	 * only values that are already MDFObjects.
	 */
	private final boolean _resolveProxies;

	/**
	 * Holds a key and value on its own, so setValue changes only this entry and never the map.
	 */
	static class Entry implements Map.Entry<String, MDFObject>
	{
		private String _key;
		private MDFObject value;

		public Entry(String _key, MDFObject value)
		{
			this._key = _key;
			this.value = value;
		}

		public String getKey()
		{
			return _key;
		}

		public MDFObject getValue()
		{
			return value;
		}

		public MDFObject setValue(MDFObject value)
		{
			MDFObject oldValue = this.value;
			this.value = value;
			return oldValue;
		}
	}

	/**
	 * Walks the inner entries and yields only those that are, or resolve into, MDFObjects. hasNext
	 * looks ahead and caches the found entry in current, so the following nextEntry returns it
	 * without advancing; for inner {a: proxy that loads, b: neither}, hasNext loads a, caches (a,
	 * object), and b is skipped.
	 */
	class LoadedEntryIterator implements Iterator
	{
		private final Iterator<Map.Entry<String,Object>> entries;
		private Map.Entry<String,Object> current = null;

		public LoadedEntryIterator(Iterator<Map.Entry<String,Object>> entries)
		{
			this.entries = entries;
		}

		public boolean hasNext()
		{
			// A cached entry is checked again before being reported; if it holds a proxy, that
			// proxy is loaded and only an MDFObject under its key counts.
			if (current != null)
			{
				if (current.getValue() instanceof MDFObject)
					return true;

				if (current.getValue() instanceof MDFObjectProxy && canResolveProxy())
				{
					resolveProxy((MDFObjectProxy)current.getValue());

					if (_idToObject.get(current.getKey()) instanceof MDFObject)
						return true;
				}
			}

			// Proxies that are still unresolved after loading, and values of any other type, are
			// skipped.
			while(entries.hasNext())
			{
				Map.Entry entry = entries.next();

				if (entry.getValue() instanceof MDFObjectProxy)
				{
					resolveProxy((MDFObjectProxy)entry.getValue());

					// The entry was read before the load, so the inner map is read again under the
					// same key.
					Object o = _idToObject.get(entry.getKey());

					if (o instanceof MDFObject)
					{
						// A new entry is built because the iterated entry was read before the load
						// and still holds the proxy.
						current = new java.util.AbstractMap.SimpleEntry<String,Object>((String)entry.getKey(), o);
						return true;
					}
				}
				else if (entry.getValue() instanceof MDFObject)
				{
					current = entry;
					return true;
				}
			}

			return false;
		}

		/**
		 * Returns the entry cached by hasNext if there is one, otherwise scans forward with the
		 * same rules; it returns null rather than throwing once nothing is left.
		 */
		public Entry nextEntry()
		{
			if (current != null)
			{
				Map.Entry current = this.current;
				// Cleared before use so that the next call advances past this entry.
				this.current = null;

				if (current.getValue() instanceof MDFObject)
					return new Entry((String)current.getKey(), (MDFObject)current.getValue());

				if (current.getValue() instanceof MDFObjectProxy && canResolveProxy())
				{
					resolveProxy((MDFObjectProxy)current.getValue());

					Object o = _idToObject.get(current.getKey());

					if (o instanceof MDFObject)
						return new Entry((String)current.getKey(), (MDFObject)o);
				}
			}

			while(entries.hasNext())
			{
				Map.Entry entry = entries.next();

				if (entry.getValue() instanceof MDFObjectProxy)
				{
					resolveProxy((MDFObjectProxy)entry.getValue());

					Object o = _idToObject.get(entry.getKey());

					if (o instanceof MDFObject)
						return new Entry((String)entry.getKey(), (MDFObject)o);
				}
				else if (entry.getValue() instanceof MDFObject)
					return new Entry((String)entry.getKey(), (MDFObject)entry.getValue());
			}

			return null;
		}

		public void remove()
		{
			entries.remove();
		}

		public Object next()
		{
			return nextEntry();
		}
	}

	/**
	 * Passes only loaded objects; proxies and null fail.
	 */
	private static final ICollectionFilter LOADED_OBJECT_FILTER = new ICollectionFilter()
	{
		public boolean passes(Object value)
		{
			return value instanceof MDFObject;
		}

		public void detachModelReferences()
		{
		}
	};

	/**
	 * Supplies the database used for loading and the authority-disabled execution in put; set to
	 * null on detach.
	 */
	private  MDFOutermostPackageImpl _mdfOutermostPackageImpl;

	/**
	 * Keyed by id, holding MDFObjects and proxies side by side.
	 */
	private  Map<String,Object> _idToObject;
	/**
	 * Maintained only by put, remove and clear of this instance; a view from getLoadedMap starts
	 * its own at zero.
	 */
	private long _allObjectsCount = 0;
	private long _loadedObjectsCount = 0;
	private boolean _detached = false;

	public ResolvingProxyMap(MDFOutermostPackageImpl aMDFOutermostPackageImpl, Map<String,Object> aIdToObject)
	{
		this(aMDFOutermostPackageImpl, aIdToObject, true);
	}

	private ResolvingProxyMap(MDFOutermostPackageImpl aMDFOutermostPackageImpl, Map<String,Object> aIdToObject, boolean resolve)
	{
		  _mdfOutermostPackageImpl = aMDFOutermostPackageImpl;

		_resolveProxies = resolve;
		// Every read and write goes through the package's time-slice handling via this wrapper.
		_idToObject = new TimeSliceSensitiveMap(aMDFOutermostPackageImpl, aIdToObject);
	}

	/**
	 * Returns a non-loading view over the same inner map, so changes through either instance are
	 * seen by the other.
	 */
	public Map<String,MDFObject> getLoadedMap()
	{
		if (_detached)
			throw new MDFRuntimeException("Map is already detached");

		return new ResolvingProxyMap(_mdfOutermostPackageImpl, _idToObject, false);
	}

	public Map<String,Object> getInnerMap()
	{
		return _idToObject;
	}

	public void clear()
	{
		_idToObject.clear();

		_loadedObjectsCount = _allObjectsCount = 0;
	}

	/**
	 * A resolving map counts a key holding a proxy as present; the loaded view counts it only if
	 * it already holds an MDFObject.
	 */
	public boolean containsKey(Object key)
	{
		if (_resolveProxies)
			return _idToObject.containsKey(key);

		Object object = _idToObject.get(key);

		if (object != null)
			return LOADED_OBJECT_FILTER.passes(object);

		return false;
	}

	public boolean containsValue(Object value)
	{
		return _idToObject.containsValue(value);
	}

	public Set<Map.Entry<String, MDFObject>> entrySet()
	{
		return new EntrySet();
	}

	/**
	 * Loads a single proxy and returns nothing, so callers re-read the inner map to see what the
	 * load stored there.
	 */
	private void resolveProxy(MDFObjectProxy proxy)
	{
		if (!canResolveProxy())
			return;

		  _mdfOutermostPackageImpl .getDB().loadMDFObjectProxies(null, Collections.singletonList(proxy).toArray(new MDFObjectProxy[0]));
	}

	/**
	 * True only for a resolving map whose database has a dynamic load service that is not
	 * currently disabled.
	 */
	private boolean canResolveProxy()
	{
		if (!_resolveProxies)
			return false;

		IDynamicLoadService dynamicLoadService =   _mdfOutermostPackageImpl .getDB().getDynamicLoadService();

		if (dynamicLoadService == null)
			return false;

		return !dynamicLoadService.isDynamicLoadCurrentlyDisabled(null);
	}



	/**
	 * For a key holding a proxy, the proxy is loaded and the key is read again; a proxy that stays
	 * unresolved, or that cannot be loaded now, yields null, just like an absent key.
	 */
	public MDFObject get(Object key)
	{
		if (_detached)
			throw new MDFRuntimeException("Map is already detached");

		Object object = _idToObject.get(key);

		if (object instanceof MDFObject)
			return (MDFObject)object;

		if (object instanceof MDFObjectProxy)
		{
			resolveProxy((MDFObjectProxy)object);

			object = _idToObject.get(key);

			if (object instanceof MDFObject)
				return (MDFObject)object;

		}

		return null;
	}

	public boolean isEmpty()
	{
		// The loaded view is empty unless some value passes the filter; the scan stops at the
		// first one.
		if (!_resolveProxies)
		{
			for (Map.Entry<String,Object> entry : _idToObject.entrySet())
			{
				if (LOADED_OBJECT_FILTER.passes(entry.getValue()))
					return false;
			}

			return true;
		}

		return _idToObject.isEmpty();
	}

	public Set<String> keySet()
	{
		if (!_resolveProxies)
			return getLoadedKeySet();

		return _idToObject.keySet();
	}

	/**
	 * Filters the inner key set lazily; each key test looks up its value in the inner map.
	 */
	private Set<String> getLoadedKeySet()
	{
		return new FilteredSet<String,String>(String.class , String.class , _idToObject.keySet(), new ICollectionFilter()
            {
				public boolean passes(Object value)
				{
					return LOADED_OBJECT_FILTER.passes(_idToObject.get(value));
				}

				public void detachModelReferences()
				{
				}
			});
	}

	/**
	 * Counting cases: a new key adds one to both counts; replacing a proxy adds one to the loaded
	 * count and returns null; replacing an MDFObject leaves the counts alone and returns the old
	 * object.
	 */
	public MDFObject put(String key, MDFObject value)
	{
		Object originalValue = _idToObject.put(key, value);

		if (originalValue == null)
		{
			_allObjectsCount++;
			_loadedObjectsCount++;
		}
		else
		{
			if (originalValue instanceof MDFObject)
				return (MDFObject)originalValue;

			_loadedObjectsCount++;
		}

		return null;
	}
	/**
	 * Runs with authority management disabled. A new id adds one to the all count, and also to the
	 * loaded count if the proxy is itself an MDFObject. For an existing id, a no-read-access proxy
	 * is checked before a general proxy, and either one takes one off the loaded count when it
	 * replaces an MDFObject. An existing id with any other value stores nothing and returns null.
	 */
	public Object put(final String id, final AbstractMDFObjectProxy proxy)
	{
		return   _mdfOutermostPackageImpl.runAuthorityManagementDisabled(new ICallable<Object,RuntimeException>()
		{
			public Object call() throws RuntimeException
			{
				final Object originalValue;

				if (!_idToObject.containsKey(id))
				{
					_allObjectsCount++;

					if (proxy instanceof MDFObject)
						_loadedObjectsCount++;

					originalValue = _idToObject.put(id,proxy);

				}
				else if (proxy instanceof MDFNoReadAccessProxy)
				{
					if (_idToObject.get(id) instanceof MDFObject)
						_loadedObjectsCount--;

					originalValue = _idToObject.put(id, proxy);
				}
				else if (proxy instanceof MDFObjectProxy)
				{
					originalValue = _idToObject.put(id,proxy);

					if (originalValue instanceof MDFObject)
						_loadedObjectsCount--;


				}
				else originalValue = null;

				return originalValue;
			}
		});
	}


	public void putAll(Map<? extends String, ? extends MDFObject> t)
	{
		for (Map.Entry<? extends String, ? extends MDFObject> entry : t.entrySet())
			put(entry.getKey(), entry.getValue());
	}

	/**
	 * Any removed value takes one off the all count; a removed MDFObject also takes one off the
	 * loaded count.
	 */
	public MDFObject remove(Object key)
	{
		Object object = _idToObject.remove(key);

		if (object instanceof MDFObject)
		{
			_allObjectsCount--;
			_loadedObjectsCount--;

			return (MDFObject)object;
		}

		if (object != null)
			_allObjectsCount--;

		return null;
	}

	/**
	 * A resolving map counts proxies as well; the loaded view walks all values to count only
	 * MDFObjects.
	 */
	public int size()
	{
		if (_resolveProxies)
			return _idToObject.size();


		return values().size();
	}

	/**
	 * Values are filtered, not resolved, so proxies are left out of both kinds of instance.
	 */
	public Collection<MDFObject> values()
	{
		return new FilteredCollection<MDFObject, Object>(MDFObject.class, Object.class, _idToObject.values(), LOADED_OBJECT_FILTER);
	}

	void detachModelReferences()
	{
		if (_idToObject != null)
		{
			// The cast relies on the constructor always wrapping the inner map in a
			// TimeSliceSensitiveMap.
			Map wrapped = (Map)((TimeSliceSensitiveMap)_idToObject).getWrappedCollection();

			if (wrapped instanceof DetachableMap)
				((DetachableMap)wrapped).detachModelReferences();
		}

		  _mdfOutermostPackageImpl  = null;
		  _idToObject = null;
		_loadedObjectsCount = _allObjectsCount = 0;
		_detached = true;
	}

	public long getLoadedObjectsCount()
	{
		return _loadedObjectsCount;
	}

	public long getAllObjectsCount()
	{
		return _allObjectsCount;
	}

	/**
	 * Iteration yields only loaded or resolved entries, while size reports every inner entry,
	 * proxies included.
	 */
	final class EntrySet extends AbstractSet<Map.Entry<String, MDFObject>> implements IEstimatedSizeCollection
	{
		public Iterator<Map.Entry<String, MDFObject>> iterator()
		{
			return new LoadedEntryIterator(_idToObject.entrySet().iterator());
		}

		public boolean contains(Object o)
		{
			if (!(o instanceof Map.Entry))
				return false;

			// Compared against the raw inner entries, so an entry whose value is a proxy can
			// match.
			return _idToObject.entrySet().contains(o);
		}

		public boolean remove(Object o)
		{
			return _idToObject.entrySet().remove(o);
		}

		public int size()
		{
			return  _idToObject.size();
		}

		public void clear()
		{
			ResolvingProxyMap.this.clear();
		}

		public int getEstimatedSize()
		{
			if (_idToObject instanceof IEstimatedSizeCollection)
				((IEstimatedSizeCollection)_idToObject).getEstimatedSize();

			return  _idToObject.size();
		}
	}

	/**
	 * Prefers the inner map's own estimate and otherwise falls back to its exact size.
	 */
	public int getEstimatedSize()
	{
		if (_idToObject instanceof IEstimatedSizeCollection)
			return ((IEstimatedSizeCollection)_idToObject).getEstimatedSize();

		return _idToObject.size();
	}

}
