package com.elredor.generalStore.model;

/**
 * An object kept in a model repository.
 */
public interface IPersistable {

	/** Whether the object is scheduled for removal (deleted, but not yet written). */
	boolean isScheduledForRemove();
}
