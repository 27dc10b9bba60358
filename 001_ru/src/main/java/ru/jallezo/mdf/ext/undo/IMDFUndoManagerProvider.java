package ru.jallezo.mdf.ext.undo;

public interface IMDFUndoManagerProvider {
}
