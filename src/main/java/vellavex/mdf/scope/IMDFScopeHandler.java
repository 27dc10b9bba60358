package vellavex.mdf.scope;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.utilities.concurrent.ICallable;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;

/**
 * Controls which model elements are in scope and boundary, and lets code run temporarily with the
 * scope, boundary or auto-adding switched off.
 */
public interface IMDFScopeHandler {

	boolean isScopeActive();

	boolean isScopeDefinitionMode();

	boolean isBoundaryEnabled();

	/**
	 * activates a scope to be the active scope
	 * 
	 * @param scopeUuid to be exclusively set active or null
	 * @return a Status informing about an error if one occurs, a successful status if not or a NullPointer Status if
	 *         the scope cannot be activated
	 */
	IStatus activateScope(String scopeUuid);

	/**
	 * Same as the single-argument form but reports progress to the given monitor.
	 */
	IStatus activateScope(String scopeUuid, IProgressMonitor monitor);

	String getActiveScopeUUID();

	String getActiveScopeName();

	/**
	 * Sets a new name to a scope indentified by its uuid
	 *
	 * @param scopeUuid of an existing scope
	 * @param scopeName the new name to be assigned to the scope
	 */
	void setScopeName(String scopeUuid, String scopeName);

	/**
	 * Implementations may skip creation when the uuid is already present.
	 */
	void createScope(String uuid, String name);

	/**
	 * Roots are permanent scope elements; tempRoots are held separately as temporarily added ones.
	 */
	void createScope(String uuid, String name, Set<MDFScopeRoot> roots, Set<MDFScopeRoot> tempRoots);

	/**
	 * Creates the scope with the given roots and with the temporary roots the handler holds for the next scope, if
	 * any.
	 */
	void createScope(String uuid, String name, Set<MDFScopeRoot> roots);
	
    boolean hasScope(String scopeUuid);

	void addToActiveScope(
			Collection<? extends MDFObject> collection,
			boolean boundary,
			boolean silent,
			IProgressMonitor monitor);

	void addToScope(Collection<? extends MDFObject> list, boolean boundary, String targetScopeUuid);

	/**
	 * Adds the given collection of MDFObjects to the given Scope, indicated by its Uuid. This method allows to
	 * desactivate the recalculation of the model Scope (this can be useful when the recalculation is part of a
	 * sequence of operations that are only performed at the end of the sequence).<br>
	 * <b>ATTENTION:</b> after completion of all operations, the user should trigger the recalculation of the model
	 * Scope.
	 * 
	 * @param calculateModelScope specify if the global model Scope will be recalculated.
	 */
	void addToScope(Collection<? extends MDFObject> list, boolean boundary, String targetScopeUuid, boolean calculateModelScope);

	void removeFromScope(Collection<Object> objects);

	void removeFromScope(Collection<Object> objects, String targetScopeUuid);

	void runScopeDisabled(Runnable r);

	/**
	 * Close the returned object to restore the previous state on the current thread.
	 */
	MDFAutoCloseable execWithDisabledScope();

	MDFAutoCloseable execWithEnabledScope();

	/**
	 * Affects every thread, unlike the per-thread variants above.
	 */
	MDFAutoCloseable execWithDisabledScopeForAllThreads();

	MDFAutoCloseable execWithDisabledAddNewArtifactsToScope();

	/**
	 * Lets out-of-scope artifacts change their relations on the current thread until the result is closed.
	 */
	MDFAutoCloseable execWithIgnoreRelationCheckForOutOfScopeArtifactsEnabled();

	boolean isIgnoreRelationCheckForOutOfScopeArtifactsEnabled();

	/**
	 * @return <code>false</code> while the scope is switched off for the current thread (or all threads), whether or
	 *         not a scope is active
	 */
	boolean isScopeEnabled();

	/**
	 * @return <code>true</code> if the handler keeps the scope state in the flags of the model elements
	 */
	boolean supportsScopeFlags();

	<T_Result, T_CallException extends Exception> T_Result runScopeDisabled(
			ICallable<T_Result, T_CallException> callable)
			throws T_CallException;

	void runWithDisabledAddNewArtifactsToScope(Runnable r);

	/**
	 * Allows to run a piece of code setting a specific scope state during the code execution.
	 * 
	 * @param setOfStates to determine the desired system state (add new artifacts to scope, Scope
	 *            boundary enabled or scope enabled)
	 * @param callable code that is to run under the conditions specified in the list
	 * @return returns the result provided by the callable
	 * @throws T_CallException if the callable throws it
	 */
	<T_Result, T_CallException extends Exception> T_Result runWithScopeStates(
			EnumSet<MDFScopeState> setOfStates, ICallable<T_Result, T_CallException> callable)
			throws T_CallException;

	boolean isAddingNewArtifactsToScope();

	boolean isInScope(MDFObject object);

	/**
	 * The boundary holds elements reachable from the scope without being members of it.
	 */
	boolean isInScopeBoundary(MDFObject mdfObject);

	boolean isInScopeOrScopeBoundary(AbstractMDFObjectProxy proxyMdfObject);

	Collection<MDFObject> getElementsInActiveScope();

	Collection<MDFObject> getElementsInScope(String scopeUuid);

	Collection<String> getElementXmiIdsInScope(String scopeUuid);

	Collection<MDFObject> getElementsInActiveTemporaryScope();

	Collection<MDFObject> getElementsTemporarilyAddedToScope(String scopeUuid);

	/**
	 * Method that returns true when there are any artifacts in the specified scope that can be managed only in
	 * the specific scope of the scope handler
	 *
	 * @return true when there are any artifacts in that specify the modifiable scope
	 */
	boolean hasArtifactsInTemporaryScope(String scopeUuid);

	void addScopeChangeListener(IMDFScopeChangeListener listener);

	void removeScopeChangeListener(IMDFScopeChangeListener listener);

	Set<MDFScopeRoot> getActiveScopeRootObjects();

	public boolean isOutOfScopeNavigable(MDFObject mdfObject);

	public static enum MDFScopeState {
		/** state where the scope is not active at all */
		DISABLED,
		/** state where new elements created will not be added to the scope automatically */
		DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE,
		/** state where the boundary is disabled */
		DISABLED_IS_IN_SCOPE_BOUNDARY
	}

	/**
	 * Maps old xmiids to new ones so scope membership can follow renamed elements.
	 */
	void updateChangedXMIIDs(Map<String, String> changes);

	boolean isArtifactRootOfAnyScope(String xmiid);

	boolean isArtifactRootOfActiveScope(String xmiid);

	IMDFScopeHandler getScopeHandlerCopyForOtherOutermost(MDFOutermostPackage mdfop)
			throws CloneNotSupportedException;

	void cleanup();

	void setActiveScopeUuidBeforSwitchToLegacyModel(String activeScopeUuid);

	String getActiveScopeUuidBeforSwitchToLegacyModel();

	void setLastActiveScopeXMIIDs(Set<String> lastActiveScopeXMIIDs);

	Collection<String> getLastActiveScopeXMIIDs();

	boolean isScopeDefinitionModeWithoutActiveScopeCheck();

	IScopeDefinition getScopeDefinition();

	void configure(IMDFScopeConfiguration mi6MDFScopeConfig);

	ActiveScopeRoots getActiveScopeRootXmiids();

	/**
	 * @return the active scope, or <code>null</code> if no scope is active
	 */
	IMDFScope getActiveScope();

	/**
	 * Roots that are in scope in addition to the roots of the scopes, e.g. because the model cache
	 * holds them.
	 */
	Collection<String> getAdditionalScopeRoots();

	void addAdditionalScopeRoots(Collection<String> xmiIds);

	boolean deactivateScopeDefinitionMode();

	boolean activateScopeDefinitionMode();

	void addToActiveScope(Set<MDFScopeRoot> scopeDefinitionRoots, boolean asBoundary, IProgressMonitor monitor);

	/**
	 * Keyed by scope uuid.
	 */
	Map<String, MDFScope> getScopes();
}
