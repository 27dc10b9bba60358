package vellavex.utilities.uuid;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Pool of UUID strings: equal UUIDs of many objects share one string instance. Entries go when
 * no object holds the string any more.
 */
public final class UUIDPool
{
	/**
	 * Keys are weak in a WeakHashMap. The value is a WeakReference too, because a strong value
	 * equal to its key would keep the key reachable, and the entry would never be removed.
	 */
	private static final Map<String, WeakReference<String>> POOL = new WeakHashMap<String, WeakReference<String>>();

	private UUIDPool()
	{
	}

	/**
	 * @return the pooled instance equal to the given UUID (the given one if it is new); null for
	 *         null
	 */
	public static String add(String uuid)
	{
		if (uuid == null)
		{
			return null;
		}
		// WeakHashMap is not thread-safe. The get and put must also act as one step, so that two
		// threads never pool different instances.
		synchronized (POOL)
		{
			WeakReference<String> ref = POOL.get(uuid);
			// The reference can be cleared while its entry is still in the map; the given string
			// then takes its place.
			String pooled = ref != null ? ref.get() : null;
			if (pooled == null)
			{
				POOL.put(uuid, new WeakReference<String>(uuid));
				pooled = uuid;
			}
			return pooled;
		}
	}
}
