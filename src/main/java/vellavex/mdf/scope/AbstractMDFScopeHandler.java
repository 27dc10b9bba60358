/*
 * Keeps named scopes of model elements, keyed by scope uuid and holding element xmiids, for one
 * outermost package. It also holds per-thread switches for scope checking, auto-adding of new
 * artifacts, boundary checks and relation checks on out-of-scope artifacts. Subclasses supply the
 * scope map through getScopes and decide which scope is active; the methods here read or fill that
 * map. Unless the package is a MOF model package, the constructor registers a feature listener
 * that drops deleted or xmiid-cleared elements from every scope, and cleanup unregisters it. Each
 * switch helper saves the thread's previous value, sets a new one and restores it in finally or
 * close(), so calls can nest.
 */
package vellavex.mdf.scope;

import vellavex.utilities.concurrent.ICallable;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AttributeKindEnum;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFVolatileFeatureEvent;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

public abstract class AbstractMDFScopeHandler implements IMDFScopeHandler, Cloneable {
	/**
	 * Thread-local flag that starts as TRUE, so each thread adds new artifacts to the scope until
	 * it switches this off.
	 */
	public static final class IsAddingNewArtifactsToScope extends ThreadLocal<Boolean> {
		protected IsAddingNewArtifactsToScope() {
		}

		@Override
		protected Boolean initialValue() {
			return Boolean.TRUE;
		}
	}

	/**
	 * Thread-local flag that starts as null, meaning "not set on this thread"; isScopeEnabled and
	 * isBoundaryEnabled read null as enabled. Both the scope-active flag and the boundary flag use
	 * this type.
	 */
	public static final class IsScopeEnabled extends ThreadLocal<Boolean> {
		protected IsScopeEnabled() {
		}

		@Override
		protected Boolean initialValue() {
			return null;
		}
	}

	/**
	 * Created on the first switch rather than here; while it is null, isScopeEnabled returns true.
	 */
	protected ThreadLocal<Boolean> _isScopeActiveThreadLocal;
	/**
	 * Created only by runWithScopeStates or when copying; a null field or an unset value means the
	 * boundary is enabled.
	 */
	protected ThreadLocal<Boolean> _isBoundaryEnabledThreadLocal;
	protected ThreadLocal<Boolean> _isAddingNewArtifactsToScope = new IsAddingNewArtifactsToScope();
	/**
	 * FALSE on every thread until execWithIgnoreRelationCheckForOutOfScopeArtifactsEnabled sets it
	 * for the duration of its block.
	 */
	protected ThreadLocal<Boolean> _isIgnoreRelationCheckForOutOfScopeArtifacts = ThreadLocal.withInitial(() -> Boolean.FALSE);

	private MDFOutermostPackage _outermostPackage;
	private HashSet<IMDFScopeChangeListener> changeListeners = new HashSet<IMDFScopeChangeListener>();

	/**
	 * Xmiids added through addAdditionalScopeRoots; handed out read-only and copied when the
	 * handler is copied.
	 */
	private HashSet<String> additionalScopeRoots = new HashSet<String>();
	private MDFFeatureListener featureListener;

	public AbstractMDFScopeHandler(MDFOutermostPackage mdfop) {
		_outermostPackage = mdfop;
		// A MOF model package gets no listener, so featureListener stays null and cleanup has
		// nothing to unregister.
		if (!(_outermostPackage instanceof MOFModelPackageImpl)) {
			// a single listener per outermost package keeps all of its scopes free of removed elements
			featureListener = new MDFFeatureListener() {
				@Override
				public void created(final MDFFeatureEvent event) {
					// nothing to do
					return;
				}

				@Override
				public void removed(final MDFFeatureEvent event) {
					// Removals caused by a reload or an unload leave every scope as it is.
					if (event.isCausedByReload() || event.isCausedByUnload()) {
						return;
					}
					switch (event.getEventType()) {
					// Only event type 0 removes the xmiid; every other removal type is ignored.
					case 0:
						removeFromAllScopes(event.getRemovedXMIID());
						break;
					default:
						break;
					}
					return;
				}

				private void removeFromAllScopes(final String xmiid) {
					// Visits every scope in the subclass's map and skips null entries, so one
					// deleted element leaves no scope holding it.
					for (final MDFScope scope : getScopes().values()) {
						if (scope != null) {
							scope.removeFromScope(xmiid);
						}
					}
				}

				@Override
				public void propertyChanged(final MDFFeatureEvent event) {
					// Volatile feature events never change scope contents.
					if (event instanceof MDFVolatileFeatureEvent) {
						return;
					}
					if (event.isCausedByReload() || event.isCausedByUnload()) {
						return;
					}
					// Only an xmiid attribute change with event type 2 is considered; other
					// property changes are ignored.
					if (AttributeKindEnum.XMIID_ATTRIBUTE.equals(event.getAttributeKind())
							&& 2 == event.getEventType()) {
						// an xmiid that was cleared no longer identifies a scope element
						if (event.getAddedValue() == null && event.getRemovedValue() != null) {
							String xmiid = event.getRemovedValue().toString();
							removeFromAllScopes(xmiid);
						}
					}
					return;
				}
			};
			_outermostPackage.addMDFFeatureListener(featureListener);

		}
	}

	@Override
	public void createScope(final String scopeUuid, final String name) {
		MDFScope scope = getScopes().get(scopeUuid);
		// This overload does nothing when the uuid is already known, whereas the four-argument
		// overload replaces an existing scope.
		if (scope == null) {
			createScope(scopeUuid, name, null, null);
		}
	}

	@Override
	public void createScope(final String scopeUuid, final String name, final Set<MDFScopeRoot> roots,
			final Set<MDFScopeRoot> tempRoots) {
		// collect the xmiids of the initial scope content
		Set<DefaultScopeDefinition> defaultScopeDefinitions = InitialScopeContentHelper.getInitialScopeXMIIDs();
		// Only the xmiid of each default definition is kept; its removable flag is not read here.
		// A null result from the helper gives the new scope an empty initial set.
		Set<String> xmiids = new HashSet<String>();
		if (defaultScopeDefinitions != null) {
			for (DefaultScopeDefinition defaultScopeDefinition : defaultScopeDefinitions) {
				xmiids.add(defaultScopeDefinition.getXmiid());
			}
		}
		MDFScope newScope = new MDFScope(scopeUuid, name, roots, tempRoots, xmiids);

		// put overwrites any scope already stored under the same uuid, discarding its roots.
		getScopes().put(scopeUuid, newScope);
	}

	@Override
	public void runScopeDisabled(final Runnable runnable) {
		// When no scope is active the thread flag is left untouched.
		if (!isScopeActive()) {
			// the scope is not active anyway, simply run the runnable
			runnable.run();
			return;
		}

		if (_isScopeActiveThreadLocal == null) {
			_isScopeActiveThreadLocal = new IsScopeEnabled();
		}
		// The saved value may be null (never set); restoring null still leaves isScopeEnabled true
		// afterwards.
		Boolean oldValue = _isScopeActiveThreadLocal.get();
		_isScopeActiveThreadLocal.set(Boolean.FALSE);
		try {
			runnable.run();
		}
		finally {
			_isScopeActiveThreadLocal.set(oldValue);
		}
	}

	@Override
	public MDFAutoCloseable execWithDisabledScope() {
		// The switch happens when this method is called, not when a block is entered, so the
		// result belongs in try-with-resources; nested blocks then restore in reverse order.
		return new MDFAutoCloseable() {
			Boolean previousState;
			{
				if (_isScopeActiveThreadLocal == null) {
					_isScopeActiveThreadLocal = new IsScopeEnabled();
				}
				previousState = _isScopeActiveThreadLocal.get();
				_isScopeActiveThreadLocal.set(Boolean.FALSE);
			}

			@Override
			public void close() {
				_isScopeActiveThreadLocal.set(previousState);
			}
		};
	}

	@Override
	public MDFAutoCloseable execWithEnabledScope() {
		return new MDFAutoCloseable() {
			Boolean previousState;
			{
				if (_isScopeActiveThreadLocal == null) {
					_isScopeActiveThreadLocal = new IsScopeEnabled();
				}
				previousState = _isScopeActiveThreadLocal.get();
				_isScopeActiveThreadLocal.set(Boolean.TRUE);
			}

			@Override
			public void close() {
				_isScopeActiveThreadLocal.set(previousState);
			}
		};
	}

	@Override
	public void runWithDisabledAddNewArtifactsToScope(final Runnable runnable) {
		boolean oldValue = _isAddingNewArtifactsToScope.get();
		_isAddingNewArtifactsToScope.set(false);
		try {
			runnable.run();
		}
		finally {
			_isAddingNewArtifactsToScope.set(oldValue);
		}
	}

	@Override
	public MDFAutoCloseable execWithDisabledAddNewArtifactsToScope() {
		return new MDFAutoCloseable() {
			Boolean previousState;
			{
				previousState = _isAddingNewArtifactsToScope.get();
				_isAddingNewArtifactsToScope.set(false);
			}

			@Override
			public void close() {
				// Restores TRUE only if the saved value was TRUE; a null saved value is restored
				// as false.
				if (previousState != null && previousState) {
					_isAddingNewArtifactsToScope.set(true);
				}
				else {
					_isAddingNewArtifactsToScope.set(false);
				}
			}
		};
	}

	@Override
	public <T_Result, T_CallException extends Exception> T_Result runScopeDisabled(
			final ICallable<T_Result, T_CallException> callable) throws T_CallException {
		// Same save, switch and restore as the Runnable overload, but returns the callable's
		// result and passes its exception through.
		if (!isScopeActive()) {
			// the scope is not active anyway, simply run the callable
			return callable.call();
		}

		if (_isScopeActiveThreadLocal == null) {
			_isScopeActiveThreadLocal = new IsScopeEnabled();
		}
		Boolean oldValue = _isScopeActiveThreadLocal.get();
		_isScopeActiveThreadLocal.set(Boolean.FALSE);
		try {
			return callable.call();
		}
		finally {
			_isScopeActiveThreadLocal.set(oldValue);
		}
	}

	@Override
	public Collection<MDFObject> getElementsInActiveScope() {
		return getElementsInScope(getActiveScopeUUID());
	}

	@Override
	public Collection<MDFObject> getElementsInActiveTemporaryScope() {
		return getElementsTemporarilyAddedToScope(getActiveScopeUUID());
	}

	@Override
	public Collection<MDFObject> getElementsTemporarilyAddedToScope(final String scopeUuid) {
		MDFScope scope = getScopes().get(scopeUuid);
		if (scope != null) {
			Set<String> temporaryScopeElementXmiids = scope.getTemporaryScopeElementXmiids();
			return getOutermostPackage().getElementsByXMIID(temporaryScopeElementXmiids);
		}
		return Collections.emptySet();
	}

	@Override
	public Collection<MDFObject> getElementsInScope(final String scopeUuid) {
		MDFScope scope = getScopes().get(scopeUuid);
		if (scope != null) {
			Set<MDFObject> set = new HashSet<MDFObject>();
			// The scope is switched off on this thread while the xmiids are resolved and restored
			// when the block ends, even if the lookup throws.
			try (MDFAutoCloseable closeable = execWithDisabledScope();) {
				set.addAll(getOutermostPackage().getElementsByXMIID(scope.getScopeElementXmiids()));
			}
			return set;
		}
		return Collections.emptySet();
	}

	@Override
	public Collection<String> getElementXmiIdsInScope(final String scopeUuid) {
		MDFScope scope = getScopes().get(scopeUuid);
		if (scope != null) {
			return scope.getScopeElementXmiids();
		}
		return Collections.emptySet();
	}

	@Override
	public boolean hasArtifactsInTemporaryScope(final String scopeUuid) {
		// The scope identified by scopeUuid is checked.
		MDFScope scope = getScopes().get(scopeUuid);
		// Tests the temporary uuids, while getElementsTemporarilyAddedToScope resolves the
		// temporary xmiids.
		if (scope != null && !scope.getTemporaryScopeElementUuids().isEmpty()) {
			return true;
		}
		return false;
	}

	public MDFOutermostPackage getOutermostPackage() {
		return _outermostPackage;
	}

	@Override
	public boolean hasScope(final String scopeUuid) {
		return getScopes().containsKey(scopeUuid);
	}

	@Override
	public void addScopeChangeListener(final IMDFScopeChangeListener listener) {
		// Held in a HashSet, so registering the same listener twice keeps a single entry.
		changeListeners.add(listener);
	}

	@Override
	public void removeScopeChangeListener(final IMDFScopeChangeListener listener) {
		changeListeners.remove(listener);

	}

	protected Set<IMDFScopeChangeListener> getScopeChangeListeners() {
		return changeListeners;
	}

	@Override
	public MDFAutoCloseable execWithIgnoreRelationCheckForOutOfScopeArtifactsEnabled() {
		return new MDFAutoCloseable() {
			Boolean previousState;
			{
				previousState = _isIgnoreRelationCheckForOutOfScopeArtifacts.get();
				_isIgnoreRelationCheckForOutOfScopeArtifacts.set(Boolean.TRUE);
			}

			@Override
			public void close() {
				_isIgnoreRelationCheckForOutOfScopeArtifacts.set(previousState);
			}
		};
	}

	@Override
	public boolean isIgnoreRelationCheckForOutOfScopeArtifactsEnabled() {
		// The initial value is FALSE, so get() returns a value here on a thread that never
		// switched it.
		return _isIgnoreRelationCheckForOutOfScopeArtifacts.get().booleanValue();
	}

	@Override
	public boolean isScopeEnabled() {
		// only an explicit FALSE on this thread switches the scope off
		return _isScopeActiveThreadLocal == null || !Boolean.FALSE.equals(_isScopeActiveThreadLocal.get());
	}

	@Override
	public IStatus activateScope(final String scopeUuid) {
		return activateScope(scopeUuid, new NullProgressMonitor());
	}

	@Override
	public boolean isAddingNewArtifactsToScope() {
		// Without an active scope this is false whatever the thread flag says.
		if (getActiveScopeUUID() != null) {
			return _isAddingNewArtifactsToScope.get().booleanValue();
		}
		return false;
	}

	@Override
	public boolean isBoundaryEnabled() {
		// A null field or a value never set on this thread both count as enabled.
		if (_isBoundaryEnabledThreadLocal != null) {
			Boolean result = _isBoundaryEnabledThreadLocal.get();
			if (result != null) {
				return result;
			}
		}
		return true;
	}

	@Override
	public <T_Result, T_CallException extends Exception> T_Result runWithScopeStates(
			final EnumSet<MDFScopeState> states, final ICallable<T_Result, T_CallException> callable)
			throws T_CallException {

		// For each requested state the flag's previous value is stored in previousStates and the
		// flag is set to FALSE; after the callable, each flag gets its stored value back. Example:
		// states {DISABLED} on a fresh thread stores null, sets FALSE, runs, then restores null,
		// and isScopeEnabled is true again.
		T_Result result = null;
		Map<MDFScopeState, Boolean> previousStates = new HashMap<IMDFScopeHandler.MDFScopeState, Boolean>();
		for (MDFScopeState mdfScopeState : states) {
			switch (mdfScopeState) {
			case DISABLED:
				if (_isScopeActiveThreadLocal == null) {
					_isScopeActiveThreadLocal = new IsScopeEnabled();
				}
				previousStates.put(mdfScopeState, _isScopeActiveThreadLocal.get());
				_isScopeActiveThreadLocal.set(Boolean.FALSE);
				break;
			case DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE:
				previousStates.put(mdfScopeState, _isAddingNewArtifactsToScope.get());
				_isAddingNewArtifactsToScope.set(Boolean.FALSE);
				break;
			case DISABLED_IS_IN_SCOPE_BOUNDARY:
				if (_isBoundaryEnabledThreadLocal == null) {
					// The boundary flag uses the null-initial type, so an unset value reads as
					// enabled in isBoundaryEnabled.
					_isBoundaryEnabledThreadLocal = new IsScopeEnabled();
				}
				previousStates.put(mdfScopeState, _isBoundaryEnabledThreadLocal.get());
				_isBoundaryEnabledThreadLocal.set(Boolean.FALSE);
				break;
			}
		}
		try {
			result = callable.call();
		}
		catch (Throwable t) {
			for (MDFScopeState mdfScopeState : states) {
				switch (mdfScopeState) {
				case DISABLED:
					_isScopeActiveThreadLocal.set(previousStates.get(mdfScopeState));
					break;
				case DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE:
					_isAddingNewArtifactsToScope.set(previousStates.get(mdfScopeState));
					break;
				case DISABLED_IS_IN_SCOPE_BOUNDARY:
					_isBoundaryEnabledThreadLocal.set(previousStates.get(mdfScopeState));
					break;
				}
			}
			throw (T_CallException)t;
		}
			// Normal path: the same restoration as above, before the result is returned.
			for (MDFScopeState mdfScopeState : states) {
				switch (mdfScopeState) {
				case DISABLED:
					_isScopeActiveThreadLocal.set(previousStates.get(mdfScopeState));
					break;
				case DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE:
					_isAddingNewArtifactsToScope.set(previousStates.get(mdfScopeState));
					break;
				case DISABLED_IS_IN_SCOPE_BOUNDARY:
					_isBoundaryEnabledThreadLocal.set(previousStates.get(mdfScopeState));
					break;
				}
			}
		return result;
	}

	@Override
	public Set<MDFScopeRoot> getActiveScopeRootObjects() {
		return getScopeRoots(getActiveScopeUUID());
	}

	@Override
	public ActiveScopeRoots getActiveScopeRootXmiids() {
		// The xmiids cover both permanent and temporary roots of the active scope, as collected by
		// getScopeRoots.
		return new ActiveScopeRoots(MDFScopeRoot.getXmiids(getActiveScopeRootObjects()));
	}

	@Override
	public IMDFScope getActiveScope() {
		return getScopes().get(getActiveScopeUUID());
	}

	@Override
	public Collection<String> getAdditionalScopeRoots() {
		return Collections.unmodifiableSet(additionalScopeRoots);
	}

	@Override
	public void addAdditionalScopeRoots(final Collection<String> xmiIds) {
		additionalScopeRoots.addAll(xmiIds);
	}

	/**
	 * Builds a new set from the scope's permanent and temporary elements; an unknown uuid yields
	 * an empty set.
	 */
	protected Set<MDFScopeRoot> getScopeRoots(final String scopeUuid) {
		MDFScope scope = getScopes().get(scopeUuid);
		Set<MDFScopeRoot> result = new HashSet<MDFScopeRoot>();
		if (scope != null) {
			result.addAll(scope.getScopeElements());
			result.addAll(scope.getTemporaryScopeElements());
		}
		return result;
	}

	@Override
	public boolean isArtifactRootOfAnyScope(final String xmiid) {
		// Checks only the permanent element xmiids of each scope, whereas the active-scope check
		// below also sees temporary roots.
		return getScopes().values().stream().anyMatch(scope -> scope.getScopeElementXmiids().contains(xmiid));
	}

	@Override
	public boolean isArtifactRootOfActiveScope(final String xmiid) {
		return getActiveScopeRootObjects().stream().anyMatch(r -> r.getXmiid().equals(xmiid));
	}

	@Override
	public abstract Map<String, MDFScope> getScopes();

	@Override
	public boolean activateScopeDefinitionMode() {
		return true;
	}

	@Override
	public boolean deactivateScopeDefinitionMode() {
		return true;
	}

	@Override
	public IMDFScopeHandler getScopeHandlerCopyForOtherOutermost(final MDFOutermostPackage mdfop)
			throws CloneNotSupportedException {
		// Starts from a shallow clone, then replaces the package and the per-handler objects, so
		// switches and listeners on the copy do not affect this handler.
		AbstractMDFScopeHandler result = (AbstractMDFScopeHandler)super.clone();
		result._outermostPackage = mdfop;

		result._isAddingNewArtifactsToScope = new IsAddingNewArtifactsToScope();
		result._isIgnoreRelationCheckForOutOfScopeArtifacts = ThreadLocal.withInitial(() -> Boolean.FALSE);
		// Only the calling thread's current values are carried over; on other threads the copy
		// starts from the defaults (TRUE for adding, unset for the scope and boundary flags).
		result._isAddingNewArtifactsToScope.set(_isAddingNewArtifactsToScope.get());

		if (_isBoundaryEnabledThreadLocal != null) {
			result._isBoundaryEnabledThreadLocal = new IsScopeEnabled();
			result._isBoundaryEnabledThreadLocal.set(_isBoundaryEnabledThreadLocal.get());
		}

		if (_isScopeActiveThreadLocal != null) {
			result._isScopeActiveThreadLocal = new IsScopeEnabled();
			result._isScopeActiveThreadLocal.set(_isScopeActiveThreadLocal.get());
		}

		// The copy gets its own listener and root sets holding the same entries, so later
		// registrations on either handler are not shared.
		result.changeListeners = (HashSet<IMDFScopeChangeListener>)this.changeListeners.clone();
		result.additionalScopeRoots = (HashSet<String>)this.additionalScopeRoots.clone();
		return result;
	}

	@Override
	public void cleanup() {
		// Listeners are dropped and the feature listener is unregistered from the package it was
		// registered on.
		changeListeners.clear();
		if (featureListener != null) {
			_outermostPackage.removeMDFFeatureListener(featureListener);
		}
	}
}
