package ru.jallezo.mdf.ext.undo;

/**
 * Eine rueckgaengig machbare Aenderung, die beim {@link MDFUndoManager} eingetragen wird.
 */
public interface MDFUndoableAction {

	/** Reverts the change. */
	void undo();

	/** Applies the change again after it was reverted. */
	void redo();
}
