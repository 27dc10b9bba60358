/*
 * Undoes and redoes one change to the outermost package's context mapping. The mapping is kept in
 * two maps that are inverses of each other: original UUID to replacement, and replacement to
 * original. Undo reverses the recorded change and redo applies it again. Each step updates both
 * maps and then fires a mapping event with this action as its source.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.event.MDFContextMappingEvent;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;

final class ContextMappingUndoAction implements MDFUndoableAction {
  private final MDFOutermostPackageImpl _outermostPackage;
  private final String _originalContextUUID;
  private final String _replacementUUID;
  // if true, was added; else removed
  private boolean _added;

  public ContextMappingUndoAction(MDFOutermostPackageImpl outermostPackage, String originalContextUUID, String replacementUUID, boolean added) {
    this._outermostPackage = outermostPackage;
    this._originalContextUUID = originalContextUUID;
    this._replacementUUID = replacementUUID;
    this._added = added;
  }


  public void undo() {
    // An added mapping is undone by removing it from both maps, with the event flag set to false.
    if (this._added) {
      this._outermostPackage._contextReplacementToUUID.remove(this._replacementUUID);
      this._outermostPackage._contextUUIDToReplacement.remove(this._originalContextUUID);
      this._outermostPackage.fireContextMappingChanged(new MDFContextMappingEvent(this, this._originalContextUUID, this._replacementUUID, false));
    } else {
      // Restores the removed pair in both directions, so lookups from either UUID work again.
      this._outermostPackage._contextReplacementToUUID.put(this._replacementUUID, this._originalContextUUID);
      this._outermostPackage._contextUUIDToReplacement.put(this._originalContextUUID, this._replacementUUID);
      this._outermostPackage.fireContextMappingChanged(new MDFContextMappingEvent(this, this._originalContextUUID, this._replacementUUID, true));
    }

  }

  @Override
  public void redo() {
    // Mirror of undo: redo applies the recorded add or removal once more.
    if (this._added) {
      this._outermostPackage._contextReplacementToUUID.put(this._replacementUUID, this._originalContextUUID);
      this._outermostPackage._contextUUIDToReplacement.put(this._originalContextUUID, this._replacementUUID);
      this._outermostPackage.fireContextMappingChanged(new MDFContextMappingEvent(this, this._originalContextUUID, this._replacementUUID, true));
    } else {
      this._outermostPackage._contextReplacementToUUID.remove(this._replacementUUID);
      this._outermostPackage._contextUUIDToReplacement.remove(this._originalContextUUID);
      this._outermostPackage.fireContextMappingChanged(new MDFContextMappingEvent(this, this._originalContextUUID, this._replacementUUID, false));
    }
  }


}
