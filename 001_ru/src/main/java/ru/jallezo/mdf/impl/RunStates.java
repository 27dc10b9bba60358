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
	TRANSACTIONAL
}
