package vellavex.mdf.scope;

import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.dblayer.StrategyHint;
import vellavex.mdf.exception.DynamicLoadException;
import vellavex.mdf.scope.MDFScopeChangeEvent.MDFScopeChangeEventType;
import vi.mdf.nodsl.modeling.util.context.MDFContextUtil;
import vellavex.mdf.util.ModelUtil;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.MandatoryOSGiServiceUse;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import almeRel.ScopedObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;

/**
 * Defines the functionality needed by the MDF client-side to use scopes.
 */
public class MDFClientScopeHandler extends AbstractMDFScopeHandler implements java.lang.Cloneable, IMDFClientScopeHandler
{
	/** Contains the defined scopes. */
	private HashMap<String, MDFScope> scopes = new HashMap<>();

	/**
	 * The active scope, or <code>null</code> if no scope is active.
	 */
	private MDFScope activeScope;

	/** The xmiids of the last active scope. */
	private Collection<String> lastActiveScopeXmiids;

	/** The additional scope roots of the last active scope. */
	private Collection<String> lastActiveAdditionalScopeRoots;

	/** Temporary roots read from the model cache, given to the next scope that is created. */
	private Set<MDFScopeRoot> pendingTemporaryScopeRoots = new HashSet<>();

	/** The scope uuid before switching to legacy model. */
	private String activeScopeUuidBeforeLegacySwitch;

	/**
	 * If <code>true</code>, the scope is treated as inactive for all threads.
	 */
	private boolean scopeDisabledForAllThreads;

	/**
	 * Holds the scope definition state machine, this is needed to manage the state
	 * change for scope-definition-mode.
	 */
	private IMDFScopeDefinitionStateMachine scopeDefinitionStateMachine = null;
	
	/** The scope configuration. */
	private IMDFScopeConfiguration scopeConfiguration;

	/**
	 * Constructor.
	 *
	 * @param outermostPackage the outermost package.
	 */
	public MDFClientScopeHandler(MDFOutermostPackage outermostPackage)
	{
		super(outermostPackage);
	}

	/** {@inheritDoc} */
	@Override
	public void addToActiveScope(Collection<? extends MDFObject> collection, boolean addWholeTree, boolean permanent, IProgressMonitor monitor)
	{
		if (this.activeScope != null)
			addCollectionToScopeInternal(collection, addWholeTree, this.activeScope, permanent, true, monitor);
		else
			throw new MDFRuntimeException("There is no active scope set!"); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	@Override
	public void addToActiveScope(Set<MDFScopeRoot> collection, boolean addWholeTree, IProgressMonitor monitor)
	{
		if (this.activeScope != null)
			addRootsToScopeInternal(collection, addWholeTree, this.activeScope, true, true, monitor);
		else
			throw new MDFRuntimeException("There is no active scope set!"); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	@Override
	public void addToScope(Collection<? extends MDFObject> collection, boolean addWholeTree, String scopeUUID)
	{
		addToScope(collection, addWholeTree, scopeUUID, true);
	}

	/** {@inheritDoc} */
	@Override
	public void addToScope(Collection<? extends MDFObject> collection, boolean addWholeTree, String scopeUUID, boolean permanent)
	{
		MDFScope scope = this.scopes.get(scopeUUID);
		if (scope != null)
			addCollectionToScopeInternal(collection, addWholeTree, scope, permanent, false, new NullProgressMonitor());
		else
			throw new MDFRuntimeException(MessageFormat.format("Scope with UUID {0} not found.", scopeUUID)); //$NON-NLS-1$
	}

	/**
	 * Adds the passed collection to the scope with handling all markers.
	 *
	 * @param collection the objects to add.
	 * @param addWholeTree addWholeTree.
	 * @param scope the scope to insert to.
	 * @param permanent if <code>true</code> redundancies in the scope definition are cleared after adding.
	 * @param updateClientsMarkInScope if <code>true</code> the whole scope may be loaded from the server.
	 * @param monitor the progress monitor to use.
	 */
	private void addCollectionToScopeInternal(Collection<? extends MDFObject> collection, boolean addWholeTree, MDFScope scope, boolean permanent,
			boolean updateClientsMarkInScope, IProgressMonitor monitor)
	{
		addRootsToScopeInternal(toScopeRoots(collection), addWholeTree, scope, permanent, updateClientsMarkInScope, monitor);
	}

	/**
	 * Adds the passed collection to the scope with handling all markers.
	 *
	 * @param collection the roots to add.
	 * @param addWholeTree addWholeTree.
	 * @param scope the scope to insert to.
	 * @param permanent if <code>true</code> redundancies in the scope definition are cleared after adding.
	 * @param updateClientsMarkInScope if <code>true</code> the whole scope may be loaded from the server.
	 * @param monitor the progress monitor to use.
	 */
	private void addRootsToScopeInternal(Set<MDFScopeRoot> collection, boolean addWholeTree, MDFScope scope, boolean permanent,
			boolean updateClientsMarkInScope, IProgressMonitor monitor)
	{
		monitor.beginTask(Messages.getString("MDFClientScopeHandler.addToScope"), 100); //$NON-NLS-1$
		Set<MDFScopeRoot> addedRoots = addRootsToScopeAndCollect(collection, addWholeTree, scope);

		monitor.worked(5);

		// Marking must see every object, so authority management and the scope filter stay off
		// until both resources close.
		try (MDFOutermostPackageImpl.MDFAutoCloseable exec = ((MDFOutermostPackageImpl) this.getOutermostPackage()).execWithAuthorityManagementDisabled())
		{
			try (MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable = execWithDisabledScope())
			{
				// Objects are marked in scope only for the active scope; adding to an inactive
				// scope just changes its definition.
				if (this.activeScope == scope)
				{
					// Loading from the server happens only with dynamic load and the
					// force-load-entire-scope hint both on, and only when the caller allows it;
					// the public addToScope path always passes false.
					if (StrategyHint.isForceLoadEntireScope() && this.getOutermostPackage().getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated()
							&& updateClientsMarkInScope)
					{
						// request all data from server in one step
						loadScopeArtifacts(addedRoots, this.activeScope.getScopeUUID(), new SubProgressMonitor(monitor, 60));
					}
					markScopeElementsInScope(this.activeScope.getScopeUUID());
					monitor.worked(25);
				}
			}
		}

		Set<MDFObject> elements = getElementsForRoots(addedRoots);

		if (permanent)
		{
			// clear redundant entries in the scope definition
			for (MDFObject object : elements)
			{
				scope.clearRedundanciesInScopeDefinition(this.getOutermostPackage(), object);

				// remove from the temporary list (if the object already has been there)
				if (!addWholeTree)
				{
					// This runs once per element, always with the full set of added roots, so the
					// removal from the temporary list is repeated for every element.
					scope.removeFromTemporary(addedRoots);
				}
			}
		}

		Set<Object> fireSet = new HashSet<>();
		fireSet.addAll(elements);

		MDFScopeChangeEvent event;
		// Whole-tree additions are reported in the second set of the event and single additions in
		// the first, mirroring the removal event, which reports persistent removals first and
		// temporary ones second.
		if (addWholeTree)
		{
			event = new MDFScopeChangeEvent(
					scope.getScopeUUID(),
					MDFScopeChangeEventType.ARTIFACTS_ADDED,
					Collections.emptySet(),
					fireSet,
					this.activeScope == scope,
					getOutermostPackage());
		}
		else
		{
			event = new MDFScopeChangeEvent(
					scope.getScopeUUID(),
					MDFScopeChangeEventType.ARTIFACTS_ADDED,
					fireSet,
					Collections.emptySet(),
					this.activeScope == scope,
					getOutermostPackage());
		}

		fireScopeChangeEvent(event);

		ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage());

		monitor.done();
	}

	/**
	 * Returns all Elements for the roots defined as paramter.
	 *
	 * @param roots the roots
	 * @return all elements for the given root elements from the database
	 */
	private Set<MDFObject> getElementsForRoots(Set<MDFScopeRoot> roots)
	{
		Set<String> allXmiids = MDFScopeRoot.getXmiids(roots);
		Set<String> allUuids = MDFScopeRoot.getUuids(roots);

		// look up the elements by xmiid, fall back to the uuids if nothing was found
		Set<MDFObject> addedElements = new HashSet<>();
		// Empty roots give an empty result without querying the package.
		if (!roots.isEmpty())
		{
			addedElements.addAll(this.getOutermostPackage().getElementsByXMIID(allXmiids));
			// The uuid lookup is only a fallback: it runs only when not a single element was found
			// by xmiid, so a partial xmiid match never triggers it.
			if (addedElements.isEmpty())
				addedElements.addAll(this.getOutermostPackage().getElementsByUUID(allUuids));
		}
		return addedElements;
	}

	/**
	 * Conversion helper to create MDFScopeRoot instances from a list of MDFObjects.
	 *
	 * @param collection the list of objects.
	 * @return A set of scope roots extracted from the objects.
	 */
	private Set<MDFScopeRoot> toScopeRoots(Collection<? extends MDFObject> collection)
	{
		return collection.stream()
		.map(_obj -> new MDFScopeRoot(_obj.getUUID(), _obj.getXMIID()))
		.collect(Collectors.toSet());
	}

	/**
	 * Adds roots of a collection to the scope instance.
	 *
	 * @param collection the elements to add
	 * @param addWholeTree <code>true</code> if the complete subsystem if to add
	 * @param scope the scope to add objects to
	 * @return the Set containing the MDFScopeRoot-elements added to scope. The set returned is never <code>null</code>.
	 */
	private Set<MDFScopeRoot> addRootsToScopeAndCollect(Set<MDFScopeRoot> collection, boolean addWholeTree, MDFScope scope)
	{
		Set<MDFScopeRoot> collectedRoots = new HashSet<>();
		try (MDFOutermostPackageImpl.MDFAutoCloseable exec = ((MDFOutermostPackageImpl) this.getOutermostPackage()).execWithAuthorityManagementDisabled())
		{
			// Dynamic load is off here so that changing the scope definition does not pull objects
			// from the server.
			try (MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable = ((MDFOutermostPackageImpl) this.getOutermostPackage()).execWithDynamicLoadDisabled())
			{
				try (MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable2 = execWithDisabledScope())
				{
					for (MDFScopeRoot root : collection)
					{
						// When adding whole trees, a root already listed as a scope element is
						// skipped and not reported as added; with addWholeTree false every root is
						// passed to the scope again.
						if (!addWholeTree || !scope.getScopeElementXmiids().contains(root.getXmiid()))
						{
							scope.addToScope(root, addWholeTree);
							collectedRoots.add(root);
						}
					}
				}
			}
		}
		return collectedRoots;
	}

	/**
	 * Marks the persistent and temporary elements of the scope as being in scope.
	 *
	 * @param scopeUUID the UUID of the active scope.
	 */
	private void markScopeElementsInScope(String scopeUUID)
	{
		MDFOutermostPackageImpl outermostPackageImpl = (MDFOutermostPackageImpl)this.getOutermostPackage();

		try (MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable = outermostPackageImpl.execWithDynamicLoadDisabledForAllThreads())
		{
			try (MDFOutermostPackageImpl.MDFAutoCloseable exec = ((MDFOutermostPackageImpl) this.getOutermostPackage()).execWithAuthorityManagementDisabled())
			{
				try (MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable2 = execWithDisabledScope())
				{
					// mark persistent scope elements
					for (MDFObject object : getElementsInScope(scopeUUID))
					{
						markTreeInScope(object);
					}

					// and mark temporary scope elements as well
					for (MDFObject object : getElementsTemporarilyAddedToScope(scopeUUID))
					{
						markTreeInScope(object);
					}
				}
			}
		}
	}

	/**
	 * Marks the objects represented by the roots as being in scope.
	 *
	 * @param roots the roots.
	 */
	private void markRootsInScope(Set<MDFScopeRoot> roots)
	{
		try (MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable = ((MDFOutermostPackageImpl) this.getOutermostPackage()).execWithDynamicLoadDisabledForAllThreads())
		{
			try (MDFOutermostPackageImpl.MDFAutoCloseable exec = ((MDFOutermostPackageImpl) this.getOutermostPackage()).execWithAuthorityManagementDisabled())
			{
				try (MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable2 = execWithDisabledScope())
				{
					for (MDFScopeRoot root : roots)
					{
						MDFObject object = this.getOutermostPackage().getElementByXmiId(root.getXmiid());
						MDFScopeUtil.markTreeAsInScope(object);
						setOutOfScopeNavigableUpwards(object);
					}
				}
			}
		}
	}

	/**
	 * Marks the complete object tree recursively as being "in scope".<br>
	 *
	 * @param object The object to check.
	 * @param scopeChangeVisitor The callback.
	 */
	private void markObjectTreeInScope(MDFObject object, IScopeChangeVisitor scopeChangeVisitor)
	{
		try (MDFOutermostPackageImpl.MDFAutoCloseable exec = ((MDFOutermostPackageImpl) this.getOutermostPackage()).execWithAuthorityManagementDisabled())
		{
			try (MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable2 = execWithDisabledScope())
			{
				MDFScopeUtil.markTreeAsInScope(object, scopeChangeVisitor);
				setOutOfScopeNavigableUpwards(object);
			}
		}

	}

	/**
	 * Marks the complete object tree recursively as being "in scope".<br>
	 *
	 * @param object The object to check.
	 */
	private void markTreeInScope(MDFObject object)
	{
		try (MDFOutermostPackageImpl.MDFAutoCloseable exec = ((MDFOutermostPackageImpl) this.getOutermostPackage()).execWithAuthorityManagementDisabled())
		{
			try (MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable2 = execWithDisabledScope())
			{
				MDFScopeUtil.markTreeAsInScope(object);
				setOutOfScopeNavigableUpwards(object);
			}
		}
	}

	/**
	 * Walks up the composite parents of an object and marks them as out-of-scope
	 * navigable, until a parent is found that is in scope or already navigable.
	 *
	 * @param object the element to start navigation from.
	 */
	private void setOutOfScopeNavigableUpwards(MDFObject object)
	{
		// Stops at the first parent that is already in scope or navigable, because everything
		// above such a parent was already marked by an earlier walk.
		for (MDFObject iterator = object.refImmediateComposite(); iterator != null && !MDFScopeUtil.isInScopeOrOutOfScopeNavigableFlagSet(iterator);
				iterator = iterator.refImmediateComposite())
		{
			((ScopedObject) iterator).setOutOfScopeNavigable(true);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeFromScope(Collection<Object> collection)
	{
		if (this.activeScope != null)
			removeFromScopeInternal(collection, this.activeScope);
	}

	/** {@inheritDoc} */
	@Override
	public void removeFromScope(Collection<Object> collection, String scopeUUID)
	{
		if (scopeUUID != null)
		{
			MDFScope scope = this.scopes.get(scopeUUID);
			if (scope != null)
				removeFromScopeInternal(collection, scope);
		}
	}

	/**
	 * Removed objects from scope internal method.
	 *
	 * @param collection elements and proxies to remove
	 * @param scope the scope object
	 */
	private void removeFromScopeInternal(Collection<Object> collection, MDFScope scope)
	{
		if (collection != null && !collection.isEmpty())
		{
			MDFObjectNotInScopeCollector markNotInScopeVisitor = new MDFObjectNotInScopeCollector();

			Set<Object> removedFromScopeObjects = new HashSet<>();
			Set<Object> removedFromTemporaryObjects = new HashSet<>();

			try (MDFOutermostPackageImpl.MDFAutoCloseable exec = ((MDFOutermostPackageImpl) this.getOutermostPackage()).execWithAuthorityManagementDisabled())
			{
				try (MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable = ((MDFOutermostPackageImpl) this.getOutermostPackage()).execWithDynamicLoadDisabled())
				{
					for (Object candidate : collection)
					{
						if (candidate instanceof MDFObject || candidate instanceof AbstractMDFObjectProxy)
						{
							MDFScope.MDFArtifactFromScopeRemovedKind removedKind = scope
									.removeFromScope(candidate instanceof MDFObject ? ((MDFObject) candidate).getXMIID()
											: ((AbstractMDFObjectProxy) candidate).getXmiid());
							// The root xmiids are read after the removal, so an object counts as
							// out of scope only if no remaining root still covers it.
							Set<String> rootXmiIds = MDFScopeRoot.getXmiids(getActiveScopeRootObjects());
							switch (removedKind)
							{
								case REMOVED_FROM_SCOPE:
									boolean notInScope = true;
									// Proxies cannot be checked against the roots and always count
									// as no longer in scope.
									if (candidate instanceof MDFObject)
										notInScope = !MDFScopeUtil.isInScope((MDFObject) candidate, rootXmiIds);
									if (notInScope)
									{
										removedFromScopeObjects.add(candidate);
										// Flags change only for the active scope; an inactive
										// scope just has its definition and event updated.
										if (this.activeScope == scope)
											markNotInScope(candidate, markNotInScopeVisitor);
									}
									break;
								case REMOVED_FROM_TEMPORARY:
									notInScope = true;
									if (candidate instanceof MDFObject)
										notInScope = !MDFScopeUtil.isInScope((MDFObject) candidate, rootXmiIds);
									if (notInScope)
									{
										removedFromTemporaryObjects.add(candidate);
										if (this.activeScope == scope)
											markNotInScope(candidate, markNotInScopeVisitor);
									}
									break;
								case NONE:
								default:
									// do nothing
									break;
							}
						}
					}
				}
			}

			// unload the removed objects from memory
			if (this.activeScope == scope && !isScopeDefinitionMode())
				unloadObjects(removedFromScopeObjects, markNotInScopeVisitor.getAddedToBoundary());

			// With no active scope null is passed, which keeps the xmiids stored before.
			setLastActiveScopeXMIIDs(this.activeScope == null ? null : this.activeScope.getScopeElementXmiids());

			MDFScopeChangeEvent event = new MDFScopeChangeEvent(scope.getScopeUUID(), MDFScopeChangeEventType.ARTIFACTS_REMOVED,
					removedFromScopeObjects, removedFromTemporaryObjects, this.activeScope == scope, getOutermostPackage());
			fireScopeChangeEvent(event);
		}
	}


	/**
	 * Deactivates the scope flags of all objects.
	 */
	private void deactivateScopeFlags()
	{
		MDFOutermostPackageImpl outermostPackage = ((MDFOutermostPackageImpl) this.getOutermostPackage());
		try (MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable = outermostPackage.execWithDynamicLoadDisabled())
		{
			try (MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable2 = outermostPackage.execWithAuthorityManagementDisabled())
			{
				outermostPackage.internalDeactivateScopeFlagForAllObjects();
			}
		}
	}

	/**
	 * Deactivates the "in scope" flag of an object or proxy.<br>
	 *
	 * @param object The object or proxy.
	 * @param objectNotInBoundaryCollector visitor handling objects that have been added to the boundary.
	 */
	private void markNotInScope(Object object, IScopeChangeVisitor objectNotInBoundaryCollector)
	{
		if (object instanceof MDFObject)
		{
			MDFObject mdfObject = (MDFObject) object;
			MDFScopeUtil.markTreeAsNotInScope(mdfObject, objectNotInBoundaryCollector);
			clearOutOfScopeNavigableUpwards(mdfObject);
		}
		else
		{
			MDFScopeUtil.markAsNotInScope(object);
		}
	}

	/**
	 * Walks up the out-of-scope navigable composite parents of an object and clears
	 * their navigable flag, until a parent is found that still has a composite child
	 * which is in scope or out-of-scope navigable.
	 *
	 * @param object the element to start navigation from.
	 */
	private void clearOutOfScopeNavigableUpwards(MDFObject object)
	{
		// Only parents that are still navigable are visited; the walk stops at the first parent
		// that keeps a child which is in scope or navigable, so the ancestors above it keep their
		// flag.
		for (MDFObject parent = object.refImmediateComposite(); parent != null && parent.mdfIsOutOfScopeNavigable();
				parent = parent.refImmediateComposite())
		{
			boolean childStillVisible = false;
			final Iterator<MDFReference> children = parent.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN));
			while (children.hasNext())
			{
				final MDFReference next = children.next();
				// Checks every object of every composite reference; a single child that is still
				// visible is enough to keep the parent.
				for (MDFObject child : next)
				{
					if (child.mdfIsInScope() || child.mdfIsOutOfScopeNavigable())
					{
						// a child is still in scope or navigable, so the parent must stay navigable
						childStillVisible = true;
						break;
					}
				}
				if (childStillVisible)
					break;
			}

			if (!childStillVisible)
				((ScopedObject) parent).setOutOfScopeNavigable(false);
			else
				break;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setLastActiveScopeXMIIDs(Set<String> ids)
	{
		// keep the previous xmiids when null is passed
		if (ids == null && lastActiveScopeXmiids != null)
		{
			return;
		}
		this.lastActiveScopeXmiids = new HashSet<>(ids == null ? Collections.emptySet() : ids);
	}

	/**
	 * Sets the additional scope roots of the last active scope; <code>null</code> keeps the previous ones.
	 */
	public void setLastActiveAdditionalScopeRoots(Collection<String> xmiIds)
	{
		if (xmiIds != null)
			this.lastActiveAdditionalScopeRoots = new HashSet<>(xmiIds);
	}

	/**
	 * Keeps the given xmiids as temporary roots of the scope created next.
	 */
	public void addTemporaryScopeRoots(Collection<String> xmiIds)
	{
		for (String xmiId : xmiIds)
			pendingTemporaryScopeRoots.add(new MDFScopeRoot(null, xmiId));
	}

	/** {@inheritDoc} */
	@Override
	public void createScope(String uuid, String name, Set<MDFScopeRoot> roots)
	{
		createScope(uuid, name, roots, new HashSet<>(pendingTemporaryScopeRoots));
		pendingTemporaryScopeRoots.clear();
	}

	/**
	 * Returns the last active scope xmiids (immutable result).
	 *
	 * @return the xmiids of the last active scope.
	 */
	@Override
	public Collection<String> getLastActiveScopeXMIIDs()
	{
		// Before the first setter call the field is null and an empty collection is returned.
		if (lastActiveScopeXmiids == null)
			return Collections.emptySet();
		return Collections.unmodifiableCollection(lastActiveScopeXmiids);
	}

	/**
	 * {@inheritDoc}<br>
	 *
	 * <i>Implementation note:</i> If the passed scopeUUID is <code>null</code> then the scope is deactivated.
	 */
	@Override
	public IStatus activateScope(String scopeUUID, IProgressMonitor progressMonitor)
	{
		IStatus result = Status.OK_STATUS;

		// A null uuid only deactivates the current scope and returns OK.
		if (scopeUUID == null)
		{
			deactivateActiveScope(progressMonitor);
		}
		else
		{
			ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage());

			progressMonitor.beginTask(Messages.getString("MDFClientScopeHandler.activateScope"), 10); //$NON-NLS-1$

			long activationStartTimeStamp = System.currentTimeMillis();

			MDFScope scopeToActivate = getScopes().get(scopeUUID);
			if (scopeToActivate == null)
				throw new MDFRuntimeException(MessageFormat.format("There is no scope with UUID {0} defined", scopeUUID)); //$NON-NLS-1$

			// Every scope flag is cleared before unloading, so the common elements can be marked
			// again in unloadObjectsOutsideScope.
			deactivateScopeFlags();

			ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage());

			IStatus unloadResults = unloadObjectsOutsideScope(progressMonitor, scopeToActivate);
			result = unloadResults;

			// On any failure the active scope is deactivated, and a cancel is replaced by the
			// handler's own cancel message.
			if (!result.isOK()) // early exit on failure
			{
				// scope cleanup
				deactivateActiveScope(progressMonitor);

				if (result.getSeverity() == IStatus.CANCEL)
				{
					result = new Status(
							IStatus.CANCEL,
							"vellavex.mdf", //$NON-NLS-1$
							Messages.getString("MDFClientScopeHandler.activateScopeCanceled")); //$NON-NLS-1$
				}
			}
			else
			{
				progressMonitor.worked(1);

				if (progressMonitor.isCanceled())
				{
					result = new Status(
							IStatus.CANCEL,
							"vellavex.mdf", //$NON-NLS-1$
							Messages.getString("MDFClientScopeHandler.activateScopeCanceled")); //$NON-NLS-1$

					// scope cleanup
					deactivateActiveScope(progressMonitor);
				}
				else
				{
					// fire pre-deactivation of the currently active scope
					if (this.activeScope != null)
						firePreDeactivate(this.activeScope.getScopeUUID());
					progressMonitor.worked(1);

					// This must run before activeScope is replaced, because it subtracts the
					// xmiids of the scope that is still active; only new roots are loaded.
					Set<MDFScopeRoot> elementRoots = getRootsToUnload(scopeToActivate, this.activeScope, lastActiveScopeXmiids);

					// set active scope
					this.activeScope = scopeToActivate;
					Log.printInfoText("Activate scope ''{0}'' with UUID ''{1}'', root elements: {2}", activeScope.getName(), //$NON-NLS-1$
							activeScope.getScopeUUID(), elementRoots);

					// always deactivate scope definition mode for active scopes!
					deactivateScopeDefinitionMode();

					progressMonitor.subTask(Messages.getString("MDFClientScopeHandler.loadScope")); //$NON-NLS-1$

					ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage());

					IStatus loadResults = loadScopeArtifacts(elementRoots, scopeUUID, new SubProgressMonitor(progressMonitor, 6));
					result = loadResults;

					if (!result.isOK())
					{
						// scope cleanup
						deactivateActiveScope(progressMonitor);

						if (result.getSeverity() == IStatus.CANCEL)
						{
							result = new Status(
									IStatus.CANCEL,
									"vellavex.mdf", //$NON-NLS-1$
									Messages.getString("MDFClientScopeHandler.activateScopeCanceled")); //$NON-NLS-1$
						}
					}
					else
					{
						ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage());

						progressMonitor.subTask(Messages.getString("MDFClientScopeHandler.activateScope")); //$NON-NLS-1$

						// mark all root elements in scope
						markRootsInScope(getRootsToLoad(scopeToActivate, elementRoots));
						progressMonitor.worked(1);

						fireScopeActivated(scopeUUID);

						setLastActiveScopeXMIIDs(this.activeScope.getScopeElementXmiids());

						Log.printInfoText("Scope activation needs: {0}ms", System.currentTimeMillis() - activationStartTimeStamp); //$NON-NLS-1$
						progressMonitor.done();
						result = Status.OK_STATUS;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns the roots that must be marked in scope for the given scope.
	 *
	 * @param scope the scope to be loaded
	 * @param elementRoots the computed roots (used if dynamic load is activated).
	 * @return the scope roots
	 */
	private Set<MDFScopeRoot> getRootsToLoad(MDFScope scope, Set<MDFScopeRoot> elementRoots)
	{
		// without dynamic load all data is available, so all scope elements are used
		if (!getOutermostPackage().getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated())
		{
			return scope.getScopeElements();
		}
		return elementRoots;
	}

	/**
	 * Check for objects to remove from memory.
	 *
	 * @param progressMonitor the progress monitor used
	 * @param scopeToActivate scope details
	 * @return the result of unloading objects, always OK if there is no dynamic load
	 */
	private IStatus unloadObjectsOutsideScope(IProgressMonitor progressMonitor, MDFScope scopeToActivate)
	{
		IStatus unloadResults = Status.OK_STATUS;

		if (!this.getOutermostPackage().getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated())
			return unloadResults;

		try (MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable2 = execWithDisabledScope())
		{
			// Example: current scope {A,B}, target {B,C} gives common {B} and A to unload; the
			// tree of B is marked in scope and its boundary is kept.
			Set<String> xmiidsToClear = getCurrentScopeXmiids();

			Set<String> commonXmiids = intersectScopeElementXmiids(scopeToActivate, xmiidsToClear);

			Set<String> boundaryXMIIDs = getBoundaryXmiids(commonXmiids);

			// This removal must follow the boundary computation, which needs the common xmiids
			// while the old scope is still described.
			xmiidsToClear.removeAll(commonXmiids);

			IDynamicLoadService dynamicLoadService = this.getOutermostPackage().getDB().getDynamicLoadService();
			if (!xmiidsToClear.isEmpty())
			{
				progressMonitor.subTask(Messages.getString("MDFClientScopeHandler.unloadObjects")); //$NON-NLS-1$
				// Xmiids whose element is not in memory are dropped here.
				Set<String> scopeUUIDToRemove = xmiidsToClear.stream()
						.map(xmiid -> this.getOutermostPackage().getElementByXmiId(xmiid))
						.filter(ele -> ele != null)
						.map(ele -> ele.getUUID())
						.collect(Collectors.toSet());

				unloadResults = dynamicLoadService.unloadObjects(null, this.getOutermostPackage(), scopeUUIDToRemove, boundaryXMIIDs,
						false);

				ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage());

				Log.printInfoText("Unloaded scope root elements: {0}", xmiidsToClear); //$NON-NLS-1$
			}
			else if (commonXmiids.isEmpty())
			{
				progressMonitor.subTask(Messages.getString("MDFClientScopeHandler.unloadObjects")); //$NON-NLS-1$
				unloadResults = dynamicLoadService.unloadObjects(null, this.getOutermostPackage());
				Log.printInfoText("Unloaded completely"); //$NON-NLS-1$
			}
		}
		return unloadResults;
	}

	/**
	 * Marks the trees of the common elements as in scope and collects the resulting boundary.
	 *
	 * @param commonXmiids elements in both scopes
	 * @return the boundary xmiids collected while marking
	 */
	private Set<String> getBoundaryXmiids(Set<String> commonXmiids)
	{
		MDFObjectNotInScopeCollector markToFireVisitor = new MDFObjectNotInScopeCollector();
		for (String xmiid : commonXmiids)
		{
			MDFObject element = getOutermostPackage().getElementByXmiId(xmiid);
			markObjectTreeInScope(element, markToFireVisitor);
		}

		return markToFireVisitor.getAddedToBoundary();
	}

	/**
	 * Returns the intersection of these xmiids for building the scope boundary.
	 *
	 * @param scopeToActivate target scope
	 * @param xmiidsToClear all xmiids currently in scope to unload, the current state
	 * @return the intersection of the scope xmiids
	 */
	private Set<String> intersectScopeElementXmiids(MDFScope scopeToActivate, Set<String> xmiidsToClear)
	{
		Set<String> commonXmiids = new HashSet<>(scopeToActivate.getScopeElementXmiids());
		commonXmiids.retainAll(xmiidsToClear);
		return commonXmiids;
	}

	/**
	 * Returns the xmiids of the active scope, or of the last active scope if none is active.
	 * @return the xmiids to clear.
	 */
	private Set<String> getCurrentScopeXmiids()
	{
		// This fallback is the immutable empty set; callers get it only when neither an active nor
		// a last active scope is known, and then nothing is removed from it.
		Set<String> xmiidsToClear = Collections.emptySet();
		if (this.activeScope != null)
		{
			xmiidsToClear = new HashSet<>(this.activeScope.getScopeElementXmiids());
		}
		else if (this.lastActiveScopeXmiids != null)
		{
			xmiidsToClear = new HashSet<>(this.lastActiveScopeXmiids);
			if (this.lastActiveAdditionalScopeRoots != null)
				xmiidsToClear.addAll(this.lastActiveAdditionalScopeRoots);
		}
		return xmiidsToClear;
	}

	/** Deactivates the currently active scope. */
	private void deactivateActiveScope(IProgressMonitor progressMonitor)
	{
		if (this.activeScope != null)
		{
			progressMonitor.beginTask(Messages.getString("MDFClientScopeHandler.deactivateScope"), 3); //$NON-NLS-1$

			String scopeUUID = this.activeScope.getScopeUUID();

			// fire pre-deactivation
			firePreDeactivate(scopeUUID);

			Log.printInfoText("Deactivate scope ''{0}'' with UUID ''{1}''", activeScope.getName(), activeScope.getScopeUUID()); //$NON-NLS-1$

			// Cleared before the flags are reset and definition mode starts, so listeners of
			// SCOPE_DEACTIVATED already see no active scope.
			this.activeScope = null;
			progressMonitor.worked(1);

			deactivateScopeFlags();

			// switch to scope definition mode
			activateScopeDefinitionMode();
			progressMonitor.worked(2);
			// then fire DEACTIVATED
			fireScopeDeactivated(scopeUUID);

			ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage());

			progressMonitor.done();
		}
	}

	/**
	 * Returns the roots of the scope to activate that are not contained in the currently
	 * (or previously) active scope.
	 *
	 * @param scope the scope to activate.
	 * @param activewhenRemovingRoots the currently active scope (nullable).
	 * @param prevActiveRoots the previous roots (when there is no active currently).
	 *
	 * @return the roots of the scope to activate without those of the currently or previously active scope.
	 */
	private Set<MDFScopeRoot> getRootsToUnload(MDFScope scope, MDFScope activewhenRemovingRoots, Collection<String> prevActiveRoots)
	{
		// without dynamic load all data is available and nothing needs to be requested
		if (!getOutermostPackage().getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated())
		{
			return Collections.emptySet();
		}
		Set<String> scopeXmiids = new HashSet<>(scope.getScopeElementXmiids());
		if (activewhenRemovingRoots != null)
		{
			// The currently active scope takes precedence over the remembered xmiids.
			scopeXmiids.removeAll(activewhenRemovingRoots.getScopeElementXmiids());
		}
		else if (prevActiveRoots != null)
		{
			scopeXmiids.removeAll(prevActiveRoots);
		}

		Set<MDFScopeRoot> scopeRoots = new HashSet<>();
		for (String xmiid : scopeXmiids)
		{
			// Roots built here carry only an xmiid, so loadScopeArtifacts loads them by xmiid
			// only.
			scopeRoots.add(new MDFScopeRoot(null, xmiid));
		}
		return scopeRoots;
	}

	/**
	 * Fires the scopeActivated event.
	 * 
	 * @param scopeUUID the scope uuid.
	 */
	private void fireScopeActivated(String scopeUUID)
	{
		MDFScopeChangeEvent event = new MDFScopeChangeEvent(
				scopeUUID,
				MDFScopeChangeEventType.SCOPE_ACTIVATED,
				null,
				null,
				true,
				getOutermostPackage());

		fireScopeChangeEvent(event);
	}

	/**
	 * Fires the scopeDeactivated event.
	 * 
	 * @param scopeUUID the scope uuid.
	 */
	private void fireScopeDeactivated(String scopeUUID)
	{
		MDFScopeChangeEvent event = new MDFScopeChangeEvent(
				scopeUUID,
				MDFScopeChangeEventType.SCOPE_DEACTIVATED,
				null,
				null,
				false,
				getOutermostPackage());

		fireScopeChangeEvent(event);
	}

	/**
	 * Fires the SCOPE_PRE_DEACTIVATE event.
	 * 
	 * @param scopeUUID the scope uuid.
	 */
	private void firePreDeactivate(String scopeUUID)
	{
		MDFScopeChangeEvent event = new MDFScopeChangeEvent(
				scopeUUID,
				MDFScopeChangeEventType.SCOPE_PRE_DEACTIVATE,
				null,
				null,
				false,
				getOutermostPackage());

		fireScopeChangeEvent(event);
	}

	/**
	 * Fires the SCOPE_LOADED event.
	 * 
	 * @param scopeUUID the scope uuid.
	 */
	private void fireScopeLoaded(String scopeUUID)
	{
		MDFScopeChangeEvent event = new MDFScopeChangeEvent(
				scopeUUID,
				MDFScopeChangeEventType.SCOPE_LOADED,
				null,
				null,
				false,
				getOutermostPackage());

		fireScopeChangeEvent(event);
	}

	/**
	 * Fires an event related to a scope change with the given event.
	 *
	 * @param event The scope event that needs to get fired
	 */
	private void fireScopeChangeEvent(final MDFScopeChangeEvent event)
	{
		// Listeners are copied so that one may register or remove others while the event is fired;
		// SafeRunner logs a failing listener and the rest still run.
		for (final IMDFScopeChangeListener listener : new ArrayList<>(getScopeChangeListeners()))
		{
			SafeRunner.run(new ISafeRunnable()
			{
				@Override
				public void run() throws Exception
				{
					listener.scopeChanged(event);
				}

				@Override
				public void handleException(Throwable exception)
				{
					Log.logException("Error in fireScopeChangeEvent: event type={0}", exception, event.getScopeChangeEventType()); //$NON-NLS-1$
				}
			});
		}
	}

	/**
	 * Loads the scope based on the xmiids and uuids of the roots.
	 *
	 * @param scopeRoots the scope roots.
	 * @param scopeUuid the scope uuid to use for replacement.
	 * @param monitor the progress monitor.
	 * @return the status indicating the success.
	 */
	private IStatus loadScopeArtifacts(Set<MDFScopeRoot> scopeRoots, String scopeUuid, IProgressMonitor monitor)
	{
		// if we do not have the dynamic load software activated, we will have all data
		if (!getOutermostPackage().getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated())
		{
			// nothing to do, but return success
			return Status.OK_STATUS;
		}

		MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) this.getOutermostPackage();
		IStatus result = Status.OK_STATUS;
		try
		{
			// load by xmiids
			Set<String> xmiids = scopeRoots.stream()
					.map(root -> root.getXmiid())
					.filter(xmiid -> xmiid != null)
					.collect(Collectors.toSet());
			if (!xmiids.isEmpty())
			{
				result = outermostPackage.getDB().getDynamicLoadService().loadScopeByXmiids(null, xmiids, monitor);
			}

			// load by uuids
			Set<String> uuids = scopeRoots.stream()
					.map(root -> root.getUuid())
					.filter(uuid -> uuid != null)
					.collect(Collectors.toSet());
			if (!uuids.isEmpty())
			{
				// If both loads run, only the status of the uuid load is returned; a failed xmiid
				// load is hidden unless it throws.
				result = outermostPackage.getDB().getDynamicLoadService().loadScopeByUuids(null, uuids, monitor);
			}
			replaceXmiidsByUuid(scopeRoots, scopeUuid);
		}
		catch (DynamicLoadException dynamicLoadException)
		{
			Log.logException("Failed to load scope artifacts", dynamicLoadException); //$NON-NLS-1$
			result = dynamicLoadException.getStatus();
			// SCOPE_LOADED is not fired when loading fails.
			return result;
		}

		fireScopeLoaded(scopeUuid);
		return result;
	}

	/**
	 * Unloads the objects from memory according to the boundaryXMIIDs and the objects
	 * to unload.
	 * @param objectsToUnload set of objects that shall be unloaded
	 *        - <code>null</code> if only xmiids should be used
	 * @param boundaryXMIIDs the boundaries to unload
	 */
	private void unloadObjects(Set<Object> objectsToUnload, Set<String> boundaryXMIIDs)
	{
		if (this.getOutermostPackage().getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated())
		{
			IDynamicLoadService dynamicLoadService = this.getOutermostPackage().getDB().getDynamicLoadService();
			Set<String> scopeUUIDsToRemove = null;
			if (objectsToUnload != null)
			{
				scopeUUIDsToRemove = new HashSet<>();
				for (Object obj : objectsToUnload)
				{
					String uuid = null;
					// An object that is neither proxy nor MDFObject adds a null uuid.
					if (obj instanceof AbstractMDFObjectProxy)
					{
						uuid = ((AbstractMDFObjectProxy) obj).getUuid();
					}
					if (obj instanceof MDFObject)
					{
						uuid = ((MDFObject) obj).getUUID();
					}
					scopeUUIDsToRemove.add(uuid);
				}
			}
			dynamicLoadService.unloadObjects(null, this.getOutermostPackage(), scopeUUIDsToRemove, boundaryXMIIDs, false);
		}
	}

	/** Replaces the xmiids of the roots in the scope by the xmiids of the elements found by their uuids. */
	private void replaceXmiidsByUuid(Set<MDFScopeRoot> scopeRoots, String scopeUUID)
	{
		for (MDFScopeRoot root : scopeRoots)
		{
			String xmiid = root.getXmiid();
			MDFObject elementByUUID = this.getOutermostPackage().getElementByUUID(root.getUuid());
			if (elementByUUID != null)
			{
				this.getScopes().get(scopeUUID).replaceXmiid(xmiid, elementByUUID.getXMIID());
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isScopeActive()
	{
		if (scopeDisabledForAllThreads)
			return false;
		// A per-thread value can only switch the scope off for that thread, never on when no scope
		// is active.
		if (_isScopeActiveThreadLocal != null)
		{
			Boolean enableForAll = _isScopeActiveThreadLocal.get();
			if (enableForAll != null)
				return activeScope != null && enableForAll;
		}
		return this.activeScope != null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isScopeEnabled()
	{
		return !scopeDisabledForAllThreads && super.isScopeEnabled();
	}

	/**
	 * {@inheritDoc}<br>
	 * The client keeps in-scope, boundary and navigable states in the flags of the model elements.
	 */
	@Override
	public boolean supportsScopeFlags()
	{
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isScopeDefinitionMode()
	{
		if (isScopeDefinitionModeWithoutActiveScopeCheck() && this.activeScope == null)
			return true;
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isScopeDefinitionModeWithoutActiveScopeCheck()
	{
		boolean dynamicLoadActivated = this.getOutermostPackage().getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated();
		boolean forceLoadEntireScope = StrategyHint.isForceLoadEntireScope();

		// Definition mode depends only on dynamic load plus the force-load hint, not on the state
		// machine.
		if (dynamicLoadActivated && forceLoadEntireScope)
			return true;
		else
			return false;
	}

	/** {@inheritDoc} */
	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledScopeForAllThreads()
	{
		return new MDFOutermostPackageImpl.MDFAutoCloseable()
		{
			private Boolean previousFlag;

			{
				// The previous flag is restored on close, so nested uses unwind correctly; the
				// flag itself is shared by all threads.
				this.previousFlag = MDFClientScopeHandler.this.scopeDisabledForAllThreads;
				MDFClientScopeHandler.this.scopeDisabledForAllThreads = true;
			}

			@Override
			public void close()
			{
				MDFClientScopeHandler.this.scopeDisabledForAllThreads = this.previousFlag;
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInScope(MDFObject object)
	{
		if (this.isScopeActive())
			return ((ScopedObject) object).isInScope();
		else
			return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInScopeBoundary(MDFObject object)
	{
		if (this.isScopeActive() && isBoundaryEnabled())
			return ((ScopedObject) object).isInScopeBoundary();
		else
			return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInScopeOrScopeBoundary(AbstractMDFObjectProxy objectProxy)
	{
		if (this.isScopeActive())
			if (!(objectProxy.isInScope() || objectProxy.isInScopeBoundary()))
				return false;
			else
				return true;
		else
			return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isOutOfScopeNavigable(MDFObject object)
	{
		if (this.isScopeActive())
			return ((ScopedObject) object).isOutOfScopeNavigable();
		else
			return false;
	}

	/**
	 * Returns the scopes.
	 *
	 * @return The scopes.
	 */
	@Override
	public Map<String, MDFScope> getScopes()
	{
		return this.scopes;
	}

	/** {@inheritDoc} */
	@Override
	public String getActiveScopeUUID()
	{
		if (this.activeScope != null)
			return this.activeScope.getScopeUUID();
		else
			return null;
	}

	/** {@inheritDoc} */
	@Override
	public String getActiveScopeName()
	{
		if (this.activeScope != null)
			return this.activeScope.getName();
		else
			return null;
	}

	/** {@inheritDoc} */
	@Override
	public void updateChangedXMIIDs(Map<String, String> changedXMIIDs)
	{
		// replace changed xmiid's in the scopes
		for (MDFScope scope : this.scopes.values())
		{
			// Iterates over a copy because replaceXmiid modifies the scope's xmiid collection
			// while it is being walked.
			for (String scopeElementXmiid : new ArrayList<>(scope.getScopeElementXmiids()))
			{
				String changedXmiid = null;
				String xmiid = scopeElementXmiid;
				// Follows rename chains to their end, e.g. with changes {a->b, b->c} an entry "a"
				// becomes "b" and then "c" in one pass; a cycle in the map would never end this
				// loop.
				while ((changedXmiid = changedXMIIDs.get(xmiid)) != null)
				{
					scope.replaceXmiid(xmiid, changedXmiid);
					xmiid = changedXmiid;
				}
			}

			// Temporary elements get the same chained rename as the persistent ones, again over a
			// copy of the collection.
			for (String scopeElementXmiid : new ArrayList<>(scope.getTemporaryScopeElementXmiids()))
			{
				String changedXmiid = null;
				String xmiid = scopeElementXmiid;
				while ((changedXmiid = changedXMIIDs.get(xmiid)) != null)
				{
					scope.replaceXmiid(xmiid, changedXmiid);
					xmiid = changedXmiid;
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setScopeName(String scopeUUID, String newScopeName)
	{
		// rename scope if uuid exists.
		MDFScope scope = this.scopes.get(scopeUUID);
		if (scope != null)
			scope.setName(newScopeName);
	}

	/** {@inheritDoc} */
	@Override
	public IMDFScopeHandler getScopeHandlerCopyForOtherOutermost(MDFOutermostPackage mdfOutermostPackage) throws java.lang.CloneNotSupportedException
	{
		// clone as usual
		MDFClientScopeHandler scopeHandler = (MDFClientScopeHandler) super.getScopeHandlerCopyForOtherOutermost(mdfOutermostPackage);
		// take over the active scope and a copy of the scope map
		scopeHandler.activeScope = this.activeScope;
		// The map is a shallow copy; both handlers share the same MDFScope instances, including
		// the active one.
		scopeHandler.scopes = (HashMap<String, MDFScope>) this.scopes.clone();

		return scopeHandler;
	}

	/** {@inheritDoc} */
	@Override
	public String getActiveScopeUuidBeforSwitchToLegacyModel()
	{
		return this.activeScopeUuidBeforeLegacySwitch;
	}

	/** {@inheritDoc} */
	@Override
	public void setActiveScopeUuidBeforSwitchToLegacyModel(String scopeUuid)
	{
		this.activeScopeUuidBeforeLegacySwitch = scopeUuid;
	}

	/** {@inheritDoc} */
	@Override
	public IScopeDefinition getScopeDefinition()
	{
		IShortTermedServiceUse<IScopeDefinitionService> faceServiceUse = new MandatoryOSGiServiceUse<>(MDFClientScopeHandler.this.getClass(),
				IScopeDefinitionService.class);
		try (IShortTermedServiceUse<IScopeDefinitionService> serviceUse = faceServiceUse)
		{
			return serviceUse.getService().getScopeDefinition(MDFContextUtil.getContextID(this.getOutermostPackage()));
		}
	}

	/* (non-Javadoc)
	 * @see vellavex.mdf.scope.IMDFScopeHandler#configure(vellavex.mdf.scope.IMDFScopeConfiguration)
	 */
	@Override
	public void configure(IMDFScopeConfiguration scopeConfiguration)
	{
		// store scope configuration
		this.scopeConfiguration = scopeConfiguration;
		
		// The state machine exists only if definition mode is supported; without it the activate
		// and deactivate methods log an error and return false.
		if (this.scopeConfiguration.hasScopeDefinitionModeSupport())
		{
			scopeDefinitionStateMachine = new MDFScopeDefinitionModeStateMachine(this.getOutermostPackage());			
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see vellavex.mdf.scope.IMDFScopeHandler#activateScopeDefinitionMode()
	 * @see IMDFScopeConfiguration#hasScopeDefinitionModeSupport()
	 */
	@Override
	public boolean activateScopeDefinitionMode()
	{
		// do nothing if scope definition mode shall not be supported
		// and in case the state machine is set
		boolean result = (scopeConfiguration != null && scopeConfiguration.hasScopeDefinitionModeSupport());
		if (result)
		{
			if (this.scopeDefinitionStateMachine != null)
			{
				// activate
				this.scopeDefinitionStateMachine.activateScopeDefinitionMode();
			}
			else
			{
				Log.errorMessage("Missing scope definition mode state machine.");
				result = false;
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see vellavex.mdf.scope.IMDFScopeHandler#deactivateScopeDefinitionMode()
	 * @see IMDFScopeConfiguration#hasScopeDefinitionModeSupport()
	 */
	@Override
	public boolean deactivateScopeDefinitionMode()
	{
		// do nothing if scope definition mode shall not be supported
		// and in case the state machine is set
		boolean result = (scopeConfiguration != null && scopeConfiguration.hasScopeDefinitionModeSupport());
		if (result)
		{
			if (this.scopeDefinitionStateMachine != null)
			{
				// deactivate
				this.scopeDefinitionStateMachine.deactivateScopeDefinitionMode();
			}
			else
			{
				Log.errorMessage("Missing scope definition mode state machine.");
				result = false;
			}
		}
		return result;
	}

	@Override
	public void cleanup()
	{
		if (scopeDefinitionStateMachine != null)
		{
			try
			{
				// The configuration is cleared only when a state machine exists.
				this.scopeConfiguration = null;
				this.scopeDefinitionStateMachine.dispose();
				this.scopeDefinitionStateMachine = null;
			}
			catch (Exception e)
			{
				Log.logExceptionSilent("Failed to remove old values on cleanup.", e);
			}
		}
		super.cleanup();
	}

	/**
	 * Tells you whether MDF is in the scope definition mode using the file based model against the local storage.
	 * @return <code>true</code> if in the scope definition mode
	 */
	public boolean isInScopeDefinitionModeUsingFileBasedModel()
	{
		// we are in the scope definition mode if the model is file-based and no scope is active
		return !getOutermostPackage().getDB().getDatabaseSupportKnowledge().isServerConnection() && (activeScope == null);
	}

}
