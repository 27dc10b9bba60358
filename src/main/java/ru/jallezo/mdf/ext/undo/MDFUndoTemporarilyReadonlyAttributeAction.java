/*
 * Undoes and redoes a change to an attribute's temporary not-writeable state in an access cache
 * provider. The old and new flags are captured at construction. Undo writes the old flag and redo
 * writes the new one through setTemporarilyNotWriteable, so the two can be applied repeatedly in
 * alternation.
 */
package ru.jallezo.mdf.ext.undo;

import com.elredor.generalStore.model.authority.IAccessCacheProvider;

import javax.jmi.reflect.IAccessRestricted;

/**
 * При изменении специально состояния НЕДОСТУПНОЕ аттрибута заменяет атрибут в кэше авторупвления для UNDO/REDO
 */
public class MDFUndoTemporarilyReadonlyAttributeAction implements MDFUndoableAction {

    /**
     * This is the state before the change, and undo restores it.
     */
    private boolean _oldReadonly;
    private boolean _newReadonly;
    private IAccessRestricted _object;
    private String _attribute;
    private IAccessCacheProvider _accessCacheProvider;

    public MDFUndoTemporarilyReadonlyAttributeAction(IAccessCacheProvider accessCacheProvider, IAccessRestricted object, String attribute, boolean oldReadonly, boolean newReadonly) {
        _accessCacheProvider = accessCacheProvider;
        _object = object;
        _attribute = attribute;
        _oldReadonly = oldReadonly;
        _newReadonly = newReadonly;
    }

    @Override
    public void undo() {
        _accessCacheProvider.setTemporarilyNotWriteable(_object, _oldReadonly, _attribute);
    }

    @Override
    public void redo() {
        _accessCacheProvider.setTemporarilyNotWriteable(_object, _newReadonly, _attribute);
    }
}
