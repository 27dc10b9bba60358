/*
 * Guards a change to a relation of a model object before it is applied, using the outermost
 * package passed to the constructor for every setting, evaluator and result store.
 * mdfCheckAccess4Relation runs three checks in a fixed order: changeability through the package's
 * evaluator, scope when dynamic load is active, then the read-only and lock state. A failed check
 * throws, unless the repository ignores check-in state and lock results and is writeable. In that
 * mode the missing state or the relation change is recorded in the package's ignore result and the
 * change goes ahead.
 */
package ru.jallezo.mdf.impl.mdfobject;

import vellavex.mdf.IsChangeableEvaluator;
import vellavex.mdf.modification.ModifiableState;

import com.elredor.generalStore.model.GIllegalModelAccessArtifactNotInScopeException;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.MDFArtifactNotChangeableException;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;

import lombok.SneakyThrows;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

public class RelationAccessChecker {

	private MDFOutermostPackageImpl _outermostPackage;

	public RelationAccessChecker(MDFOutermostPackageImpl outermostPackage) {
		_outermostPackage = outermostPackage;
	}

	/**
	 * Removed objects skip every check. The changeability and scope checks throw on their own,
	 * while the lock check only returns false, which leads here to an exception or, in ignore
	 * mode, to recording the change.
	 */
	public void mdfCheckAccess4Relation(MDFObject mdfObject, MDFRelationInfo relationInfo, int index, Object oldValue, Object newValue) {
		// nothing to check for an already removed object
		if (mdfObject.refIsRemoved()) {
			return;
		}
		mdfCheckIsChangeable4Relation(mdfObject, relationInfo, oldValue, newValue);
		mdfCheckIsInScope4Relation(mdfObject, relationInfo, oldValue, newValue);
		if (!mdfIsAllowedToChangeRelation(mdfObject, relationInfo, oldValue, newValue)) {
			if (!_outermostPackage.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
				throw new GIllegalModelAccessException("Relation is not allowed to change (" + relationInfo.getName() + ").", mdfObject);
			} else {
				// Only MDFObject values are recorded, so a null old or new value leaves no entry;
				// the removed link gets index -1 and the added link the caller's index.
				if (oldValue instanceof MDFObject) {
					_outermostPackage.getIgnoreCheckInStatesAndLocksResult().putRemovedRelation(mdfObject.wrap(), relationInfo.getName(), -1,
							((MDFObject) oldValue).wrap());
				}
				if (newValue instanceof MDFObject) {
					_outermostPackage.getIgnoreCheckInStatesAndLocksResult().putAddedRelation(mdfObject.wrap(), relationInfo.getName(), index,
							((MDFObject) newValue).wrap());
				}
			}
		}
	}

	private void mdfCheckIsChangeable4Relation(MDFObject mdfObject, MDFRelationInfo relationInfo, Object oldValue, Object newValue) {
		// Runs only when access checking and changeability evaluation are both on, and never for
		// an object already scheduled for removal.
		if (_outermostPackage.isCheckAccess() && _outermostPackage.isEvaluatingIsChangeable() && !mdfObject.isScheduledForRemove()) {
			IsChangeableEvaluator userLockEvaluator = _outermostPackage.getIsChangeableEvaluator();
			if (!userLockEvaluator.isRelationChangeAllowed(mdfObject, relationInfo, oldValue, newValue)) {
				// In ignore mode the object is noted as lacking the CHANGEABLE state and the
				// change is not blocked here.
				if (!_outermostPackage.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
					throw new MDFArtifactNotChangeableException("Relation " + relationInfo.getName()
							+ " is not allowed to change because artifact is not changeable", mdfObject);
				} else {
					// eine existente Relation konnte ignoriert werden
					_outermostPackage.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactStateCandidate(mdfObject.wrap(),
							ModifiableState.CHANGEABLE);
				}
			}
		}
	}

	private boolean mdfIsAllowedToChangeRelation(MDFObject mdfObject, MDFRelationInfo relationInfo, Object oldValue, Object newValue) {
		// A read-only repository refuses every change and fires a refuse event before any lock is
		// looked at.
		if (_outermostPackage.isReadOnly()) {
			_outermostPackage.fireRefuseActionReadOnly(mdfObject);
			return false;
		} else {
			// The new value is passed when it is an MDFObject, otherwise the old one: replacing A
			// by null passes A, replacing A by B passes B.
			Object target = newValue instanceof MDFObject ? (MDFObject) newValue : oldValue;
			return mdfIsAllowedToChangeRelationIgnoringRepositoryReadOnly(mdfObject, relationInfo, target);
		}
	}

	private boolean mdfIsAllowedToChangeRelationIgnoringRepositoryReadOnly(MDFObject mdfObject, MDFRelationInfo relationInfo, Object target) {
		// With access checking off every change is allowed.
		if (_outermostPackage.isCheckAccess()) {
			boolean sharedLockedByCurrentUser = true;
			// Refusal needs all three: no exclusive lock by the current user, the object not new,
			// and either the shared-lock rule rejecting this change or no shared lock by the
			// current user. Because of short-circuiting the assignment runs only when the rule
			// allows the change, so on reaching the block sharedLockedByCurrentUser is true
			// exactly when the rule rejected it.
			if (!mdfObject.refIsLockedByCurrentUser() && (!MDFAccessUtility.isAllowedToChangeWithSharedLock(mdfObject, relationInfo, target)
					|| !(sharedLockedByCurrentUser = mdfObject.refIsSharedLockedByCurrentUser())) && !((MDFObjectImpl) mdfObject).refIsNewObject()) {
				// The object's class can grant write access to this relation when nothing is
				// locked; the change is then allowed without a refuse event.
				if (relationInfo != null && mdfObject.refGetClass().hasWriteAccessIfNothingLocked(relationInfo.getName())) {
					return true;
				}
				_outermostPackage.fireRefuseActionNotLocked(mdfObject);
				if (_outermostPackage.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
					// In this special case, when ignore checkin-state is set
					// the artefact does neither need to be locked, nor needs to
					// set the relation...
					if (sharedLockedByCurrentUser) {
						_outermostPackage.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactStateCandidate(mdfObject.wrap(),
								ModifiableState.LOCKED);
					} else {
						_outermostPackage.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactStateCandidate(mdfObject.wrap(),
								ModifiableState.SHARED_LOCKED);
					}
				}

				// Returns false in ignore mode too; the caller then records the relation change
				// instead of throwing.
				return false;
			}
		}
		return true;
	}

	@SneakyThrows
	private void mdfCheckIsInScope4Relation(MDFObject mdfObject, MDFRelationInfo relationInfo, Object oldValue, Object newValue) {
		if (_outermostPackage.getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated()) {
			if (_outermostPackage.isCheckAccess()) {
				// Scope stays enabled only for this check and is restored on exit, also when the
				// exception below is thrown.
				try (MDFAutoCloseable enabledScope = _outermostPackage.getMdfScopeHandler().execWithEnabledScope()) {
					// Skipped for in-scope or out-of-scope-navigable objects, while merging or
					// unloading, or when the scope handler ignores this check.
					if (!mdfObject.mdfIsOutOfScopeNavigable() && !mdfObject.mdfIsInScope() && !_outermostPackage.isMerging()
							&& !_outermostPackage.isInUnload()
							&& !_outermostPackage.getMdfScopeHandler().isIgnoreRelationCheckForOutOfScopeArtifactsEnabled()) {
						// an out-of-scope artifact may only change a relation to an in-scope artifact
						if (!(oldValue instanceof MDFObject && ((MDFObject) oldValue).mdfIsInScope())
								&& !(newValue instanceof MDFObject && ((MDFObject) newValue).mdfIsInScope())) {
							throw new GIllegalModelAccessArtifactNotInScopeException("Artifact out of scope. Relation is not allowed to change ("
									+ relationInfo.getName() + ")", mdfObject);
						}
					}
				}
			}
		}
	}
}
