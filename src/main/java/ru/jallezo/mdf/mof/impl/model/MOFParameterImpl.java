/*
 * Holds one Parameter in the repository, adding the direction and multiplicity attributes to what
 * MOFTypedElementImpl supplies. Each attribute is kept in a private field. It is read through a
 * getter that first calls checkExists. It is written through a setter that brackets the change
 * with operationStarted and operationFinished and, when undo is needed, logs the old and new
 * values against a cached reflective Method for that setter. The name-based hooks and the
 * RefObject-based reflective calls test for the two attribute names first and send every other
 * feature to the superclass.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.DirectionKind;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Parameter;
import javax.jmi.model.ParameterClass;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * A parameter of a behavioural feature, with direction and multiplicity.
 */
public class MOFParameterImpl extends MOFTypedElementImpl implements Parameter {

    public MOFParameterImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFParameterImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    /**
     * Superclass data is replaced first, then the two local attributes, each through its setter,
     * so the copy is logged for undo like any other edit.
     */
    protected void mdfReplaceData(MDFObject source, Class base) {
        super.mdfReplaceData(source, base);
        // Runs only when the source is a Parameter and base is Parameter or a subtype;
        // the cast assumes the source is this implementation.
        if (source instanceof Parameter && Parameter.class.isAssignableFrom(base)) {
            MOFParameterImpl src = (MOFParameterImpl) source;
            // The source's DirectionKind and MultiplicityType references are stored as they are,
            // so both objects end up sharing the same values.
            setDirection(src.getDirection());
            setMultiplicity(src.getMultiplicity());
        }
    }

    public Set mdfGetElementContents() {
        // Removes any null member from the set the superclass returns, changing that set in place,
        // so callers never see null among the contents.
        Set ret = super.mdfGetElementContents();
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass() {
        return Parameter.class;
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

    /**
     * The value is cast to the attribute's type, so a wrong type for "direction" or "multiplicity"
     * throws ClassCastException before any change; null is accepted and clears the attribute.
     */
    public void mdfSetValue(String feature, Object value) {
        if ("direction".equals(feature)) {
            setDirection((DirectionKind) value);
            return;
        }
        if ("multiplicity".equals(feature)) {
            setMultiplicity((MultiplicityType) value);
            return;
        }
        super.mdfSetValue(feature, value);
    }

    /**
     * Installs the backing collections; the ids of single-valued features are accepted and ignored.
     */
    public void mdfSetValueByID(int collectionId, Object value) {
        switch (collectionId) {
            case 427868331:
                break;
            case 144754153:
                break;
            // Any other id is passed to the superclass unchanged.
            default:
                super.mdfSetValueByID(collectionId, value);
        }
    }

    public Class mdfGetFeatureElementType(String feature) {
        return super.mdfGetFeatureElementType(feature);
    }

    /**
     * Gives the declared type of the two local attributes, the same types mdfSetValue casts to;
     * any other name falls through to the superclass.
     */
    public Class mdfGetFeatureType(String feature) {
        if ("direction".equals(feature))
            return DirectionKind.class;
        if ("multiplicity".equals(feature))
            return MultiplicityType.class;
        return super.mdfGetFeatureType(feature);
    }

    public Object mdfGetValue(String feature) {
        if ("direction".equals(feature))
            return getDirection();
        if ("multiplicity".equals(feature))
            return getMultiplicity();
        return super.mdfGetValue(feature);
    }

    /**
     * Once the object is removed it adds nothing to theElements, and the superclass is not
     * consulted.
     */
    public void mdfGetReferences(Map theElements) {
        if (mdfIsRemoved())
            return;
        super.mdfGetReferences(theElements);
    }

    public void mdfRemoveValue(String feature, Object value) {
        super.mdfRemoveValue(feature, value);
    }

    /**
     * Null until first set; getDirection returns it only after checkExists passes.
     */
    private DirectionKind _direction427868331 = null;

    /**
     * Resolved once when the class is loaded and passed to logPropertySet to name the setter whose
     * old and new values are recorded.
     */
    private static final Method _direction427868331_setMethod =
            mdfGetMethod1(MOFParameterImpl.class, "setDirection", DirectionKind.class);

    public final DirectionKind getDirection() {
        checkExists();
        return _direction427868331;
    }

    public final void setDirection(DirectionKind newValue) {
        operationStarted();
        try {
            // The comparison is by reference, not equals: an equal but distinct DirectionKind
            // still counts as a change and is logged, while the same object does nothing.
            if (_direction427868331 != newValue) {
                // The old value is captured before assignment so the log entry holds both; on a
                // first set that is saved null and the new kind.
                DirectionKind saved = _direction427868331;
                _direction427868331 = newValue;
                if (needUndo())
                    logPropertySet(_direction427868331_setMethod, saved, newValue);
            }
        } finally {
            // operationFinished runs in finally, so every operationStarted is matched even if
            // logging throws.
            operationFinished();
        }
    }

    private MultiplicityType _multiplicity144754153 = null;

    private static final Method _multiplicity144754153_setMethod =
            mdfGetMethod1(MOFParameterImpl.class, "setMultiplicity", MultiplicityType.class);

    public final MultiplicityType getMultiplicity() {
        checkExists();
        return _multiplicity144754153;
    }

    public final void setMultiplicity(MultiplicityType newValue) {
        operationStarted();
        try {
            // Same reference test as setDirection: a new MultiplicityType with equal contents
            // replaces the old one and is logged.
            if (_multiplicity144754153 != newValue) {
                MultiplicityType saved = _multiplicity144754153;
                _multiplicity144754153 = newValue;
                if (needUndo())
                    logPropertySet(_multiplicity144754153_setMethod, saved, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    public Object refGetValue(RefObject feature) {
        // Each test hands the name parts Model, Parameter and the attribute name to
        // checkQualifiedName; a feature matching neither goes to the superclass.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Parameter", "direction"))
            return getDirection();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Parameter", "multiplicity"))
            return getMultiplicity();
        return super.refGetValue(feature);
    }

    public Object refGetValue(String feature) {
        return mdfGetValue(feature);
    }

    public void refSetValue(RefObject feature, Object value) {
        // The same three-part name tests as refGetValue; the value is cast, so a wrongly typed
        // value throws ClassCastException before the setter runs.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Parameter", "direction"))
            setDirection((DirectionKind) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Parameter", "multiplicity"))
            setMultiplicity((MultiplicityType) value);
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

    /**
     * Cached class proxy; a null lookup result is not stored, so refGetClass retries the lookup on
     * the next call.
     */
    private MDFClass thisCls = null;

    /**
     * The class proxy is looked up once and cached.
     */
    public RefClass refGetClass() {
        if (thisCls == null)
            thisCls = (MDFClass) repository.getMetaObject(ParameterClass.class);
        return thisCls;
    }

    public Collection refVerify(boolean deepVerify) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public List internalGetOppositeCollection(int collectionId, Object obj) {
        return super.internalGetOppositeCollection(collectionId, obj);
    }
}
