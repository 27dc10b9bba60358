/*
 * Keeps model objects keyed by string id in one time-slice map whose raw values are either loaded
 * MDFObject instances or proxies, and exposes that map through layered views. The constructor
 * wraps the backing map in a TimeSliceSensitiveMap, then builds two ResolvingProxyMap views over
 * that same map, which differ only in the boolean flag, and puts each behind an access-filtering
 * FilteredResolvingProxyMap. Every java.util.Map method delegates to the first filtered view, and
 * the second is handed out read-only by getLoadedMap. The proxy and unfiltered methods bypass the
 * filter by using the unfiltered resolving map or the shared raw map directly.
 */
package ru.jallezo.mdf.impl.outermost;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.IEstimatedSizeMap;
import vellavex.utilities.collections.IntCollection;
import vellavex.utilities.collections.UnmodifableMap;

import com.elredor.generalStore.utilities.ICollectionFilter;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.ResolvingProxyMap;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

@SuppressWarnings({"SuspiciousMethodCalls", "UseOfObsoleteCollectionType", "MethodReturnAlwaysConstant"})
@Deprecated
public class MDFObjectMap implements IEstimatedSizeMap<String, MDFObject>
{
	// createTimesliceHashMap never sizes a backing map below this value, and the default provider
	// passes it as the requested size.
	public static final int INITIAL_CAPACITY = 1024;
	public static enum EMDFObjectMapType
	{
		UUID,
		XMID
	}
	
	public interface ITimeSliceMapProvider
	{
		public Map<String, Object> createTimesliceMap(IInternalMDFOutermostPackage outermostPackage, final EMDFObjectMapType mapType, final int initialCapacity);
	}
	
	// The constructor reads this mutable static on each call, so replacing it affects only maps
	// built afterwards; the default lambda sizes from INITIAL_CAPACITY and does not use mapType or
	// initialCapacity.
	public static ITimeSliceMapProvider _timesliceMapProvider = (outermostPackage, mapType, initialCapacity) -> MDFObjectMap.createTimesliceHashMap(outermostPackage, MDFObjectMap.INITIAL_CAPACITY);
	private final FilteredResolvingProxyMap _filteredMap;
	private final ResolvingProxyMap _resolvingProxyMap;
	private final ICollectionFilter _accessFilter;
	private final MDFOutermostPackageImpl _outermostPackage;
	// Shared raw store under every view; values may be MDFObject or AbstractMDFObjectProxy, which
	// is why the unfiltered accessors type-check each value.
	private final TimeSliceSensitiveMap<String, Object> _timeSliceSensitive;
	private final UnmodifableMap<String, MDFObject> _loadedMap;
	
	private static TimeSliceHashMap<String, Object> createTimesliceHashMap(IInternalMDFOutermostPackage outermostPackage, int initialCapacity)
	{
		// Capacity is clamped from below: a request of 500 yields 1024, while 4096 stays 4096; the
		// load factor is 0.75.
		return new TimeSliceHashMap<String, Object>(outermostPackage, String.class, Object.class, Math.max(MDFObjectMap.INITIAL_CAPACITY, initialCapacity), 0.75f);
	}
	
	public MDFObjectMap(final MDFOutermostPackageImpl outermostPackage, final ICollectionFilter accessFilter, final EMDFObjectMapType mapType)
	{
		this(outermostPackage, accessFilter, mapType, MDFObjectMap.INITIAL_CAPACITY);
	}

	public MDFObjectMap(MDFOutermostPackageImpl outermostPackage, ICollectionFilter accessFilter, final EMDFObjectMapType mapType, int initialCapacity)
	{
		this._outermostPackage = outermostPackage;
		this._accessFilter = accessFilter;

		Map<String, Object> timesliceHashMap = _timesliceMapProvider.createTimesliceMap(outermostPackage, mapType, initialCapacity);
		this._timeSliceSensitive = new TimeSliceSensitiveMap<String, Object>(outermostPackage, timesliceHashMap);

		this._resolvingProxyMap = new ResolvingProxyMap(outermostPackage, _timeSliceSensitive, true, mapType);
		this._filteredMap = new FilteredResolvingProxyMap(_accessFilter, _resolvingProxyMap);

		// This is a second resolving view over the same _timeSliceSensitive, built with the flag
		// false and wrapped in UnmodifableMap for getLoadedMap, so it still passes through
		// _accessFilter.
		final var loadedResolvingProxyMap = new ResolvingProxyMap(_outermostPackage, _timeSliceSensitive, false, mapType);
		final var loadedFiltered = new FilteredResolvingProxyMap(_accessFilter, loadedResolvingProxyMap);
		this._loadedMap = new UnmodifableMap<String, MDFObject>(loadedFiltered);
	}

	@Override
	public int size()
	{
		return _filteredMap.size();
	}

	@Override
	public boolean isEmpty()
	{
		return _filteredMap.isEmpty();
	}

	@Override
	public boolean containsKey(Object key)
	{
		return _filteredMap.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value)
	{
		return _filteredMap.containsValue(value);
	}

	@Override
	public MDFObject get(Object key)
	{
		return _filteredMap.get(key);
	}

	// Writes also pass through the access filter; putProxy stores a proxy without it.
	@Override
	public MDFObject put(String key, MDFObject value)
	{
		return _filteredMap.put(key, value);
	}

	@Override
	public MDFObject remove(Object key)
	{
		return _filteredMap.remove(key);
	}

	@Override
	public void putAll(Map<? extends String, ? extends MDFObject> m)
	{
		_filteredMap.putAll(m);
	}

	@Override
	public void clear()
	{
		_filteredMap.clear();
	}

	public Set<String> keySet()
	{
		return _filteredMap.keySet();
	}

	public Collection<MDFObject> values()
	{
		return _filteredMap.values();
	}

	public Set<Entry<String, MDFObject>> entrySet()
	{
		return _filteredMap.entrySet();
	}

	@Override
	public int getEstimatedSize()
	{
		return _filteredMap.getEstimatedSize();
	}

	// Resolution runs on the unfiltered resolving map, so the access filter is not consulted.
	public void resolveByKey(final String key)
	{
		_resolvingProxyMap.resolveByKey(key);
	}
	
	public void putProxy(String key, AbstractMDFObjectProxy proxy)
	{
		_resolvingProxyMap.put(key, proxy);
	}

	public UnmodifableMap<String, MDFObject> getLoadedMap()
	{
		return _loadedMap;
	}

	public long getLoadedObjectsCount()
	{
		return _resolvingProxyMap.getLoadedObjectsCount();
	}
	
	public long getAllObjectsCount()
	{
		return _resolvingProxyMap.getAllObjectsCount();
	}

	public void detachModelReferences()
	{
		_filteredMap.detachModelReferences();
	}
	
	// The lookup goes through the read-only flag-false view, so the access filter still applies
	// here.
	public MDFObject getLoaded(String key)
	{
		return getLoadedMap().get(key);
	}
	
	// Removes only when the raw value is a loaded MDFObject, so a proxy or an absent key leaves
	// the map unchanged; removal uses the unfiltered resolving map and skips the access filter.
	public void removeIgnoreFilter(String key)
	{
		if (_timeSliceSensitive.get(key) instanceof MDFObject)
		{
			_resolvingProxyMap.remove(key);
		}
	}

	public Collection<Object> getUnfilteredElements()
	{
		return _timeSliceSensitive.values();
	}
	
	// This is a lazy stream over the live entry set, and only keys whose raw value is an MDFObject
	// pass, so proxied keys are dropped.
	public Stream<String> getUnfilteredLoadedKeys()
	{
		final var set = _timeSliceSensitive.entrySet();
		return set.stream().
			filter(e -> e.getValue() instanceof MDFObject).map(Entry::getKey);
	}
	
	// Returns null both for an absent key and for a key that holds a loaded MDFObject.
	public AbstractMDFObjectProxy getProxy(String key)
	{
		Object res = _timeSliceSensitive.get(key);
		if (res instanceof AbstractMDFObjectProxy)
		{
			return (AbstractMDFObjectProxy) res;
		}
		return null;
	}

	// Each call builds a new set by scanning every raw value, and equal proxies collapse into one
	// element.
	public Collection<MDFNoReadAccessProxy> getAllNoReadAccessProxies()
	{
		Collection<MDFNoReadAccessProxy> result = new HashSet<MDFNoReadAccessProxy>();

		for (Object currentArtifact : _timeSliceSensitive.values())
		{
			if (currentArtifact instanceof MDFNoReadAccessProxy)
			{
				result.add((MDFNoReadAccessProxy) currentArtifact);
			}
		}

		return result;
	}

	public IntCollection getAllNoReadAccessProxiesXmiIds()
	{
		return _resolvingProxyMap.getInvisibleObjectIds();
	}

	// Returns null unless the raw value is a proxy, so a loaded MDFObject under the key is never
	// removed here; removal goes to the resolving map's inner map.
	public AbstractMDFObjectProxy removeProxy(String key)
	{
		Object object = _timeSliceSensitive.get(key);
		if (object instanceof AbstractMDFObjectProxy)
		{
			return (AbstractMDFObjectProxy) _resolvingProxyMap.getInnerMap().remove(key);
		}
		return null;
	}

	public Object getUnfiltered(String key)
	{
		return _timeSliceSensitive.get(key);
	}
	
	public boolean containsUnfiltered(String key)
	{
		return _timeSliceSensitive.containsKey(key);
	}


}
