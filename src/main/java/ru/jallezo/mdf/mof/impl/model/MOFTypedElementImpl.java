/*
 * Implements the MOF typed element, whose single-valued "type" reference to a classifier is kept
 * in the IsOfType association. Writes by name ("type"), by qualified meta-feature
 * (Model.TypedElement.type) or through setType all end in setType614412049. That method moves this
 * element between the typed-elements lists of the old and new classifier. Those lists call back
 * internalRefByType614412049 and internalUnrefByType614412049, which write the field and the
 * association link. The id 614412049 names this feature in the id-based and opposite-collection
 * lookups.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.Classifier;
import javax.jmi.model.IsOfType;
import javax.jmi.model.TypedElement;
import javax.jmi.model.TypedElementClass;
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
 * Abstract base of the typed elements: the type reference, the IsOfType end type.
 */
public abstract class MOFTypedElementImpl extends MOFModelElementImpl implements TypedElement, MOFTypedElementImplHelper {

    public MOFTypedElementImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFTypedElementImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    protected void mdfReplaceData(MDFObject source, Class base) {
        // The superclass data is replaced first; the type is taken over only afterwards.
        super.mdfReplaceData(source, base);
        // Runs only when the source is a TypedElement and base is TypedElement or a subtype;
        // the cast assumes the source is this implementation.
        if (source instanceof TypedElement && TypedElement.class.isAssignableFrom(base)) {
            MOFTypedElementImpl src = (MOFTypedElementImpl) source;
            {
                // The link moves from the source to this element.
                Classifier value = src.getType614412049();
                // A source without a type leaves this element's current type unchanged.
                if (value != null) {
                    // The source is detached before this element is attached, so the classifier
                    // never lists both at once.
                    src.setType614412049(null);
                    setType614412049(value);
                }
            }
        }
    }

    public Set mdfGetElementContents() {
        // Any null entry in the set built by the superclass is dropped before it is returned.
        Set ret = super.mdfGetElementContents();
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass() {
        return TypedElement.class;
    }

    protected void cleanup() {
        // Clearing the type first takes this element out of its classifier's list, and so out of
        // IsOfType, before the superclass cleanup runs.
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

    public void mdfSetValue(String feature, Object value) {
        if ("type".equals(feature)) {
            // A value that is not a Classifier fails here with a ClassCastException.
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
            case 614412049:
                break;
            default:
                super.mdfSetValueByID(collectionId, value);
        }
    }

    public Class mdfGetFeatureElementType(String feature) {
        return super.mdfGetFeatureElementType(feature);
    }

    public Class mdfGetFeatureType(String feature) {
        // This is the declared type of the single-valued feature; no element type is reported for
        // it here.
        if ("type".equals(feature))
            return Classifier.class;
        return super.mdfGetFeatureType(feature);
    }

    public Object mdfGetValue(String feature) {
        if ("type".equals(feature))
            return getType614412049();
        return super.mdfGetValue(feature);
    }

    public void mdfGetReferences(Map theElements) {
        // A removed element contributes no references, not even those of its superclasses.
        if (mdfIsRemoved())
            return;
        // The entry is put even when the element has no type, so the key is then mapped to null.
        theElements.put("Model.TypedElement.type", getType614412049());
        super.mdfGetReferences(theElements);
    }

    public void mdfRemoveValue(String feature, Object value) {
        super.mdfRemoveValue(feature, value);
    }

    /**
     * Assigned only in the internalRefBy and internalUnrefBy methods below, which the opposite list
     * calls.
     */
    private Classifier _type614412049;

    public Classifier getType614412049() {
        // The existence check runs before the field is read, so a getter on a removed element goes
        // through checkExists first.
        checkExists();
        return _type614412049;
    }

    /**
     * The field is not written here: the element is moved from the old opposite list to the new
     * one, whose notifications call back into the internalRefBy and internalUnrefBy methods.
     */
    public final void setType614412049(Classifier value) {
        // Changes are bracketed by operationStarted and operationFinished; the finally block
        // closes the bracket even if a list operation throws.
        operationStarted();
        try {
            // Setting the current value again, including null over null, touches neither list.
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

    public void setType(Classifier value) {
        // This opens a second bracket around the one that setType614412049 opens itself.
        operationStarted();
        try {
            setType614412049(value);
        } finally {
            operationFinished();
        }
    }

    public final void internalRefByType614412049(Classifier value) {
        // Detaching from the previous opposite first keeps this element in one list only.
        if (_type614412049 != null)
            ((MOFClassifierImpl) _type614412049).getTypedElements478823559().remove(this);
        _type614412049 = value;
        // The link is recorded in the IsOfType association only after the field holds the new
        // classifier.
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(IsOfType.class);
        ((MDFAssociationImpl) assoc).internalAddLink(this, value);
    }

    public final void internalUnrefByType614412049(Classifier value) {
        // The field is cleared without comparing it with the given classifier, which is only used
        // to name the link to remove.
        _type614412049 = null;
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(IsOfType.class);
        ((MDFAssociationImpl) assoc).internalRemoveLink(this, value);
    }

    public Object refGetValue(RefObject feature) {
        // The meta-feature is matched by its qualified name, not by identity.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "TypedElement", "type"))
            return getType();
        return super.refGetValue(feature);
    }

    public Object refGetValue(String feature) {
        // The name-based variant shares the "type" handling of mdfGetValue.
        return mdfGetValue(feature);
    }

    public void refSetValue(RefObject feature, Object value) {
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "TypedElement", "type"))
            setType614412049((Classifier) value);
        else
            super.refSetValue(feature, value);
    }

    public void refSetValue(String feature, Object value) {
        // The name-based variant shares the "type" handling of mdfSetValue, including its cast.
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
        // The lookup happens on the first call; later calls return the cached proxy.
        if (thisCls == null)
            thisCls = (MDFClass) repository.getMetaObject(TypedElementClass.class);
        return thisCls;
    }

    public Collection refVerify(boolean deepVerify) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public List internalGetOppositeCollection(int collectionId, Object obj) {
        switch (collectionId) {
            case 614412049:
                // For the type feature, the opposite collection is the typed-elements list of the
                // given object, which must be a MOFClassifierImpl.
                return (List) ((MOFClassifierImpl) obj).getTypedElements478823559();
            default:
                return super.internalGetOppositeCollection(collectionId, obj);
        }
    }
}
