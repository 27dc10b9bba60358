/*
 * Memoizes three MDFScopeUtil scope predicates per object, but only while a window opened by
 * execWithScopeCacheEnabled is open; otherwise every call goes straight to MDFScopeUtil. Entries
 * are keyed only by the object's UUID, and each predicate is computed at most once per entry until
 * the window closes and the map is replaced.
 */
package vellavex.mdf.scope;

import java.util.HashMap;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Scope Cache. This structure is used to cache "scope-functions" (e.g.,
 * isInScope()) on element level. Avoid accessing this array with
 * {@link MDFObject}s from other outermost-packages.
 * 
 *
 */
public class MDFScopeCache {
	
	/**
	 * A null field means that predicate has not been computed for the object yet.
	 */
	class ScopeCacheEntry {
		private Boolean inScope;
		private Boolean inScopeBoundary;
		private Boolean outOfScopeNavigable;
		
		private ScopeCacheEntry() {
			inScope = null;
			inScopeBoundary = null;
			outOfScopeNavigable = null;
		}
	}
	
	/*
	 * The scope cache is only enabled while the returned closeable is open;
	 * closing it disables and clears the cache.
	 */
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithScopeCacheEnabled() {
		// The initializer enables caching as soon as this method is called, not when a try block
		// starts; close disables it and drops all entries by swapping in a new map.
		return new MDFOutermostPackageImpl.MDFAutoCloseable() {
			{
				scopeCacheEnabled = true;
			}
			@Override
			public void close() {
				scopeCacheEnabled = false;
				entries = new HashMap<>();
			}
		};
	}

	private HashMap<String, ScopeCacheEntry> entries = new HashMap<>();
	private boolean scopeCacheEnabled = false;
	
	public boolean isInScope(MDFObject object, Set<String> rootXmiids) {
		if (!scopeCacheEnabled)
			return MDFScopeUtil.isInScope(object, rootXmiids);
		
		ScopeCacheEntry entry = getEntry(object);
		// The cached answer is returned whatever rootXmiids is passed now, so calls within one
		// window should use the same root set.
		if (entry.inScope != null) {
			return entry.inScope;
		}
		
		entry.inScope = MDFScopeUtil.isInScope(object, rootXmiids);
		
		return entry.inScope;
	}
	
	public boolean isInScopeBoundary(MDFObject object, Set<String> rootXmiids) {
		if (!scopeCacheEnabled)
			return MDFScopeUtil.isInScopeBoundary(object, rootXmiids);
		
		ScopeCacheEntry entry = getEntry(object);
		if (entry.inScopeBoundary != null) {
			return entry.inScopeBoundary;
		}
		
		entry.inScopeBoundary = MDFScopeUtil.isInScopeBoundary(object, rootXmiids);
		
		return entry.inScopeBoundary;
	}
	
	public boolean isOutOfScopeNavigable(MDFObject object, Set<String> rootXmiids) {
		if (!scopeCacheEnabled)
			return MDFScopeUtil.isOutOfScopeNavigable(object, rootXmiids);
		
		ScopeCacheEntry entry = getEntry(object);
		if (entry.outOfScopeNavigable != null) {
			return entry.outOfScopeNavigable;
		}
		
		entry.outOfScopeNavigable = MDFScopeUtil.isOutOfScopeNavigable(object, rootXmiids);
		
		return entry.outOfScopeNavigable;
	}
	
	/**
	 * Creates and stores an empty entry on the first lookup of a UUID.
	 */
	private ScopeCacheEntry getEntry(MDFObject object) {
		String objUUID = object.getUUID();
		ScopeCacheEntry entry = entries.get(objUUID);
		if (entry == null) {
			entry = new ScopeCacheEntry();
			entries.put(object.getUUID(), entry);
			
		}
		return entry;
	}

}
