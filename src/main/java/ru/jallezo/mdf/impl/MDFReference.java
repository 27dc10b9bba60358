package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.utilities.collections.IEstimatedSize;

/**
 * Eine Referenz eines Objekts: die Relation und ihre Ziele (ein Objekt oder eine Sammlung).
 */
public interface MDFReference extends Iterable<MDFObject>, IEstimatedSize {

	MDFRelationInfo getRelationInfo();

	String getRoleName();

	/**
	 * Role name at the other end of the relation, the counterpart of getRoleName.
	 */
	String getOppositeRoleName();

	/** The referenced object, or the collection of referenced objects. */
	Object getTarget();
}
