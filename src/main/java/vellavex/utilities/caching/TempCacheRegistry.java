package vellavex.utilities.caching;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches that live only for the span of one operation (e.g. reading an XMI file), registered under
 * a name so that code deep inside the operation can find them.
 */
public final class TempCacheRegistry
{
	private static final TempCacheRegistry INSTANCE = new TempCacheRegistry();

	/**
	 * One map for all threads and operations: a name is global, and a cache stays until
	 * removeCache is called for it.
	 */
	private final Map<String, Object> _caches = new ConcurrentHashMap<>();

	private TempCacheRegistry()
	{
	}

	public static TempCacheRegistry getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Creates a cache of the given class (with its no-argument constructor) under the name, unless
	 * one is registered already.
	 */
	public void registerCache(final String name, final Class<?> cacheClass)
	{
		// Creation runs at most once per name, even when threads race. If a cache exists, the
		// given class is ignored. A failed creation registers nothing.
		_caches.computeIfAbsent(name, key -> {
			try
			{
				return cacheClass.getDeclaredConstructor().newInstance();
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalArgumentException("cannot create cache " + name + " of " + cacheClass, e);
			}
		});
	}

	/**
	 * @return the cache registered under the name, or <code>null</code> if there is none
	 */
	public Object getCache(final String name)
	{
		// Callers cast to the class they registered under the name.
		return _caches.get(name);
	}

	public void removeCache(final String name)
	{
		_caches.remove(name);
	}
}
