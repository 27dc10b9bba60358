package ru.jallezo.mdf.ext;

import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.modification.ModifiableState;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.locallychanged.LocallyChangedRelations;

/**
 * Collects the attribute, relation, lock and checkout information gathered for a check-in, keyed
 * by object wrappers.
 */
public interface IIgnoreCheckInStatesAndLocksResult
{
    IChangedAttributes changedAttributes();
    LocallyChangedRelations getChangeRelations();
    Map<MDFObjectWrapper, EnumSet<ModifiableState>> getMissingArtefactsStates();
    /**
     * Looks up a collected wrapper by its XMI id.
     */
    MDFObjectWrapper getMDFObjectWrapper(String xmiID);
    
    boolean isNestedExecution();
    void validateMissingStates();
    
    boolean hasRequiredLocks();
    
    MDFOutermostPackage getOutermostPackage();
    
	boolean isAboutToBeLockedByCurrentUser(MDFObject mdfObject, ModifiableState lockState);
	boolean isAboutToBeTreeLockedByCurrentUser(MDFObject mdfObject, ModifiableState treeLockState);
	boolean isAboutToBeCheckedOutByCurrentUser(MDFObject mdfObject);
	
	/**
	 * Covers only locks and checkouts, while isEmpty covers the whole result.
	 */
	boolean isEmptyLocksAndCheckouts();
	boolean isEmpty();
    boolean hasRequiredCheckoutElements();
    Set<MDFObject> getMissingCheckoutElements();
    
    /**
     * Records a state the artifact misses; returns the objects whose states were changed by it.
     */
    Set<MDFObject> putMissingArtefactState(MDFObjectWrapper mdfObjectWrapper, ModifiableState artefactState);
    void putMissingArtefactStateCandidate(MDFObjectWrapper mdfObjectWrapper, ModifiableState artefactState);
	boolean isImplicitlyLocked(String uuid);

	/**
	 * Relation changes made while check-in states and locks are ignored.
	 */
	void putAddedRelation(MDFObjectWrapper source, String roleName, int index, MDFObjectWrapper newTarget);
	void putRemovedRelation(MDFObjectWrapper source, String roleName, int index, MDFObjectWrapper removedOne);
	void putMDFObjectRelatedProxyTouched(MDFObjectWrapper sourceArtifact, MDFObjectProxy touchedProxy, MDFRelationInfo relationInfo);

	/**
	 * Requests, or withdraws the request for, the locks of the artifact in all contexts.
	 */
	void addAllContextsLockRequest(MDFObjectWrapper artifact, MDFObject sourceCreationContext);
	void removeAllContextsLocksRequest(MDFObjectWrapper artifact);

	/**
	 * Requests shared tree locks on the effective core of the reuse unit.
	 */
	void addMissingSharedTreeLocksToEffectiveReuseUnitCore(MDFReuseUnit reuseUnit);
}
