package ru.jallezo.mdf.ext.event;

/**
 * Warum eine Aenderung oder ein Zugriff verweigert wurde.
 */
public enum RefuseReason {
	UNSPECIFIED,
	NOT_CHECKEDOUT,
	NOT_WRITABLE,
	NOT_WRITABLE_WITHOUTLOCK,
	INSUFFICIENT_RIGHTS,
	OUT_OF_SCOPE
}
