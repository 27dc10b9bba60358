package ru.jallezo.mdf.ext.undo;

/**
 * Liefert den Undo-Manager (oder <code>null</code>, wenn keiner gesetzt ist).
 */
public interface IMDFUndoManagerProvider {

	MDFUndoManager getUndoManager();
}
