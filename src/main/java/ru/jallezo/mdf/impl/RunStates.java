package ru.jallezo.mdf.impl;

/**
 * States an action of the outermost package can be run in (runWithStates).
 */
public enum RunStates {
	/** Objects are not loaded on demand. */
	DISABLED_DYNAMIC_LOAD,
	/** The authority check is off. */
	AUTHORITY_MANAGMENT_DISABLED,
	/** The action runs in a transaction of the data store (argument: the adaptable of the data store). */
	TRANSACTIONAL,
	/** The authority management is off (as MDFOutermostPackageImpl.runWithStates names it). */
	AUTHORITY_MANAGEMENT_DISABLED,
	/** Containers are not synchronised. */
	SYNC_CONTAINERS_DISABLED,
	/** Objects are not loaded on demand (as MDFOutermostPackageImpl.runWithStates names it). */
	DYNAMIC_LOAD_DISABLED,
	/** The local reuse sequences are not recalculated. */
	LOCAL_REUSE_SEQUENCE_RECALCULATION_DISABLED,
	/** Changes are not documented. */
	CHANGE_DOCUMENTATION_DISABLED
}
