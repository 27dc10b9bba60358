package ru.jallezo.mdf.impl;

/**
 * Zustaende, unter denen MDFOutermostPackageImpl.runWithStates eine Aktion ausfuehrt.
 */
public enum RunStates {
	AUTHORITY_MANAGEMENT_DISABLED,
	TRANSACTIONAL,
	SYNC_CONTAINERS_DISABLED,
	DYNAMIC_LOAD_DISABLED,
	LOCAL_REUSE_SEQUENCE_RECALCULATION_DISABLED,
	CHANGE_DOCUMENTATION_DISABLED
}
