/*
 * Records one added or removed relation between an MDF object and a proxy under a role, and
 * replays it in either direction through MDFRelationUtil. The flag tells whether the original
 * change created the relation: undo applies the opposite operation and redo repeats it. Both
 * directions run inside a scope opened by the outermost package that disables dynamic loading, and
 * try-with-resources closes that scope.
 */
package ru.jallezo.mdf.ext.undo;

import vellavex.mdf.AbstractMDFObjectProxy;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.mdf.nodsl.modeling.util.MDFRelationUtil;

/**
 * Действие по удалению или добавлению связи между объектами
  * */
public class MDFUndoProxyRelationChanged implements MDFUndoableAction {

    private MDFOutermostPackageImpl _outermostPackage;
    private MDFObject _mdfObject;
    private String _role;
    private AbstractMDFObjectProxy _proxy;
    /**
     * The position is used only when the relation is recreated, and is ignored on deletion.
     */
    private int _pos;
    private boolean _isCreated;

    public MDFUndoProxyRelationChanged(MDFObject mdfObject, String role, AbstractMDFObjectProxy proxy, int pos, boolean isCreated) {
        _mdfObject = mdfObject;
        _role = role;
        _proxy = proxy;
        _pos = pos;
        _isCreated = isCreated;
        // The outermost package is resolved once here, so undo and redo reuse it without asking
        // the object again.
        _outermostPackage = (MDFOutermostPackageImpl) mdfObject.mdfGetOutermostPackage();
    }

    @Override
    public void undo() {
        try (MDFAutoCloseable autoCloseable = _outermostPackage.execWithDynamicLoadDisabled()) {
            if (_isCreated)
                MDFRelationUtil.deleteRelation(_mdfObject, _role, _proxy);
            else
                MDFRelationUtil.createRelation(_mdfObject, _proxy, _role, _pos);
        }
    }


    @Override
    public void redo() {
        try (MDFAutoCloseable autoCloseable = _outermostPackage.execWithDynamicLoadDisabled()) {
            if (_isCreated)
                MDFRelationUtil.createRelation(_mdfObject, _proxy, _role, _pos);
            else
                MDFRelationUtil.deleteRelation(_mdfObject, _role, _proxy);
        }
    }


}
