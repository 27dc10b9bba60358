/*
 * Implements the MOF Reference metaclass on top of MOFStructuralFeatureImpl, adding two
 * single-valued links to association ends. The referencedEnd link, id 102, follows the end's
 * Referent100 list: its setter edits only that list, and the list calls back into internalRefBy
 * and internalUnrefBy, which write the field and update the RefersTo association. The exposedEnd
 * link, id 113, is written by its own setter, which notifies both ends and logs an undo entry.
 * Feature names, qualified names and ids all dispatch to these getters and setters.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Reference;
import javax.jmi.model.ReferenceClass;
import javax.jmi.model.RefersTo;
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
 * A reference: the association end it refers to (relation 102, opposite of AssociationEnd::referent
 * 100) and the end it exposes (relation 113, opposite of AssociationEnd::referrer 101).
 */
public class MOFReferenceImpl extends MOFStructuralFeatureImpl implements Reference {

    public MOFReferenceImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFReferenceImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    protected void mdfReplaceData(MDFObject source, Class base) {
        super.mdfReplaceData(source, base);
        // Runs only when the source is a Reference and base is Reference or a subtype;
        // the cast assumes the source is this implementation.
        if (source instanceof Reference && Reference.class.isAssignableFrom(base)) {
            MOFReferenceImpl src = (MOFReferenceImpl) source;
            {
                // The link moves from the source to this element.
                AssociationEnd value = src.getReferencedEnd102();
                if (value != null) {
                    src.setReferencedEnd102(null);
                    setReferencedEnd102(value);
                }
            }
            {
                // Unlike referencedEnd, this link is moved even when it is null, so a source
                // without an exposed end also clears the one this element held.
                AssociationEnd value = src.getExposedEnd113();
                src.setExposedEnd113(null);
                setExposedEnd113(value);
            }
        }
    }

    /**
     * Drops any null entry from the inherited content set; that same set object is changed in
     * place and returned.
     */
    public Set mdfGetElementContents() {
        Set ret = super.mdfGetElementContents();
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass() {
        return Reference.class;
    }

    /**
     * Clearing both links before the inherited cleanup makes the old ends drop this element, from
     * their Referent100 list and through internalUnrefByReferrer101.
     */
    protected void cleanup() {
        setReferencedEnd102(null);
        setExposedEnd113(null);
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
     * The two link features are handled here and return early, while any other name falls through
     * to the structural-feature level; a value that is not an AssociationEnd throws
     * ClassCastException.
     */
    public void mdfSetValue(String feature, Object value) {
        if ("referencedEnd".equals(feature)) {
            setReferencedEnd102((AssociationEnd) value);
            return;
        }
        if ("exposedEnd".equals(feature)) {
            setExposedEnd113((AssociationEnd) value);
            return;
        }
        super.mdfSetValue(feature, value);
    }

    /**
     * Installs the backing collections; the ids of single-valued features are accepted and ignored.
     */
    public void mdfSetValueByID(int collectionId, Object value) {
        switch (collectionId) {
            case 102:
                break;
            case 113:
                break;
            default:
                super.mdfSetValueByID(collectionId, value);
        }
    }

    public Class mdfGetFeatureElementType(String feature) {
        return super.mdfGetFeatureElementType(feature);
    }

    /**
     * Both link features are typed as AssociationEnd; every other name is resolved by the
     * superclass.
     */
    public Class mdfGetFeatureType(String feature) {
        if ("referencedEnd".equals(feature))
            return AssociationEnd.class;
        if ("exposedEnd".equals(feature))
            return AssociationEnd.class;
        return super.mdfGetFeatureType(feature);
    }

    /**
     * For exposedEnd this returns the stored field, not the derived value that getExposedEnd
     * computes.
     */
    public Object mdfGetValue(String feature) {
        if ("referencedEnd".equals(feature))
            return getReferencedEnd102();
        if ("exposedEnd".equals(feature))
            return getExposedEnd113();
        return super.mdfGetValue(feature);
    }

    /**
     * A removed element adds nothing. Otherwise the current referenced end, possibly null, is
     * stored under its qualified feature name before the inherited references are added;
     * exposedEnd is not put in the map here.
     */
    public void mdfGetReferences(Map theElements) {
        if (mdfIsRemoved())
            return;
        theElements.put("Model.Reference.referencedEnd", getReferencedEnd102());
        super.mdfGetReferences(theElements);
    }

    public void mdfRemoveValue(String feature, Object value) {
        super.mdfRemoveValue(feature, value);
    }

    /**
     * Assigned only in the internalRefBy and internalUnrefBy methods below, which the opposite list
     * calls.
     */
    private AssociationEnd _referencedEnd102;

    /**
     * The read passes checkExists first, and the field itself changes only through the internal
     * callbacks.
     */
    public AssociationEnd getReferencedEnd102() {
        checkExists();
        return _referencedEnd102;
    }

    /**
     * The field is not written here: the element is moved from the old opposite list to the new
     * one, whose notifications call back into the internalRefBy and internalUnrefBy methods.
     */
    public final void setReferencedEnd102(AssociationEnd value) {
        // The finally block pairs every operationStarted with operationFinished, even when a list
        // edit throws.
        operationStarted();
        try {
            // Setting the same end again does nothing. Example: moving from end A to end B removes
            // this element from A's Referent100 list and then adds it to B's, while setting null
            // only removes it.
            if (_referencedEnd102 != value) {
                if (_referencedEnd102 != null)
                    ((MOFAssociationEndImpl) _referencedEnd102).getReferent100().remove(this);
                if (value != null)
                    ((MOFAssociationEndImpl) value).getReferent100().add(this);
            }
        } finally {
            operationFinished();
        }
    }

    public AssociationEnd getReferencedEnd() {
        return getReferencedEnd102();
    }

    /**
     * This is the public JMI setter; its operation bracket wraps the one inside
     * setReferencedEnd102.
     */
    public void setReferencedEnd(AssociationEnd value) {
        operationStarted();
        try {
            setReferencedEnd102(value);
        } finally {
            operationFinished();
        }
    }

    public final void internalRefByReferencedEnd102(AssociationEnd value) {
        // Detaching from the previous opposite first keeps this element in one list only.
        if (_referencedEnd102 != null)
            ((MOFAssociationEndImpl) _referencedEnd102).getReferent100().remove(this);
        // Once the field is set, the RefersTo association object records the new link through
        // internalAddLink.
        _referencedEnd102 = value;
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(RefersTo.class);
        ((MDFAssociationImpl) assoc).internalAddLink(this, value);
    }

    /**
     * Clears the field whichever end is passed, then has the RefersTo association drop the link to
     * that end.
     */
    public final void internalUnrefByReferencedEnd102(AssociationEnd value) {
        _referencedEnd102 = null;
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(RefersTo.class);
        ((MDFAssociationImpl) assoc).internalRemoveLink(this, value);
    }

    /**
     * Stored exposed end; it is written only by setExposedEnd113.
     */
    private AssociationEnd _exposedEnd113;
    /**
     * The setter's Method object is looked up once per class and is what undo logging records for
     * exposedEnd changes.
     */
    private static final Method _exposedEnd113_setMethod =
            mdfGetMethod1(MOFReferenceImpl.class, "setExposedEnd113", AssociationEnd.class);

    public AssociationEnd getExposedEnd113() {
        checkExists();
        return _exposedEnd113;
    }

    /**
     * The old end drops this element from its Referrer101 collection and the new end adds
     * it; then the field is set and the change logged.
     */
    public final void setExposedEnd113(AssociationEnd value) {
        operationStarted();
        try {
            // Setting the same end again returns early, so no end hooks run and no undo entry is
            // logged.
            if (_exposedEnd113 == value)
                return;
            // The old end is kept for the undo entry after the field is overwritten.
            AssociationEnd saved = _exposedEnd113;
            if (saved != null)
                ((MOFAssociationEndImpl) saved).internalUnrefByReferrer101(this);
            if (value != null)
                ((MOFAssociationEndImpl) value).internalRefByReferrer101(this);
            _exposedEnd113 = value;
            // An undo entry pairing the setter with the old and new end is written only when
            // needUndo is true.
            if (needUndo())
                logPropertySet(_exposedEnd113_setMethod, saved, value);
        } finally {
            operationFinished();
        }
    }

    public void setExposedEnd(AssociationEnd value) {
        operationStarted();
        try {
            setExposedEnd113(value);
        } finally {
            operationFinished();
        }
    }

    /**
     * exposedEnd is derived in MOF: without a value of its own it is the other end of the
     * association that holds the referenced end.
     */
    public AssociationEnd getExposedEnd() {
        // Example: with no exposed end stored and a referenced end E inside an Association whose
        // other end is F, the result is F. If E's container is not an Association, or no end is
        // referenced, the stored value is returned, possibly null.
        AssociationEnd exposed = getExposedEnd113();
        AssociationEnd referenced = getReferencedEnd102();
        if (exposed == null && referenced != null && referenced.getContainer() instanceof Association)
            return referenced.otherEnd();
        return exposed;
    }

    /**
     * Access by qualified name returns the derived getExposedEnd, whereas the name-based
     * mdfGetValue returns only the stored exposed end.
     */
    public Object refGetValue(RefObject feature) {
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Reference", "referencedEnd"))
            return getReferencedEnd();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Reference", "exposedEnd"))
            return getExposedEnd();
        return super.refGetValue(feature);
    }

    public Object refGetValue(String feature) {
        return mdfGetValue(feature);
    }

    /**
     * Writes go straight to the stored links, so an exposedEnd set here replaces the derived value
     * that getExposedEnd would otherwise compute.
     */
    public void refSetValue(RefObject feature, Object value) {
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Reference", "referencedEnd"))
            setReferencedEnd102((AssociationEnd) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Reference", "exposedEnd"))
            setExposedEnd113((AssociationEnd) value);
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
     * Cached ReferenceClass proxy; it stays null until the first refGetClass call.
     */
    private MDFClass thisCls = null;

    /**
     * The class proxy is looked up once and cached.
     */
    public RefClass refGetClass() {
        if (thisCls == null)
            thisCls = (MDFClass) repository.getMetaObject(ReferenceClass.class);
        return thisCls;
    }

    public Collection refVerify(boolean deepVerify) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * For id 102 the opposite collection is the Referent100 list of the end passed as obj, which
     * must then be a MOFAssociationEndImpl; every other id goes to the superclass.
     */
    public List internalGetOppositeCollection(int collectionId, Object obj) {
        switch (collectionId) {
            case 102:
                return (List) ((MOFAssociationEndImpl) obj).getReferent100();
            default:
                return super.internalGetOppositeCollection(collectionId, obj);
        }
    }
}
