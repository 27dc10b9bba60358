/*
 * Keeps, for each classifier, the IsOfType end typedElements as a list that stays in step with the
 * type reference on each typed element. canBeElementAdded checks each add to the list.
 * elementAdded and elementRemoved then tell the typed element through its
 * internalRefByType614412049 and internalUnrefByType614412049 methods and log undo steps. The
 * internalRefBy and internalUnrefBy methods here change the list and the IsOfType association from
 * the other side. The feature-name methods send the qualified name
 * javax.jmi.model.IsOfType.typedElements to the list and pass every other name to
 * MOFGeneralizableElementImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.Classifier;
import javax.jmi.model.ClassifierClass;
import javax.jmi.model.IsOfType;
import javax.jmi.model.TypedElement;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.DuplicateException;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Abstract base of the classifiers. It keeps the typed elements of this type, the IsOfType end
 * typedElements, which the typed elements fill through setType.
 */
public abstract class MOFClassifierImpl extends MOFGeneralizableElementImpl implements Classifier {

    public MOFClassifierImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFClassifierImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    protected void mdfReplaceData(MDFObject source, Class base) {
        super.mdfReplaceData(source, base);
        // Runs only when the source is a Classifier and base is Classifier or a subtype;
        // the cast assumes the source is this implementation.
        if (source instanceof Classifier && Classifier.class.isAssignableFrom(base)) {
            MOFClassifierImpl src = (MOFClassifierImpl) source;
            {
                // The snapshot is taken before the source is cleared.
                Collection l = new HashSet(src.getTypedElements478823559());
                src.getTypedElements478823559().clear();
                // The snapshot, rather than the source's live list, feeds collectionSetting,
                // because that list was emptied just above.
                collectionSetting(getTypedElements478823559(), l);
            }
        }
    }

    public Set mdfGetElementContents() {
        Set ret = super.mdfGetElementContents();
        // Drops a null entry from the set the superclass built, so callers get only non-null
        // elements.
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass() {
        return Classifier.class;
    }

    protected void cleanup() {
        // Emptying the list before super.cleanup unlinks every typed element from this classifier
        // first.
        getTypedElements478823559().clear();
        super.cleanup();
    }

    public void canBeElementAdded(MDFListImpl list, int collectionId, Object newElement) {
        switch (collectionId) {
            // Checks for list 478823559 run in this order: a null element, an element from a
            // different outermost package (ClosureViolationException), an element already in the
            // list (DuplicateException), and finally an element that is not a TypedElement
            // (TypeMismatchException).
            case 478823559: {
                if (newElement == null)
                    throw new NullPointerException();
                if (mdfGetOutermostPackage() != ((MDFBaseObjectImpl) newElement).mdfGetOutermostPackage())
                    throw new ClosureViolationException(null, null);
                if (list.contains(newElement))
                    throw new DuplicateException(newElement, this);
                if (!(newElement instanceof TypedElement))
                    throw new TypeMismatchException(null, null, null);
            }
            break;
            // Other ids go to the superclass, so lists declared higher in the hierarchy keep their
            // own checks.
            default:
                super.canBeElementAdded(list, collectionId, newElement);
        }
    }

    public void elementAdded(MDFListImpl list, int collectionId, int position, Object newElement) {
        switch (collectionId) {
            case 478823559: {
                ((MOFTypedElementImplHelper) newElement).internalRefByType614412049(this);
                // _addMethod and _removeMethod are passed in this order for an add and are swapped
                // for the remove below.
                if (needUndo())
                    logItemAdd((MDFListImpl) getTypedElements478823559(), _addMethod, _removeMethod, newElement);
            }
            break;
            default:
                super.elementAdded(list, collectionId, position, newElement);
        }
    }

    public void elementRemoved(MDFListImpl list, int collectionId, int position, Object removedObject) {
        switch (collectionId) {
            case 478823559: {
                ((MOFTypedElementImplHelper) removedObject).internalUnrefByType614412049(this);
                if (needUndo())
                    logItemRemove((MDFListImpl) getTypedElements478823559(), _removeMethod, _addMethod, removedObject);
            }
            break;
            default:
                super.elementRemoved(list, collectionId, position, removedObject);
        }
    }

    public void mdfSetValue(String feature, Object value) {
        if ("javax.jmi.model.IsOfType.typedElements".equals(feature)) {
            // Setting by name replaces the whole list through collectionSetting. The value must be
            // a Collection, or the cast throws ClassCastException.
            collectionSetting(getTypedElements478823559(), (Collection) value);
            return;
        }
        super.mdfSetValue(feature, value);
    }

    /**
     * Installs the backing collections; the ids of single-valued features are accepted and ignored.
     */
    public void mdfSetValueByID(int collectionId, Object value) {
        switch (collectionId) {
            case 478823559:
                // The installed collection takes the place of the wrapper that
                // getTypedElements478823559 would otherwise create on each call.
                _typedElements478823559 = (Collection) value;
                break;
            default:
                super.mdfSetValueByID(collectionId, value);
        }
    }

    public Class mdfGetFeatureElementType(String feature) {
        if ("javax.jmi.model.IsOfType.typedElements".equals(feature))
            return TypedElement.class;
        return super.mdfGetFeatureElementType(feature);
    }

    public Class mdfGetFeatureType(String feature) {
        // The end is reported as a Set of TypedElement, because mdfGetFeatureElementType above
        // names the element type.
        if ("javax.jmi.model.IsOfType.typedElements".equals(feature))
            return Set.class;
        return super.mdfGetFeatureType(feature);
    }

    public Object mdfGetValue(String feature) {
        if ("javax.jmi.model.IsOfType.typedElements".equals(feature))
            return getTypedElements478823559();
        return super.mdfGetValue(feature);
    }

    public void mdfGetReferences(Map theElements) {
        // A removed classifier adds no references. The typedElements end itself is never put into
        // the map here.
        if (mdfIsRemoved())
            return;
        super.mdfGetReferences(theElements);
    }

    public void mdfRemoveValue(String feature, Object value) {
        if ("javax.jmi.model.IsOfType.typedElements".equals(feature)) {
            getTypedElements478823559().remove(value);
            return;
        }
        super.mdfRemoveValue(feature, value);
    }

    /**
     * Stays null until mdfSetValueByID installs a collection.
     */
    private Collection _typedElements478823559 = null;
    /**
     * Describes relation 478823559, the same id the switch cases above handle. Every wrapper the
     * getter creates is bound to this shared instance.
     */
    private static final MDFRelationInfo typedElements =
            new MDFRelationInfo("typedElements478823559", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {
                public int getRelationId() {
                    return 478823559;
                }
            };

    /**
     * Until mdfSetValueByID installs the collection, each call returns a new wrapper bound to
     * relation 478823559.
     */
    public Collection getTypedElements478823559() {
        checkExists();
        if (_typedElements478823559 == null)
            return new MDFFeatureListWrapper(this, typedElements);
        return _typedElements478823559;
    }

    /**
     * Called from the opposite end: changes the list without its notifications.
     */
    public final void internalRefByTypedElements478823559(TypedElement item) {
        ((MDFListImpl) getTypedElements478823559()).internalAdd(item);
        // The IsOfType proxy is fetched on each call, and the link is added with the classifier
        // first and the typed element second, after the list entry.
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(IsOfType.class);
        ((MDFAssociationImpl) assoc).internalAddLink(this, item);
    }

    public final void internalUnrefByTypedElements478823559(TypedElement item) {
        ((MDFListImpl) getTypedElements478823559()).internalRemove(item);
        // Mirrors the add: the list entry goes first, then the association link for the same pair.
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(IsOfType.class);
        ((MDFAssociationImpl) assoc).internalRemoveLink(this, item);
    }

    public Object refGetValue(RefObject feature) {
        return super.refGetValue(feature);
    }

    public Object refGetValue(String feature) {
        return mdfGetValue(feature);
    }

    public void refSetValue(RefObject feature, Object value) {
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
            thisCls = (MDFClass) repository.getMetaObject(ClassifierClass.class);
        return thisCls;
    }

    public Collection refVerify(boolean deepVerify) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public List internalGetOppositeCollection(int collectionId, Object obj) {
        // Adds no case of its own. The typedElements list is reached from the other end through
        // case 614412049 in MOFCollectionTypeImpl.
        return super.internalGetOppositeCollection(collectionId, obj);
    }
}
