/*
 * Implements a MOF container model element. It holds four scalar attributes (isRoot, isLeaf,
 * isAbstract, visibility), an ordered supertype list and a subtype collection kept in step through
 * the Generalizes association, four more element collections identified by the numeric ids 900,
 * 910, 991 and 995, and one root MofClass reference. Each collection field stays null until
 * mdfSetValueByID installs a list; until then its getter returns a fresh wrapper tied to a
 * relation info carrying the same id. List edits run through callbacks: canBeElementAdded checks
 * the element first, then elementAdded, elementRemoved and elementSetAt update the opposite end
 * and log undo entries. Access by feature name (mdfGetValue/mdfSetValue) and by metaobject
 * (refGetValue/refSetValue) dispatches to the typed accessors and falls back to the superclass.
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

import javax.jmi.model.Association;
import javax.jmi.model.Contains;
import javax.jmi.model.Generalizes;
import javax.jmi.model.MOFContainerClass;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofContainerElement;
import javax.jmi.model.VisibilityKind;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.DuplicateException;
import javax.jmi.reflect.JmiException;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Besides the MofContainer interface, the class implements the helper interface whose
 * internalRefBy/internalUnrefBy methods other element implementations call to update this object's
 * side of a link.
 */
public class MOFContainerImpl
        extends MOFNamespaceImpl
        implements MofContainer, MOFContainerImplHelper {

    /**
     * Creates new MofContainerImpl
     */
    public MOFContainerImpl(MDFOutermostPackageImpl outermostPackage) {
        // A fresh object starts with false booleans, null visibility, no root and every collection
        // field null.
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFContainerImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    /**
     * Replaces data of instance
     */
    @Override
    protected void mdfReplaceData(MDFObject source, Class base) {
        // The superclass copies the inherited data first.
        super.mdfReplaceData(source, base);
        // The container-specific part runs only when the source is a MofContainer and base is
        // MofContainer or a type extending it.
        if (!((source instanceof MofContainer) && MofContainer.class.isAssignableFrom(base)))
            return;

        // The cast assumes any MofContainer source passed here is this implementation.
        MOFContainerImpl src = (MOFContainerImpl) source;
        // Attributes are copied through the setters, so each one that differs is undo-logged like
        // a normal edit.
        setRoot(src.isRoot());
        setLeaf(src.isLeaf());
        setAbstract(src.isAbstract());
        setVisibility(src.getVisibility());
        // The source's supertypes are snapshotted and the source's list is emptied before they are
        // installed here, so each supertype ends up linked to this object and no longer to the
        // source.
        List supertypesCopy = new ArrayList(src.getSupertype121());
        src.getSupertype121().clear();
        collectionSetting(getSupertype121(), supertypesCopy);
        // A snapshot is iterated because rewriting each subtype's supertype list unlinks src from
        // that subtype and so changes src's subtype collection during the loop.
        Iterator subtypeIterator = new ArrayList(src.getSubtype122()).iterator();
        while (subtypeIterator.hasNext()) {
            MOFContainerImpl subtype = (MOFContainerImpl) subtypeIterator.next();
            // This relies on every subtype of src listing src among its supertypes. Example: a
            // subtype with supertypes [A, src, B] gives pos 1, and set yields [A, this, B],
            // keeping the order; elementSetAt on that subtype then links this and unlinks src.
            int pos = subtype.getSupertype121().indexOf(src);
            subtype.getSupertype121().set(pos, this);
        }
    }

    public MofContainer allSupertypes() throws JmiException {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public ModelElement lookupElementExtended(String name) throws JmiException {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public ModelElement findElementsByTypeExtended(MofClass ofType, Boolean includeSubtypes) throws JmiException {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * Alias for getSupertype121, the ordered supertype list.
     */
    public List getSupertypes() {
        return getSupertype121();
    }

    /**
     * Null until mdfSetValueByID(121, ...) installs the list.
     */
    private List _supertype121 = null;
    /**
     * Relation descriptor whose only specific value is id 121, the same id the callbacks switch on
     * for the supertype list.
     */
    private static final MDFRelationInfo supertype = new MDFRelationInfo("supertype121", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {

        @Override
        public int getRelationId() {
            return 121;
        }
    };

    /**
     * When no list is installed, each call returns a new wrapper bound to this object and relation
     * 121, so callers should not rely on getting the same instance twice.
     */
    public List getSupertype121() {
        checkExists();
        if (_supertype121 == null)
            // ListWrapper to work with none-existing extent
            return new MDFFeatureListWrapper(this, MOFContainerImpl.supertype);
        return _supertype121;
    }

    /**
     * Alias for getSubtype122.
     */
    public Collection getSubtypes() {
        return getSubtype122();
    }

    /**
     * Null until mdfSetValueByID(122, ...) installs the collection.
     */
    private Collection _subtype122 = null;
    /**
     * Relation descriptor for id 122, the subtype side of Generalizes.
     */
    private static final MDFRelationInfo subtype = new MDFRelationInfo("subtype122", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {

        @Override
        public int getRelationId() {
            return 122;
        }
    };

    /**
     * Same pattern as getSupertype121: checkExists, then the installed collection or a new wrapper
     * for relation 122.
     */
    public Collection getSubtype122() {
        checkExists();
        if (_subtype122 == null)
            // ListWrapper to work with none-existing extent
            return new MDFFeatureListWrapper(this, MOFContainerImpl.subtype);
        return _subtype122;
    }

    /**
     * Called on a supertype when an object adds it to its supertype list. The argument goes into
     * this object's subtype collection, which must be an MDFListImpl for the cast to hold.
     */
    public final void internalRefBySubtype122(MofContainer __arg) {
        ((MDFListImpl) getSubtype122()).internalAdd(__arg);

        // The Generalizes link is added with this object as the supertype end and the argument as
        // the subtype end, in that order.
        RefAssociation _Generalizes = (RefAssociation) repository.getMetaObject(Generalizes.class);
        ((MDFAssociationImpl) _Generalizes).internalAddLink(this, __arg);
    }

    /**
     * Reverse of internalRefBySubtype122: drops the argument from the subtypes and removes the
     * matching Generalizes link, with the ends in the same order.
     */
    public final void internalUnrefBySubtype122(MofContainer __arg) {
        ((MDFListImpl) getSubtype122()).internalRemove(__arg);

        RefAssociation _Generalizes = (RefAssociation) repository.getMetaObject(Generalizes.class);
        ((MDFAssociationImpl) _Generalizes).internalRemoveLink(this, __arg);
    }

    /**
     * Return set which contains glvalue of Composite Aggregates in this Glinstance
     */
    @Override
    public Set mdfGetElementContents() {
        // The set the superclass returns has any null member dropped before it is handed back.
        Set ret = super.mdfGetElementContents();
        ret.remove(null);
        return ret;
    }

    /**
     * Should return the interface class this implements. Class must be interface
     * for which MDFObject is implementation.
     */
    @Override
    public Class mdfGetInterfaceClass() {
        // Every instance of this class reports MofContainer as its interface type.
        return MofContainer.class;
    }

    /**
     * clenup resource after remove and relocation object to another MOFRepository
     */
    @Override
    protected void cleanup() {
        // Both lists are emptied before the superclass cleanup, so this object is detached from
        // its supertypes and subtypes while its own state still exists.
        getSupertype121().clear();
        getSubtype122().clear();
        super.cleanup();
    }

    /**
     * No action for any collection id; opposite ends are updated in elementAdded and
     * elementRemoved instead.
     */
    @Override
    public void internalElementAdded(MDFListImpl list, int collectionId, Object addedElement) {
    }

    /**
     * No action for any collection id, matching internalElementAdded.
     */
    @Override
    public void internalElementRemoved(MDFListImpl list, int collectionId, Object removedElement) {
    }

    /**
     * Notification method which called before add new element in collection
     */
    @Override
    public void canBeElementAdded(MDFListImpl list, int collectionId, Object newElement) {
        // Ids 121, 122, 900, 910, 991 and 995 get the same three checks in order: null, other
        // outermost package, already present. Any other id goes to the superclass.
        switch (collectionId) {
            case 121:
                // Null is rejected first, before the cast below could be reached.
                if (newElement == null)
                    throw new NullPointerException();
                // Packages are compared by identity; an element from a different outermost package
                // raises ClosureViolationException. The element must be an MDFBaseObjectImpl for
                // the cast.
                if (mdfGetOutermostPackage() != ((MDFBaseObjectImpl) newElement).mdfGetOutermostPackage())
                    throw new ClosureViolationException(null, null);
                // Duplicates are refused. Example: adding A to supertypes [A, B] throws
                // DuplicateException before the list changes.
                if (list.contains(newElement))
                    throw new DuplicateException(newElement, this);
                break;


            // Same checks for the subtype collection.
            case 122:
                if (newElement == null)
                    throw new NullPointerException();
                if (mdfGetOutermostPackage() != ((MDFBaseObjectImpl) newElement).mdfGetOutermostPackage())
                    throw new ClosureViolationException(null, null);
                if (list.contains(newElement))
                    throw new DuplicateException(newElement, this);
                break;


            // Same checks for the owner list, id 900.
            case 900:
                if (newElement == null)
                    throw new NullPointerException();
                if (mdfGetOutermostPackage() != ((MDFBaseObjectImpl) newElement).mdfGetOutermostPackage())
                    throw new ClosureViolationException(null, null);
                if (list.contains(newElement))
                    throw new DuplicateException(newElement, this);
                break;


            // Same checks for the contained-containers list, id 910.
            case 910:
                if (newElement == null)
                    throw new NullPointerException();
                if (mdfGetOutermostPackage() != ((MDFBaseObjectImpl) newElement).mdfGetOutermostPackage())
                    throw new ClosureViolationException(null, null);
                if (list.contains(newElement))
                    throw new DuplicateException(newElement, this);
                break;


            // Same checks for the contained-elements list, id 991.
            case 991:
                if (newElement == null)
                    throw new NullPointerException();
                if (mdfGetOutermostPackage() != ((MDFBaseObjectImpl) newElement).mdfGetOutermostPackage())
                    throw new ClosureViolationException(null, null);
                if (list.contains(newElement))
                    throw new DuplicateException(newElement, this);
                break;


            // Same checks for the excluded-associations list, id 995.
            case 995:
                if (newElement == null)
                    throw new NullPointerException();
                if (mdfGetOutermostPackage() != ((MDFBaseObjectImpl) newElement).mdfGetOutermostPackage())
                    throw new ClosureViolationException(null, null);
                if (list.contains(newElement))
                    throw new DuplicateException(newElement, this);
                break;


            // Any id not listed above is checked by the superclass.
            default:
                super.canBeElementAdded(list, collectionId, newElement);
        }
    }

    /**
     * Notification method which called after success element adding in collection
     */
    @Override
    public void elementAdded(MDFListImpl list, int collectionId, int position, Object newElement) {
        // Runs after newElement has been inserted at position. Each case updates the opposite end,
        // then logs an undo entry with the list, the add/remove method pair, the element and its
        // index.
        switch (collectionId) {
            case 121:
                ((MOFContainerImpl) newElement).internalRefBySubtype122(this);
                // Undo is recorded only while needUndo is true.
                if (needUndo()) logItemAddAt((MDFListImpl) getSupertype121(),
                        _addAtMethod, _removeAtMethod,
                        newElement, position);
                break;


            // Adding a subtype is mirrored by adding this to the subtype's own supertype list.
            // That add runs the subtype's checks and its case 121 handling, which calls back into
            // internalRefBySubtype122 on this object and logs undo there.
            case 122:
                ((MOFContainerImpl) newElement).getSupertype121().add(this);
                break;


            // The new owner records this object among its contained containers.
            case 900:
                ((MOFContainerImplHelper) newElement).internalRefByContainedMofContainers910(this);
                if (needUndo()) logItemAddAt((MDFListImpl) getMofContainerOwner900(),
                        _addAtMethod, _removeAtMethod,
                        newElement, position);
                break;


            // The newly contained container records this object as one of its owners.
            case 910:
                ((MOFContainerImplHelper) newElement).internalRefByMofContainerOwner900(this);
                if (needUndo()) logItemAddAt((MDFListImpl) getContainedMofContainers910(),
                        _addAtMethod, _removeAtMethod,
                        newElement, position);
                break;


            // The contained element records this object as its container.
            case 991:
                ((MOFMofContainerElementImplHelper) newElement).internalRefByMofContainer990(this);
                if (needUndo()) logItemAddAt((MDFListImpl) getMofContainedElement991(),
                        _addAtMethod, _removeAtMethod,
                        newElement, position);
                break;


            // The excluded association records this object as the container that excludes it.
            case 995:
                ((MOFAssociationImpl) newElement).internalRefByMofContainerOfExcluded994(this);
                if (needUndo()) logItemAddAt((MDFListImpl) getMofExcludedElement995(),
                        _addAtMethod, _removeAtMethod,
                        newElement, position);
                break;


            // Other ids are handled by the superclass.
            default:
                super.elementAdded(list, collectionId, position, newElement);
        }
    }

    /**
     * Notification method which called after success element removing from collection
     */
    @Override
    public void elementRemoved(MDFListImpl list, int collectionId, int position, Object removedObject) {
        // Mirror of elementAdded: runs after removedObject has left the list at position, undoes
        // the opposite end and logs an undo entry.
        switch (collectionId) {
            case 121:
                ((MOFContainerImpl) removedObject).internalUnrefBySubtype122(this);
                if (needUndo()) logItemRemoveAt((MDFListImpl) getSupertype121(),
                        _removeAtMethod, _addAtMethod,
                        removedObject, position);
                break;


            // Removing a subtype is mirrored by removing this from that subtype's supertype list,
            // which runs its case 121 handling.
            case 122:
                ((MOFContainerImpl) removedObject).getSupertype121().remove(this);
                break;


            // The former owner drops this from its contained containers.
            case 900:
                ((MOFContainerImplHelper) removedObject).internalUnrefByContainedMofContainers910(this);
                if (needUndo()) logItemRemoveAt((MDFListImpl) getMofContainerOwner900(),
                        _addAtMethod, _removeAtMethod,
                        removedObject, position);
                break;


            // The former contained container drops this from its owners.
            case 910:
                ((MOFContainerImplHelper) removedObject).internalUnrefByMofContainerOwner900(this);
                if (needUndo()) logItemRemoveAt((MDFListImpl) getContainedMofContainers910(),
                        _addAtMethod, _removeAtMethod,
                        removedObject, position);
                break;


            // The removed element drops this object as its container.
            case 991:
                ((MOFMofContainerElementImplHelper) removedObject).internalUnrefByMofContainer990(this);
                if (needUndo()) logItemRemoveAt((MDFListImpl) getMofContainedElement991(),
                        _addAtMethod, _removeAtMethod,
                        removedObject, position);
                break;


            // The removed association drops this object as the container that excluded it.
            case 995:
                ((MOFAssociationImpl) removedObject).internalUnrefByMofContainerOfExcluded994(this);
                if (needUndo()) logItemRemoveAt((MDFListImpl) getMofExcludedElement995(),
                        _addAtMethod, _removeAtMethod,
                        removedObject, position);
                break;


            // Other ids are handled by the superclass.
            default:
                super.elementRemoved(list, collectionId, position, removedObject);
        }
    }

    /**
     * Notification method which called after an element of collection is replaced
     */
    @Override
    public void elementSetAt(MDFListImpl list, int collectionId, int position,
                             Object removed, Object added) {
        // Only the supertype list (121) is handled. The new supertype is linked before the old one
        // is unlinked. Example: replacing A with B at index 0 gives B this as a subtype, makes A
        // drop it, and logs one setAt entry with both values.
        switch (collectionId) {
            case 121:
                ((MOFContainerImpl) added).internalRefBySubtype122(this);
                ((MOFContainerImpl) removed).internalUnrefBySubtype122(this);
                if (needUndo()) logItemSetAt((MDFListImpl) getSupertype121(),
                        _setAtMethod, removed, added, position);
                break;

            // Replacements in any other collection get no handling here, and none from the
            // superclass.
            default:
        }
    }

    /**
     * Sets value of the feature with the given name.
     */
    @Override
    public void mdfSetValue(String feature, Object value) {
        // Dispatches on the feature name, and the first match wins. Boolean features need a
        // non-null Boolean, or unboxing throws NullPointerException; a wrong value type throws
        // ClassCastException.
        if ("visibility".equals(feature)) {
            setVisibility((VisibilityKind) value);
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
        if ("isRoot".equals(feature)) {
            setRoot(((Boolean) value).booleanValue());
            return;
        }
        // The supertype list is replaced as a whole through collectionSetting.
        if ("supertypes".equals(feature)) {
            collectionSetting(getSupertype121(), (Collection) value);
            return;
        }
        // The root reference goes through the public setter, so it is bracketed, linked and
        // undo-logged.
        if ("mofContainerRoot".equals(feature)) {
            setMofContainerRoot((MofClass) value);
            return;
        }
        // The subtype end is addressed by its fully qualified association-end name, not by a short
        // feature name.
        if ("javax.jmi.model.Generalizes.subtype".equals(feature)) {
            collectionSetting(getSubtype122(), (Collection) value);
            return;
        }
        // Unrecognised names go to the superclass.
        super.mdfSetValue(feature, value);
    }

    /**
     * Set value directly without any checks.
     *
     * @param collectionId not MDFBaseObject feature id
     */
    @Override
    public void mdfSetValueByID(int collectionId, Object value) {
        // Installs backing collections directly into the fields, with no checks, callbacks or
        // undo. The getters return the installed collection from then on instead of a wrapper.
        switch (collectionId) {
            case 121:
                this._supertype121 = (List) value;
                return;

            case 122:
                this._subtype122 = (Collection) value;
                return;

            // Ids 123 to 126 are the scalar attributes isRoot, isLeaf, isAbstract and visibility.
            // They have no collection to install and are ignored; 124 goes on to the superclass,
            // where it is the Namespace importer list.
            case 123:
                return;

            case 125:
                return;

            case 126:
                return;

            // The remaining collection ids install their lists the same way.
            case 900:
                this._mofContainerOwner900 = (List) value;
                return;

            case 910:
                this._containedMofContainers910 = (List) value;
                return;

            case 991:
                this._mofContainedElement991 = (List) value;
                return;

            case 995:
                this._mofExcludedElement995 = (List) value;
                return;

            // Ids not owned here, including 124, go to the superclass.
            default:
                super.mdfSetValueByID(collectionId, value);
        }
    }

    /**
     * Return type of collection elements.
     */
    @Override
    public Class mdfGetFeatureElementType(String feature) {
        // Both collection features hold MofContainer elements.
        if ("supertypes".equals(feature))
            return MofContainer.class;
        if ("javax.jmi.model.Generalizes.subtype".equals(feature))
            return MofContainer.class;
        return super.mdfGetFeatureElementType(feature);
    }

    /**
     * Return type of feature.
     */
    @Override
    public Class mdfGetFeatureType(String feature) {
        // The supertypes are reported as an ordered List, the subtypes as a Set.
        if ("visibility".equals(feature))
            return VisibilityKind.class;
        if ("isLeaf".equals(feature))
            return Boolean.class;
        if ("isAbstract".equals(feature))
            return Boolean.class;
        if ("isRoot".equals(feature))
            return Boolean.class;
        if ("supertypes".equals(feature))
            return java.util.List.class;
        if ("javax.jmi.model.Generalizes.subtype".equals(feature))
            return java.util.Set.class;
        return super.mdfGetFeatureType(feature);
    }

    /**
     * Returns value of requested feature.
     *
     * @param feature name of feature. if feature is collection, returns same
     *                collection.
     * @return value of feature.
     */
    @Override
    public Object mdfGetValue(String feature) {
        // Boolean attributes are autoboxed on return; collection features return the live list or
        // wrapper, so edits through it fire the callbacks.
        if ("visibility".equals(feature))
            return getVisibility();
        if ("isLeaf".equals(feature))
            return isLeaf();
        if ("isAbstract".equals(feature))
            return isAbstract();
        if ("isRoot".equals(feature))
            return isRoot();
        if ("supertypes".equals(feature))
            return getSupertype121();
        if ("javax.jmi.model.Generalizes.subtype".equals(feature))
            return getSubtype122();
        return super.mdfGetValue(feature);
    }

    /**
     * Return glmap of refernce field on glgiven struct
     */
    @Override
    public void mdfGetReferences(Map theElements) {
        // Removed objects report nothing. Otherwise only the supertype list of this class's
        // features is added under Model.MofContainer.supertypes, and then the superclass adds its
        // entries to the same map.
        if (mdfIsRemoved()) return;

        // isRoot123 is simple value glinstance

        // isLeaf124 is simple value glinstance

        // isAbstract125 is simple value glinstance

        // visibility126 is simple value glinstance

        theElements.put("Model.MofContainer.supertypes", getSupertype121());
        super.mdfGetReferences(theElements);
    }

    /**
     * Removes value from the collection. This method may be called on feature
     * whose type is collection only.
     */
    @Override
    public void mdfRemoveValue(String feature, Object existingValue) {
        // Removal goes through the live collection, so elementRemoved keeps the opposite ends in
        // step.
        if ("supertypes".equals(feature)) {
            getSupertype121().remove(existingValue);
            return;
        }
        if ("javax.jmi.model.Generalizes.subtype".equals(feature)) {
            getSubtype122().remove(existingValue);
            return;
        }
        super.mdfRemoveValue(feature, existingValue);
    }

    //-- ATTRIBUTE isRoot123 --

    private boolean _isRoot123 = false;
    /**
     * Reflective handle for setRoot(boolean), stored in undo entries so the old value can be
     * replayed through the setter.
     */
    private static final Method _isRoot123_setMethod = mdfGetMethod1(MOFContainerImpl.class, "setRoot", boolean.class);

    /**
     * Attribute MofContainer::isRoot123 getter. Auto-generated
     *
     * @returns value of Attribute isRoot123
     * @see MofContainer#isRoot
     */
    public final boolean isRoot() {
        // Every attribute getter calls checkExists before reading its field.
        checkExists();
        return _isRoot123;
    }

    /**
     * Attribute MofContainer::isRoot123 getter. Auto-generated
     *
     * @returns value of Attribute isRoot123
     * @see MofContainer#isRoot
     */
    public final java.lang.Boolean isRootObject() {
        // Boxed form of isRoot, used by refGetValue.
        checkExists();
        return _isRoot123;
    }

    /**
     * Attribute MofContainer::isRoot123 setter. Auto-generated
     *
     * @see MofContainer#setRoot
     */
    public void setRoot(boolean newValue) {
        // Trace:  Set operation
        operationStarted();
        try {

            // A change is made and logged only when the value differs, so setting the current
            // value leaves no undo entry.
            if (this._isRoot123 != newValue) {
                boolean __saved = this._isRoot123;
                this._isRoot123 = newValue;

                // The undo entry holds the setter handle plus old and new values; for example, a
                // change from false to true stores false as the value to restore.
                if (needUndo()) logPropertySet(_isRoot123_setMethod,
                        __saved, newValue);
            }
        } finally {
            // The operation bracket is closed even if logging throws.
            operationFinished();
        }
    }

    /**
     * Attribute MofContainer::isRoot123 setter. Auto-generated
     *
     * @see MofContainer#setRoot
     */
    public final void setRoot(java.lang.Boolean newValue) {
        // Null is rejected explicitly before unboxing.
        if (newValue == null)
            throw new NullPointerException();
        setRoot(newValue.booleanValue());
    }

    //-- ATTRIBUTE isLeaf124 --

    private boolean _isLeaf124 = false;
    /**
     * Undo handle for setLeaf(boolean).
     */
    private static final Method _isLeaf124_setMethod = mdfGetMethod1(MOFContainerImpl.class, "setLeaf", boolean.class);

    /**
     * Attribute MofContainer::isLeaf124 getter. Auto-generated
     *
     * @returns value of Attribute isLeaf124
     * @see MofContainer#isLeaf
     */
    public final boolean isLeaf() {
        // Guarded by checkExists like the other getters.
        checkExists();
        return _isLeaf124;
    }

    /**
     * Attribute MofContainer::isLeaf124 getter. Auto-generated
     *
     * @returns value of Attribute isLeaf124
     * @see MofContainer#isLeaf
     */
    public final java.lang.Boolean isLeafObject() {
        checkExists();
        return _isLeaf124;
    }

    /**
     * Attribute MofContainer::isLeaf124 setter. Auto-generated
     *
     * @see MofContainer#setLeaf
     */
    public void setLeaf(boolean newValue) {
        // Trace:  Set operation
        operationStarted();
        try {

            // Same change-only rule as setRoot.
            if (this._isLeaf124 != newValue) {
                boolean __saved = this._isLeaf124;
                this._isLeaf124 = newValue;

                if (needUndo()) logPropertySet(_isLeaf124_setMethod,
                        __saved, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Attribute MofContainer::isLeaf124 setter. Auto-generated
     *
     * @see MofContainer#setLeaf
     */
    public final void setLeaf(java.lang.Boolean newValue) {
        // Null is rejected before unboxing.
        if (newValue == null)
            throw new NullPointerException();
        setLeaf(newValue.booleanValue());
    }

    //-- ATTRIBUTE isAbstract125 --

    private boolean _isAbstract125 = false;
    /**
     * Undo handle for setAbstract(boolean).
     */
    private static final Method _isAbstract125_setMethod = mdfGetMethod1(MOFContainerImpl.class, "setAbstract", boolean.class);

    /**
     * Attribute MofContainer::isAbstract125 getter. Auto-generated
     *
     * @returns value of Attribute isAbstract125
     * @see MofContainer#isAbstract
     */
    public final boolean isAbstract() {
        checkExists();
        return _isAbstract125;
    }

    /**
     * Attribute MofContainer::isAbstract125 getter. Auto-generated
     *
     * @returns value of Attribute isAbstract125
     * @see MofContainer#isAbstract
     */
    public final java.lang.Boolean isAbstractObject() {
        checkExists();
        return _isAbstract125;
    }

    /**
     * Attribute MofContainer::isAbstract125 setter. Auto-generated
     *
     * @see MofContainer#setAbstract
     */
    public void setAbstract(boolean newValue) {
        // Trace:  Set operation
        operationStarted();
        try {

            // Same change-only rule as setRoot.
            if (this._isAbstract125 != newValue) {
                boolean __saved = this._isAbstract125;
                this._isAbstract125 = newValue;

                if (needUndo()) logPropertySet(_isAbstract125_setMethod,
                        __saved, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Attribute MofContainer::isAbstract125 setter. Auto-generated
     *
     * @see MofContainer#setAbstract
     */
    public final void setAbstract(java.lang.Boolean newValue) {
        // Null is rejected before unboxing.
        if (newValue == null)
            throw new NullPointerException();
        setAbstract(newValue.booleanValue());
    }

    //-- ATTRIBUTE visibility126 --

    private VisibilityKind _visibility126 = null;
    /**
     * Undo handle for setVisibility, keyed by the VisibilityKind parameter type.
     */
    private static final Method _visibility126_setMethod = mdfGetMethod1(MOFContainerImpl.class, "setVisibility", VisibilityKind.class);

    /**
     * Attribute MofContainer::visibility126 getter. Auto-generated
     *
     * @returns value of Attribute visibility126
     * @see MofContainer#getVisibility
     */
    public final VisibilityKind getVisibility() {
        // Returns null until a visibility has been set.
        checkExists();
        return _visibility126;
    }

    /**
     * Attribute MofContainer::visibility126 setter. Auto-generated
     *
     * @see MofContainer#setVisibility
     */
    public final void setVisibility(VisibilityKind newValue) {
        // Trace:  Set operation
        operationStarted();
        try {

            // Compared by reference, so a different but equal VisibilityKind instance counts as a
            // change; null is an accepted value.
            if (this._visibility126 != newValue) {
                VisibilityKind __saved = this._visibility126;
                this._visibility126 = newValue;

                if (needUndo()) logPropertySet(_visibility126_setMethod,
                        __saved, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Returns attribute value, the squeeze in RefObject wrapper like Boolean,
     * Integer, Collection etc
     *
     * @param  feature feature on which is returned values
     * @return returns owner field
     */
    @Override
    public Object refGetValue(RefObject feature) {
        // Matches the feature by its qualified name under Model and MofContainer; the Boolean
        // attributes come back boxed.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "MofContainer", "isRoot"))
            return isRootObject();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "MofContainer", "isLeaf"))
            return isLeafObject();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "MofContainer", "isAbstract"))
            return isAbstractObject();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "MofContainer", "visibility"))
            return getVisibility();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "MofContainer", "supertypes"))
            return getSupertypes();

        // Features not named above are resolved by the superclass.
        return super.refGetValue(feature);
    }

    /**
     * Returns attribute value, the squeeze in RefObject wrapper like Boolean,
     * Integer, Collection etc
     *
     * @param  feature feature field name on which is returned values
     * @return returns owner field
     */
    @Override
    public Object refGetValue(String feature) {
        // Delegates to mdfGetValue, so the same short names and the qualified subtype end are
        // accepted.
        return mdfGetValue(feature);
    }

    /**
     * Sets attribute value, the squeeze in RefObject wrapper like Boolean,
     * Integer, Collection etc
     *
     * @param feature  feature to set
     * @param newValue new value of the feature
     */
    @Override
    public void refSetValue(RefObject feature, Object newValue) {
        // The Boolean casts pick the boxed setter overloads, so a null value throws
        // NullPointerException there.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "MofContainer", "isRoot"))
            setRoot((Boolean) newValue);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "MofContainer", "isLeaf"))
            setLeaf((Boolean) newValue);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "MofContainer", "isAbstract"))
            setAbstract((Boolean) newValue);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "MofContainer", "visibility"))
            setVisibility((VisibilityKind) newValue);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "MofContainer", "supertypes"))
            collectionSetting(getSupertype121(), (Collection) newValue);
        else
            super.refSetValue(feature, newValue);
    }

    /**
     * Sets attribute value, the squeeze in RefObject wrapper like Boolean,
     * Integer, Collection etc
     *
     * @param feature  feature field name to set
     * @param newValue new value of the feature
     */
    @Override
    public void refSetValue(String feature, Object newValue) {
        // Delegates to mdfSetValue with the same name rules.
        mdfSetValue(feature, newValue);
    }

    /**
     * Invokes operation on element
     *
     * @param requestedOperation Operation to be invoked
     * @param args               Actual arguments
     */
    @Override
    public Object refInvokeOperation(RefObject requestedOperation, List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * Invokes operation on element
     *
     * @param requestedOperation Operation to be invoked
     * @param args               Actual arguments
     */
    @Override
    public Object refInvokeOperation(String requestedOperation, List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * An elements mofId is returned by this call. Eliminates needs to cast up to
     * RefObject from RefBaseObject to get mofId.
     *
     * @return mof_id of the element in the extent.
     */
    @Override
    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * Cached class proxy, filled on first use.
     */
    private MDFClass thisCls = null;

    /**
     * Returns the immediate class to which this Object is an instance.
     */
    @Override
    public RefClass refGetClass() {
        // Looked up once from the repository and then reused.
        if (thisCls == null) {
            thisCls = (MDFClass) repository.getMetaObject(MOFContainerClass.class);
        }
        return thisCls;
    }

    @Override
    public Collection refVerify(boolean includeDescendents) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * Get collection item is opposite on same controller
     */
    @Override
    public List internalGetOppositeCollection(int collectionId, Object opposite) {
        // Returns the opposite end's list for a link: for 122, the subtype's supertype list; 900
        // and 910 map to each other on the opposite container. Other ids go to the superclass.
        switch (collectionId) {
            case 122:
                return ((MOFContainerImpl) opposite).getSupertype121();

            case 900:
                return ((MOFContainerImpl) opposite).getContainedMofContainers910();

            case 910:
                return ((MOFContainerImpl) opposite).getMofContainerOwner900();

            default:
                return super.internalGetOppositeCollection(collectionId, opposite);
        }
    }

    //-- COLLECION mofContainedElement991 ----

    private List _mofContainedElement991 = null;
    /**
     * Relation descriptor for id 991, the contained-elements list.
     */
    private static final MDFRelationInfo mofContainedElement = new MDFRelationInfo("mofContainedElement991", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {

        @Override
        public int getRelationId() {
            return 991;
        }
    };

    /**
     * MofContainer::mofContainedElement991 container getter. Auto-generated
     *
     * @returns container mofContainedElement
     * @see MofContainer#getMofContainedElement
     */
    @Override
    public List<MofContainerElement> getMofContainedElement() {
        // Alias for getMofContainedElement991.
        return getMofContainedElement991();
    }

    /**
     * MofContainer::mofContainedElement991 container getter. Auto-generated
     *
     * @returns constainer MofContainedElement
     * @see MofContainer#getMofContainedElement
     */
    public List<MofContainerElement> getMofContainedElement991() {
        // Same pattern: checkExists, then the installed list or a new wrapper for relation 991.
        checkExists();
        if (_mofContainedElement991 == null)
            // ListWrapper to work with none-existing extent
            return new MDFFeatureListWrapper(this, MOFContainerImpl.mofContainedElement);
        return _mofContainedElement991;
    }

    /**
     * Called from the element side to put the argument into this list; unlike
     * internalRefBySubtype122, no association link is recorded here.
     */
    @Override
    public void internalRefByMofContainedElement991(MofContainerElement __arg) {
        ((MDFListImpl) getMofContainedElement991()).internalAdd(__arg);
    }

    /**
     * Removes the argument the same way, again with no association link.
     */
    @Override
    public void internalUnrefByMofContainedElement991(MofContainerElement __arg) {
        ((MDFListImpl) getMofContainedElement991()).internalRemove(__arg);
    }

    //-- COLLECION mofExcludedElement995 ----

    private List _mofExcludedElement995 = null;
    /**
     * Relation descriptor for id 995, the excluded-associations list.
     */
    private static final MDFRelationInfo mofExcludedElement = new MDFRelationInfo("mofExcludedElement995", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {

        @Override
        public int getRelationId() {
            return 995;
        }
    };

    /**
     * MofContainer::mofExcludedElement995 container getter. Auto-generated
     *
     * @returns container mofExcludedElement
     * @see MofContainer#getMofExcludedElement
     */
    @Override
    public List<Association> getMofExcludedElement() {
        // Alias for getMofExcludedElement995.
        return getMofExcludedElement995();
    }

    /**
     * MofContainer::mofExcludedElement995 container getter. Auto-generated
     *
     * @returns constainer MofExcludedElement
     * @see MofContainer#getMofExcludedElement
     */
    @Override
    public List<Association> getMofExcludedElement995() {
        // Same pattern: checkExists, then the installed list or a new wrapper for relation 995.
        checkExists();
        if (_mofExcludedElement995 == null)
            // ListWrapper to work with none-existing extent
            return new MDFFeatureListWrapper(this, MOFContainerImpl.mofExcludedElement);
        return _mofExcludedElement995;
    }

    //-- REFERENCE mofContainerRoot993 ----

    private MofClass _mofContainerRoot993;
    /**
     * Undo handle for setMofContainerRoot.
     */
    private static final Method _mofContainerRoot993_setMethod = mdfGetMethod1(MOFContainerImpl.class, "setMofContainerRoot", MofClass.class);

    /**
     * MofContainer::mofContainerRoot993 setter. Auto-generated
     *
     * @see MofContainer#setMofContainerRoot
     */
    @Override
    public final void setMofContainerRoot(MofClass __arg) {
        // Brackets the call; setMofContainerRoot993 opens its own bracket too, so the two nest.
        operationStarted();
        try {
            setMofContainerRoot993(__arg);
        } finally {
            operationFinished();
        }
    }

    @Override
    public MofClass getMofContainerRoot() {
        // Alias for getMofContainerRoot993.
        return getMofContainerRoot993();
    }

    /**
     * MofContainer::mofContainerRoot993 getter. Auto-generated
     *
     * @return referenced root MofClass
     * @see MofContainer#getMofContainerRoot
     */
    public MofClass getMofContainerRoot993() {
        // Returns null when no root is set.
        checkExists();
        return _mofContainerRoot993;
    }

    /**
     * MofContainer::mofContainerRoot993 setter. Auto-generated
     *
     * @see MofContainer#setMofContainerRoot
     */
    public final void setMofContainerRoot993(MofClass __arg) {
        operationStarted();
        try {
            // The old root is unlinked before the new one is linked, and then the field is set.
            // Example: moving from R1 to R2 makes R1 drop this and R2 add it; passing null only
            // unlinks R1. The same root passed again is unlinked and relinked.
            MofClass __saved = this._mofContainerRoot993;

            // Casting a null reference succeeds, so the null test works on the cast value.
            if ((MOFMofClassImplHelper) __saved != null)
                ((MOFMofClassImplHelper) __saved).internalUnrefByMofContainerOfRoot992(this);

            if ((MOFMofClassImplHelper) __arg != null)
                ((MOFMofClassImplHelper) __arg).internalRefByMofContainerOfRoot992(this);
            this._mofContainerRoot993 = __arg;

            // The undo entry holds the old and new roots for replay through setMofContainerRoot.
            if (needUndo()) logPropertySet(_mofContainerRoot993_setMethod,
                    __saved, __arg);
        } finally {
            operationFinished();
        }
    }

    /**
     * Called from the MofClass side. It detaches the previous root's back reference, stores the
     * argument and adds a Contains link, without an operation bracket or undo entry.
     */
    @Override
    public final void internalRefByMofContainerRoot993(MofClass __arg) {
        MofClass __saved = this._mofContainerRoot993;
        if (this._mofContainerRoot993 != null)
            ((MOFMofClassImplHelper) this._mofContainerRoot993).internalUnrefByMofContainerOfRoot992(this);

        this._mofContainerRoot993 = __arg;

        // The Contains link is added with this container first and the root class second.
        RefAssociation _Contains = (RefAssociation) repository.getMetaObject(Contains.class);
        ((MDFAssociationImpl) _Contains).internalAddLink(this, __arg);
    }

    /**
     * Clears the field whatever the argument is, then removes the matching Contains link.
     */
    @Override
    public final void internalUnrefByMofContainerRoot993(MofClass __arg) {
        MofClass __saved = this._mofContainerRoot993;
        this._mofContainerRoot993 = null;

        RefAssociation _Contains = (RefAssociation) repository.getMetaObject(Contains.class);
        ((MDFAssociationImpl) _Contains).internalRemoveLink(this, __arg);
    }

    //-- COLLECION mofContainerOwner900 ----

    private List _mofContainerOwner900 = null;
    /**
     * Relation descriptor for id 900, the owner list.
     */
    private static final MDFRelationInfo mofContainerOwner = new MDFRelationInfo("mofContainerOwner900", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {

        @Override
        public int getRelationId() {
            return 900;
        }
    };

    /**
     * MofContainer::mofContainerOwner900 container getter. Auto-generated
     *
     * @returns container mofContainerOwner
     * @see MofContainer#getMofContainerOwner
     */
    @Override
    public List<MofContainer> getMofContainerOwner() {
        // Alias for getMofContainerOwner900.
        return getMofContainerOwner900();
    }

    /**
     * MofContainer::mofContainerOwner900 container getter. Auto-generated
     *
     * @returns constainer MofContainerOwner
     * @see MofContainer#getMofContainerOwner
     */
    public List<MofContainer> getMofContainerOwner900() {
        // Same pattern: checkExists, then the installed list or a new wrapper for relation 900.
        checkExists();
        if (_mofContainerOwner900 == null)
            // ListWrapper to work with none-existing extent
            return new MDFFeatureListWrapper(this, MOFContainerImpl.mofContainerOwner);
        return _mofContainerOwner900;
    }

    /**
     * Called by a container that lists this one among its contained containers, to add the owner
     * here.
     */
    @Override
    public void internalRefByMofContainerOwner900(MofContainer __arg) {
        ((MDFListImpl) getMofContainerOwner900()).internalAdd(__arg);
    }

    /**
     * Reverse of internalRefByMofContainerOwner900.
     */
    @Override
    public void internalUnrefByMofContainerOwner900(MofContainer __arg) {
        ((MDFListImpl) getMofContainerOwner900()).internalRemove(__arg);
    }

    //-- COLLECION containedMofContainers910 ----

    private List _containedMofContainers910 = null;
    /**
     * Relation descriptor for id 910, the contained-containers list.
     */
    private static final MDFRelationInfo containedMofContainers = new MDFRelationInfo("containedMofContainers910", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {

        @Override
        public int getRelationId() {
            return 910;
        }
    };

    /**
     * MofContainer::containedMofContainers910 container getter. Auto-generated
     *
     * @returns container containedMofContainers
     * @see MofContainer#getContainedMofContainers
     */
    @Override
    public List<MofContainer> getContainedMofContainers() {
        // Alias for getContainedMofContainers910.
        return getContainedMofContainers910();
    }

    /**
     * MofContainer::containedMofContainers910 container getter. Auto-generated
     *
     * @returns constainer ContainedMofContainers
     * @see MofContainer#getContainedMofContainers
     */
    public List<MofContainer> getContainedMofContainers910() {
        // Same pattern: checkExists, then the installed list or a new wrapper for relation 910.
        checkExists();
        if (_containedMofContainers910 == null)
            // ListWrapper to work with none-existing extent
            return new MDFFeatureListWrapper(this, MOFContainerImpl.containedMofContainers);
        return _containedMofContainers910;
    }

    /**
     * Called by a container that gains this one as an owner, to record it among the contained
     * containers here.
     */
    @Override
    public void internalRefByContainedMofContainers910(MofContainer __arg) {
        ((MDFListImpl) getContainedMofContainers910()).internalAdd(__arg);
    }

    /**
     * Reverse of internalRefByContainedMofContainers910.
     */
    @Override
    public void internalUnrefByContainedMofContainers910(MofContainer __arg) {
        ((MDFListImpl) getContainedMofContainers910()).internalRemove(__arg);
    }
}
