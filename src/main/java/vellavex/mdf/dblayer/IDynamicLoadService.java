package vellavex.mdf.dblayer;

import vellavex.mdf.MDFObjectProxy;
import vellavex.utilities.status.IResultStatus;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Each method takes the db layer as an IAdaptable, so one service serves several databases.
 */
public interface IDynamicLoadService {


	/**
	 * The depth has the same meaning as in the xmiId overload, where -1 means the whole tree.
	 * loadReferences decides whether referenced objects are loaded too.
	 */
	public IStatus loadCompositionTree(final IAdaptable dbLayerAdaptable, final MDFObject proxy, final int depth, final boolean loadReferences, final IProgressMonitor monitor);


	/**
	 * @param dbLayerAdaptable 
	 * @param xmiId The root node of the tree to be loaded
	 * @param depth Determines the depth of loading the tree of selected element. If it is set to -1 the whole tree will be loaded.
	 * @param monitor
	 * @return
	 */
	public IStatus loadCompositionTree(final IAdaptable dbLayerAdaptable, final String xmiId, final int depth, final IProgressMonitor monitor);

	/**
	 * Loads all MDFObject belonging to the given xmiId and its levels below. 
	 * 
	 * @param xmiId The object to be loaded
	 * @param depth Determines the depth of loading the tree of selected element. If it is set to
	 *      <code>-1</code> the whole tree will be loaded.
	 * @param strategyHint Specifies the strategy to be used.
	 * @param monitor
	 * @return status indicating result of recursive call
	 */
	public IStatus loadObjects(final IAdaptable dbLayerAdaptable, final String xmiId, final int depth, final StrategyHint strategyHint, final IProgressMonitor monitor);

	/**
	 * Loads all MDFObjects belonging to the given xmiIds.
	 * 
	 * @param xmiIds
	 *            Objects to be loaded.
	 * @param depth
	 *            Analog to {@link #loadObjects(IAdaptable, String, int, StrategyHint, IProgressMonitor)}
	 * @param strategyHint Specifies the strategy to be used.
	 * @param monitor
	 *            Used for gui interaction. May be <code>null</code>
	 * @return status indicating result of recursive call
	 */
	public IStatus loadObjects(final IAdaptable dbLayerAdaptable, 
							   final Collection<String> xmiIds, 
							   final int depth, 
							   final StrategyHint strategyHint, 
							   final boolean forceToNonEssential,
							   final IProgressMonitor monitor);

	/**
	 * @param byUuid specifies if objects shall be loaded by uuid; if false, objects should be loaded by xmiId.
	 */
	public IStatus loadObjects(final IAdaptable dbLayerAdaptable, 
	                           final Collection<String> xmiIds, 
	                           final Collection<String> uuids, 
	                           final int depth, 
	                           final StrategyHint strategyHint, 
	                           final boolean forceToNonEssential,
	                           final boolean loadProxies,
	                           final boolean byUuid,
	                           final IProgressMonitor monitor);

	/**
	 * This method can be called to detect whether the result of performing a dynamic family resolution of a root object will likely cause a timeout on the client.
	 * 
	 * @param masterBlock the block to judge by. 
	 * @param maxDepth produces less false positives on lower depths than higher depths - suggested value is "7". if possible, maxdepth should be chosen so that 
	 *   exceeding it on client's machine is virtually impossible.
	 * @return anyoneFound
	 */
	public boolean anyUnresolvedProxiesBelow(MDFObject masterBlock, int maxDepth);

	/**
	 * @param dbLayerAdaptable 
	 * @param mdfOb
	 * @param desc
	 * @param proxies
	 * @return status indicating result of recursive call
	 */
	public IStatus loadMDFObjectProxies(final IAdaptable dbLayerAdaptable, 
	                                    final MDFObject mdfOb, 
	                                    String desc, 
	                                    final MDFObjectProxy[] proxies);

	/**
	 * load given mdf object proxies
	 * 
	 * @param proxies
	 */
	public void loadMDFObjectProxies(final IAdaptable dbLayerAdaptable, 
	                                 final MDFObjectProxy[] proxies);

	/**
	 * Loads the representatives of all objects of the given classes. <code>classes</code> must be the actual typed instances of {@link MDFClass}.
	 * It is intended to support pre-caching of objects. 
	 * 
	 * @param typeInstances
	 * @param monitor
	 * @return status indicating result of recursive call
	 */
	public IStatus loadAllOfType(final IAdaptable dbLayerAdaptable, final Collection<Class<?>> typeInstances, final IProgressMonitor monitor);

	/**
	 * Batch method to load the requested proxies. In contrast to e.g. {@link #loadObjects(IAdaptable, String, int, StrategyHint, IProgressMonitor)}, this method will not do any cascading dynamic loads.
	 * 
	 * @param dbLayerAdaptable 
	 * @param xmiIdProxiesToBeLoaded
	 */
	public boolean resolveNoReadAccessProxy(final IAdaptable dbLayerAdaptable, final Collection<String> xmiIdProxiesToBeLoaded);


	/**
	 * Tells whether dynamic loading is configured for this db layer; the next method tells whether
	 * it is switched off right now.
	 */
	boolean isDynamicLoadActive(final IAdaptable dbLayerAdaptable);



	public boolean isDynamicLoadCurrentlyDisabled(IAdaptable dbLayerAdaptable);

	/**
	 * @param xmiId is not api
	 */
	public void logAuthorityItem(final IAdaptable dbLayerAdaptable, String xmiId);

	/**
	 * desloads objects 
	 * 
	 * @param xmiIds
	 */
	public IStatus unloadObjects(final IAdaptable dbLayerAdaptable, 
	                             final MDFOutermostPackage outermost, 
	                             final Set<String> xmiIds);

	/**
	 * desloads objects
	 * @param xmiIds
	 * @param uuids 
	 * @param descendants 
	 */
	public IStatus unloadObjects(final IAdaptable dbLayerAdaptable, 
	                             final MDFOutermostPackage outermost,
	                             final Set<String> xmiIds, 
	                             final Set<String> uuids,
	                             final boolean descendants);

	/**
	 * unloads descendants of objects that are marked as unloaded
	 */
	public IStatus unloadObjects(final IAdaptable dbLayerAdaptable, 
	                             final MDFOutermostPackage outermost);

	/**
	 * allows to check if the service was called via UI or automatically (like from periodic model save)
	 * 
	 * @return true if user has requested the operation, false if the service is called automatically
	 */
	public boolean isCalledFromUI();

	/**
	 * @see {@link #anyUnresolvedProxiesBelow(MDFObject, int)}
	 */
	public boolean anyUnresolvedProxiesBelow(MDFObject block, int maxDepth, boolean calledFromUI);

	/**
	 * loads path names to root
	 * 
	 * @param dbLayerAdaptable
	 * @param xmiIds
	 * @return map in which key is end node and value is collection of uuids of path to root
	 */
	public IResultStatus<Map<String, Collection<String>>> loadPathNamesToRoot(final IAdaptable dbLayerAdaptable, Collection<String> xmiIds);

	/**
	 * loads all misses of given xmiids without loading of successors
	 */
	public IStatus loadScopeByXmiids(final IAdaptable dbLayerAdaptable, Collection<String> xmiIds, IProgressMonitor monitor) ;

	/**
	 * loads scope of multiple resources
	 * 
	 * @param uuids uuids of resources
	 * @param monitor progress monitor
	 */
	public IStatus loadScopeByUuids(final IAdaptable dbLayerAdaptable, final Collection<String> uuids, final IProgressMonitor monitor);

	/**
	 * Loads the objects with the given UUIDs.
	 */
	public IStatus loadObjectsByUUIDs(final IAdaptable dbLayerAdaptable, final Collection<String> uuids, final IProgressMonitor monitor);
}
