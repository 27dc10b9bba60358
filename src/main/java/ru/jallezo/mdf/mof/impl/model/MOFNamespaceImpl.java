/*
 * Manages a namespace's two multi-valued ends: the ordered contents list (relation 117) and the
 * unordered importer collection (relation 124). A change made through either list first passes
 * canBeElementAdded. Then elementAdded, elementRemoved or elementSetAt sets or clears the opposite
 * end on the element or import and logs an undo step. The internalRefBy and internalUnrefBy
 * methods are the reverse path, used when the other end starts the change, and they also record
 * the link in the Contains or Aliases association. Backing collections come from mdfSetValueByID,
 * and the mdf and ref accessors route the features named contents and
 * javax.jmi.model.Aliases.importer to them.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.Aliases;
import javax.jmi.model.Contains;
import javax.jmi.model.Import;
import javax.jmi.model.ModelElement;
import javax.jmi.model.Namespace;
import javax.jmi.model.NamespaceClass;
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
 * Abstract base of the namespaces: it keeps the ordered contents (relation 117, the Contains end
 * containedElement) and the imports that alias it (relation 124, the Aliases end importer).
 */
public abstract class MOFNamespaceImpl extends MOFModelElementImpl implements Namespace, MOFNamespaceImplHelper {

    public MOFNamespaceImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFNamespaceImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    protected void mdfReplaceData(MDFObject source, Class base) {
        // Inherited features are moved first; this namespace then takes over the source's contents
        // and importers, leaving the source's lists empty.
        super.mdfReplaceData(source, base);
        // Runs only when the source is a Namespace and base is Namespace or a subtype;
        // the cast assumes the source is this implementation.
        if (source instanceof Namespace && Namespace.class.isAssignableFrom(base)) {
            MOFNamespaceImpl src = (MOFNamespaceImpl) source;
            {
                // The snapshot is taken before the source is cleared.
                List l = new ArrayList(src.getContainedElement117());
                src.getContainedElement117().clear();
                collectionSetting(getContainedElement117(), l);
            }
            {
                // The snapshot is taken before the source is cleared.
                Collection l = new HashSet(src.getImporter124());
                src.getImporter124().clear();
                // A HashSet suffices here because the importer end is unordered and its feature
                // type is reported as Set, while contents keep their source order through the
                // ArrayList snapshot.
                collectionSetting(getImporter124(), l);
            }
        }
    }

    public Set mdfGetElementContents() {
        // Starts from the inherited set and adds only the contained elements; importers are not
        // owned by the namespace, so they are left out.
        Set ret = super.mdfGetElementContents();
        ret.addAll(getContainedElement117());
        // Null is removed so the returned set never holds it.
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass() {
        return Namespace.class;
    }

    protected void cleanup() {
        // Only the importer end is emptied here, before the inherited cleanup; the contents list
        // is not cleared in this class.
        getImporter124().clear();
        super.cleanup();
    }

    public void canBeElementAdded(MDFListImpl list, int collectionId, Object newElement) {
        // Checks run in a fixed order, so a bad element reports only the first failure: null, then
        // a different outermost package, then a duplicate, then a wrong type. Example: adding an
        // element already in the list throws DuplicateException even if its type is also wrong.
        switch (collectionId) {
            case 117: {
                if (newElement == null)
                    throw new NullPointerException();
                // The cast runs before the type check, so an object that is not an
                // MDFBaseObjectImpl fails with ClassCastException rather than
                // TypeMismatchException.
                if (mdfGetOutermostPackage() != ((MDFBaseObjectImpl) newElement).mdfGetOutermostPackage())
                    throw new ClosureViolationException(null, null);
                if (list.contains(newElement))
                    throw new DuplicateException(newElement, this);
                if (!(newElement instanceof ModelElement))
                    throw new TypeMismatchException(null, null, null);
            }
            break;
            case 124: {
                if (newElement == null)
                    throw new NullPointerException();
                if (mdfGetOutermostPackage() != ((MDFBaseObjectImpl) newElement).mdfGetOutermostPackage())
                    throw new ClosureViolationException(null, null);
                if (list.contains(newElement))
                    throw new DuplicateException(newElement, this);
                if (!(newElement instanceof Import))
                    throw new TypeMismatchException(null, null, null);
            }
            break;
            default:
                // Ids not handled here are checked by the inherited class.
                super.canBeElementAdded(list, collectionId, newElement);
        }
    }

    public void elementAdded(MDFListImpl list, int collectionId, int position, Object newElement) {
        // For contents the new element records this namespace on its container end (119); for
        // importers the import records it on its imported end (125).
        switch (collectionId) {
            case 117: {
                ((MOFModelElementImpl) newElement).internalRefByContainer119(this);
                // Contents are logged with the index so that undo can remove at that position.
                // Importers are logged without one because that collection is unordered. Each
                // entry pairs the forward method with its inverse.
                if (needUndo())
                    logItemAddAt((MDFListImpl) getContainedElement117(), _addAtMethod, _removeAtMethod, newElement, position);
            }
            break;
            case 124: {
                ((MOFImportImpl) newElement).internalRefByImported125(this);
                if (needUndo())
                    logItemAdd((MDFListImpl) getImporter124(), _addMethod, _removeMethod, newElement);
            }
            break;
            default:
                super.elementAdded(list, collectionId, position, newElement);
        }
    }

    public void elementRemoved(MDFListImpl list, int collectionId, int position, Object removedObject) {
        // Mirror of elementAdded: the opposite end is cleared first, then the removal is logged
        // with its inverse add.
        switch (collectionId) {
            case 117: {
                ((MOFModelElementImpl) removedObject).internalUnrefByContainer119(this);
                if (needUndo())
                    logItemRemoveAt((MDFListImpl) getContainedElement117(), _removeAtMethod, _addAtMethod, removedObject, position);
            }
            break;
            case 124: {
                ((MOFImportImpl) removedObject).internalUnrefByImported125(this);
                if (needUndo())
                    logItemRemove((MDFListImpl) getImporter124(), _removeMethod, _addMethod, removedObject);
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
        // Only the contents case is handled here; any other id, including the unordered importer
        // end 124, goes to the inherited handler.
        switch (collectionId) {
            case 117: {
                ((MOFModelElementImpl) newObject).internalRefByContainer119(this);
                ((MOFModelElementImpl) oldObject).internalUnrefByContainer119(this);
                if (needUndo())
                    logItemSetAt((MDFListImpl) getContainedElement117(), _setAtMethod, oldObject, newObject, position);
            }
            break;
            default:
                super.elementSetAt(list, collectionId, position, oldObject, newObject);
        }
    }

    public void mdfSetValue(String feature, Object value) {
        // Contents are addressed by the short name and importers by the qualified association end
        // name; a value that is not a Collection throws ClassCastException.
        if ("contents".equals(feature)) {
            collectionSetting(getContainedElement117(), (Collection) value);
            return;
        }
        if ("javax.jmi.model.Aliases.importer".equals(feature)) {
            collectionSetting(getImporter124(), (Collection) value);
            return;
        }
        super.mdfSetValue(feature, value);
    }

    /**
     * Installs the backing collections; the ids of single-valued features are accepted and ignored.
     */
    public void mdfSetValueByID(int collectionId, Object value) {
        switch (collectionId) {
            case 117:
                // The value must be a List for contents and a Collection for importers, or the
                // cast throws.
                _containedElement117 = (List) value;
                break;
            case 124:
                _importer124 = (Collection) value;
                break;
            default:
                super.mdfSetValueByID(collectionId, value);
        }
    }

    /**
     * Gives the element type; mdfGetFeatureType gives the collection type, List for contents and
     * Set for importers.
     */
    public Class mdfGetFeatureElementType(String feature) {
        if ("contents".equals(feature))
            return ModelElement.class;
        if ("javax.jmi.model.Aliases.importer".equals(feature))
            return Import.class;
        return super.mdfGetFeatureElementType(feature);
    }

    public Class mdfGetFeatureType(String feature) {
        if ("contents".equals(feature))
            return List.class;
        if ("javax.jmi.model.Aliases.importer".equals(feature))
            return Set.class;
        return super.mdfGetFeatureType(feature);
    }

    public Object mdfGetValue(String feature) {
        if ("contents".equals(feature))
            return getContainedElement117();
        if ("javax.jmi.model.Aliases.importer".equals(feature))
            return getImporter124();
        return super.mdfGetValue(feature);
    }

    public void mdfGetReferences(Map theElements) {
        // A removed namespace contributes nothing; unlike an operation's exceptions, neither
        // contents nor importers are put into the map here.
        if (mdfIsRemoved())
            return;
        super.mdfGetReferences(theElements);
    }

    public void mdfRemoveValue(String feature, Object value) {
        // Removes one value from the matching collection; other features go to the inherited
        // class.
        if ("contents".equals(feature)) {
            getContainedElement117().remove(value);
            return;
        }
        if ("javax.jmi.model.Aliases.importer".equals(feature)) {
            getImporter124().remove(value);
            return;
        }
        super.mdfRemoveValue(feature, value);
    }

    /**
     * Null until mdfSetValueByID installs a list.
     */
    private List _containedElement117 = null;
    /**
     * Marked TO_SOURCE_IS_COMPOSITE, unlike the importer end whose flags are 0; the id returned
     * below must match the 117 cases in the list callbacks.
     */
    private static final MDFRelationInfo containedElement =
            new MDFRelationInfo("containedElement117", null, MDFRelationInfo.TO_SOURCE_IS_COMPOSITE, null, null, null, Collections.emptySet(), Collections.emptySet()) {
                public int getRelationId() {
                    return 117;
                }
            };

    /**
     * Until mdfSetValueByID installs the collection, each call returns a new wrapper bound to
     * relation 117.
     */
    public List getContainedElement117() {
        checkExists();
        // checkExists runs on every call, before either branch.
        if (_containedElement117 == null)
            return new MDFFeatureListWrapper(this, containedElement);
        return _containedElement117;
    }

    public List getContents() {
        return getContainedElement117();
    }

    /**
     * Called from the opposite end: changes the list without its notifications.
     */
    public final void internalRefByContainedElement117(ModelElement item) {
        ((MDFListImpl) getContainedElement117()).internalAdd(item);
        // After the list has been updated, the Contains association proxy is looked up from the
        // repository on each call and the link is added to it.
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(Contains.class);
        ((MDFAssociationImpl) assoc).internalAddLink(this, item);
    }

    /**
     * Reverse of the method above: the item leaves the list, then the Contains link is removed.
     */
    public final void internalUnrefByContainedElement117(ModelElement item) {
        ((MDFListImpl) getContainedElement117()).internalRemove(item);
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(Contains.class);
        ((MDFAssociationImpl) assoc).internalRemoveLink(this, item);
    }

    /**
     * Null until mdfSetValueByID installs a collection.
     */
    private Collection _importer124 = null;
    /**
     * Flags are 0; the id returned below must match the 124 cases in the list callbacks.
     */
    private static final MDFRelationInfo importer =
            new MDFRelationInfo("importer124", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {
                public int getRelationId() {
                    return 124;
                }
            };

    /**
     * Until mdfSetValueByID installs the collection, each call returns a new wrapper bound to
     * relation 124.
     */
    public Collection getImporter124() {
        checkExists();
        if (_importer124 == null)
            return new MDFFeatureListWrapper(this, importer);
        return _importer124;
    }

    public Collection getImporter() {
        return getImporter124();
    }

    /**
     * Called from the opposite end: changes the list without its notifications.
     */
    public final void internalRefByImporter124(Import item) {
        ((MDFListImpl) getImporter124()).internalAdd(item);
        // Same two steps as for contents, recorded in the Aliases association instead.
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(Aliases.class);
        ((MDFAssociationImpl) assoc).internalAddLink(this, item);
    }

    public final void internalUnrefByImporter124(Import item) {
        ((MDFListImpl) getImporter124()).internalRemove(item);
        RefAssociation assoc = (RefAssociation) repository.getMetaObject(Aliases.class);
        ((MDFAssociationImpl) assoc).internalRemoveLink(this, item);
    }

    public Object refGetValue(RefObject feature) {
        // Only contents is matched by metamodel element; every other feature, importers included,
        // goes to the inherited lookup.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Namespace", "contents"))
            return getContents();
        return super.refGetValue(feature);
    }

    public Object refGetValue(String feature) {
        // The string form accepts both feature names through mdfGetValue.
        return mdfGetValue(feature);
    }

    public void refSetValue(RefObject feature, Object value) {
        // Same split as refGetValue: only contents is handled here, and its value must be a
        // Collection.
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "Namespace", "contents"))
            collectionSetting(getContainedElement117(), (Collection) value);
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
            thisCls = (MDFClass) repository.getMetaObject(NamespaceClass.class);
        return thisCls;
    }

    public Collection refVerify(boolean deepVerify) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public List internalGetOppositeCollection(int collectionId, Object obj) {
        return super.internalGetOppositeCollection(collectionId, obj);
    }
}
