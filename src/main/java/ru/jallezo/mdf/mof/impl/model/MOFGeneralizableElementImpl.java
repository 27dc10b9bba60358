/*
 * Keeps the state that every generalizable element shares. This is four single-valued attributes
 * (isRoot, isLeaf, isAbstract, visibility) and two linked collections: supertypes (relation 121,
 * an ordered list) and subtypes (relation 122). Attribute setters run between operationStarted and
 * operationFinished and log undo entries only when the value changes. The collections report
 * changes through the canBeElementAdded, elementAdded, elementRemoved and elementSetAt callbacks,
 * switched on the relation id. Each side of the supertype/subtype pair is kept in step by writing
 * the opposite element through its internal methods, which also update the Generalizes
 * association. Feature-name access (mdf methods) and metaobject access (ref methods) dispatch to
 * the same accessors, and unknown features pass to MOFNamespaceImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.GeneralizableElementClass;
import javax.jmi.model.Generalizes;
import javax.jmi.model.VisibilityKind;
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
 * Abstract base of the generalizable elements: isRoot, isLeaf, isAbstract and visibility, the ordered
 * supertypes (relation 121) and the subtypes (122), the two ends of Generalizes.
 */
public abstract class MOFGeneralizableElementImpl extends MOFNamespaceImpl implements GeneralizableElement {

    /**
     * Creates a new element with all flags false, visibility null and no collections installed.
     */
    public MOFGeneralizableElementImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFGeneralizableElementImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    protected void mdfReplaceData(MDFObject source, Class base) {
        super.mdfReplaceData(source, base);
        // Runs only when the source is a GeneralizableElement and base is GeneralizableElement or a subtype;
        // the cast assumes the source is this implementation.
        if (source instanceof GeneralizableElement && GeneralizableElement.class.isAssignableFrom(base)) {
            MOFGeneralizableElementImpl src = (MOFGeneralizableElementImpl) source;
            // The attributes are copied through the public setters, so each change that differs is
            // undo-logged like any other edit.
            setRoot(src.isRoot());
            setLeaf(src.isLeaf());
            setAbstract(src.isAbstract());
            setVisibility(src.getVisibility());
            {
                // The snapshot is taken before the source is cleared.
                List l = new ArrayList(src.getSupertype121());
                src.getSupertype121().clear();
                // This element receives the source's former supertypes in their original order.
                collectionSetting(getSupertype121(), l);
            }
            {
                // In each subtype of the source the source is replaced by this element at the same
                // position, so the order of the subtype's supertypes is kept.
                Iterator it = new ArrayList(src.getSubtype122()).iterator();
                // The loop walks a copy of the source's subtypes, so changes to that collection
                // while replacing do not disturb the iteration.
                while (it.hasNext()) {
                    MOFGeneralizableElementImpl subtype = (MOFGeneralizableElementImpl) it.next();
                    int pos = subtype.getSupertype121().indexOf(src);
                    subtype.getSupertype121().set(pos, this);
                }
            }
        }
    }

    /**
     * Relies on the inherited set being modifiable; a null entry from any level is dropped before
     * callers see the set.
     */
    public Set mdfGetElementContents() {
        Set ret = super.mdfGetElementContents();
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass() {
        return GeneralizableElement.class;
    }

    /**
     * Both link collections are emptied before the namespace cleanup runs, so the links to other
     * elements are handled while this element's own state is still intact.
     */
    protected void cleanup() {
        getSupertype121().clear();
        getSubtype122().clear();
        super.cleanup();
    }

    /**
     * Checks run in a fixed order: null, same outermost package, duplicate, then type. An element
     * that is not an MDFBaseObjectImpl fails the cast in the closure check before the type check
     * is reached.
     */
    public void canBeElementAdded(MDFListImpl list, int collectionId, Object newElement) {
        switch (collectionId) {
            case 121: {
                if (newElement == null)
                    throw new NullPointerException();
                // Links may not cross repositories: an element from another outermost package
                // throws ClosureViolationException.
                if (mdfGetOutermostPackage() != ((MDFBaseObjectImpl) newElement).mdfGetOutermostPackage())
                    throw new ClosureViolationException(null, null);
                // Each element may appear once; adding an element already in the list throws
                // DuplicateException.
                if (list.contains(newElement))
                    throw new DuplicateException(newElement, this);
                if (!(newElement instanceof GeneralizableElement))
                    throw new TypeMismatchException(null, null, null);
            }
            break;
            // The subtype collection applies exactly the same four checks as the supertype list.
            case 122: {
                if (newElement == null)
                    throw new NullPointerException();
                if (mdfGetOutermostPackage() != ((MDFBaseObjectImpl) newElement).mdfGetOutermostPackage())
                    throw new ClosureViolationException(null, null);
                if (list.contains(newElement))
                    throw new DuplicateException(newElement, this);
                if (!(newElement instanceof GeneralizableElement))
                    throw new TypeMismatchException(null, null, null);
            }
            break;
            default:
                super.canBeElementAdded(list, collectionId, newElement);
        }
    }

    public void elementAdded(MDFListImpl list, int collectionId, int position, Object newElement) {
        switch (collectionId) {
            case 121: {
                ((MOFGeneralizableElementImpl) newElement).internalRefBySubtype122(this);
                // The undo entry pairs add-at with remove-at at the same position, so reverting an
                // add removes exactly the slot that was filled.
                if (needUndo())
                    logItemAddAt((MDFListImpl) getSupertype121(), _addAtMethod, _removeAtMethod, newElement, position);
            }
            break;
            case 122: {
                ((MOFGeneralizableElementImpl) newElement).getSupertype121().add(this);
            }
            break;
            default:
                super.elementAdded(list, collectionId, position, newElement);
        }
    }

    public void elementRemoved(MDFListImpl list, int collectionId, int position, Object removedObject) {
        switch (collectionId) {
            case 121: {
                ((MOFGeneralizableElementImpl) removedObject).internalUnrefBySubtype122(this);
                // The undo entry reverses the methods of an add: remove-at is logged with add-at
                // to restore the element at its old position.
                if (needUndo())
                    logItemRemoveAt((MDFListImpl) getSupertype121(), _removeAtMethod, _addAtMethod, removedObject, position);
            }
            break;
            case 122: {
                ((MOFGeneralizableElementImpl) removedObject).getSupertype121().remove(this);
            }
            break;
            default:
                super.elementRemoved(list, collectionId, position, removedObject);
        }
    }

    /**
     * Replacing at an index links the new element before the old one is unlinked.
     */
    public void elementSetAt(MDFListImpl list, int collectionId, int position, Object oldObject, Object newObject) {
        // Only supertype replacement is handled here; a set on relation 122 goes to the namespace
        // base. Example: supertypes [A, B] with set(1, C) makes C list this as a subtype, makes B
        // drop it, and logs B to C at position 1.
        switch (collectionId) {
            case 121: {
                ((MOFGeneralizableElementImpl) newObject).internalRefBySubtype122(this);
                ((MOFGeneralizableElementImpl) oldObject).internalUnrefBySubtype122(this);
                if (needUndo())
                    logItemSetAt((MDFListImpl) getSupertype121(), _setAtMethod, oldObject, newObject, position);
            }
            break;
            default:
                super.elementSetAt(list, collectionId, position, oldObject, newObject);
        }
    }

    /**
     * Boolean features must be Boolean objects, and a null value throws NullPointerException when
     * unboxed. Names not matched here pass to the namespace base.
     */
    public void mdfSetValue(String feature, Object value) {
        if ("isRoot".equals(feature)) {
            setRoot(((Boolean) value).booleanValue());
            return;
        }
        if ("isLeaf".equals(feature)) {
            setLeaf(((Boolean) value).booleanValue());
            return;
        }
        if ("isAbstract".equals(feature)) {
            setAbstract(((Boolean) value).booleanValue());
            return;
        }
        if ("visibility".equals(feature)) {
            setVisibility((VisibilityKind) value);
            return;
        }
        // Supertypes are replaced through collectionSetting, so the list's checks and callbacks
        // apply to each element added.
        if ("supertypes".equals(feature)) {
            collectionSetting(getSupertype121(), (Collection) value);
            return;
        }
        // The subtype side is addressed by its qualified association-end name, not by a short
        // feature name.
        if ("javax.jmi.model.Generalizes.subtype".equals(feature)) {
            collectionSetting(getSubtype122(), (Collection) value);
            return;
        }
        super.mdfSetValue(feature, value);
    }

    /**
     * Installs the backing collections; the ids of single-valued features are accepted and ignored.
     */
    public void mdfSetValueByID(int collectionId, Object value) {
        switch (collectionId) {
            case 1373124876:
                break;
            case 1372936072:
                break;
            case 991986508:
                break;
            case 1993690866:
                break;
            // After this the supertype getter returns the installed list instead of a fresh
            // wrapper on each call.
            case 121:
                _supertype121 = (List) value;
                break;
            case 122:
                _subtype122 = (Collection) value;
                break;
            default:
                super.mdfSetValueByID(collectionId, value);
        }
    }

    /**
     * Element types are given only for the two multi-valued features; the attributes are answered
     * by the namespace base.
     */
    public Class mdfGetFeatureElementType(String feature) {
        if ("supertypes".equals(feature))
            return GeneralizableElement.class;
        if ("javax.jmi.model.Generalizes.subtype".equals(feature))
            return GeneralizableElement.class;
        return super.mdfGetFeatureElementType(feature);
    }

    public Class mdfGetFeatureType(String feature) {
        if ("isRoot".equals(feature))
            return Boolean.class;
        if ("isLeaf".equals(feature))
            return Boolean.class;
        if ("isAbstract".equals(feature))
            return Boolean.class;
        if ("visibility".equals(feature))
            return VisibilityKind.class;
        // Supertypes are an ordered List while subtypes are reported as a Set.
        if ("supertypes".equals(feature))
            return List.class;
        if ("javax.jmi.model.Generalizes.subtype".equals(feature))
            return Set.class;
        return super.mdfGetFeatureType(feature);
    }

    public Object mdfGetValue(String feature) {
        if ("isRoot".equals(feature))
            return Boolean.valueOf(isRoot());
        if ("isLeaf".equals(feature))
            return Boolean.valueOf(isLeaf());
        if ("isAbstract".equals(feature))
            return Boolean.valueOf(isAbstract());
        if ("visibility".equals(feature))
            return getVisibility();
        if ("supertypes".equals(feature))
            return getSupertype121();
        if ("javax.jmi.model.Generalizes.subtype".equals(feature))
            return getSubtype122();
        return super.mdfGetValue(feature);
    }

    /**
     * Only the supertypes are reported, under their qualified name; subtypes are not added, and a
     * removed object reports nothing at all.
     */
    public void mdfGetReferences(Map theElements) {
        if (mdfIsRemoved())
            return;
        theElements.put("Model.GeneralizableElement.supertypes", getSupertype121());
        super.mdfGetReferences(theElements);
    }

    /**
     * Removal goes through the collection, so the elementRemoved callbacks update the opposite
     * side.
     */
    public void mdfRemoveValue(String feature, Object value) {
        if ("supertypes".equals(feature)) {
            getSupertype121().remove(value);
            return;
        }
        if ("javax.jmi.model.Generalizes.subtype".equals(feature)) {
            getSubtype122().remove(value);
            return;
        }
        super.mdfRemoveValue(feature, value);
    }

    /**
     * Starts false; the numeric suffix matches the id that mdfSetValueByID accepts and ignores for
     * this attribute.
     */
    private boolean _isRoot1373124876 = false;

    /**
     * Resolved once per class and handed to logPropertySet together with the old and new value.
     */
    private static final Method _isRoot1373124876_setMethod =
            mdfGetMethod1(MOFGeneralizableElementImpl.class, "setRoot", boolean.class);

    /**
     * checkExists runs before every read, so a removed element cannot be read through the getter.
     */
    public final boolean isRoot() {
        checkExists();
        return _isRoot1373124876;
    }

    public final Boolean isRootObject() {
        checkExists();
        return Boolean.valueOf(_isRoot1373124876);
    }

    /**
     * Setting the current value is a no-op with no undo entry. operationFinished runs in finally,
     * so it is reached even if logging throws.
     */
    public void setRoot(boolean newValue) {
        operationStarted();
        try {
            if (_isRoot1373124876 != newValue) {
                boolean saved = _isRoot1373124876;
                _isRoot1373124876 = newValue;
                if (needUndo())
                    logPropertySet(_isRoot1373124876_setMethod, saved, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Boxed form for the reflective setters; null is rejected rather than taken as false.
     */
    public final void setRoot(Boolean newValue) {
        // Checked before unboxing so that a null reflective write fails here instead of becoming
        // false.
        if (newValue == null)
            throw new NullPointerException();
        setRoot(newValue.booleanValue());
    }

    /**
     * Starts false; same layout and undo handling as isRoot.
     */
    private boolean _isLeaf1372936072 = false;

    private static final Method _isLeaf1372936072_setMethod =
            mdfGetMethod1(MOFGeneralizableElementImpl.class, "setLeaf", boolean.class);

    public final boolean isLeaf() {
        checkExists();
        return _isLeaf1372936072;
    }

    public final Boolean isLeafObject() {
        checkExists();
        return Boolean.valueOf(_isLeaf1372936072);
    }

    /**
     * Same pattern as setRoot: an unchanged value logs nothing, and the operation bracket is
     * always closed.
     */
    public void setLeaf(boolean newValue) {
        operationStarted();
        try {
            if (_isLeaf1372936072 != newValue) {
                boolean saved = _isLeaf1372936072;
                _isLeaf1372936072 = newValue;
                if (needUndo())
                    logPropertySet(_isLeaf1372936072_setMethod, saved, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Boxed form for the reflective setters; null is rejected rather than taken as false.
     */
    public final void setLeaf(Boolean newValue) {
        if (newValue == null)
            throw new NullPointerException();
        setLeaf(newValue.booleanValue());
    }

    /**
     * Starts false; same layout and undo handling as isRoot.
     */
    private boolean _isAbstract991986508 = false;

    private static final Method _isAbstract991986508_setMethod =
            mdfGetMethod1(MOFGeneralizableElementImpl.class, "setAbstract", boolean.class);

    public final boolean isAbstract() {
        checkExists();
        return _isAbstract991986508;
    }

    public final Boolean isAbstractObject() {
        checkExists();
        return Boolean.valueOf(_isAbstract991986508);
    }

    /**
     * Same pattern as setRoot: an unchanged value logs nothing, and the operation bracket is
     * always closed.
     */
    public void setAbstract(boolean newValue) {
        operationStarted();
        try {
            if (_isAbstract991986508 != newValue) {
                boolean saved = _isAbstract991986508;
                _isAbstract991986508 = newValue;
                if (needUndo())
                    logPropertySet(_isAbstract991986508_setMethod, saved, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Boxed form for the reflective setters; null is rejected rather than taken as false.
     */
    public final void setAbstract(Boolean newValue) {
        if (newValue == null)
            throw new NullPointerException();
        setAbstract(newValue.booleanValue());
    }

    /**
     * Starts null, so getVisibility returns null until a value is set.
     */
    private VisibilityKind _visibility1993690866 = null;

    private static final Method _visibility1993690866_setMethod =
            mdfGetMethod1(MOFGeneralizableElementImpl.class, "setVisibility", VisibilityKind.class);

    public final VisibilityKind getVisibility() {
        checkExists();
        return _visibility1993690866;
    }

    /**
     * Values are compared by identity, so only a different VisibilityKind object counts as a
     * change; null is accepted as a value.
     */
    public final void setVisibility(VisibilityKind newValue) {
        operationStarted();
        try {
            if (_visibility1993690866 != newValue) {
                VisibilityKind saved = _visibility1993690866;
                _visibility1993690866 = newValue;
                if (needUndo())
                    logPropertySet(_visibility1993690866_setMethod, saved, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Null until mdfSetValueByID installs the list for relation 121.
     */
    private List _supertype121 = null;
    /**
     * Descriptor used by the fallback wrappers; the only thing it overrides is the relation id
     * 121.
     */
    private static final MDFRelationInfo supertype =
            new MDFRelationInfo("supertype121", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {
                public int getRelationId() {
                    return 121;
                }
            };

    /**
     * Until mdfSetValueByID installs the collection, each call returns a new wrapper bound to
     * relation 121.
     */
    public List getSupertype121() {
        checkExists();
        if (_supertype121 == null)
            return new MDFFeatureListWrapper(this, supertype);
        return _supertype121;
    }

    /**
     * Public name for the supertype list; it returns the same object as getSupertype121.
     */
    public List getSupertypes() {
        return getSupertype121();
    }

    /**
     * Called from the opposite end: changes the list without its notifications.
     */
    public final void internalRefBySupertype121(GeneralizableElement item) {
        ((MDFListImpl) getSupertype121()).internalAdd(item);
        // The Generalizes association is fetched from the repository on each call and told of the
        // same link.
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(Generalizes.class);
        ((MDFAssociationImpl) assoc).internalAddLink(this, item);
    }

    /**
     * Mirror of internalRefBySupertype121: it drops the item from the list and the link from the
     * association.
     */
    public final void internalUnrefBySupertype121(GeneralizableElement item) {
        ((MDFListImpl) getSupertype121()).internalRemove(item);
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(Generalizes.class);
        ((MDFAssociationImpl) assoc).internalRemoveLink(this, item);
    }

    /**
     * Null until mdfSetValueByID installs the collection for relation 122.
     */
    private Collection _subtype122 = null;
    /**
     * Descriptor used by the fallback wrappers; the only thing it overrides is the relation id
     * 122.
     */
    private static final MDFRelationInfo subtype =
            new MDFRelationInfo("subtype122", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {
                public int getRelationId() {
                    return 122;
                }
            };

    /**
     * Until mdfSetValueByID installs the collection, each call returns a new wrapper bound to
     * relation 122.
     */
    public Collection getSubtype122() {
        checkExists();
        if (_subtype122 == null)
            return new MDFFeatureListWrapper(this, subtype);
        return _subtype122;
    }

    /**
     * Public name for the subtype collection; it returns the same object as getSubtype122.
     */
    public Collection getSubtypes() {
        return getSubtype122();
    }

    /**
     * Called from the opposite end: changes the list without its notifications.
     */
    public final void internalRefBySubtype122(GeneralizableElement item) {
        ((MDFListImpl) getSubtype122()).internalAdd(item);
        // The link is also added to the Generalizes association, with this element as the first
        // end.
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(Generalizes.class);
        ((MDFAssociationImpl) assoc).internalAddLink(this, item);
    }

    /**
     * Mirror of internalRefBySubtype122: it drops the item from the collection and the link from
     * the association.
     */
    public final void internalUnrefBySubtype122(GeneralizableElement item) {
        ((MDFListImpl) getSubtype122()).internalRemove(item);
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(Generalizes.class);
        ((MDFAssociationImpl) assoc).internalRemoveLink(this, item);
    }

    /**
     * Booleans come back boxed through the Object getters; subtypes have no entry here and fall to
     * the namespace base.
     */
    public Object refGetValue(RefObject feature) {
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "GeneralizableElement", "isRoot"))
            return isRootObject();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "GeneralizableElement", "isLeaf"))
            return isLeafObject();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "GeneralizableElement", "isAbstract"))
            return isAbstractObject();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "GeneralizableElement", "visibility"))
            return getVisibility();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "GeneralizableElement", "supertypes"))
            return getSupertypes();
        return super.refGetValue(feature);
    }

    public Object refGetValue(String feature) {
        return mdfGetValue(feature);
    }

    /**
     * Boolean values use the boxed setters, so a null value throws NullPointerException instead of
     * clearing the flag.
     */
    public void refSetValue(RefObject feature, Object value) {
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "GeneralizableElement", "isRoot"))
            setRoot((Boolean) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "GeneralizableElement", "isLeaf"))
            setLeaf((Boolean) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "GeneralizableElement", "isAbstract"))
            setAbstract((Boolean) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "GeneralizableElement", "visibility"))
            setVisibility((VisibilityKind) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "GeneralizableElement", "supertypes"))
            collectionSetting(getSupertype121(), (Collection) value);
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
     * Null until the first refGetClass call, then the GeneralizableElementClass proxy.
     */
    private MDFClass thisCls = null;

    /**
     * The class proxy is looked up once and cached.
     */
    public RefClass refGetClass() {
        if (thisCls == null)
            thisCls = (MDFClass) repository.getMetaObject(GeneralizableElementClass.class);
        return thisCls;
    }

    public Collection refVerify(boolean deepVerify) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * For relation 122 the opposite side of obj is obj's supertype list; relation 121 is not
     * handled here and goes to the namespace base.
     */
    public List internalGetOppositeCollection(int collectionId, Object obj) {
        switch (collectionId) {
            case 122:
                return ((MOFGeneralizableElementImpl) obj).getSupertype121();
            default:
                return super.internalGetOppositeCollection(collectionId, obj);
        }
    }
}
