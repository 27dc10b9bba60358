package ru.jallezo.mdf.ext;

import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Service that takes part in the synchronization of reuse containers for structured-sync
 * (type-of) relations: it may set such a relation itself and may veto a sync.
 */
public interface IMContainerStructuredSync
{
	/**
	 * What a service decides about syncing one type-of relation.
	 */
	enum MContainerStructureSyncDecision
	{
		/**
		 * SYNC lets the reuse's type-of relation follow the instance. DO_NOT_SYNC is the veto, and
		 * the reuse then keeps its current type.
		 */
		SYNC,
		DO_NOT_SYNC
	}

	/**
	 * Sets the type-of relation of the synced artifact if this service handles it.
	 * 
	 * @param source the artifact whose relation changed
	 * @param newOpposite the new target of the relation
	 * @param oppositeRoleName the role name of the relation
	 * @param artifactToSync the artifact that is synced with the source
	 * @return true if the service has set the relation
	 */
	boolean syncTypeOf(MDFObject source, MDFObject newOpposite, String oppositeRoleName, MDFObject artifactToSync);

	/**
	 * @return true if the two artifacts have the same structured type
	 */
	boolean haveSameType(MDFObject instance, MDFObject instanceReuse);

	/**
	 * @return whether the type-of relation of the reuse should follow the instance
	 */
	MContainerStructureSyncDecision shouldSync(MDFRelationInfo relationInfo, MDFObject instance, MDFObject reuseOfInstance,
			MDFObject targetTypeToSync, MDFObject currentTypeOfReusedInstance);
}
