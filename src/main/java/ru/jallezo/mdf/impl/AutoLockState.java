/*
 * Holds one shared IgnoreCheckInStatesAndLocksResult while auto-lock is active, plus a counter for
 * how deeply enabled scopes are nested. enable creates the result on the first call and only
 * counts up on later calls; disable counts down and drops the result once the count falls below 1.
 * execWithEnabledAutoLock returns a handle that enables in its constructor, disables in close, and
 * forwards every query to whichever result is current. execWithDisabledAutoLock and
 * execWithTemporaryAutolock swap the result out and put the saved state back on close, so handles
 * must be closed in reverse order of creation.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.checkout.service.ICheckoutModification;
import vellavex.mdf.checkout.service.ICheckoutValidator;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableStateObjectWrapper;
import vellavex.utilities.ISafeAutoCloseable;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.locallychanged.LocallyChangedRelations;

/**
 * Hält wärend AutoLocks die Information.
 */
class AutoLockState {
	
	/**
	 * Result owned by the outermost enabled scope; null means auto-lock is inactive, and nested
	 * enables reuse this instance rather than creating another.
	 */
	private IgnoreCheckInStatesAndLocksResult _result;
	/**
	 * Nesting depth: 1 after the first enable, one more for each nested enable or temporary
	 * autolock, and back to 0 when the last disable drops the result.
	 */
	private int _counter;
	
	/**
	 * Handle for one enabled scope; its delegating methods read the enclosing _result at call
	 * time, so they see whatever result is current, including one swapped in by
	 * execWithTemporaryAutolock.
	 */
	private final class ExecutionWithIgnoreCheckInStatesAndLocks implements IExecutionWithIgnoreCheckInStatesAndLocks {
		
		/**
		 * Flag of an already active result, saved so close can restore it; stays false when no
		 * result existed at construction.
		 */
		private boolean _oldUseRevokeNeutralModelChanges;
		
		/**
		 * The flag is overwritten before enable because, with a result already present, enable
		 * only increments the counter and would keep the outer flag; for a fresh result enable
		 * passes the flag to the constructor instead.
		 */
		public ExecutionWithIgnoreCheckInStatesAndLocks(MDFOutermostPackage outermost, boolean revokeNeutralModelChanges) {
			if (_result != null) {
				_oldUseRevokeNeutralModelChanges =_result.useRevokeNeutralModelChanges();
				_result.setUseRevokeNeutralModelChanges(revokeNeutralModelChanges);
			}
			AutoLockState.this.enable(outermost, revokeNeutralModelChanges);
		}
		
		/**
		 * Disable runs first; if this was the outermost scope, _result is then null and no flag is
		 * restored.
		 */
		public void close() {
			AutoLockState.this.disable();
			
			if (_result!=null) {
				_result.setUseRevokeNeutralModelChanges(_oldUseRevokeNeutralModelChanges);
			}
		}
		
		@Override
		public ChangedAttributes changedAttributes() {
			return _result.changedAttributes();
		}
		
		public boolean isEmpty() {
			return _result.isEmpty();
		}

		public boolean isEmptyLocksAndCheckouts() {
			return _result.isEmptyLocksAndCheckouts();
		}

		public LocallyChangedRelations getChangeRelations() {
			return _result.getChangeRelations();
		}

		public Map<MDFObjectWrapper, EnumSet<ModifiableState>> getMissingArtefactsStates() {
			return _result.getMissingArtefactsStates();
		}

		public boolean isNewUUID(String uuid) {
			return _result.isNewUUID(uuid);
		}

		@Override
		public String toString() {
			return _result.toString();
		}

		public MDFObjectWrapper getMDFObjectWrapper(String xmiId) {
			return _result.getMDFObjectWrapper(xmiId);
		}

		/**
		 * True only inside a nested scope: the outer enable sets the counter to 1, an inner one
		 * makes it 2, so the inner handle reports true until it closes and the count returns to 1.
		 */
		public boolean isNestedExecution() {
			if (_counter>1) return true;
			return false;
		}

		public void validateMissingStates() {
			_result.validateMissingStates();
		}

		public boolean hasRequiredLocks() {
			return _result.hasRequiredLocks();
		}

		public boolean hasRequiredCheckoutElements() {
			return _result.hasRequiredCheckoutElements();
		}

		public Set<MDFObject> getMissingCheckoutElements() {
			return _result.getMissingCheckoutElements();
		}

		public MDFOutermostPackage getOutermostPackage() {
			return _result.getOutermostPackage();
		}

		public boolean isAboutToBeLockedByCurrentUser(MDFObject mdfObject, ModifiableState lockState) {
			return _result.isAboutToBeLockedByCurrentUser(mdfObject, lockState);
		}

		public boolean isAboutToBeTreeLockedByCurrentUser(MDFObject mdfObject, ModifiableState treeLockState) {
			return _result.isAboutToBeTreeLockedByCurrentUser(mdfObject, treeLockState);
		}

		public boolean isAboutToBeCheckedOutByCurrentUser(MDFObject mdfObject) {
			return _result.isAboutToBeCheckedOutByCurrentUser(mdfObject);
		}

		public Set<MDFObject> putMissingArtefactState(MDFObjectWrapper artifact, ModifiableState missingArtefactState) {
			return _result.putMissingArtefactState(artifact, missingArtefactState);
		}

		public void putMissingArtefactStateCandidate(MDFObjectWrapper artifact, ModifiableState missingArtefactState) {
			_result.putMissingArtefactStateCandidate(artifact, missingArtefactState);
		}

		public Set<ModifiableStateObjectWrapper> getAndClearMissingArtefactStateCandidates() {
			return _result.getAndClearMissingArtefactStateCandidates();
		}

		public void putMissingArtefactStates(Collection<ModifiableStateObjectWrapper> missingModifiableStates) {
			_result.putMissingArtefactStates(missingModifiableStates);
		}

		public void putNoReadAccessSharedLock(String xmiidDependentNoReadAccess) {
			_result.putNoReadAccessSharedLock(xmiidDependentNoReadAccess);
		}

		public boolean isImplicitlyLocked(String xmiid) {
			return _result.isImplicitlyLocked(xmiid);
		}

		public void removeMissingArtifactState(MDFObjectWrapper artifact, ModifiableState missingArtefactState) {
			_result.removeMissingArtifactState(artifact, missingArtefactState);
		}

		public void putRemovedRelation(MDFObjectWrapper artifact, String roleName, int index, MDFObjectWrapper relatedArtifact) {
			_result.putRemovedRelation(artifact, roleName, index, relatedArtifact);
		}

		public void putAddedRelation(MDFObjectWrapper artifact, String roleName, int index, MDFObjectWrapper relatedArtifact) {
			_result.putAddedRelation(artifact, roleName, index, relatedArtifact);
		}

		public boolean useRevokeNeutralModelChanges() {
			return _result.useRevokeNeutralModelChanges();
		}

		public LockCollection buildLockCollection() {
			return _result.buildLockCollection();
		}

		public void setToReadonly() {
			_result.setToReadonly();
		}

		public void revertMissingArtifactStates() {
			_result.revertMissingArtifactStates();
		}

		public void clearCandidates() {
			_result.clearCandidates();
		}

		public Set<MDFObject> getElementsWithMissingState(ModifiableState stateToSearch) {
			return _result.getElementsWithMissingState(stateToSearch);
		}

		public Set<MDFObjectProxy> getTouchedProxies() {
			return _result.getTouchedProxies();
		}

		public boolean canAdd() {
			return _result.canAdd();
		}

		public void putMDFObjectRelatedProxyTouched(MDFObjectWrapper sourceArtifact, MDFObjectProxy touchedProxy, MDFRelationInfo relationInfo) {
			_result.putMDFObjectRelatedProxyTouched(sourceArtifact, touchedProxy, relationInfo);
		}

		public void setOneTimeCheckoutModification(ICheckoutModification checkOutModification) {
			_result.setOneTimeCheckoutModification(checkOutModification);
		}

		public ICheckoutModification getOneTimeCheckoutModification() {
			return _result.getOneTimeCheckoutModification();
		}

		public List<ICheckoutValidator> getOneTimeCheckoutValidation() {
			return _result.getOneTimeCheckoutValidation();
		}

		public void addOneTimeCheckoutValidation(ICheckoutValidator checkOutValidation) {
			_result.addOneTimeCheckoutValidation(checkOutValidation);
		}

		public Map<MDFObjectWrapper, EnumSet<ModifiableState>> getMissingArtefactsStateCandidates() {
			return _result.getMissingArtefactsStateCandidates();
		}

		public Set<String> getCheckoutReservations() {
			return _result.getCheckoutReservations();
		}

		public void addCheckoutReservation(String versionId, String checkoutReservation) {
			_result.addCheckoutReservation(versionId, checkoutReservation);
		}
		
	}

	/**
	 * Null while no auto-lock scope is active.
	 */
	public IgnoreCheckInStatesAndLocksResult getResult() {
		return _result;
	}

	/**
	 * Does nothing when auto-lock is inactive.
	 */
	public void registerMDFObjectWrapper(MDFObjectWrapper mdfObjectWrapper) {
		if (_result != null) {
			_result.registerMDFObjectWrapper(mdfObjectWrapper);
		}
		
	}

	/**
	 * Only the first call uses outermost and revokeNeutralModelChanges; later calls just count up,
	 * leaving the existing result's package and flag unchanged.
	 */
	public void enable(MDFOutermostPackage outermost, boolean revokeNeutralModelChanges) {
		if (_result != null) {
			_counter++;
		} else {
			_result = new IgnoreCheckInStatesAndLocksResult(outermost, revokeNeutralModelChanges);
			_counter = 1;
		}
	}

	/**
	 * Each call should pair with one enable: counter 2 becomes 1 and keeps the result, 1 becomes 0
	 * and clears it; an unmatched call at 0 gives -1, which is reset to 0.
	 */
	public void disable() {
		_counter--;
		if (_counter<1) {
			_result = null;
			_counter = 0;
		}
	}

	/**
	 * The constructor already calls enable, so the returned handle must be closed, e.g. in
	 * try-with-resources, to keep the counter balanced.
	 */
	public IExecutionWithIgnoreCheckInStatesAndLocks execWithEnabledAutoLock(MDFOutermostPackage outermost, boolean revokeNeutralModelChanges) {
		return new ExecutionWithIgnoreCheckInStatesAndLocks(outermost, revokeNeutralModelChanges);
	}
	
	/**
	 * Suspends auto-lock by nulling the result but keeping the counter; an enable inside this
	 * window would build a fresh result with counter 1, and closing overwrites both with the saved
	 * values.
	 */
	public ISafeAutoCloseable execWithDisabledAutoLock() {
		IgnoreCheckInStatesAndLocksResult oldValue = _result;
		int oldCounter = _counter;
		_result = null;
		return () -> {
			_result = oldValue;
			_counter = oldCounter;
		};
	}

	/**
	 * Installs an independent result and counts up so isNestedExecution reports nesting; close
	 * restores the previous result, possibly null. Example: from counter 0 with no result, this
	 * gives 1 with a new result, and close returns to 0 with null.
	 */
	public ISafeAutoCloseable execWithTemporaryAutolock(MDFOutermostPackage outermost, boolean revokeNeutralModelChanges) {
		IgnoreCheckInStatesAndLocksResult oldValue = _result;
		_result = new IgnoreCheckInStatesAndLocksResult(outermost, revokeNeutralModelChanges);
		_counter++;
		return () -> {
			_result = oldValue;
			_counter--;
		};
	}
}
