/*
 * Presents a raw id-to-object map as a map of MDFObject. The raw values may be loaded MDFObject
 * instances or not-yet-loaded proxies. Reads such as get and entry iteration load a proxy through
 * the outermost package's database, then read the raw map again, since loading is expected to
 * replace the proxy there. Loading happens only when resolution is enabled and a dynamic load
 * service is present and not disabled. When resolution is off, key, size and emptiness queries
 * count only entries already holding an MDFObject. The put, remove and clear methods keep running
 * counts of all and loaded entries, plus the integer ids of entries holding a no-read-access
 * proxy.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.dblayer.StrategyHint;
import vellavex.utilities.collections.IEstimatedSize;
import vellavex.utilities.collections.IEstimatedSizeMap;
import vellavex.utilities.collections.IntCollection;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.FilteredCollection;
import com.elredor.generalStore.utilities.FilteredSet;
import com.elredor.generalStore.utilities.ICollectionFilter;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.outermost.MDFObjectMap;

public class ResolvingProxyMap implements Map<String, MDFObject>, IEstimatedSize
{
	/**
	 * Mutable pair handed out by the entry iterator; setValue changes only this pair's field, not
	 * the backing raw map.
	 */
	static class Entry implements Map.Entry<String, MDFObject>
	{
		private String _key;
		private MDFObject _value;

		public Entry(String key, MDFObject value)
		{
			_key = key;
			_value = value;
		}

		@Override
		public String getKey()
		{
			return _key;
		}

		@Override
		public MDFObject getValue()
		{
			return _value;
		}

		@Override
		public MDFObject setValue(MDFObject value)
		{
			MDFObject old = _value;
			_value = value;
			return old;
		}
	}

	/**
	 * Set from the constructor's supportsInterModelReferences flag; when false, no proxy is ever
	 * loaded and lookups see only objects that are already loaded.
	 */
	private final boolean _resolveProxies;
	/**
	 * Accepts only loaded objects, so values() hides proxies; detachModelReferences has nothing to
	 * release.
	 */
	private static final ICollectionFilter LOADED_OBJECT_FILTER = new ICollectionFilter()
	{
		@Override
		public boolean passes(Object value)
		{
			return value instanceof MDFObject;
		}

		@Override
		public void detachModelReferences()
		{
		}
	};

	/**
	 * Walks the raw entries and yields only those whose value is, or becomes after loading, an
	 * MDFObject. hasNext looks ahead and parks the entry it finds in _next, so that next can hand
	 * it out without scanning again.
	 */
	private class EntryIterator implements Iterator<Map.Entry<String, MDFObject>>
	{

		private final Iterator<java.util.Map.Entry<String, Object>> _innerIterator;
		private java.util.Map.Entry<String, Object> _next = null;

		public EntryIterator(Iterator<java.util.Map.Entry<String, Object>> iterator)
		{
			_innerIterator = iterator;
		}

		@Override
		public boolean hasNext()
		{
			// An entry parked by an earlier hasNext is checked first; if it is still a proxy, it
			// is loaded again before the scan moves on.
			if (_next != null)
			{
				if (_next.getValue() instanceof MDFObject)
					return true;
				else if (_next.getValue() instanceof MDFObjectProxy && canResolveProxy())
				{
					resolveProxy((MDFObjectProxy) _next.getValue());
					Object obj = _idToObject.get(_next.getKey());
					if (obj instanceof MDFObject)
						return true;
				}
			}
			while (_innerIterator.hasNext())
			{
				java.util.Map.Entry<String, Object> next = _innerIterator.next();
				// A proxy is loaded and its key is looked up again in the raw map; if loading left
				// something other than an MDFObject there, the entry is skipped.
				if (next.getValue() instanceof MDFObjectProxy)
				{
					resolveProxy((MDFObjectProxy) next.getValue());
					Object obj = _idToObject.get(next.getKey());
					if (obj instanceof MDFObject)
					{
						// A fresh pair carries the loaded object read back from the raw map,
						// rather than the proxy seen in the inner entry.
						_next = new java.util.AbstractMap.SimpleEntry<String, Object>(next.getKey(), obj);
						return true;
					}
				}
				else if (next.getValue() instanceof MDFObject)
				{
					_next = next;
					return true;
				}
			}
			return false;
		}

		@Override
		public Entry next()
		{
			// Uses the entry parked by hasNext, if any, and clears it so it is returned only once;
			// without a prior hasNext it scans the same way hasNext does.
			if (_next != null)
			{
				java.util.Map.Entry<String, Object> next = _next;
				_next = null;
				if (next.getValue() instanceof MDFObject)
				{
					return new Entry(next.getKey(), (MDFObject) next.getValue());
				}
				else if (next.getValue() instanceof MDFObjectProxy && canResolveProxy())
				{
					resolveProxy((MDFObjectProxy) next.getValue());
					Object obj = _idToObject.get(next.getKey());
					if (obj instanceof MDFObject)
						return new Entry(next.getKey(), (MDFObject) obj);
				}
			}
			while (_innerIterator.hasNext())
			{
				java.util.Map.Entry<String, Object> next = _innerIterator.next();
				if (next.getValue() instanceof MDFObjectProxy)
				{
					resolveProxy((MDFObjectProxy) next.getValue());
					Object obj = _idToObject.get(next.getKey());
					if (obj instanceof MDFObject)
						return new Entry(next.getKey(), (MDFObject) obj);
				}
				else if (next.getValue() instanceof MDFObject)
				{
					return new Entry(next.getKey(), (MDFObject) next.getValue());
				}
			}
			return null;
		}

		@Override
		public void remove()
		{
			_innerIterator.remove();
		}

	}

	private MDFOutermostPackageImpl _mdfOutermostPackageImpl;

	/**
	 * Backing map from id string to either an MDFObject or a proxy; it becomes null after
	 * detachModelReferences.
	 */
	private IEstimatedSizeMap<String, Object> _idToObject;

	/**
	 * Counts of entries of every kind and of loaded MDFObject entries. They are kept up to date by
	 * put, remove, clear and detach rather than by scanning the map.
	 */
	private long _allObjectsCount = 0;
	private long _loadedObjectsCount = 0;
	private boolean _detached = false;

	private MDFObjectMap.EMDFObjectMapType _mapType;

	/**
	 * Keys already tried by resolveByKey while the whole scope is being force-loaded. A key stays
	 * here until a load makes it appear in the raw map, so a key that fails to load is not
	 * requested twice.
	 */
	private Set<String> _blackList = new HashSet<String>();
	
	/**
	 * Integer ids of entries currently holding a no-read-access proxy. Keys are parsed with
	 * Integer.parseInt, so they must be decimal numbers or a NumberFormatException is thrown.
	 */
	private final IntCollection _invisibleObjectIds = new IntCollection();

	/**
	 * The raw map is kept as given, not copied, so changes made through getInnerMap and through
	 * this map are seen by both.
	 */
	public ResolvingProxyMap(MDFOutermostPackageImpl mdfOutermostPackageImpl, IEstimatedSizeMap<String, Object> rawIdToObject, boolean supportsInterModelReferences, MDFObjectMap.EMDFObjectMapType type)
	{
		_mdfOutermostPackageImpl = mdfOutermostPackageImpl;
		_resolveProxies = supportsInterModelReferences;
		_idToObject = rawIdToObject;
		_mapType = type;
	}

	public Map<String, Object> getInnerMap()
	{
		return _idToObject;
	}

	@Override
	public void clear()
	{
		_idToObject.clear();
		_allObjectsCount = 0;
		_loadedObjectsCount = 0;
	}

	@Override
	public boolean containsKey(Object key)
	{
		// With resolution on, a key mapped to a proxy counts as present, since get can load it;
		// with resolution off, only a key already mapped to an MDFObject counts.
		if (_resolveProxies)
			return _idToObject.containsKey(key);
		else
		{
			Object obj = _idToObject.get(key);
			if (obj != null)
				return obj instanceof MDFObject;
			return false;
		}
	}

	@Override
	public boolean containsValue(Object value)
	{
		return _idToObject.containsValue(value);
	}

	@Override
	public Set<Map.Entry<String, MDFObject>> entrySet()
	{
		return new ResolvingEntrySet();
	}

	/**
	 * Live view over the raw map. Iteration yields resolved entries, but contains, remove and size
	 * work on raw entries, proxies included.
	 */
	private final class ResolvingEntrySet extends AbstractSet<Map.Entry<String, MDFObject>> implements IEstimatedSize
	{

		@Override
		public Iterator<Map.Entry<String, MDFObject>> iterator()
		{
			return new EntryIterator(_idToObject.entrySet().iterator());
		}

		@Override
		public boolean contains(Object o)
		{
			if (!(o instanceof Map.Entry))
				return false;
			return _idToObject.entrySet().contains(o);
		}

		@Override
		public boolean remove(Object o)
		{
			return _idToObject.entrySet().remove(o);
		}

		@Override
		public int size()
		{
			return _idToObject.size();
		}

		@Override
		public void clear()
		{
			ResolvingProxyMap.this.clear();
		}

		@SuppressWarnings("hiding")
		@Override
		public int getEstimatedSize()
		{
			return _idToObject.getEstimatedSize();
		}
	}

	public void resolveByKey(String key)
	{
		// Set.add returns false for a key already tried, so during a force-load of the entire
		// scope each key is requested at most once until it loads.
		if (StrategyHint.isForceLoadEntireScope() && !_blackList.add(key))
		{
			return;
		}

		if (!canResolveProxy())
		{
			return;
		}

		// Loads by UUID through the dynamic load service instead of through a proxy, so this also
		// works for a key that has no raw entry yet.
		_mdfOutermostPackageImpl.getDB().getDynamicLoadService().loadObjectsByUUIDs(null, Collections.singleton(key), new NullProgressMonitor());

		// Success is judged by the key now being present in the raw map; only then may the key be
		// requested again.
		if (_idToObject.containsKey(key))
		{
			_blackList.remove(key);
		}
	}

	private void resolveProxy(MDFObjectProxy mdfProxy)
	{
		if (!canResolveProxy())
			return;
		_mdfOutermostPackageImpl.getDB().loadMDFObjectProxies(null, new MDFObjectProxy[] { mdfProxy });
	}

	/**
	 * Checked before every load, because the service may be absent or switched off at that moment,
	 * in which case proxies stay unloaded.
	 */
	private boolean canResolveProxy()
	{
		if (!_resolveProxies)
			return false;

		IDynamicLoadService dynamicLoadService = null;
		dynamicLoadService = _mdfOutermostPackageImpl.getDB().getDynamicLoadService();
		if (dynamicLoadService == null)
		{
			return false;
		}
		if (dynamicLoadService.isDynamicLoadCurrentlyDisabled(null))
			return false;
		return true;
	}

	@Override
	public MDFObject get(Object key)
	{
		// After detach the raw map is null, so the call fails with MDFRuntimeException instead of
		// reaching it.
		if (_detached)
			throw new MDFRuntimeException("Map is already detached");
		Object obj = _idToObject.get(key);
		if (obj instanceof MDFObject)
			return (MDFObject) obj;
		if (obj instanceof MDFObjectProxy)
		{
			// Loading is expected to replace the proxy in the raw map, so the key is read again;
			// if the value is still not an MDFObject, null is returned, just as for an absent key.
			resolveProxy((MDFObjectProxy) obj);
			obj = _idToObject.get(key);
			if (obj instanceof MDFObject)
				return (MDFObject) obj;
		}
		return null;
	}

	@Override
	public boolean isEmpty()
	{
		// Without resolution, proxies do not count, so the map is empty unless some value is
		// already an MDFObject; this may scan every entry.
		if (!_resolveProxies)
		{
			Iterator<java.util.Map.Entry<String, Object>> iterator = _idToObject.entrySet().iterator();
			while (iterator.hasNext())
			{
				java.util.Map.Entry<String, Object> next = iterator.next();
				if (next.getValue() instanceof MDFObject)
					return false;
			}
			return true;
		}
		else
			return _idToObject.isEmpty();
	}

	@Override
	public Set<String> keySet()
	{
		// Without resolution the key set is a filtered view that keeps a key only when its raw
		// value is an MDFObject.
		if (!_resolveProxies)
			return getLoadedKeySet();
		return _idToObject.keySet();
	}

	private Set<String> getLoadedKeySet()
	{
		return new FilteredSet<String, String>(String.class, String.class, _idToObject.keySet(), new ICollectionFilter()
		{

			@Override
			public void detachModelReferences()
			{
			}

			@Override
			public boolean passes(Object value)
			{
				return _idToObject.get(value) instanceof MDFObject;
			}
		});
	}

	@Override
	public MDFObject put(String key, MDFObject value)
	{
		// The counters depend on what the key held before. Nothing there adds one to both counts.
		// An MDFObject changes neither count and is returned. A proxy adds one loaded object and,
		// for a no-read-access proxy, removes its id from the invisible set. For example,
		// replacing a proxy under key "42" raises the loaded count by one and returns null.
		Object prevVal = _idToObject.put(key, value);
		if (prevVal == null)
		{
			_allObjectsCount++;
			_loadedObjectsCount++;
		}
		else if (prevVal instanceof MDFObject)
			return (MDFObject) prevVal;
		else
		{
			//proxy - wasn't a MDFObject
			if (prevVal instanceof MDFNoReadAccessProxy) {
				_invisibleObjectIds.remove(Integer.parseInt(key));
			}
			
			_loadedObjectsCount++;
		}
		return null;
	}

	public Object put(String key, AbstractMDFObjectProxy proxy)
	{
		// Runs with authority management disabled, and try-with-resources closes that scope even
		// on an exception. A no-read-access proxy's id is recorded before anything else.
		try (MDFAutoCloseable authorityDisabled = _mdfOutermostPackageImpl.execWithAuthorityManagementDisabled())
		{
			if (proxy instanceof MDFNoReadAccessProxy)
			{
				_invisibleObjectIds.add(Integer.parseInt(key));
			}
			if (!_idToObject.containsKey(key))
			{
				++_allObjectsCount;
				// A proxy type that is also an MDFObject counts as loaded.
				if (proxy instanceof MDFObject)
					++_loadedObjectsCount;
				return _idToObject.put(key, proxy);

			}
			
			else {
			// An existing key is replaced only by a no-read-access proxy or an MDFObjectProxy; any
			// other proxy type leaves the entry as it is and yields null.
			if (proxy instanceof MDFNoReadAccessProxy)
			{
				if (_idToObject.get(key) instanceof MDFObject)
					--_loadedObjectsCount;
				return _idToObject.put(key, proxy);
			}
			else if (proxy instanceof MDFObjectProxy)
			{
				
				Object prevVal = _idToObject.put(key, proxy);
				if (prevVal instanceof MDFObject)
					--_loadedObjectsCount;
				if (prevVal instanceof MDFNoReadAccessProxy) {
					_invisibleObjectIds.remove(Integer.parseInt(key));
				}
				
				return prevVal;
				
			}
			}
			return null;
		}
	}

	@Override
	public void putAll(Map<? extends String, ? extends MDFObject> m)
	{
		// Each entry goes through put so the counters stay in step.
		for (Map.Entry<? extends String, ? extends MDFObject> entry : m.entrySet())
			put(entry.getKey(), entry.getValue());
	}

	@Override
	public MDFObject remove(Object key)
	{
		// Removing an MDFObject lowers both counts. Removing a proxy lowers only the all count
		// and, for a no-read-access proxy, drops its id, which is parsed from the proxy's xmiid
		// rather than from the key.
		Object obj = _idToObject.remove(key);
		if (obj instanceof MDFObject)
		{
			_allObjectsCount--;
			_loadedObjectsCount--;
			return (MDFObject) obj;
		}
		else if (obj != null)
		{
			//proxy
			if (obj instanceof MDFNoReadAccessProxy) {
				_invisibleObjectIds.remove(Integer.parseInt(((MDFNoReadAccessProxy)obj).getXmiid()));
			}
			
			_allObjectsCount--;
		}
		return null;
	}
	
	public IntCollection getInvisibleObjectIds() {
		// Returns a copy, so callers cannot change the tracked ids.
		return this._invisibleObjectIds.copy();
	}

	@Override
	public int size()
	{
		// Without resolution, size counts only loaded values by walking the filtered values view.
		if (_resolveProxies)
			return _idToObject.size();
		return values().size();
	}

	@Override
	public Collection<MDFObject> values()
	{
		// Live filtered view that skips proxies; accessing it does not load them.
		return new FilteredCollection<MDFObject, Object>(MDFObject.class, Object.class, _idToObject.values(), LOADED_OBJECT_FILTER);
	}

	public void detachModelReferences()
	{
		// After this, get throws MDFRuntimeException and other calls that use the raw map fail
		// with NullPointerException.
		_idToObject = null;
		_mdfOutermostPackageImpl = null;
		_allObjectsCount = 0;
		_loadedObjectsCount = 0;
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

	@SuppressWarnings("hiding")
	@Override
	public int getEstimatedSize()
	{
		return _idToObject.getEstimatedSize();
	}
}
