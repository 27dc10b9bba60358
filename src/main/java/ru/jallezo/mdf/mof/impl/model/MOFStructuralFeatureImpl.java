/*
 * Serves as the structural-feature part of a MOF model element: the multiplicity and isChangeable
 * attributes are held in fields, and the type reference is shared with typed elements. Values
 * reach these fields three ways: the typed getters and setters, the string-keyed mdf methods, and
 * the refGetValue and refSetValue methods that match a feature by its qualified name. The string
 * forms of the ref methods forward to the mdf ones. Attribute setters wrap their work in
 * operationStarted and operationFinished and log an undo entry only when the value changes. The
 * type link is kept in step with the classifier's typed-elements list: the setter edits that list,
 * and the list calls back into the internalRefBy and internalUnrefBy methods, which write the
 * field and the IsOfType association link.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.Classifier;
import javax.jmi.model.IsOfType;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.StructuralFeatureClass;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Abstract base of attributes and references: multiplicity, isChangeable and the type of
 * TypedElement, which a Java class cannot inherit a second time and so is kept here as well.
 */
public abstract class MOFStructuralFeatureImpl extends MOFFeatureImpl implements StructuralFeature, MOFTypedElementImplHelper {

    public MOFStructuralFeatureImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFStructuralFeatureImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    /**
     * The superclass copies its own state first, then this type's attributes and type link are
     * taken from source.
     */
    protected void mdfReplaceData(MDFObject source, Class base) {
        super.mdfReplaceData(source, base);
        // Runs only when the source is a StructuralFeature and base is StructuralFeature or a subtype;
        // the cast assumes the source is this implementation.
        if (source instanceof StructuralFeature && StructuralFeature.class.isAssignableFrom(base)) {
            MOFStructuralFeatureImpl src = (MOFStructuralFeatureImpl) source;
            // The MultiplicityType reference itself is assigned, so both elements then share the
            // same object.
            setMultiplicity(src.getMultiplicity());
            setChangeable(src.isChangeable());
            {
                // The link moves from the source to this element.
                Classifier value = src.getType614412049();
                if (value != null) {
                    // The source is detached first, so the classifier's typed-elements list drops
                    // it before this element joins. If the source has no type, this element keeps
                    // whatever type it already had.
                    src.setType614412049(null);
                    setType614412049(value);
                }
            }
        }
    }

    public Set mdfGetElementContents() {
        Set ret = super.mdfGetElementContents();
        // A Set holds at most one null, and removing it leaves callers only real contained
        // elements.
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass() {
        return StructuralFeature.class;
    }

    protected void cleanup() {
        // Clearing the type before the base cleanup takes this element out of its classifier's
        // typed-elements list, through the same path as any other type change.
        setType614412049(null);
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
     * Handles the three features declared here by name and passes any other name to the
     * superclass. A value of the wrong class throws ClassCastException, and a null isChangeable
     * value throws NullPointerException when it is unboxed.
     */
    public void mdfSetValue(String feature, Object value) {
        if ("multiplicity".equals(feature)) {
            setMultiplicity((MultiplicityType) value);
            return;
        }
        if ("isChangeable".equals(feature)) {
            setChangeable(((Boolean) value).booleanValue());
            return;
        }
        if ("type".equals(feature)) {
            setType614412049((Classifier) value);
            return;
        }
        super.mdfSetValue(feature, value);
    }

    /**
     * Installs the backing collections; the ids of single-valued features are accepted and ignored.
     */
    public void mdfSetValueByID(int collectionId, Object value) {
        switch (collectionId) {
            case 440691911:
                break;
            case 660878450:
                break;
            case 614412049:
                break;
            default:
                super.mdfSetValueByID(collectionId, value);
        }
    }

    public Class mdfGetFeatureElementType(String feature) {
        return super.mdfGetFeatureElementType(feature);
    }

    /**
     * isChangeable is reported as the boxed Boolean, matching the object that mdfGetValue returns
     * for it.
     */
    public Class mdfGetFeatureType(String feature) {
        if ("multiplicity".equals(feature))
            return MultiplicityType.class;
        if ("isChangeable".equals(feature))
            return Boolean.class;
        if ("type".equals(feature))
            return Classifier.class;
        return super.mdfGetFeatureType(feature);
    }

    /**
     * Each branch reads through a getter that calls checkExists before returning the field.
     */
    public Object mdfGetValue(String feature) {
        if ("multiplicity".equals(feature))
            return getMultiplicity();
        if ("isChangeable".equals(feature))
            return Boolean.valueOf(isChangeable());
        if ("type".equals(feature))
            return getType614412049();
        return super.mdfGetValue(feature);
    }

    /**
     * A removed element adds nothing. Otherwise the type is put under its qualified key even when
     * it is null, and then the superclass adds its own entries.
     */
    public void mdfGetReferences(Map theElements) {
        if (mdfIsRemoved())
            return;
        theElements.put("Model.TypedElement.type", getType614412049());
        super.mdfGetReferences(theElements);
    }

    public void mdfRemoveValue(String feature, Object value) {
        super.mdfRemoveValue(feature, value);
    }

    private MultiplicityType _multiplicity440691911 = null;

    /**
     * Resolved once when the class loads and handed to logPropertySet, so undo entries name this
     * setter.
     */
    private static final Method _multiplicity440691911_setMethod =
            mdfGetMethod1(MOFStructuralFeatureImpl.class, "setMultiplicity", MultiplicityType.class);

    public final MultiplicityType getMultiplicity() {
        checkExists();
        return _multiplicity440691911;
    }

    /**
     * The change test compares references. An equal but distinct MultiplicityType still replaces
     * the field and logs an undo entry, while passing the same object does nothing.
     */
    public final void setMultiplicity(MultiplicityType newValue) {
        operationStarted();
        try {
            if (_multiplicity440691911 != newValue) {
                MultiplicityType saved = _multiplicity440691911;
                _multiplicity440691911 = newValue;
                // The undo entry pairs the setter method resolved above with the old and new
                // values.
                if (needUndo())
                    logPropertySet(_multiplicity440691911_setMethod, saved, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    private boolean _isChangeable660878450 = false;

    private static final Method _isChangeable660878450_setMethod =
            mdfGetMethod1(MOFStructuralFeatureImpl.class, "setChangeable", boolean.class);

    public final boolean isChangeable() {
        checkExists();
        return _isChangeable660878450;
    }

    public final Boolean isChangeableObject() {
        checkExists();
        return Boolean.valueOf(_isChangeable660878450);
    }

    /**
     * Follows the same pattern as setMultiplicity, but it compares primitive values, so writing
     * the current value logs nothing.
     */
    public void setChangeable(boolean newValue) {
        operationStarted();
        try {
            if (_isChangeable660878450 != newValue) {
                boolean saved = _isChangeable660878450;
                _isChangeable660878450 = newValue;
                if (needUndo())
                    logPropertySet(_isChangeable660878450_setMethod, saved, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Boxed form for the reflective setters; null is rejected rather than taken as false.
     */
    public final void setChangeable(Boolean newValue) {
        if (newValue == null)
            throw new NullPointerException();
        setChangeable(newValue.booleanValue());
    }

    /**
     * Assigned only in the internalRefBy and internalUnrefBy methods below, which the opposite list
     * calls.
     */
    private Classifier _type614412049;

    /**
     * getType returns this same value under the interface name.
     */
    public Classifier getType614412049() {
        checkExists();
        return _type614412049;
    }

    /**
     * The field is not written here: the element is moved from the old opposite list to the new
     * one, whose notifications call back into the internalRefBy and internalUnrefBy methods.
     */
    public final void setType614412049(Classifier value) {
        operationStarted();
        try {
            // Example: moving from classifier A to B removes this element from A's list and adds
            // it to B's. Setting null only removes, and setting the current type does nothing.
            if (_type614412049 != value) {
                if (_type614412049 != null)
                    ((MOFClassifierImpl) _type614412049).getTypedElements478823559().remove(this);
                if (value != null)
                    ((MOFClassifierImpl) value).getTypedElements478823559().add(this);
            }
        } finally {
            operationFinished();
        }
    }

    public Classifier getType() {
        return getType614412049();
    }

    /**
     * Adds an outer operationStarted and operationFinished pair around setType614412049, which
     * opens its own pair inside.
     */
    public void setType(Classifier value) {
        operationStarted();
        try {
            setType614412049(value);
        } finally {
            operationFinished();
        }
    }

    /**
     * Runs when this element is added to a classifier's typed-elements list. It writes the field
     * and records the link in the IsOfType association.
     */
    public final void internalRefByType614412049(Classifier value) {
        // Detaching from the previous opposite first keeps this element in one list only.
        if (_type614412049 != null)
            ((MOFClassifierImpl) _type614412049).getTypedElements478823559().remove(this);
        _type614412049 = value;
        // The association proxy is fetched from the repository on every call.
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(IsOfType.class);
        ((MDFAssociationImpl) assoc).internalAddLink(this, value);
    }

    /**
     * Runs when this element leaves a classifier's list. It clears the field and removes the
     * matching IsOfType link for value.
     */
    public final void internalUnrefByType614412049(Classifier value) {
        _type614412049 = null;
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(IsOfType.class);
        ((MDFAssociationImpl) assoc).internalRemoveLink(this, value);
    }

    /**
     * The type feature is matched with TypedElement as its owner, not StructuralFeature. Unmatched
     * features go to the superclass.
     */
    public Object refGetValue(RefObject feature) {
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "StructuralFeature", "multiplicity"))
            return getMultiplicity();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "StructuralFeature", "isChangeable"))
            return isChangeableObject();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "TypedElement", "type"))
            return getType();
        return super.refGetValue(feature);
    }

    /**
     * Forwards to mdfGetValue, so the names taken here are bare feature names such as type, not
     * qualified ones.
     */
    public Object refGetValue(String feature) {
        return mdfGetValue(feature);
    }

    /**
     * The isChangeable value is cast to Boolean and sent to the boxed overload.
     */
    public void refSetValue(RefObject feature, Object value) {
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "StructuralFeature", "multiplicity"))
            setMultiplicity((MultiplicityType) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "StructuralFeature", "isChangeable"))
            setChangeable((Boolean) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "TypedElement", "type"))
            setType614412049((Classifier) value);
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
            thisCls = (MDFClass) repository.getMetaObject(StructuralFeatureClass.class);
        return thisCls;
    }

    public Collection refVerify(boolean deepVerify) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * For the type id, the opposite collection is the typed-elements list of the classifier passed
     * as obj, which must be a MOFClassifierImpl. Other ids go to the superclass.
     */
    public List internalGetOppositeCollection(int collectionId, Object obj) {
        switch (collectionId) {
            case 614412049:
                return (List) ((MOFClassifierImpl) obj).getTypedElements478823559();
            default:
                return super.internalGetOppositeCollection(collectionId, obj);
        }
    }
}
