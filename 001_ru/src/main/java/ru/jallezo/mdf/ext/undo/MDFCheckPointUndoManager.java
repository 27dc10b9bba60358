package ru.jallezo.mdf.ext.undo;

public class MDFCheckPointUndoManager {
}
