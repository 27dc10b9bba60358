/*
 * Holds the state of one Tag: a tagId string, an ordered list of value strings kept under
 * collection id 765239365, and the list of ModelElements it is attached to, kept under id 141. The
 * list callbacks canBeElementAdded, elementAdded, elementRemoved and elementSetAt handle these
 * ids. They check elements added to 141, update the tag end of each ModelElement added, removed or
 * replaced, and write undo entries when needUndo() is true. The other direction enters through
 * internalRefByModelElement141 and internalUnrefByModelElement141, which also keep the AttachesTo
 * association links in step. Reads and writes by name ("tagId", "values", "elements") or by
 * qualified RefObject reach the same getters and setters, and other features fall through to
 * MOFModelElementImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AttachesTo;
import javax.jmi.model.ModelElement;
import javax.jmi.model.Tag;
import javax.jmi.model.TagClass;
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
 * A tag: tagId, its list of values and the elements it is attached to (relation 141, opposite of
 * ModelElement::tag 142).
 */
public class MOFTagImpl extends MOFModelElementImpl implements Tag {

    /**
     * Creates an empty tag in the given outermost package: tagId is null and both list fields stay
     * null until mdfSetValueByID installs them.
     */
    public MOFTagImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFTagImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    protected void mdfReplaceData(MDFObject source, Class base) {
        // The superclass moves the inherited features first; the Tag features follow only for Tag
        // sources.
        super.mdfReplaceData(source, base);
        // Runs only when the source is a Tag and base is Tag or a subtype;
        // the cast assumes the source is this implementation.
        if (source instanceof Tag && Tag.class.isAssignableFrom(base)) {
            MOFTagImpl src = (MOFTagImpl) source;
            // Goes through setTagId, so the copy runs inside operationStarted/operationFinished
            // and is logged when needUndo() is true.
            setTagId(src.getTagId());
            {
                // The snapshot is taken before the source list is cleared.
                List l = new ArrayList(src.getValues765239365());
                // Emptying the source means the values move to this tag instead of being held by
                // both.
                src.getValues765239365().clear();
                collectionSetting(getValues765239365(), l);
            }
            {
                // The snapshot is taken before the source is cleared.
                List l = new ArrayList(src.getModelElement141());
                // The same move for attached elements: the source ends up with none and this tag
                // receives them through collectionSetting.
                src.getModelElement141().clear();
                collectionSetting(getModelElement141(), l);
            }
        }
    }

    public Set mdfGetElementContents() {
        // remove(null) edits the inherited set in place, dropping a null entry if one is present.
        Set ret = super.mdfGetElementContents();
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass() {
        return Tag.class;
    }

    protected void cleanup() {
        // Detaches the tag from all its elements before the inherited cleanup; the values list is
        // left untouched.
        getModelElement141().clear();
        super.cleanup();
    }

    public void canBeElementAdded(MDFListImpl list, int collectionId, Object newElement) {
        // Only collection 141 is checked here, and the checks run in order, so the first failure
        // decides the exception. A null element gives NullPointerException, an element from
        // another outermost package ClosureViolationException, one already in the list
        // DuplicateException, and a non-ModelElement TypeMismatchException.
        switch (collectionId) {
            case 141: {
                if (newElement == null)
                    throw new NullPointerException();
                if (mdfGetOutermostPackage() != ((MDFBaseObjectImpl) newElement).mdfGetOutermostPackage())
                    throw new ClosureViolationException(null, null);
                if (list.contains(newElement))
                    throw new DuplicateException(newElement, this);
                if (!(newElement instanceof ModelElement))
                    throw new TypeMismatchException(null, null, null);
            }
            break;
            // Other ids, the values collection 765239365 among them, get only the superclass
            // checks.
            default:
                super.canBeElementAdded(list, collectionId, newElement);
        }
    }

    public void elementAdded(MDFListImpl list, int collectionId, int position, Object newElement) {
        switch (collectionId) {
            case 765239365: {
                // Values have no opposite end, so an addition only needs an undo entry with its
                // position.
                if (needUndo())
                    logItemAddAt(_addAtMethod, _removeAtMethod, newElement, position);
            }
            break;
            case 141: {
                ((MOFModelElementImpl) newElement).internalRefByTag142(this);
                if (needUndo())
                    logItemAddAt((MDFListImpl) getModelElement141(), _addAtMethod, _removeAtMethod, newElement, position);
            }
            break;
            default:
                super.elementAdded(list, collectionId, position, newElement);
        }
    }

    public void elementRemoved(MDFListImpl list, int collectionId, int position, Object removedObject) {
        switch (collectionId) {
            case 765239365: {
                // Mirror of the addition: the remove and add methods are passed in swapped order.
                if (needUndo())
                    logItemRemoveAt(_removeAtMethod, _addAtMethod, removedObject, position);
            }
            break;
            case 141: {
                ((MOFModelElementImpl) removedObject).internalUnrefByTag142(this);
                if (needUndo())
                    logItemRemoveAt((MDFListImpl) getModelElement141(), _removeAtMethod, _addAtMethod, removedObject, position);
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
        // Example for collection 141: replacing A with B at position 2 calls
        // B.internalRefByTag142(this), then A.internalUnrefByTag142(this), then logs A, B and 2
        // with the set method when needUndo() is true. For values only the log entry is written.
        switch (collectionId) {
            case 765239365: {
                if (needUndo())
                    logItemSetAt(_setAtMethod, oldObject, newObject, position);
            }
            break;
            case 141: {
                ((MOFModelElementImpl) newObject).internalRefByTag142(this);
                ((MOFModelElementImpl) oldObject).internalUnrefByTag142(this);
                if (needUndo())
                    logItemSetAt((MDFListImpl) getModelElement141(), _setAtMethod, oldObject, newObject, position);
            }
            break;
            default:
                super.elementSetAt(list, collectionId, position, oldObject, newObject);
        }
    }

    public void mdfSetValue(String feature, Object value) {
        // Feature names are matched exactly, with case. "tagId" expects a String and the two list
        // features any Collection; a value of another type throws ClassCastException at the cast,
        // and an unknown name goes to the superclass.
        if ("tagId".equals(feature)) {
            setTagId((String) value);
            return;
        }
        if ("values".equals(feature)) {
            collectionSetting(getValues765239365(), (Collection) value);
            return;
        }
        if ("elements".equals(feature)) {
            collectionSetting(getModelElement141(), (Collection) value);
            return;
        }
        super.mdfSetValue(feature, value);
    }

    /**
     * Installs the backing collections; the ids of single-valued features are accepted and ignored.
     */
    public void mdfSetValueByID(int collectionId, Object value) {
        switch (collectionId) {
            case 527650972:
                break;
            case 765239365:
                // Installing a list replaces the field, so getValues765239365 returns it from then
                // on instead of a fresh wrapper; the previous list object is dropped, not merged.
                _values765239365 = (List) value;
                break;
            case 141:
                _modelElement141 = (List) value;
                break;
            default:
                super.mdfSetValueByID(collectionId, value);
        }
    }

    public Class mdfGetFeatureElementType(String feature) {
        // tagId is single-valued and has no element type here, so it falls through to the
        // superclass.
        if ("values".equals(feature))
            return String.class;
        if ("elements".equals(feature))
            return ModelElement.class;
        return super.mdfGetFeatureElementType(feature);
    }

    public Class mdfGetFeatureType(String feature) {
        // Both list features report List as their type; their element types come from
        // mdfGetFeatureElementType.
        if ("tagId".equals(feature))
            return String.class;
        if ("values".equals(feature))
            return List.class;
        if ("elements".equals(feature))
            return List.class;
        return super.mdfGetFeatureType(feature);
    }

    public Object mdfGetValue(String feature) {
        // Each branch here checks that the object still exists: getTagId and getValues call
        // checkExists, and getModelElement141 does so itself.
        if ("tagId".equals(feature))
            return getTagId();
        if ("values".equals(feature))
            return getValues();
        if ("elements".equals(feature))
            return getModelElement141();
        return super.mdfGetValue(feature);
    }

    public void mdfGetReferences(Map theElements) {
        if (mdfIsRemoved())
            return;
        // Only the elements list is put into the map, under its qualified name; the values list is
        // not added.
        theElements.put("Model.Tag.elements", getModelElement141());
        super.mdfGetReferences(theElements);
    }

    public void mdfRemoveValue(String feature, Object value) {
        // Removes one occurrence by value; tagId has no case here, so a request for it goes to the
        // superclass.
        if ("values".equals(feature)) {
            getValues765239365().remove(value);
            return;
        }
        if ("elements".equals(feature)) {
            getModelElement141().remove(value);
            return;
        }
        super.mdfRemoveValue(feature, value);
    }

    /**
     * The tagId value; null until set.
     */
    private String _tagId527650972 = null;

    /**
     * Resolved once per class and handed to logPropertySet with the old and new values on each
     * logged change.
     */
    private static final Method _tagId527650972_setMethod =
            mdfGetMethod1(MOFTagImpl.class, "setTagId", String.class);

    public final String getTagId() {
        checkExists();
        return _tagId527650972;
    }

    public final void setTagId(String newValue) {
        // The finally block makes operationFinished run even when the assignment or the logging
        // throws, so every operationStarted is matched.
        operationStarted();
        try {
            // The comparison is by reference: setting "a" over an equal but distinct "a" string
            // still assigns and logs, while passing the same object does nothing.
            if (_tagId527650972 != newValue) {
                String saved = _tagId527650972;
                _tagId527650972 = newValue;
                if (needUndo())
                    logPropertySet(_tagId527650972_setMethod, saved, newValue);
            }
        } finally {
            operationFinished();
        }
    }

    private List _values765239365 = null;
    /**
     * Describes the values collection; the anonymous subclass supplies relation id 765239365 to
     * the wrappers built in getValues765239365.
     */
    private static final MDFRelationInfo values =
            new MDFRelationInfo("values765239365", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {
                public int getRelationId() {
                    return 765239365;
                }
            };

    /**
     * Until mdfSetValueByID installs the list, each call returns a new wrapper bound to relation 765239365.
     */
    public List getValues765239365() {
        // Unlike getModelElement141, this accessor does no checkExists; getValues adds it for
        // callers.
        if (_values765239365 == null)
            return new MDFFeatureListWrapper(this, values);
        return _values765239365;
    }

    public final List getValues() {
        checkExists();
        return getValues765239365();
    }

    private List _modelElement141 = null;
    /**
     * Describes the elements collection with relation id 141 for the wrappers built in
     * getModelElement141.
     */
    private static final MDFRelationInfo modelElement =
            new MDFRelationInfo("modelElement141", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {
                public int getRelationId() {
                    return 141;
                }
            };

    /**
     * Until mdfSetValueByID installs the collection, each call returns a new wrapper bound to
     * relation 141.
     */
    public List getModelElement141() {
        checkExists();
        if (_modelElement141 == null)
            return new MDFFeatureListWrapper(this, modelElement);
        return _modelElement141;
    }

    public List getElements() {
        // Returns exactly what getModelElement141 returns, including its existence check.
        return getModelElement141();
    }

    /**
     * Called from the opposite end: changes the list without its notifications.
     */
    public final void internalRefByModelElement141(ModelElement item) {
        ((MDFListImpl) getModelElement141()).internalAdd(item);
        // After the list changes, the link is also added to the AttachesTo association so that
        // both records agree.
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(AttachesTo.class);
        ((MDFAssociationImpl) assoc).internalAddLink(this, item);
    }

    public final void internalUnrefByModelElement141(ModelElement item) {
        ((MDFListImpl) getModelElement141()).internalRemove(item);
        // Same order as internalRefByModelElement141: the list first, then the association link.
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(AttachesTo.class);
        ((MDFAssociationImpl) assoc).internalRemoveLink(this, item);
    }

    public Object refGetValue(RefObject feature) {
        // Each feature is matched by its qualified name Model.Tag.<name>; elements is read through
        // getElements, which returns the same list as the "elements" name lookup.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Tag", "tagId"))
            return getTagId();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Tag", "values"))
            return getValues();
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Tag", "elements"))
            return getElements();
        return super.refGetValue(feature);
    }

    public Object refGetValue(String feature) {
        return mdfGetValue(feature);
    }

    public void refSetValue(RefObject feature, Object value) {
        // Writes take the same routes as mdfSetValue: setTagId for tagId and collectionSetting for
        // the two lists.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Tag", "tagId"))
            setTagId((String) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Tag", "values"))
            collectionSetting(getValues765239365(), (Collection) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Tag", "elements"))
            collectionSetting(getModelElement141(), (Collection) value);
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
     * Holds the TagClass proxy after the first refGetClass call; null before.
     */
    private MDFClass thisCls = null;

    /**
     * The class proxy is looked up once and cached.
     */
    public RefClass refGetClass() {
        if (thisCls == null)
            thisCls = (MDFClass) repository.getMetaObject(TagClass.class);
        return thisCls;
    }

    public Collection refVerify(boolean deepVerify) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public List internalGetOppositeCollection(int collectionId, Object obj) {
        return super.internalGetOppositeCollection(collectionId, obj);
    }
}
