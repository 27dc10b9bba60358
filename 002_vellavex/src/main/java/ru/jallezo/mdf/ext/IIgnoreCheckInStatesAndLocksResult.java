package ru.jallezo.mdf.ext;

import vellavex.mdf.modification.ModifiableState;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.impl.LockCollection;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MissingArtifactsStates;

/**
 * Collects the attribute, relation, lock and checkout information gathered for a check-in, keyed
 * by object wrappers.
 */
public interface IIgnoreCheckInStatesAndLocksResult
{
    Map<MDFObjectWrapper, List<IAttributeValue>> getChangeAttributes();
    Map<MDFObjectWrapper, Map<String, List<IRelationChange>>> getChangeRelations();
    MissingArtifactsStates getMissingArtefactsStates();
    Set<MDFObjectWrapper> getReusedArtefactSet();
    Map<String, String> getChangedUUIDMap();
    Map<String, String> getChangedXMIIDMap();
    /**
     * Looks up a collected wrapper by its XMI id.
     */
    MDFObjectWrapper getMDFObjectWrapper(String xmiID);
    
    boolean isNestedExecution();

    void validateMissingStates();
    
    boolean hasRequiredLocks();
    Collection<String> getSharedTreeLocks();
    Collection<String> getTreeLocks();
    Collection<String> getSharedLocks();
    Collection<String> getLocks();
    /**
     * The repository argument selects which repository the tree locks are turned into plain locks
     * for.
     */
    Collection<String> getSharedTreeLocksAsLocks(MDFOutermostPackage modifyingRepository);
    Collection<String> getTreeLocksAsLocks(MDFOutermostPackage modifyingRepository);
    LockCollection getLockCollection();
    
    MDFOutermostPackage getOutermostPackage();
    
	boolean isAboutToBeSharedTreeLockedByCurrentUser(MDFObjectImpl mdfObjectImpl);
	boolean isAboutToBeTreeLockedByCurrentUser(MDFObjectImpl mdfObjectImpl);
	
	/**
	 * Covers only locks and checkouts, while isEmpty covers the whole result.
	 */
	boolean isEmptyLocksAndCheckouts();
	boolean isEmpty();
    boolean hasRequiredCheckoutElements();
    Set<MDFObject> getMissingCheckoutElements();
    
    void putMissingArtefactState(MDFObjectWrapper mdfObjectWrapper, ModifiableState artefactState);
	boolean isImplicitlyLocked(String uuid);
}
