package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Listener on undo or redo steps that could not be done (addMDFInvalidUndoRedoActionListener).
 */
public interface IMDFInvalidUndoRedoActionListener
{
	/**
	 * Why an undo or redo step could not be done.
	 */
	enum ErrorType
	{
		/** The object that the step changes was removed meanwhile. */
		SOURCE_OBJECT_REMOVED
	}

	/**
	 * An undo or redo step on the object was skipped.
	 */
	void invalidUndoRedoAction(MDFObject mdfObject, ErrorType errorType);
}
