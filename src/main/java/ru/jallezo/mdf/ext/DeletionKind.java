/*
 * Lists three kinds of deletion as plain constants with no extra data.
 */
package ru.jallezo.mdf.ext;

public enum DeletionKind {
	DELETE_IN_CONTEXT,
	DELETE_ALL,
	DELETE_REUSAGE,
}
