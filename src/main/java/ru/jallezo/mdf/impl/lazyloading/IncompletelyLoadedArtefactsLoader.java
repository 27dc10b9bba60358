/*
 * Loads and unloads the lazily loaded parts of one outermost package through its database's
 * dynamic load service and an unload strategy service. Unloading takes roots whose class uses
 * triggered lazy loading and collects their children whose class does not. The strategy then
 * replaces those children with proxies inside a merging operation. Loading gathers the XMI ids of
 * incomplete triggered-lazy-loading objects and asks the dynamic load service for their composite
 * trees. Both do nothing unless dynamic loading is active, and unloading also needs
 * _isUnloadingAllowed, which the facade switches off and on around its scopes.
 */
package ru.jallezo.mdf.impl.lazyloading;

import vellavex.log.Log;
import vellavex.mdf.dblayer.IUnloadStrategy;
import vellavex.mdf.dblayer.StrategyHint;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import vellavex.utilities.service.OSGiServiceUse;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.lazyloading.IIncompletelyLoadedArtefactsLoader;
import vi.mdf.nodsl.modeling.internal.lazyloading.IIncompletelyLoadedArtifactsChangedListener;

public class IncompletelyLoadedArtefactsLoader implements IIncompletelyLoadedArtefactsLoader
{
	/**
	 * Filter accepting every child, used wherever no caller filter applies.
	 */
	private final static Predicate<MDFObject> CONSIDER_EVERYTHING	= (MDFObject l_artifact) -> true;
	
	private IInternalMDFOutermostPackage		_outermost;
	/**
	 * While false, every unload request returns without work; the facade clears it for the
	 * lifetime of its execWith scopes.
	 */
	private boolean								_isUnloadingAllowed = true;
	
	private Set<IIncompletelyLoadedArtifactsChangedListener> _incompletelyLoadedArtifactsChangedListeners = new HashSet<>();
	
	public IncompletelyLoadedArtefactsLoader(final IInternalMDFOutermostPackage p_outermost) {
		_outermost = p_outermost;
	}
	
	@Override
	public void unloadCachedArtefacts() 
	{
		unloadCachedArtefacts(CONSIDER_EVERYTHING);
	}
	
	@Override
	public void unloadCachedArtefacts(final Predicate<MDFObject> p_fillUnloadFilter) 
	{
		// The variants without a collection start from every fully loaded object of the package,
		// not from any queue.
		final Collection<MDFObject> l_roots = IncompletelyLoadedArtifactsCalculator.getAllFullyLoaded(_outermost);
		
		unloadArtefacts(l_roots, p_fillUnloadFilter);
	}
	
	@Override
	public void unloadCachedArtefacts(final Collection<? extends MDFObject> p_roots) 
	{
		// Listeners hear of each root before the unload, even when unloading then turns out to be
		// impossible or no child qualifies; the predicate variants notify nobody.
		for (final IIncompletelyLoadedArtifactsChangedListener listener: _incompletelyLoadedArtifactsChangedListeners)
			for (final MDFObject l_root : p_roots)
				listener.artifactAboutToUnload(l_root);
		
		unloadArtefacts(p_roots, CONSIDER_EVERYTHING);
	}
	
	@Override
	public IStatus loadCachedArtefact(final MDFObject p_artifact, final IProgressMonitor p_progressMonitor)  
	{		
		return loadCachedArtefacts(Collections.<MDFObject>singleton(p_artifact), p_progressMonitor);
	}
	
	public IStatus loadCachedArtefactTemporarily(final MDFObject p_artifact, final IProgressMonitor p_progressMonitor) {
		return loadCachedArtefactsTemporarily(Collections.<MDFObject>singleton(p_artifact), p_progressMonitor);
	}
	
	private void unloadArtefacts(final Collection<? extends MDFObject> p_roots, final Predicate<MDFObject> p_fillObjectsToUnloadFilter) 
	{
		// Only the disallowed case is logged; inactive dynamic loading returns silently.
		if(!isUnloadingPossible())
		{
			if(!_isUnloadingAllowed)
				Log.logException("Unloading not allowed!", new Exception("Unload was triggered while it was permitted by a parallel thread."), _isUnloadingAllowed);
			return;
		}

		final Set<MDFObject> l_objectsToUnload = fillObjectsToUnload(p_roots, p_fillObjectsToUnloadFilter);
		// An empty set ends here, before the strategy service is acquired or an operation is
		// opened.
		if(l_objectsToUnload.isEmpty())
			return;
		
		// The resources close in reverse order: first the operation, then the merging mode, then
		// the service is released.
		try (final OSGiServiceUse<IUnloadStrategy> l_unloadStrategyService = new MandatoryOSGiServiceUse<>(this.getClass(),
			IUnloadStrategy.class);
			final MDFAutoCloseable isMerging = _outermost.execWithIsMerging();
			final MDFAutoCloseable asOp = _outermost.operation())
		{
			final IUnloadStrategy l_unloadStrategy = l_unloadStrategyService.getService();
			l_unloadStrategy.replaceArtifactsWithProxies(l_objectsToUnload, _outermost, Collections.emptySet(), null);
		}
	}
	
	private Set<MDFObject> fillObjectsToUnload(final Collection<? extends MDFObject> p_roots, final Predicate<MDFObject> p_fillObjectsToUnloadFilter) {
		final Set<MDFObject> l_objectsToUnload = new HashSet<>();
		for (final MDFObject l_root : p_roots) {
				// Other roots, and removed roots (logged as a warning), add nothing. Example: a
				// qualifying root with three children, one of which itself uses triggered lazy
				// loading, contributes the other two if the filter accepts them.
				if(l_root.mdfGetClass().mdfIsTriggeredLazyLoading() && !logCorruptedCacheException(l_root)) {
					l_root	.children()
							.filter((final MDFObject l_mdfObject) -> !l_mdfObject.mdfGetClass().mdfIsTriggeredLazyLoading())
							.filter(p_fillObjectsToUnloadFilter)
							.forEach(l_objectsToUnload::add);
				}
		}
		
		return l_objectsToUnload;
	}
	
	@Override
	public IStatus loadAllCachedArtefacts(final IProgressMonitor p_progressMonitor)  
	{
		// All load variants here end in the temporary path, so loading behaves the same whichever
		// one is called.
		return loadAllCachedArtefactsTemporarily(p_progressMonitor);
	}
	
	public IStatus loadAllCachedArtefactsTemporarily(final IProgressMonitor p_progressMonitor)  
	{
		final Collection<MDFObject> l_incompletelyLoadedArtefacts = IncompletelyLoadedArtifactsCalculator.getAllIncomplete(_outermost);
		
		return loadCachedArtefactsTemporarily(l_incompletelyLoadedArtefacts, p_progressMonitor);
	}
	
	private boolean isUnloadingPossible() {
		if(isDynamicLoadingActivated() && _isUnloadingAllowed)
			return true;
		
		return false;
	}
	
	private boolean isDynamicLoadingActivated() {
		if(_outermost.getDB().getDynamicLoadService() != null 
			&& _outermost.getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated())
			return true;
		
		return false;
	}
	
	protected void activateUnloading() {
		_isUnloadingAllowed = true;
	}

	protected void deactivateUnloading() {
		_isUnloadingAllowed = false;
	}
	
	protected boolean isUnloadingAllowed() {
		return _isUnloadingAllowed;
	}

	
	@Override
	public IStatus loadCachedArtefacts(final Collection<MDFObject> p_artifacts, final IProgressMonitor p_progressMonitor)  
	{		
		return loadCachedArtefactsTemporarily(p_artifacts, p_progressMonitor);
	}
	
	
	@Override
	public IStatus loadCachedArtefactsTemporarily(final Collection<? extends MDFObject> p_artifacts, final IProgressMonitor p_progressMonitor)
	{
		// Without dynamic loading, or with empty input, OK is returned and nothing is loaded.
		if(isDynamicLoadingActivated() && !p_artifacts.isEmpty())
		{
			final Set<String> l_xmiids = new HashSet<>();
			// Only incomplete triggered-lazy-loading objects that are not removed are requested;
			// if none remain, OK is returned without calling the service.
			for (final MDFObject l_artifact : p_artifacts)
				if(l_artifact.mdfGetClass().mdfIsTriggeredLazyLoading() && IncompletelyLoadedArtifactsCalculator.isIncomplete(l_artifact) && !logCorruptedCacheException(l_artifact))
					l_xmiids.add(l_artifact.getXMIID());
			
			if(l_xmiids.isEmpty())
				return Status.OK_STATUS;
	
			// All collected ids are requested in one call with the composite-tree strategy hint.
			final IStatus l_loadedStatus = _outermost.getDB().getDynamicLoadService().loadObjects(_outermost.getDB(), l_xmiids, Integer.MAX_VALUE, StrategyHint.LOAD_COMPOSITE_TREE, true, p_progressMonitor);
			
			MDFUndoManager l_undoManager = _outermost.getUndoManager();
			// Undo entries are added only for a successful load made while an undo manager is
			// executing.
			if(l_loadedStatus.isOK() && !l_xmiids.isEmpty() && (l_undoManager != null) && (l_undoManager.isExecuting()))
				enlistActionsForUndo(p_artifacts, l_xmiids);
				
			return l_loadedStatus;
		}
		return Status.OK_STATUS;
	}
	
	private void enlistActionsForUndo(final Collection<? extends MDFObject> p_artifacts, final Set<String> p_removedXmiIds) {
		// One undo action is enlisted per input object whose XMI id was requested; its undo only
		// tells listeners that the object is about to unload, and its redo does nothing.
		for (final MDFObject mdfObject : p_artifacts)
			if(p_removedXmiIds.contains(mdfObject.getXMIID()))
				_outermost.enlistUndo(new MDFUndoableAction() {
					public void undo() {
						for (final IIncompletelyLoadedArtifactsChangedListener listener: _incompletelyLoadedArtifactsChangedListeners)
							listener.artifactAboutToUnload(mdfObject);
					}
					
					@Override
					public void redo() {
						// nichts
					}
			
				});	}

	@Override
	public void addCacheChangedListener(final IIncompletelyLoadedArtifactsChangedListener p_listener) {
		_incompletelyLoadedArtifactsChangedListeners.add(p_listener);
	}
	
	@Override
	public void removeCacheChangedListener(final IIncompletelyLoadedArtifactsChangedListener p_listener) {
		_incompletelyLoadedArtifactsChangedListeners.remove(p_listener);
	}
	
	private boolean logCorruptedCacheException(final MDFObject p_object){	
		// An object counts as corrupt if either removal flag is set; it is then logged, and the
		// caller skips it.
		if (!p_object.refIsRemoved() && !p_object.mdfIsRemoved()) 
			return false;
		
		/*
		 * Only write a warning into the log instead of throwing; the caller skips the removed object.
		 */
		Log.warning("There are removed objects contained in the IncompletelyLoadedArtefactsCache. The affected artifact {0} was removed from the cache.", p_object);
		return true;
	}
}
