/*
 * Acts as the front for lazy-loading bookkeeping of one outermost package. Loading and unloading
 * are delegated to an IncompletelyLoadedArtefactsLoader it creates, and
 * IncompletelyLoadedArtifactsCalculator is asked which objects are incomplete. It also keeps a
 * queue of objects to unload later and a queue of objects to reload. The execWith methods switch
 * unloading off on the loader and load the given objects. They return a closeable that switches
 * unloading back on and optionally unloads those objects again, so callers have to close it to
 * restore unloading.
 */
package ru.jallezo.mdf.impl.lazyloading;

import vellavex.utilities.collections.HashSet;

import com.elredor.generalStore.model.IModelContext;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.lazyloading.IIncompletelyLoadedArtefactsFacade;
import vi.mdf.nodsl.modeling.internal.lazyloading.IIncompletelyLoadedArtefactsLoader;
import vi.mdf.nodsl.modeling.internal.lazyloading.IIncompletelyLoadedArtifactsChangedListener;
import vi.mdf.nodsl.modeling.internal.serialization.event.IReadModelListener;
import vi.mdf.nodsl.modeling.util.undo.MDFUndoableHashMap;
import vi.mdf.nodsl.modeling.util.undo.MDFUndoableHashSet;

public class IncompletelyLoadedArtefactsFacade implements IIncompletelyLoadedArtefactsFacade
{
	/**
	 * Objects queued by addToUnload and unloaded together by unloadCollectedArtifacts.
	 */
	private Set<MDFObject> 							_unloadCollection;
	private IIncompletelyLoadedArtefactsLoader  	_loader;
	private IReadModelListener						_newArtifactsListener;
	/**
	 * Objects queued by collectForReload; getReloadCollection returns this same live set.
	 */
	private Collection<MDFObject>					_objectsToReaload;
	/**
	 * Only stored and reported here; nothing in this class reads it for its own decisions.
	 */
	private boolean									_allowListenerAdding = false;
	private IInternalMDFOutermostPackage			_outermost;
	
	public IncompletelyLoadedArtefactsFacade(final IInternalMDFOutermostPackage p_outermost) {
		_outermost = p_outermost;
		_unloadCollection = createUnloadCollection(_outermost);
		_loader = new IncompletelyLoadedArtefactsLoader(_outermost);

		// The listener receives this facade; getListener exposes it.
		_newArtifactsListener = new NewArtefactsToUnloadListener(this);
		_objectsToReaload = new HashSet<>();
	}
	
	private static Set<MDFObject> createUnloadCollection(final IInternalMDFOutermostPackage p_outermost) {
		final IModelContext l_context = p_outermost.getDB().getContext();
		// With a model context, the set records its changes with an undo manager keyed by the
		// context id, so adds and clears take part in undo; without one it is a plain set.
		if(l_context != null)
			return MDFUndoableHashSet.build(new MDFUndoableHashMap.ContextIDMDFUndoManagerProvider(l_context.getId()));
		else
			return new HashSet<>();
	}
	
	public IReadModelListener getListener() {
		return _newArtifactsListener;
	}
	
	/*
	 * Methods for keeping track of new artifacts and unloading them later
	 */
	
	@Override
	public void addToUnload(final MDFObject p_mdfObject) {
		_unloadCollection.add(p_mdfObject);
	}
	
	public void loadAllCachedArtefacts(final IProgressMonitor p_progressMonitor) {
		_loader.loadAllCachedArtefacts(p_progressMonitor);
	}
	
	@Override
	public void loadCachedArtefact(final MDFObject p_artifact, final IProgressMonitor p_progressMonitor)  
	{		
		_loader.loadCachedArtefact(p_artifact, p_progressMonitor);
	}
	
	public void unloadCollectedArtifacts() {
		
		// The queue is cleared only after unloading returns, and it is cleared even when the
		// loader skipped the unload because unloading was off or dynamic loading inactive; if
		// unloading throws, the queue is kept.
		unloadCachedArtefacts(_unloadCollection);
		_unloadCollection.clear();
	}
	
	public void unloadAllCachedArtefacts() {
		_loader.unloadCachedArtefacts();
	}
	
	public void unloadAllFilteredCachedArtefacts(Predicate<MDFObject> filter) {
		_loader.unloadCachedArtefacts(filter);
	}
	
	private void unloadCachedArtefacts(final Collection<? extends MDFObject> p_mdfObjects)  
	{
		_loader.unloadCachedArtefacts(p_mdfObjects);
	}
	
	public boolean cacheContains(final MDFObject p_artifact) {
		// Answers from the calculator, so the result does not depend on either queue held here.
		return IncompletelyLoadedArtifactsCalculator.isIncomplete(p_artifact);
	}
	
	public MDFAutoCloseable execWithTemporarilyFullyLoadedCache(final IProgressMonitor p_progressMonitor) {
		// While unloading is already off, for example inside another execWith scope, a no-op
		// closeable comes back and nothing is loaded, so only the outermost scope's close
		// re-enables unloading.
		if(!((IncompletelyLoadedArtefactsLoader)_loader).isUnloadingAllowed())
			return () -> {};
		
		// Loads every object that is incomplete at this moment and unloads that same collection
		// again on close.
		return execWithDisabledUnload(IncompletelyLoadedArtifactsCalculator.getAllIncomplete(_outermost), true, p_progressMonitor);
	}
	
	public MDFAutoCloseable execWithDisabledUnload(final Collection<? extends MDFObject> p_mdfObjects, final boolean p_unloadAtClose, final IProgressMonitor p_progressMonitor) {
		if(!((IncompletelyLoadedArtefactsLoader)_loader).isUnloadingAllowed())
			return () -> {};
		
		final IncompletelyLoadedArtefactsLoader l_loader = ((IncompletelyLoadedArtefactsLoader)_loader);

		// Unloading is switched off before loading, so nothing loaded for this scope is unloaded
		// while the scope is open.
		l_loader.deactivateUnloading();
		loadCachedArtefactsTemporarily(p_mdfObjects, p_progressMonitor);
		return () ->
				{
					// Unloading must be re-enabled before the unload, because the loader does no
					// unloading while it is switched off.
					l_loader.activateUnloading();
					if(p_unloadAtClose)
						unloadCachedArtefacts(p_mdfObjects);
				};
	}

	public void loadCachedArtefacts(final Collection<MDFObject> p_artifacts, final IProgressMonitor p_progressMonitor) {
		_loader.loadCachedArtefacts(p_artifacts, p_progressMonitor);
	}
	
	private void loadCachedArtefactsTemporarily(final Collection<? extends MDFObject> p_mdfObjects, final IProgressMonitor p_progressMonitor) {
		_loader.loadCachedArtefactsTemporarily(p_mdfObjects, p_progressMonitor);
	}
	
	
	
	/*
	 *  Collecting and reloading artifacts
	 */
	@Override
	public boolean collectForReload(final MDFObject p_mdfObject) {
		// Both checks must pass: an object whose class does not use triggered lazy loading, or one
		// that is already complete, is not queued, and false is returned.
		if (p_mdfObject.mdfGetClass().mdfIsTriggeredLazyLoading() && cacheContains(p_mdfObject)) {
			_objectsToReaload.add(p_mdfObject);
			return true;
		}
		
		return false;
	}
	
	@Override
	public Collection<MDFObject> getReloadCollection() {
		return _objectsToReaload;
	}

	public void reloadCollectedArtefacts(final IProgressMonitor p_progressMonitor)  
	{		
		reloadCollectedArtefacts(p_progressMonitor, false);
	}
	
	@Override
	public void reloadCollectedArtefacts(final IProgressMonitor p_progressMonitor, final boolean p_forceRemoveFromCache)  
	{		
		// Loads everything queued, then empties the queue, so a collection obtained earlier from
		// getReloadCollection is empty afterwards.
		loadCachedArtefacts(_objectsToReaload, p_progressMonitor);
		_objectsToReaload.clear();
	}

	public void setAllowListenerAdding(boolean p_allowListenerAdding) {
		_allowListenerAdding = p_allowListenerAdding;
	}
	
	public boolean isListenerAddingAllowed() {
		return _allowListenerAdding;
	}
	
	public void addCacheChangedListener(final IIncompletelyLoadedArtifactsChangedListener p_listener) {
		_loader.addCacheChangedListener(p_listener);
	}

	public void removeCacheChangedListener(final IIncompletelyLoadedArtifactsChangedListener p_listener) {
		_loader.removeCacheChangedListener(p_listener);
	}

	public Collection<MDFObject> getIncompletelyLoadedArtifacts() {
		// Recomputed on each call from the calculator rather than kept in a field.
		return IncompletelyLoadedArtifactsCalculator.getAllIncomplete(_outermost);
	}
}
