/*
 * Collects per-read state while a model stream is decoded: one cached proxy per id within a fixed
 * range, opposite relations to resolve for ids that already exist, invisible ids that were
 * actually referenced, and attribute and relation values whose assignment is deferred. Proxies
 * live in a fixed array guarded by an atomic flag array, so concurrent callers can create them
 * without locking. Deferred attribute values go into a queue that enlistComplete closes. Deferred
 * relation values are held per relation and owner until attachLazyFeatures resolves each proxy
 * against its owner and writes the result.
 */
package ru.jallezo.mdf.impl.modelcache.streamreader;

import vellavex.utilities.collections.IntCollection;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRamcProxy;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.modelcache.persistence.file.RamcQueue;

public class ProxyCreator
{
	/**
	 * One flag per id. It stays 0 until the first createProxy call for that id wins the
	 * compare-and-set, and then it becomes 1. Its length always equals _proxies.length.
	 */
	private final AtomicIntegerArray _proxyExists;
	private final MDFRamcProxy[] _proxies;
	private final Collection<Integer> _invisibleArtifacts;
	private final IntCollection _invisibleProxies;
	private final IntCollection _existingArtifacts;
	private final Map<Integer, Set<MDFRelationInfo>> _proxyResolvingTasks = new ConcurrentHashMap<>();
	private RamcQueue<LazyAttributeFeature> _lazyFeatureQueue = new RamcQueue<>();
	/**
	 * Keyed by relation and then by owner, so a second queue call for the same relation and owner
	 * replaces the earlier proxy.
	 */
	private final Map<MDFRelationInfo, Map<MDFObjectImpl, MDFRamcProxy>> _lazySingleRelations = new ConcurrentHashMap<>();
	private final Map<MDFRelationInfo, Map<MDFObjectImpl, MDFRamcProxy>> _lazyMultiRelations = new ConcurrentHashMap<>();

	
	public ProxyCreator()
	{
		this (0, new IntCollection(), new IntCollection());
	}

	
	public ProxyCreator(int maxArtifactId)
	{
		this (maxArtifactId, new IntCollection(), new IntCollection());
	}

	
	public ProxyCreator(int maxXmiId, IntCollection invisibleArtifacts)
	{
		this (maxXmiId, invisibleArtifacts, new IntCollection());
	}

	
	/**
	 * maxXmiId sets both array sizes, so cached ids run from 0 to maxXmiId - 1. The other
	 * constructors pass 0, which makes every non-negative id fall outside the cache.
	 */
	public ProxyCreator(int maxXmiId, Collection<Integer> invisibleArtifacts, IntCollection existingArtifacts)
	{
		_existingArtifacts = existingArtifacts;
		_proxyExists = new AtomicIntegerArray(maxXmiId);
		_proxies = new MDFRamcProxy[maxXmiId];
		_invisibleArtifacts = invisibleArtifacts;
		_invisibleProxies = new IntCollection(maxXmiId);
	}

	
	/**
	 * Example: with maxXmiId 100, id 100 is out of range, so each call builds a new proxy and two
	 * calls return different objects. Id 5 returns the stored proxy once one has been stored.
	 */
	public MDFRamcProxy getProxy(int xmiId)
	{
		//ids outside the cached range get a new, uncached proxy
		if (_proxies.length <= xmiId)
			return MDFRamcProxy.forToOneRelation(xmiId);
		
		MDFRamcProxy proxy = _proxies[xmiId];
		if (proxy == null)
			return createProxy(xmiId);
		else
			return proxy;
	}

	
	/**
	 * If two threads race on the same id, both build a proxy, but only the compare-and-set winner
	 * stores its proxy. The loser returns its own proxy, which is never stored.
	 */
	private MDFRamcProxy createProxy(int xmiId)
	{
		boolean first = _proxyExists.compareAndSet(xmiId, 0, 1);
		
		MDFRamcProxy proxy = MDFRamcProxy.forToOneRelation(xmiId);
		if (first)
			_proxies[xmiId] = proxy;
		
		return proxy;
	}
	
	

	/**
	 * Only ids found in the existing artifacts are recorded. The stored value is the opposite of
	 * the given relation, and duplicates collapse because each id maps to a set.
	 */
	public void addProxyResolvingTask(int xmiId, MDFRelationInfo relationInfo)
	{
		if (this._existingArtifacts.contains(xmiId))
		{
			Set<MDFRelationInfo> relationInfos = _proxyResolvingTasks.computeIfAbsent(xmiId, k -> ConcurrentHashMap.newKeySet());
			relationInfos.add(relationInfo.getOppositeRelationInfo());
		}
	}

	
	/**
	 * Returns the live map, not a copy.
	 */
	public Map<Integer, Set<MDFRelationInfo>> getProxyResolvingTasks()
	{
		return _proxyResolvingTasks;
	}

	
	/**
	 * Only ids listed as invisible are recorded. The add runs under the instance lock, which
	 * serializes concurrent calls to this method.
	 */
	public void createInvisibleProxyIfNecessary(int xmiId)
	{
		if (_invisibleArtifacts.contains(xmiId))
		{
			synchronized (this)
			{
				_invisibleProxies.add(xmiId);
			}
		}
	}

	
	public IntCollection getNecessaryInvisibleProxies()
	{
		return _invisibleProxies;
	}

	
	public RamcQueue<LazyAttributeFeature> getLazyAttributesQueue()
	{
		return _lazyFeatureQueue;
	}

	
	/**
	 * Calls finish on the lazy attribute queue, so it belongs after the last queueLazyAttribute
	 * call.
	 */
	public void enlistComplete()
	{
		_lazyFeatureQueue.finish();
	}

	public void queueLazyAttribute(MDFAttributeInfo attribute, MDFObject owner, Object value)
	{
		_lazyFeatureQueue.offer(new LazyAttributeFeature(attribute, owner, value));
	}

	public void queueLazySingleRelation(MDFRelationInfo relation, MDFObjectImpl owner, MDFRamcProxy value)
	{
		_lazySingleRelations.computeIfAbsent(relation, k -> new ConcurrentHashMap<>()).put(owner, value);
	}

	public void queueLazyMultiRelation(MDFRelationInfo relation, MDFObjectImpl owner, MDFRamcProxy value)
	{
		_lazyMultiRelations.computeIfAbsent(relation, k -> new ConcurrentHashMap<>()).put(owner, value);
	}

	/**
	 * One deferred attribute assignment. process hands it to the package with null as the last
	 * argument.
	 */
	static public class LazyAttributeFeature
	{
		private MDFAttributeInfo _attribute;
		private MDFObject _owner;
		private Object _value;

		private LazyAttributeFeature(MDFAttributeInfo attribute, MDFObject owner, Object value)
		{
			_attribute = attribute;
			_owner = owner;
			_value = value;
		}
		
		public void process(MDFOutermostPackageImpl outermost)
		{
			outermost.setLazyFeature(_attribute, _owner, _value, null);
		}
	}

	/**
	 * For single relations, the resolved target is passed to the package. For multi relations, the
	 * result is cast to MDFListImpl and set directly on the owner by relation id, and any other
	 * result type throws ClassCastException. Iteration over the concurrent maps is weakly
	 * consistent, so entries queued while this runs may be missed.
	 */
	public void attachLazyFeatures(MDFOutermostPackageImpl outermost)
	{
		//process single relations
		for (Map.Entry<MDFRelationInfo, Map<MDFObjectImpl, MDFRamcProxy>> e1 : _lazySingleRelations.entrySet())
		{
			for (Map.Entry<MDFObjectImpl, MDFRamcProxy> e2 : e1.getValue().entrySet())
			{
				Object resolvedTarget = e2.getValue().resolve(e2.getKey(), e1.getKey());
				outermost.setLazyFeature(e1.getKey(), e2.getKey(), resolvedTarget);
			}
		}
		//process multi relations
		for (Map.Entry<MDFRelationInfo, Map<MDFObjectImpl, MDFRamcProxy>> e1 : _lazyMultiRelations.entrySet())
		{
			for (Map.Entry<MDFObjectImpl, MDFRamcProxy> e2 : e1.getValue().entrySet())
			{
				MDFListImpl resolvedTarget = (MDFListImpl)e2.getValue().resolve(e2.getKey(), e1.getKey());
				e2.getKey().mdfSetValueByID(e1.getKey().getRelationId(), resolvedTarget);
			}
		}
	}
}
