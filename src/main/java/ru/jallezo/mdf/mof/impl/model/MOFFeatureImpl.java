/*
 * Abstract base for MOF Feature elements that adds the scope attribute (id 133) and the visibility
 * attribute (id 134) to the inherited model-element behaviour. Name-based and RefObject-based
 * reads and writes of these two end in getScope/setScope and getVisibility/setVisibility, and
 * other names go to MOFModelElementImpl. Each setter brackets its change between operationStarted
 * and operationFinished and logs the old and new values when needUndo is true. Collection hooks
 * and content queries pass to the superclass unchanged.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.Feature;
import javax.jmi.model.FeatureClass;
import javax.jmi.model.ScopeKind;
import javax.jmi.model.VisibilityKind;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public abstract class MOFFeatureImpl extends MOFModelElementImpl implements Feature {

    public MOFFeatureImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFFeatureImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    protected void mdfReplaceData(MDFObject source, Class base) {
        super.mdfReplaceData(source, base);

        // Scope and visibility are copied through the public setters, so each copy is bracketed
        // and logged like any other set. This runs only when the source is a Feature and the base
        // type covers Feature.
        if (source instanceof Feature && Feature.class.isAssignableFrom(base)) {
            MOFFeatureImpl src = (MOFFeatureImpl) source;

            setScope(src.getScope());
            setVisibility(src.getVisibility());
        }
    }

    public Set mdfGetElementContents() {
        Set ret = super.mdfGetElementContents();
        // Removes a null entry that the inherited set may hold.
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass() {
        return Feature.class;
    }

    protected void cleanup() {
        super.cleanup();
    }

    public void canBeElementAdded(MDFListImpl list, int collectionId, Object newElement) {
        super.canBeElementAdded(list, collectionId, newElement);
    }

    public void elementAdded(MDFListImpl list, int collectionId, int position, Object newElement) {
        super.elementAdded(list, collectionId, position, newElement);
    }

    public void elementRemoved(MDFListImpl list, int collectionId, int position, Object removedObject) {
        super.elementRemoved(list, collectionId, position, removedObject);
    }

    public void mdfSetValue(String feature, Object value) {
        if ("visibility".equals(feature)) {
            // A value of the wrong type fails the cast with ClassCastException, and strings are
            // not converted.
            setVisibility((VisibilityKind) value);
            return;
        }
        if ("scope".equals(feature)) {
            setScope((ScopeKind) value);
            return;
        }

        super.mdfSetValue(feature, value);
    }

    public void mdfSetValueByID(int collectionId, Object value) {
        // The scope and visibility attributes are ignored here.
        switch (collectionId) {
            case 133: {
                break;
            }
            case 134: {
                break;
            }

            default: {
                super.mdfSetValueByID(collectionId, value);
                break;
            }
        }
    }

    public Class mdfGetFeatureElementType(String feature) {
        return super.mdfGetFeatureElementType(feature);
    }

    public Class mdfGetFeatureType(String feature) {
        // Both attributes are single-valued, so the feature type is the kind class itself.
        if ("visibility".equals(feature)) {
            return VisibilityKind.class;
        }
        if ("scope".equals(feature)) {
            return ScopeKind.class;
        }

        return super.mdfGetFeatureType(feature);
    }

    public Object mdfGetValue(String feature) {
        if ("visibility".equals(feature)) {
            return getVisibility();
        }
        if ("scope".equals(feature)) {
            return getScope();
        }


        return super.mdfGetValue(feature);
    }

    public void mdfGetReferences(Map theElements) {
        // A removed feature contributes no references.
        if (mdfIsRemoved()) {
            return;
        }
        super.mdfGetReferences(theElements);
    }

    public void mdfRemoveValue(String feature, Object existingValue) {

        // Scope and visibility have no branch here, so their names also go to the superclass.
        super.mdfRemoveValue(feature, existingValue);
    }

    /**
     * Holds the scope. It is null until set, and getScope returns null until then; its id 133 is
     * the one mdfSetValueByID tests.
     */
    private ScopeKind _scope133 = null;

    /**
     * Reflective handle to setScope, looked up once per class and passed to logPropertySet with
     * each change.
     */
    private static final Method _scope133_setMethod = mdfGetMethod1(MOFFeatureImpl.class, "setScope", ScopeKind.class);

    public final ScopeKind getScope() {
        checkExists();

        return _scope133;
    }

    public final void setScope(ScopeKind newValue) {
        operationStarted();
        try {
            // Compares by identity, so setting the current value again changes nothing and logs
            // nothing. Going from null to a kind K saves null in __saved and logs the pair (null,
            // K).
            if (_scope133 != newValue) {
                ScopeKind __saved = _scope133;
                _scope133 = newValue;

                // A return inside try still runs finally, so operationFinished always pairs with
                // operationStarted. The field is already updated when no undo is recorded.
                if (!needUndo()) return;
                logPropertySet(_scope133_setMethod, __saved, newValue);
            }
        } finally {
            operationFinished();
        }

    }

    private VisibilityKind _visibility134 = null;

    /**
     * Same pattern as scope: attribute id 134 and a reflective handle to setVisibility for the
     * undo log.
     */
    private static final Method _visibility134_setMethod = mdfGetMethod1(MOFFeatureImpl.class, "setVisibility", VisibilityKind.class);

    public final VisibilityKind getVisibility() {
        checkExists();

        return _visibility134;
    }

    public final void setVisibility(VisibilityKind newValue) {
        operationStarted();
        try {
            if (_visibility134 != newValue) {
                VisibilityKind __saved = _visibility134;
                _visibility134 = newValue;

                if (!needUndo()) return;
                logPropertySet(_visibility134_setMethod, __saved, newValue);
            }
        } finally {
            operationFinished();
        }

    }

    public Object refGetValue(RefObject feature) {
        // Scope and visibility are matched by the qualified names Model::Feature::scope and
        // Model::Feature::visibility before falling back to the superclass.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Feature", "scope")) {
            return getScope();
        }
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Feature", "visibility")) {
            return getVisibility();
        }

        return super.refGetValue(feature);
    }

    public Object refGetValue(String feature) {
        return mdfGetValue(feature);
    }


    public void refSetValue(RefObject feature, Object value) {
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Feature", "scope")) {
            setScope((ScopeKind) value);
        } else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Feature", "visibility")) {
            setVisibility((VisibilityKind) value);

        } else {
            super.refSetValue(feature, value);
        }
    }

    public void refSetValue(String feature, Object value) {
        mdfSetValue(feature, value);
    }

    public Object refInvokeOperation(RefObject requestedOperation, List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public Object refInvokeOperation(String requestedOperation, List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    private ru.jallezo.mdf.ext.MDFClass thisCls = null;

    public RefClass refGetClass() {
        // The FeatureClass proxy is looked up from the repository once and cached in thisCls.
        if (thisCls == null) {
            thisCls = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(FeatureClass.class);
        }

        return thisCls;
    }

    public Collection refVerify(boolean flag) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public List internalGetOppositeCollection(int collectionId, Object o) {

        return super.internalGetOppositeCollection(collectionId, o);
    }

}
