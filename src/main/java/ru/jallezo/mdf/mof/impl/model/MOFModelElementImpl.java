/*
 * Implements the shared model-element layer of the metamodel repository. Each element holds a
 * name, an annotation, a read-only flag and a time stamp, plus link ends to tags, constraints,
 * providers, dependents and one owning namespace. The list machinery calls canBeElementAdded to
 * validate an edit, then calls elementAdded, elementRemoved or elementSetAt to mirror the link on
 * the other object and record undo entries. The internalRefBy and internalUnrefBy methods are the
 * entry points the other side uses to mirror a link here and in the repository's association
 * object. Access by feature name or by metaobject goes to the same getters and setters, and any
 * feature not matched here falls through to the superclass.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AttachesTo;
import javax.jmi.model.Constrains;
import javax.jmi.model.Constraint;
import javax.jmi.model.Contains;
import javax.jmi.model.DependsOn;
import javax.jmi.model.ModelElement;
import javax.jmi.model.ModelElementClass;
import javax.jmi.model.Namespace;
import javax.jmi.model.Tag;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.DuplicateException;
import javax.jmi.reflect.JmiException;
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
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Abstract base for concrete element kinds; mdfGetInterfaceClass reports ModelElement unless a
 * subclass overrides it.
 */
public abstract class MOFModelElementImpl extends MDFObjectImpl implements ModelElement {
    /**
     * Creates a new element that belongs to the given outermost package.
     */
    public MOFModelElementImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFModelElementImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    /**
     * Moves the contents of _source into this object, but only when _source is a ModelElement and
     * _baseClass is ModelElement or a subtype of it. The cast requires _source to be a
     * MOFModelElementImpl, or a ClassCastException follows. Name and annotation are copied first,
     * then tags and constraints move across, and finally this object takes the source's slot in
     * its namespace.
     */
    protected void mdfReplaceData(MDFObject _source, Class _baseClass) {
        if (_source instanceof ModelElement &&
                ModelElement.class.isAssignableFrom(_baseClass)) {
            MOFModelElementImpl src = (MOFModelElementImpl) _source;
            setName(src.getName());
            setAnnotation(src.getAnnotation());
            {
                // The snapshot must be taken before the clear, because clear() empties the live
                // collection the snapshot is copied from.
                List l = new ArrayList(src.getTag142());
                src.getTag142().clear();
                collectionSetting(getTag142(), l);
            }
            {
                // Constraints are unordered (mdfGetFeatureType reports Set), so a HashSet snapshot
                // is enough, whereas tags keep their order in an ArrayList.
                Set l = new HashSet(src.getConstraint136());
                src.getConstraint136().clear();
                collectionSetting(getConstraint136(), l);
            }
            {
                // If the source has no container, this step is skipped and this object stays
                // unowned.
                MOFNamespaceImplHelper iface = (MOFNamespaceImplHelper) src.getContainer119();
                if (iface != null) {
                    // Overwriting the source's own index keeps this element's position. For
                    // example, if the source is third in its namespace's contained list, this
                    // object becomes third.
                    int posd = iface.getContainedElement117().indexOf(src);
                    iface.getContainedElement117().set(posd, this);
                }
            }
        }
    }

    public ModelElement findRequiredElements(Collection kinds, Boolean recursive)
            throws JmiException {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public Boolean isRequiredBecause(ModelElement otherElement, String reason)
            throws JmiException {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public Boolean isFrozen()
            throws JmiException {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public Boolean isVisible(ModelElement otherElement)
            throws JmiException {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * The requiredElements feature is backed by the provider end of DependsOn.
     */
    public Collection getRequiredElements() {
        return getProvider144();
    }

    public Namespace getContainer() {
        return getContainer119();
    }

    /**
     * The operation brackets the change, and the finally block makes operationFinished run even if
     * the namespace's list rejects the element.
     */
    public void setContainer(Namespace value) {
        operationStarted();
        try {
            setContainer119(value);
        } finally {
            operationFinished();
        }
    }

    public Collection getConstraints() {
        return getConstraint136();
    }

    /**
     * Stays null until mdfSetValueByID(145, ...) installs a backing collection.
     */
    private Collection _dependent145 = null;
    /**
     * Relation descriptor for feature id 145. It has no opposite name and no flags, and the
     * wrapper and the add/remove callbacks use it to identify this end.
     */
    private static final MDFRelationInfo dependent =
            new MDFRelationInfo("dependent145", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {
                public int getRelationId() {
                    return 145;
                }
            };

    /**
     * Before a backing collection is installed, each call returns a fresh MDFFeatureListWrapper
     * over this end, so the result should not be cached.
     */
    public Collection getDependent145() {
        checkExists();
        if (_dependent145 == null)
            return new MDFFeatureListWrapper(this, dependent);
        return _dependent145;
    }

    /**
     * Adds the item to the local collection with internalAdd, then records the link in the
     * repository's DependsOn association object. The cast assumes the getter returns an
     * MDFListImpl.
     */
    public final void internalRefByDependent145(ModelElement _item) {
        ((MDFListImpl) getDependent145()).internalAdd(_item);
        RefAssociation _assoc = (RefAssociation) repository.getMetaObject(DependsOn.class);
        ((MDFAssociationImpl) _assoc).internalAddLink(this, _item);
    }

    /**
     * Reverses internalRefByDependent145 in the same order: local removal first, then removal of
     * the link from the association object.
     */
    public final void internalUnrefByDependent145(ModelElement _item) {
        ((MDFListImpl) getDependent145()).internalRemove(_item);
        RefAssociation _assoc = (RefAssociation) repository.getMetaObject(DependsOn.class);
        ((MDFAssociationImpl) _assoc).internalRemoveLink(this, _item);
    }

    /**
     * Tags are kept in an ordered List, unlike the other link ends, so positions matter for undo
     * and replacement.
     */
    private List _tag142 = null;
    private static final MDFRelationInfo tag =
            new MDFRelationInfo("tag142", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {
                public int getRelationId() {
                    return 142;
                }
            };

    /**
     * Follows the same lazy pattern as getDependent145: a new wrapper is returned until
     * mdfSetValueByID(142, ...) supplies the list.
     */
    public List getTag142() {
        checkExists();
        if (_tag142 == null)
            return new MDFFeatureListWrapper(this, tag);
        return _tag142;
    }

    public List getTag() {
        return getTag142();
    }

    /**
     * Mirrors a tag link locally and in the AttachesTo association object.
     */
    public final void internalRefByTag142(Tag _item) {
        ((MDFListImpl) getTag142()).internalAdd(_item);
        RefAssociation _assoc = (RefAssociation) repository.getMetaObject(AttachesTo.class);
        ((MDFAssociationImpl) _assoc).internalAddLink(this, _item);
    }

    public final void internalUnrefByTag142(Tag _item) {
        ((MDFListImpl) getTag142()).internalRemove(_item);
        RefAssociation _assoc = (RefAssociation) repository.getMetaObject(AttachesTo.class);
        ((MDFAssociationImpl) _assoc).internalRemoveLink(this, _item);
    }

    /**
     * Stays null until mdfSetValueByID(144, ...) installs it.
     */
    private Collection _provider144 = null;
    private static final MDFRelationInfo provider =
            new MDFRelationInfo("provider144", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {
                public int getRelationId() {
                    return 144;
                }
            };

    public Collection getProvider144() {
        checkExists();
        if (_provider144 == null)
            return new MDFFeatureListWrapper(this, provider);
        return _provider144;
    }

    /**
     * Mirrors a provider link locally and in the DependsOn association object.
     */
    public final void internalRefByProvider144(ModelElement _item) {
        ((MDFListImpl) getProvider144()).internalAdd(_item);
        RefAssociation _assoc = (RefAssociation) repository.getMetaObject(DependsOn.class);
        ((MDFAssociationImpl) _assoc).internalAddLink(this, _item);
    }

    public final void internalUnrefByProvider144(ModelElement _item) {
        ((MDFListImpl) getProvider144()).internalRemove(_item);
        RefAssociation _assoc = (RefAssociation) repository.getMetaObject(DependsOn.class);
        ((MDFAssociationImpl) _assoc).internalRemoveLink(this, _item);
    }

    /**
     * Stays null until mdfSetValueByID(136, ...) installs it.
     */
    private Collection _constraint136 = null;
    private static final MDFRelationInfo constraint =
            new MDFRelationInfo("constraint136", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {
                public int getRelationId() {
                    return 136;
                }
            };

    public Collection getConstraint136() {
        checkExists();
        if (_constraint136 == null)
            return new MDFFeatureListWrapper(this, constraint);
        return _constraint136;
    }

    /**
     * Mirrors a constraint link locally and in the Constrains association object.
     */
    public final void internalRefByConstraint136(Constraint _item) {
        ((MDFListImpl) getConstraint136()).internalAdd(_item);
        RefAssociation _assoc = (RefAssociation) repository.getMetaObject(Constrains.class);
        ((MDFAssociationImpl) _assoc).internalAddLink(this, _item);
    }

    public final void internalUnrefByConstraint136(Constraint _item) {
        ((MDFListImpl) getConstraint136()).internalRemove(_item);
        RefAssociation _assoc = (RefAssociation) repository.getMetaObject(Constrains.class);
        ((MDFAssociationImpl) _assoc).internalRemoveLink(this, _item);
    }

    /**
     * Single-valued owner. Within this class it is assigned only by internalRefByContainer119 and
     * internalUnrefByContainer119.
     */
    private Namespace _container119;
    /**
     * Reflective handle to setContainer119.
     */
    private static final Method _container119_setMethod =
            mdfGetMethod1(MOFModelElementImpl.class, "setContainer119", Namespace.class);
    /** The end through which a namespace owns this element: its contents are its children. */
    private static final MDFRelationInfo container =
            new MDFRelationInfo("container", "contents", MDFRelationInfo.TO_TARGET_IS_COMPOSITE, null, null, null, Collections.emptySet(), Collections.emptySet()) {
                public int getRelationId() {
                    return 119;
                }
            };

    public Namespace getContainer119() {
        checkExists();
        return _container119;
    }

    /**
     * The field is not assigned here. The change is made through the namespaces' contained-element
     * lists: this element is taken out of the old list and put into the new one. Passing the
     * namespace already held is a no-op, because identity is compared, and passing null only
     * detaches.
     */
    public final void setContainer119(Namespace value) {
        operationStarted();
        try {
            if (_container119 != value) {
                if (_container119 != null)
                    ((MOFNamespaceImplHelper) _container119).getContainedElement117().remove(this);
                if (value != null)
                    ((MOFNamespaceImplHelper) value).getContainedElement117().add(this);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Removes this element from the previous namespace's list before the field is overwritten, so
     * it is never listed under two namespaces. Then it makes value the owner through the composite
     * container descriptor and adds the Contains link.
     */
    public final void internalRefByContainer119(Namespace value) {
        Namespace _oldVal = _container119;
        if (_container119 != null)
            ((MOFNamespaceImplHelper) _container119).getContainedElement117().remove(this);
        _container119 = value;
        mdfSetElementOwner(value, container);
        RefAssociation _assoc = (RefAssociation) repository.getMetaObject(Contains.class);
        ((MDFAssociationImpl) _assoc).internalAddLink(this, value);
    }

    /**
     * Clears the container and owner and removes the Contains link for the given namespace.
     */
    public final void internalUnrefByContainer119(Namespace value) {
        Namespace _oldVal = _container119;
        _container119 = null;
        mdfSetElementOwner(null, null);
        RefAssociation _assoc = (RefAssociation) repository.getMetaObject(Contains.class);
        ((MDFAssociationImpl) _assoc).internalRemoveLink(this, value);
    }

    /**
     * Drops a null entry the superclass set may hold, so callers see only real elements.
     */
    public Set mdfGetElementContents() {
        Set ret = super.mdfGetElementContents();
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass() {
        return ModelElement.class;
    }

    /**
     * Empties every link end and detaches from the container before the superclass cleanup runs,
     * so the links are released through the normal list operations.
     */
    protected void cleanup() {
        getProvider144().clear();
        getTag142().clear();
        getConstraint136().clear();
        setContainer119(null);
        getDependent145().clear();
        super.cleanup();
    }

    public void internalElementAdded(MDFListImpl coll, int featureIds, Object el) {}

    public void internalElementRemoved(MDFListImpl coll, int featureIds, Object el) {}

    /**
     * Validates an addition before it happens. For constraints (136) the checks run in this order:
     * null gives NullPointerException, an element from another outermost package gives
     * ClosureViolationException, an element already present gives DuplicateException, and a
     * non-Constraint gives TypeMismatchException. Tags (142) get the same checks except the type
     * check. Adding the same constraint twice fails on the second call with DuplicateException.
     */
    public void canBeElementAdded(MDFListImpl coll, int featureId, Object el) {
        switch (featureId) {
            case 136: {
                if (el == null) throw new NullPointerException();
                // The cast to MDFBaseObjectImpl comes before the type check, so an object from
                // outside the repository fails here with a ClassCastException.
                if (mdfGetOutermostPackage() != ((MDFBaseObjectImpl) el).mdfGetOutermostPackage())
                    throw new ClosureViolationException(null, null);
                if (coll.contains(el))
                    throw new DuplicateException(el, this);
                if (!(el instanceof Constraint))
                    throw new TypeMismatchException(null, null, null);
            }
            break;
            case 142: {
                if (el == null) throw new NullPointerException();
                if (mdfGetOutermostPackage() != ((MDFBaseObjectImpl) el).mdfGetOutermostPackage())
                    throw new ClosureViolationException(null, null);
                if (coll.contains(el))
                    throw new DuplicateException(el, this);
            }
            break;
            default:
                super.canBeElementAdded(coll, featureId, el);
        }
    }

    /**
     * Runs after an addition. It first links this element on the added object's own end, then logs
     * an undo entry if undo is active.
     */
    public void elementAdded(MDFListImpl coll, int featureId, int index, Object el) {
        switch (featureId) {
            case 136: {
                ((MOFConstraintImpl) el).internalRefByConstrainedElement135(this);
                if (needUndo())
                    logItemAdd((MDFListImpl) getConstraint136(), _addMethod, _removeMethod, el);
            }
            break;
            case 142: {
                ((MOFTagImpl) el).internalRefByModelElement141(this);
                if (needUndo())
                    logItemAddAt((MDFListImpl) getTag142(), _addAtMethod, _removeAtMethod, el, index);
            }
            break;
            case 146: {
                // For feature 146 only an undo entry is logged; there is no opposite object to
                // update.
                if (needUndo())
                    logItemAddAt(_addAtMethod, _removeAtMethod, el, index);
            }
            break;
            default:
                super.elementAdded(coll, featureId, index, el);
        }
    }

    /**
     * The counterpart of elementAdded: it unlinks the removed object's end, then logs the inverse
     * operations for undo.
     */
    public void elementRemoved(MDFListImpl coll, int featureId, int index, Object el) {
        switch (featureId) {
            case 136: {
                ((MOFConstraintImpl) el).internalUnrefByConstrainedElement135(this);
                if (needUndo())
                    logItemRemove((MDFListImpl) getConstraint136(), _removeMethod, _addMethod, el);
            }
            break;
            case 142: {
                ((MOFTagImpl) el).internalUnrefByModelElement141(this);
                if (needUndo())
                    logItemRemoveAt((MDFListImpl) getTag142(), _removeAtMethod, _addAtMethod, el, index);
            }
            break;
            case 146: {
                if (needUndo())
                    logItemRemoveAt(_removeAtMethod, _addAtMethod, el, index);
            }
            break;
            default:
                super.elementRemoved(coll, featureId, index, el);
        }
    }

    /**
     * Handles replacement at an index. For tags the new tag is linked before the old one is
     * unlinked, and the undo entry keeps both values and the index. Other features do nothing
     * here.
     */
    public void elementSetAt(MDFListImpl coll, int featureId, int index, Object oldObject, Object newObject) {
        switch (featureId) {
            case 142: {
                ((MOFTagImpl) newObject).internalRefByModelElement141(this);
                ((MOFTagImpl) oldObject).internalUnrefByModelElement141(this);
                if (needUndo())
                    logItemSetAt((MDFListImpl) getTag142(), _setAtMethod, oldObject, newObject, index);
            }
            break;
            case 146: {
                if (needUndo())
                    logItemSetAt(_setAtMethod, oldObject, newObject, index);
            }
            break;
            default:
        }
    }

    /**
     * Sets a feature by name. Tag and dependent are matched by their fully qualified
     * association-end names, while the other features use plain names. Collection features are
     * replaced as a whole through collectionSetting.
     */
    public void mdfSetValue(String featureName, Object val) {
        if ("name".equals(featureName)) {
            setName((String) (val));
            return;
        }
        if ("annotation".equals(featureName)) {
            setAnnotation((String) (val));
            return;
        }
        if ("requiredElements".equals(featureName)) {
            collectionSetting(getProvider144(), (Collection) val);
            return;
        }
        if ("javax.jmi.model.AttachesTo.tag".equals(featureName)) {
            collectionSetting(getTag142(), (Collection) val);
            return;
        }
        if ("constraints".equals(featureName)) {
            collectionSetting(getConstraint136(), (Collection) val);
            return;
        }
        if ("container".equals(featureName)) {
            setContainer119((Namespace) val);
            return;
        }
        if ("javax.jmi.model.DependsOn.dependent".equals(featureName)) {
            collectionSetting(getDependent145(), (Collection) val);
            return;
        }
        super.mdfSetValue(featureName, val);
    }

    /**
     * Installs the backing store for a feature id. Ids 145, 144, 142, 136 and 146 store the given
     * collection. Ids 147, 119 and 148 are accepted without storing anything, so they never reach
     * the superclass.
     */
    public void mdfSetValueByID(int featureId, Object arg) {
        switch (featureId) {
            case 145:
                _dependent145 = (Collection) arg;
                break;
            case 144:
                _provider144 = (Collection) arg;
                break;
            case 147:
                break;
            case 142:
                _tag142 = (List) arg;
                break;
            case 136:
                _constraint136 = (Collection) arg;
                break;
            case 146:
                _qualifiedName146 = (List) arg;
                break;
            case 119:
                break;
            case 148:
                break;
            default:
                super.mdfSetValueByID(featureId, arg);
        }
    }

    /**
     * Reports the element type only for multi-valued features; single-valued ones are left to the
     * superclass.
     */
    public Class mdfGetFeatureElementType(String featureName) {
        if ("requiredElements".equals(featureName))
            return ModelElement.class;
        if ("javax.jmi.model.AttachesTo.tag".equals(featureName))
            return Tag.class;
        if ("constraints".equals(featureName))
            return Constraint.class;
        if ("javax.jmi.model.DependsOn.dependent".equals(featureName))
            return ModelElement.class;
        return super.mdfGetFeatureElementType(featureName);
    }

    /**
     * Tags are the only List here. The other multi-valued ends are reported as Set, matching their
     * unordered handling in canBeElementAdded and elementAdded.
     */
    public Class mdfGetFeatureType(String featureName) {
        if ("name".equals(featureName))
            return String.class;
        if ("annotation".equals(featureName))
            return String.class;
        if ("requiredElements".equals(featureName))
            return Set.class;
        if ("javax.jmi.model.AttachesTo.tag".equals(featureName))
            return List.class;
        if ("constraints".equals(featureName))
            return Set.class;
        if ("container".equals(featureName))
            return Namespace.class;
        if ("javax.jmi.model.DependsOn.dependent".equals(featureName))
            return Set.class;
        return super.mdfGetFeatureType(featureName);
    }

    /**
     * Uses the same names as mdfSetValue, so a value read here can be written back there
     * unchanged.
     */
    public Object mdfGetValue(String featureName) {
        if ("name".equals(featureName))
            return getName();
        if ("annotation".equals(featureName))
            return getAnnotation();
        if ("requiredElements".equals(featureName))
            return getProvider144();
        if ("javax.jmi.model.AttachesTo.tag".equals(featureName))
            return getTag142();
        if ("constraints".equals(featureName))
            return getConstraint136();
        if ("container".equals(featureName))
            return getContainer119();
        if ("javax.jmi.model.DependsOn.dependent".equals(featureName))
            return getDependent145();
        return super.mdfGetValue(featureName);
    }

    /**
     * A removed element contributes nothing. The keys are qualified as
     * Model.ModelElement.<feature>, and the container entry can be null when the element has no
     * owner. Tags and dependents are not included.
     */
    public void mdfGetReferences(Map theElements) {
        if (mdfIsRemoved())
            return;
        {
            {
                Collection _sub = getProvider144();
                theElements.put("Model.ModelElement.requiredElements", _sub);
            }
            {
                Collection _sub = getConstraint136();
                theElements.put("Model.ModelElement.constraints", _sub);
            }
            {
                Namespace _sub = getContainer119();
                theElements.put("Model.ModelElement.container", _sub);
            }
        }
        super.mdfGetReferences(theElements);
    }

    /**
     * Removes one value from a multi-valued feature. Single-valued features such as container are
     * not matched here and go to the superclass.
     */
    public void mdfRemoveValue(String featureName, Object val) {
        if ("requiredElements".equals(featureName)) {
            getProvider144().remove(val);
            return;
        }
        if ("javax.jmi.model.AttachesTo.tag".equals(featureName)) {
            getTag142().remove(val);
            return;
        }
        if ("constraints".equals(featureName)) {
            getConstraint136().remove(val);
            return;
        }
        if ("javax.jmi.model.DependsOn.dependent".equals(featureName)) {
            getDependent145().remove(val);
            return;
        }
        super.mdfRemoveValue(featureName, val);
    }

    /**
     * Written by writeAttributes and restored by readAttributes.
     */
    private String _name147 = null;
    private static final Method _name147_setMethod =
            mdfGetMethod1(MOFModelElementImpl.class, "setName", String.class);

    public final String getName() {
        checkExists();
        return _name147;
    }

    public String mdfGetName() {
        return getName();
    }

    /**
     * Change detection compares references, not content. For example, replacing "A" with a
     * distinct string object that also holds "A" still counts as a change and is logged for undo.
     */
    public void setName(String newValue) {
        operationStarted();
        try {
            if (_name147 != newValue) {
                String old = _name147;
                _name147 = newValue;
                if (needUndo())
                    logPropertySet(_name147_setMethod, old, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    private List _qualifiedName146 = null;
    private static final MDFRelationInfo qualifiedName =
            new MDFRelationInfo("qualifiedName146", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {
                public int getRelationId() {
                    return 146;
                }
            };

    /**
     * Unlike getQualifiedName, this accessor does not call checkExists.
     */
    public List getQualifiedName146() {
        if (_qualifiedName146 == null)
            return new MDFFeatureListWrapper(this, qualifiedName);
        return _qualifiedName146;
    }

    public final List getQualifiedName() {
        checkExists();
        return getQualifiedName146();
    }

    private String _annotation148 = null;
    private static final Method _annotation148_setMethod =
            mdfGetMethod1(MOFModelElementImpl.class, "setAnnotation", String.class);

    public final String getAnnotation() {
        checkExists();
        return _annotation148;
    }

    /**
     * Uses the same reference comparison as setName, and logs the old value for undo only when
     * needUndo() is true.
     */
    public final void setAnnotation(String newValue) {
        operationStarted();
        try {
            if (_annotation148 != newValue) {
                String old = _annotation148;
                _annotation148 = newValue;
                if (needUndo())
                    logPropertySet(_annotation148_setMethod, old, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Matches the metaobject by its qualified name Model/ModelElement/<feature>. The String
     * overload below goes through mdfGetValue instead, which also accepts the tag and dependent
     * names.
     */
    public Object refGetValue(RefObject feature) {
        if (checkQualifiedName(feature, "Model", "ModelElement", "name"))
            return getName();
        if (checkQualifiedName(feature, "Model", "ModelElement", "annotation"))
            return getAnnotation();
        if (checkQualifiedName(feature, "Model", "ModelElement", "requiredElements"))
            return getRequiredElements();
        if (checkQualifiedName(feature, "Model", "ModelElement", "container"))
            return getContainer();
        if (checkQualifiedName(feature, "Model", "ModelElement", "constraints"))
            return getConstraints();
        return super.refGetValue(feature);
    }

    public Object refGetValue(String feature) {
        return mdfGetValue(feature);
    }

    /**
     * requiredElements is not matched here, so setting it by metaobject goes to the superclass.
     */
    public void refSetValue(RefObject feature, Object value) {
        if (checkQualifiedName(feature, "Model", "ModelElement", "name"))
            setName((String) value);
        else if (checkQualifiedName(feature, "Model", "ModelElement", "annotation"))
            setAnnotation((String) value);
        else if (checkQualifiedName(feature, "Model", "ModelElement", "container"))
            setContainer119((Namespace) value);
        else if (checkQualifiedName(feature, "Model", "ModelElement", "constraints"))
            collectionSetting(getConstraint136(), (Collection) value);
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
     * Caches the metaobject, so the repository lookup happens once per instance.
     */
    private MDFClass thisCls = null;

    public RefClass refGetClass() {
        if (thisCls == null)
            thisCls = (MDFClass) repository.getMetaObject(ModelElementClass.class);
        return thisCls;
    }

    public Collection refVerify(boolean deepVerify) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * For the container end (119) the opposite collection is the namespace's contained-element
     * list, which requires obj to be a MOFNamespaceImplHelper.
     */
    public List internalGetOppositeCollection(int feature, Object obj) {
        switch (feature) {
            case 119:
                return ((MOFNamespaceImplHelper) obj).getContainedElement117();
            default:
                return super.internalGetOppositeCollection(feature, obj);
        }
    }

    /**
     * Defaults to true until setReadOnly changes it.
     */
    private boolean _isReadOnly = true;
    private static final Method _isReadOnly_setMethod =
            mdfGetMethod1(MOFModelElementImpl.class, "setReadOnly", boolean.class);

    public void setReadOnly(boolean newValue) {
        operationStarted();
        try {
            if (_isReadOnly != newValue) {
                boolean old = _isReadOnly;
                _isReadOnly = newValue;
                if (needUndo())
                    logPropertySet(_isReadOnly_setMethod, old, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Rejects null explicitly, then delegates to the primitive setter so that undo logging stays
     * in one place.
     */
    public final void setReadOnly(Boolean newValue) {
        if (newValue == null)
            throw new NullPointerException();
        setReadOnly(newValue.booleanValue());
    }

    public boolean isReadOnly() {
        checkExists();
        return _isReadOnly;
    }

    /**
     * Returns the shared Boolean.TRUE or Boolean.FALSE instead of allocating a new object.
     */
    public Boolean isReadOnlyObject() {
        checkExists();
        return _isReadOnly ? Boolean.TRUE : Boolean.FALSE;
    }

    private String _timeStamp = null;
    private static final Method _timeStamp_setMethod =
            mdfGetMethod1(MOFModelElementImpl.class, "setTimeStamp", String.class);

    public final String getTimeStamp() {
        checkExists();
        return _timeStamp;
    }

    /**
     * Uses the same reference comparison and undo logging as setName.
     */
    public final void setTimeStamp(String newValue) {
        operationStarted();
        try {
            if (_timeStamp != newValue) {
                String old = _timeStamp;
                _timeStamp = newValue;
                if (needUndo())
                    logPropertySet(_timeStamp_setMethod, old, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    /** Clones this element (and, as the environment says, its parts) into the environment's destination. */
    public ru.jallezo.mdf.ext.ICloneResult<? extends ModelElement> mdfClone(vellavex.mdf.ICloneEnvironment environment) {
        // Delegates to mdfCloneInternal and wraps the result, cast to ModelElement, in a
        // CloneResult.
        return new ru.jallezo.mdf.ext.CloneResult<ModelElement>((ModelElement) mdfCloneInternal(environment));
    }

    @Override
    protected void writeAttributes(ru.jallezo.mdf.impl.IMDFModelSerializationWriter output) throws java.io.IOException {
        // Superclass attributes come first, then name, then annotation; readAttributes must read
        // them in exactly this order.
        super.writeAttributes(output);
        output.writeStringAttribute(_name147);
        output.writeStringAttribute(_annotation148);
    }

    @Override
    protected void readAttributes(ru.jallezo.mdf.impl.IMDFModelSerializationReader input) throws java.io.IOException {
        super.readAttributes(input);
        // Assigns the fields directly instead of calling the setters, so reading creates no undo
        // entries and does not bracket an operation.
        _name147 = input.readStringAttribute();
        _annotation148 = input.readStringAttribute();
    }
}
