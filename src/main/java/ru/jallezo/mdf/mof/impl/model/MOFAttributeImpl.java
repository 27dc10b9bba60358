/*
 * Holds an attribute's five own values and maps each of them to the typed accessors, the
 * name-based mdf methods and the JMI reflective ref methods. Every setter follows one pattern.
 * Inside an operationStarted/operationFinished bracket it writes the field only when the new value
 * differs, and if needUndo is true it logs the old and new value against a setter Method looked up
 * once per class. Every read calls checkExists first. Features not handled here fall through to
 * MOFStructuralFeatureImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeClass;
import javax.jmi.model.AttributeKind;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * An attribute: isDerived, and this project's initialValue, placementOrder, attributeKind and
 * isVolatile (written in XMI as ModelElement.isVolatile).
 */
public class MOFAttributeImpl extends MOFStructuralFeatureImpl implements Attribute {

    /**
     * Creates an attribute with defaults: both flags false, placementOrder 0, and no initial value
     * or kind.
     */
    public MOFAttributeImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFAttributeImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    protected void mdfReplaceData(MDFObject source, Class base) {
        super.mdfReplaceData(source, base);
        // Runs only when the source is an Attribute and base is Attribute or a subtype;
        // the cast assumes the source is this implementation.
        if (source instanceof Attribute && Attribute.class.isAssignableFrom(base)) {
            MOFAttributeImpl src = (MOFAttributeImpl) source;
            // The five values are copied through their setters, so each change becomes its own
            // undo entry and values that already match log nothing.
            setDerived(src.isDerived());
            setInitialValue(src.getInitialValue());
            setPlacementOrder(src.getPlacementOrder());
            setAttributeKind(src.getAttributeKind());
            setVolatile(src.isVolatile());
        }
    }

    public Set mdfGetElementContents() {
        Set ret = super.mdfGetElementContents();
        // A null in the inherited set is dropped, so callers never see null as an element.
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass() {
        return Attribute.class;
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
        if ("isDerived".equals(feature)) {
            // The value is unboxed here, so a null throws NullPointerException and a wrong type
            // throws ClassCastException.
            setDerived(((Boolean) value).booleanValue());
            return;
        }
        if ("initialValue".equals(feature)) {
            setInitialValue((String) value);
            return;
        }
        if ("placementOrder".equals(feature)) {
            // placementOrder must arrive as an Integer; a Long fails on the cast and a null fails
            // on unboxing.
            setPlacementOrder(((Integer) value).intValue());
            return;
        }
        if ("attributeKind".equals(feature)) {
            setAttributeKind((AttributeKind) value);
            return;
        }
        if ("isVolatile".equals(feature)) {
            // The plain name isVolatile is used on this path, whereas refSetValue matches the flag
            // under ModelElement.
            setVolatile(((Boolean) value).booleanValue());
            return;
        }
        super.mdfSetValue(feature, value);
    }

    /**
     * Installs the backing collections; the ids of single-valued features are accepted and ignored.
     */
    public void mdfSetValueByID(int collectionId, Object value) {
        // Each listed id is the suffix of one of the five value fields below; other ids go to
        // MOFStructuralFeatureImpl.
        switch (collectionId) {
            case 1161050268:
                break;
            case 238031076:
                break;
            case 787763712:
                break;
            case 1719163609:
                break;
            case 1250448643:
                break;
            default:
                super.mdfSetValueByID(collectionId, value);
        }
    }

    public Class mdfGetFeatureElementType(String feature) {
        return super.mdfGetFeatureElementType(feature);
    }

    public Class mdfGetFeatureType(String feature) {
        // The flags and placementOrder report boxed types, which match the objects that
        // mdfGetValue returns.
        if ("isDerived".equals(feature))
            return Boolean.class;
        if ("initialValue".equals(feature))
            return String.class;
        if ("placementOrder".equals(feature))
            return Integer.class;
        if ("attributeKind".equals(feature))
            return AttributeKind.class;
        if ("isVolatile".equals(feature))
            return Boolean.class;
        return super.mdfGetFeatureType(feature);
    }

    public Object mdfGetValue(String feature) {
        if ("isDerived".equals(feature))
            return Boolean.valueOf(isDerived());
        if ("initialValue".equals(feature))
            return getInitialValue();
        // Example: with placementOrder 3 this returns Integer 3; a new attribute gives 0, never
        // null.
        if ("placementOrder".equals(feature))
            return Integer.valueOf(getPlacementOrder());
        if ("attributeKind".equals(feature))
            return getAttributeKind();
        if ("isVolatile".equals(feature))
            return Boolean.valueOf(isVolatile());
        return super.mdfGetValue(feature);
    }

    public void mdfGetReferences(Map theElements) {
        // A removed attribute adds nothing to the map, not even the inherited references.
        if (mdfIsRemoved())
            return;
        super.mdfGetReferences(theElements);
    }

    public void mdfRemoveValue(String feature, Object value) {
        super.mdfRemoveValue(feature, value);
    }

    private boolean _isDerived1161050268 = false;

    /**
     * The boolean setter is fetched once when the class loads and passed to logPropertySet with
     * the old and new values.
     */
    private static final Method _isDerived1161050268_setMethod =
            mdfGetMethod1(MOFAttributeImpl.class, "setDerived", boolean.class);

    public final boolean isDerived() {
        checkExists();
        return _isDerived1161050268;
    }

    public final Boolean isDerivedObject() {
        checkExists();
        return Boolean.valueOf(_isDerived1161050268);
    }

    public void setDerived(boolean newValue) {
        operationStarted();
        try {
            // An unchanged flag skips both the write and the undo entry. With the flag false,
            // setDerived(true) logs the pair false, true, and a second setDerived(true) logs
            // nothing.
            if (_isDerived1161050268 != newValue) {
                boolean saved = _isDerived1161050268;
                _isDerived1161050268 = newValue;
                if (needUndo())
                    logPropertySet(_isDerived1161050268_setMethod, saved, newValue);
            }
        } finally {
            // Placed in finally, so the bracket closes even if logging throws.
            operationFinished();
        }
    }

    /**
     * Boxed form for the reflective setters; null is rejected rather than taken as false.
     */
    public final void setDerived(Boolean newValue) {
        if (newValue == null)
            throw new NullPointerException();
        setDerived(newValue.booleanValue());
    }

    private String _initialValue238031076 = null;

    private static final Method _initialValue238031076_setMethod =
            mdfGetMethod1(MOFAttributeImpl.class, "setInitialValue", String.class);

    public final String getInitialValue() {
        checkExists();
        return _initialValue238031076;
    }

    public final void setInitialValue(String newValue) {
        operationStarted();
        try {
            // The strings are compared by reference, not with equals, so assigning an equal but
            // distinct String still counts as a change and is logged.
            if (_initialValue238031076 != newValue) {
                String saved = _initialValue238031076;
                _initialValue238031076 = newValue;
                if (needUndo())
                    logPropertySet(_initialValue238031076_setMethod, saved, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Starts at 0, which is what reads return before any set.
     */
    private int _placementOrder787763712 = 0;

    private static final Method _placementOrder787763712_setMethod =
            mdfGetMethod1(MOFAttributeImpl.class, "setPlacementOrder", int.class);

    public final int getPlacementOrder() {
        checkExists();
        return _placementOrder787763712;
    }

    public final void setPlacementOrder(int newValue) {
        operationStarted();
        try {
            // Example: starting from 0, setPlacementOrder(5) logs the pair 0, 5, and calling it
            // again with 5 logs nothing.
            if (_placementOrder787763712 != newValue) {
                int saved = _placementOrder787763712;
                _placementOrder787763712 = newValue;
                if (needUndo())
                    logPropertySet(_placementOrder787763712_setMethod, saved, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * No kind is held until one is set, so getAttributeKind may return null.
     */
    private AttributeKind _attributeKind1719163609 = null;

    private static final Method _attributeKind1719163609_setMethod =
            mdfGetMethod1(MOFAttributeImpl.class, "setAttributeKind", AttributeKind.class);

    public final AttributeKind getAttributeKind() {
        checkExists();
        return _attributeKind1719163609;
    }

    public final void setAttributeKind(AttributeKind newValue) {
        operationStarted();
        try {
            // Compared by reference; a null clears the kind and is logged like any other change.
            if (_attributeKind1719163609 != newValue) {
                AttributeKind saved = _attributeKind1719163609;
                _attributeKind1719163609 = newValue;
                if (needUndo())
                    logPropertySet(_attributeKind1719163609_setMethod, saved, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    private boolean _isVolatile1250448643 = false;

    private static final Method _isVolatile1250448643_setMethod =
            mdfGetMethod1(MOFAttributeImpl.class, "setVolatile", boolean.class);

    public final boolean isVolatile() {
        checkExists();
        return _isVolatile1250448643;
    }

    public final Boolean isVolatileObject() {
        checkExists();
        return Boolean.valueOf(_isVolatile1250448643);
    }

    public void setVolatile(boolean newValue) {
        operationStarted();
        try {
            // Same pattern as setDerived: when the flag already has this value, nothing is written
            // and nothing is logged.
            if (_isVolatile1250448643 != newValue) {
                boolean saved = _isVolatile1250448643;
                _isVolatile1250448643 = newValue;
                if (needUndo())
                    logPropertySet(_isVolatile1250448643_setMethod, saved, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Boxed form for the reflective setters; null is rejected rather than taken as false.
     */
    public final void setVolatile(Boolean newValue) {
        if (newValue == null)
            throw new NullPointerException();
        setVolatile(newValue.booleanValue());
    }

    public Object refGetValue(RefObject feature) {
        // The checks run in this order and the first qualified name that matches wins; anything
        // unmatched goes up to the superclass.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Attribute", "isDerived"))
            return isDerivedObject();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Attribute", "initialValue"))
            return getInitialValue();
        // The int is boxed, so the reflective caller always gets an object.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Attribute", "placementOrder"))
            return Integer.valueOf(getPlacementOrder());
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Attribute", "attributeKind"))
            return getAttributeKind();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "ModelElement", "isVolatile"))
            return isVolatileObject();
        return super.refGetValue(feature);
    }

    public Object refGetValue(String feature) {
        return mdfGetValue(feature);
    }

    public void refSetValue(RefObject feature, Object value) {
        // The Boolean casts select the boxed setters, so a null flag throws NullPointerException;
        // a null placementOrder fails on unboxing instead.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Attribute", "isDerived"))
            setDerived((Boolean) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Attribute", "initialValue"))
            setInitialValue((String) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Attribute", "placementOrder"))
            setPlacementOrder(((Integer) value).intValue());
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Attribute", "attributeKind"))
            setAttributeKind((AttributeKind) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "ModelElement", "isVolatile"))
            setVolatile((Boolean) value);
        else
            super.refSetValue(feature, value);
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

    private MDFClass thisCls = null;

    /**
     * The class proxy is looked up once and cached.
     */
    public RefClass refGetClass() {
        if (thisCls == null)
            thisCls = (MDFClass) repository.getMetaObject(AttributeClass.class);
        return thisCls;
    }

    public Collection refVerify(boolean deepVerify) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public List internalGetOppositeCollection(int collectionId, Object obj) {
        // Attribute declares no collections of its own, so every id is resolved by the superclass.
        return super.internalGetOppositeCollection(collectionId, obj);
    }
}
