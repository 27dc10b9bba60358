/*
 * A MofFile metaclass object whose extra feature is an ordered list of FileExtension objects, kept
 * under collection id 1879054845. Changes to that list pass through canBeElementAdded and the
 * elementAdded, elementRemoved and elementSetAt callbacks. These callbacks update the opposite
 * end, FileExtension mofFiles, through internal methods and log undo steps when needUndo is true.
 * The feature is reached by name through the mdf* and ref* accessors, and those for other features
 * go to MOFMofClassImpl. Until mdfSetValueByID installs a backing list, the getter hands out a new
 * MDFFeatureListWrapper on each call.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.FileExtension;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofFileClass;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.DuplicateException;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * A MofFile: a class whose instances are files. It keeps the ordered file extensions it accepts; the
 * opposite end is FileExtension::mofFiles.
 */
public class MOFMofFileImpl extends MOFMofClassImpl implements MofFile {

    /**
     * Builds a new MofFile in the given outermost package; MOFMofClassImpl does the set-up.
     */
    public MOFMofFileImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
    protected MOFMofFileImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
        super(repository, uuid, xmiid);
    }

    /**
     * The inherited data is moved first; then the file extensions are moved from the source to
     * this object.
     */
    protected void mdfReplaceData(MDFObject source, Class base) {
        super.mdfReplaceData(source, base);
        // Runs only when the source is a MofFile and base is MofFile or a subtype;
        // the cast assumes the source is this implementation.
        if (source instanceof MofFile && MofFile.class.isAssignableFrom(base)) {
            MOFMofFileImpl src = (MOFMofFileImpl) source;
            {
                // The snapshot is taken before the source is cleared.
                List l = new ArrayList(src.getFileExtensions1879054845());
                // Emptying the source list means the extensions end up held only by this object.
                src.getFileExtensions1879054845().clear();
                // collectionSetting replaces this object's list with the snapshot, so the
                // extensions keep their order, for example [a, b] stays [a, b].
                collectionSetting(getFileExtensions1879054845(), l);
            }
        }
    }

    /**
     * The inherited contents set is stripped of null before it is returned.
     */
    public Set mdfGetElementContents() {
        Set ret = super.mdfGetElementContents();
        ret.remove(null);
        return ret;
    }

    public Class mdfGetInterfaceClass() {
        return MofFile.class;
    }

    /**
     * Empties the file extensions list before the inherited cleanup runs.
     */
    protected void cleanup() {
        getFileExtensions1879054845().clear();
        super.cleanup();
    }

    public void canBeElementAdded(MDFListImpl list, int collectionId, Object newElement) {
        // Only the fileExtensions id is checked here; ids of other collections go to the
        // superclass.
        switch (collectionId) {
            case 1879054845: {
                // Checks run in this order: null, same outermost package, duplicate, then type.
                // The package check casts to MDFBaseObjectImpl before the FileExtension type check
                // runs.
                if (newElement == null)
                    throw new NullPointerException();
                if (mdfGetOutermostPackage() != ((MDFBaseObjectImpl) newElement).mdfGetOutermostPackage())
                    throw new ClosureViolationException(null, null);
                if (list.contains(newElement))
                    throw new DuplicateException(newElement, this);
                if (!(newElement instanceof FileExtension))
                    throw new TypeMismatchException(null, null, null);
            }
            break;
            default:
                super.canBeElementAdded(list, collectionId, newElement);
        }
    }

    /**
     * After an extension is added, this file is recorded on the extension's mofFiles side, and the
     * add is logged with removeAt as its undo.
     */
    public void elementAdded(MDFListImpl list, int collectionId, int position, Object newElement) {
        switch (collectionId) {
            case 1879054845: {
                ((MOFFileExtensionImpl) newElement).internalRefByMofFiles484973443(this);
                if (needUndo())
                    logItemAddAt((MDFListImpl) getFileExtensions1879054845(), _addAtMethod, _removeAtMethod, newElement, position);
            }
            break;
            default:
                super.elementAdded(list, collectionId, position, newElement);
        }
    }

    /**
     * The opposite end is unlinked first; the undo entry adds the object back at the same
     * position.
     */
    public void elementRemoved(MDFListImpl list, int collectionId, int position, Object removedObject) {
        switch (collectionId) {
            case 1879054845: {
                ((MOFFileExtensionImpl) removedObject).internalUnrefByMofFiles484973443(this);
                if (needUndo())
                    logItemRemoveAt((MDFListImpl) getFileExtensions1879054845(), _removeAtMethod, _addAtMethod, removedObject, position);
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
        switch (collectionId) {
            case 1879054845: {
                ((MOFFileExtensionImpl) newObject).internalRefByMofFiles484973443(this);
                ((MOFFileExtensionImpl) oldObject).internalUnrefByMofFiles484973443(this);
                if (needUndo())
                    logItemSetAt((MDFListImpl) getFileExtensions1879054845(), _setAtMethod, oldObject, newObject, position);
            }
            break;
            default:
                super.elementSetAt(list, collectionId, position, oldObject, newObject);
        }
    }

    /**
     * Setting fileExtensions replaces the whole list with the given collection; other names go to
     * MOFMofClassImpl.
     */
    public void mdfSetValue(String feature, Object value) {
        if ("fileExtensions".equals(feature)) {
            collectionSetting(getFileExtensions1879054845(), (Collection) value);
            return;
        }
        super.mdfSetValue(feature, value);
    }

    /**
     * Installs the backing collections; the ids of single-valued features are accepted and ignored.
     */
    public void mdfSetValueByID(int collectionId, Object value) {
        // Installs the given list as the backing store; from then on getFileExtensions1879054845
        // returns it instead of a wrapper.
        switch (collectionId) {
            case 1879054845:
                _fileExtensions1879054845 = (List) value;
                break;
            default:
                super.mdfSetValueByID(collectionId, value);
        }
    }

    /**
     * Elements of fileExtensions are FileExtension objects, while the feature itself has List
     * type.
     */
    public Class mdfGetFeatureElementType(String feature) {
        if ("fileExtensions".equals(feature))
            return FileExtension.class;
        return super.mdfGetFeatureElementType(feature);
    }

    public Class mdfGetFeatureType(String feature) {
        if ("fileExtensions".equals(feature))
            return List.class;
        return super.mdfGetFeatureType(feature);
    }

    /**
     * Returns the live list, not a copy, for fileExtensions.
     */
    public Object mdfGetValue(String feature) {
        if ("fileExtensions".equals(feature))
            return getFileExtensions1879054845();
        return super.mdfGetValue(feature);
    }

    /**
     * A removed object reports no references, not even inherited ones.
     */
    public void mdfGetReferences(Map theElements) {
        if (mdfIsRemoved())
            return;
        // The key is the qualified name Model.MofFile.fileExtensions, and the value is the current
        // list.
        theElements.put("Model.MofFile.fileExtensions", getFileExtensions1879054845());
        super.mdfGetReferences(theElements);
    }

    /**
     * Removes one value from the list, which runs the same callbacks as any other removal.
     */
    public void mdfRemoveValue(String feature, Object value) {
        if ("fileExtensions".equals(feature)) {
            getFileExtensions1879054845().remove(value);
            return;
        }
        super.mdfRemoveValue(feature, value);
    }

    /**
     * Null until mdfSetValueByID installs a list.
     */
    private List _fileExtensions1879054845 = null;
    /**
     * Relation descriptor whose id, 1879054845, matches the collectionId used in the switch
     * statements above.
     */
    private static final MDFRelationInfo fileExtensions =
            new MDFRelationInfo("fileExtensions1879054845", null, 0, null, null, null, Collections.emptySet(), Collections.emptySet()) {
                public int getRelationId() {
                    return 1879054845;
                }
            };

    /**
     * Until mdfSetValueByID installs the collection, each call returns a new wrapper bound to
     * relation 1879054845.
     */
    public List getFileExtensions1879054845() {
        // checkExists runs before either branch, so a call on a removed object is rejected in both
        // cases.
        checkExists();
        if (_fileExtensions1879054845 == null)
            return new MDFFeatureListWrapper(this, fileExtensions);
        return _fileExtensions1879054845;
    }

    /**
     * Public JMI accessor; same result as the numbered getter.
     */
    public List getFileExtensions() {
        return getFileExtensions1879054845();
    }

    /**
     * Called from the opposite end: changes the list without its notifications.
     */
    public final void internalRefByFileExtensions1879054845(FileExtension item) {
        ((MDFListImpl) getFileExtensions1879054845()).internalAdd(item);
    }

    /**
     * Removes the item through internalRemove, the counterpart of
     * internalRefByFileExtensions1879054845.
     */
    public final void internalUnrefByFileExtensions1879054845(FileExtension item) {
        ((MDFListImpl) getFileExtensions1879054845()).internalRemove(item);
    }

    /**
     * A feature metaobject is matched by its qualified name Model::MofFile::fileExtensions; any
     * other feature goes to the superclass.
     */
    public Object refGetValue(RefObject feature) {
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "MofFile", "fileExtensions"))
            return getFileExtensions();
        return super.refGetValue(feature);
    }

    public Object refGetValue(String feature) {
        return mdfGetValue(feature);
    }

    /**
     * Setting by metaobject replaces the whole list, as mdfSetValue does for the name
     * fileExtensions.
     */
    public void refSetValue(RefObject feature, Object value) {
        if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "MofFile", "fileExtensions"))
            collectionSetting(getFileExtensions1879054845(), (Collection) value);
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
     * Null until refGetClass first runs.
     */
    private MDFClass thisCls = null;

    /**
     * The class proxy is looked up once and cached.
     */
    public RefClass refGetClass() {
        // Fetched from the repository once and cast to MDFClass, then reused on later calls.
        if (thisCls == null)
            thisCls = (MDFClass) repository.getMetaObject(MofFileClass.class);
        return thisCls;
    }

    public Collection refVerify(boolean deepVerify) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * MofFile adds no opposite collections of its own here, so the lookup is left to the
     * superclass.
     */
    public List internalGetOppositeCollection(int collectionId, Object obj) {
        return super.internalGetOppositeCollection(collectionId, obj);
    }
}
