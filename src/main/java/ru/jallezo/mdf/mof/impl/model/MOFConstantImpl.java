/*
 * Represents one Constant object. It stores a single string value on top of the inherited
 * typed-element features and answers both string-keyed (mdf*) and metaobject-keyed (ref*) access.
 * Reads and writes of the feature named "value" are handled here; other feature names go to
 * MOFTypedElementImpl. Writes go through setValue. It brackets the change with operationStarted
 * and operationFinished, and it logs the old and new value for undo when needUndo returns true.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.Constant;
import javax.jmi.model.ConstantClass;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * A constant; its value is kept as a string.
 */
public class MOFConstantImpl extends MOFTypedElementImpl implements Constant {

    public MOFConstantImpl(MDFOutermostPackageImpl outermostPackage) {
        // Used for objects built directly, as by the class proxy's no-argument newInstance.
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFConstantImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    protected void mdfReplaceData(MDFObject source, Class base) {
        // Inherited data is copied first; the value is then copied through setValue, so the copy
        // is logged for undo like any other write.
        super.mdfReplaceData(source, base);
        // Runs only when the source is a Constant and base is Constant or a subtype;
        // the cast assumes the source is this implementation.
        if (source instanceof Constant && Constant.class.isAssignableFrom(base)) {
            MOFConstantImpl src = (MOFConstantImpl) source;
            setValue(src.getValue());
        }
    }

    public Set mdfGetElementContents() {
        Set ret = super.mdfGetElementContents();
        // Removes a null entry, if there is one, so the returned set holds no null.
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass() {
        return Constant.class;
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
        if ("value".equals(feature)) {
            // A value that is not a String fails here with ClassCastException.
            setValue((String) value);
            return;
        }
        super.mdfSetValue(feature, value);
    }

    /**
     * Installs the backing collections; the ids of single-valued features are accepted and ignored.
     */
    public void mdfSetValueByID(int collectionId, Object value) {
        switch (collectionId) {
            case 442668564:
                break;
            default:
                // Any other id goes to the superclass.
                super.mdfSetValueByID(collectionId, value);
        }
    }

    public Class mdfGetFeatureElementType(String feature) {
        return super.mdfGetFeatureElementType(feature);
    }

    public Class mdfGetFeatureType(String feature) {
        if ("value".equals(feature))
            return String.class;
        return super.mdfGetFeatureType(feature);
    }

    public Object mdfGetValue(String feature) {
        if ("value".equals(feature))
            return getValue();
        return super.mdfGetValue(feature);
    }

    public void mdfGetReferences(Map theElements) {
        // A removed object adds no references, not even inherited ones.
        if (mdfIsRemoved())
            return;
        super.mdfGetReferences(theElements);
    }

    public void mdfRemoveValue(String feature, Object value) {
        super.mdfRemoveValue(feature, value);
    }

    /**
     * Holds the value; null until set.
     */
    private String _value442668564 = null;

    /**
     * Resolved once when the class loads and passed to logPropertySet with each logged change.
     */
    private static final Method _value442668564_setMethod =
            mdfGetMethod1(MOFConstantImpl.class, "setValue", String.class);

    public final String getValue() {
        // The existence check runs before the field is read.
        checkExists();
        return _value442668564;
    }

    public final void setValue(String newValue) {
        operationStarted();
        try {
            // Compares references, not contents: setting the same String object again does
            // nothing, while an equal but separate String is stored and logged. Example: a field
            // holding "10" and a new String "10" built at run time counts as a change.
            if (_value442668564 != newValue) {
                // The old value is kept so the undo record holds both old and new.
                String saved = _value442668564;
                _value442668564 = newValue;
                if (needUndo())
                    logPropertySet(_value442668564_setMethod, saved, newValue);
            }
        } finally {
            // Runs even if the write or the log throws, so each operationStarted is paired with
            // operationFinished.
            operationFinished();
        }
    }

    public Object refGetValue(RefObject feature) {
        // Matches the qualified name Model, Constant, value; any other feature goes to the
        // superclass.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Constant", "value"))
            return getValue();
        return super.refGetValue(feature);
    }

    public Object refGetValue(String feature) {
        return mdfGetValue(feature);
    }

    public void refSetValue(RefObject feature, Object value) {
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Constant", "value"))
            setValue((String) value);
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
            thisCls = (MDFClass) repository.getMetaObject(ConstantClass.class);
        return thisCls;
    }

    public Collection refVerify(boolean deepVerify) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public List internalGetOppositeCollection(int collectionId, Object obj) {
        return super.internalGetOppositeCollection(collectionId, obj);
    }
}
