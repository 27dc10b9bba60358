/*
 * Holds one FileExtension metaobject: two string attributes, extension and mimeType, plus the
 * mofFiles end of the association with MofFile. Each setter checks that the object still exists
 * and runs inside operationStarted/operationFinished. It logs undo and fires an event only when
 * the stored reference changes. Reflective access by feature name or numeric id is dispatched to
 * these fields, and anything else goes to MOFModelElementImpl. Changes to mofFiles reach the
 * opposite end through elementAdded and elementRemoved, and the internalRef/internalUnref methods
 * let that end update this list in turn.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.FileExtension;
import javax.jmi.model.FileExtensionClass;
import javax.jmi.model.MofFile;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MOFFileExtensionImpl
        extends ru.jallezo.mdf.mof.impl.model.MOFModelElementImpl
        implements javax.jmi.model.FileExtension {
    public MOFFileExtensionImpl(MDFOutermostPackageImpl repository) {
        super(repository);
    }

    @Override
    protected void mdfReplaceData(MDFObject mObj, Class mInt) {
        super.mdfReplaceData(mObj, mInt);
        // Runs only when the source is a FileExtension and the target interface is FileExtension
        // or a subtype of it. Otherwise only the inherited data is replaced.
        if ((mObj instanceof FileExtension) &&
                FileExtension.class.isAssignableFrom(mInt)) {
            MOFFileExtensionImpl data = (MOFFileExtensionImpl) mObj;
            this.setExtension(data.getExtension());  // attributes
            this.setMimeType(data.getMimeType());  // attributes
            // The links are copied to an array first, so the loop walks a fixed snapshot even if
            // the set calls below change data's own list.
            MofFile[] tmpMofFiles = ((List<MofFile>) data.getMofFiles()).toArray(new MofFile[0]);   // associations
            for (MofFile cur : tmpMofFiles) {
                // Each MofFile that pointed at data now points at this object at the same index,
                // so the order of its fileExtensions list is kept.
                int pos = cur.getFileExtensions().indexOf(data);
                cur.getFileExtensions().set(pos, this);
            }
        }
    }

    @Override
    public Set mdfGetElementContents() {
        Set s = super.mdfGetElementContents();
        // Drops any null entry from the set returned by the superclass before handing it on.
        s.remove(null);
        return s;
    }

    @Override
    public Class mdfGetInterfaceClass() {
        return FileExtension.class;
    }

    @Override
    protected void cleanup() {
        // Detaches this object from all linked MofFiles before the inherited cleanup runs.
        getMofFiles().clear();
        super.cleanup();
    }

    @Override
    public void canBeElementAdded(ru.jallezo.mdf.impl.MDFListImpl list, int id, Object value) {
        super.canBeElementAdded(list, id, value);
    }

    @Override
    public void canBeElementRemoved(ru.jallezo.mdf.impl.MDFListImpl list, int id, Object value) {
        super.canBeElementRemoved(list, id, value);
    }

    @Override
    public void mdfSetValue(String feature, Object value) {
        if ("extension".equals(feature)) {
            setExtension((String) value);
            return;
        }
        if ("mimeType".equals(feature)) {
            setMimeType((String) value);
            return;
        }
        super.mdfSetValue(feature, value);
    }

    // feature ids: extension, mimeType, mofFiles
    @Override
    public void mdfSetValueByID(int id, Object value) {
        // Numeric feature ids are matched here. The mofFiles id is the same one passed to the list
        // wrapper in getMofFiles and checked in elementAdded and elementRemoved.
        switch (id) {
            case 1633051505:
                setExtension((String) value);
                break;
            case 316660930:
                setMimeType((String) value);
                break;
            case 484973443:
                // Replaces the list reference directly, so no existence check, undo entry or event
                // takes place, unlike the two setter cases.
                mofFiles = ((List) value);
                break;
            default:
                super.mdfSetValueByID(id, value);
        }
    }

    @Override
    public java.lang.Class mdfGetFeatureType(String feature) {
        // Only the two attributes are answered here. mofFiles is a many-valued end, and its type
        // comes from mdfGetFeatureElementType instead.
        if ("extension".equals(feature)) {
            return String.class;
        }
        if ("mimeType".equals(feature)) {
            return String.class;
        }
        return super.mdfGetFeatureType(feature);
    }

    @Override
    public java.lang.Class mdfGetFeatureElementType(String feature) {
        if ("mofFiles".equals(feature)) {
            return MofFile.class;
        }
        return super.mdfGetFeatureElementType(feature);
    }

    @Override
    public Object mdfGetValue(String feature) {
        if ("extension".equals(feature)) {
            return getExtension();
        }
        if ("mimeType".equals(feature)) {
            return getMimeType();
        }
        if ("mofFiles".equals(feature)) {
            return getMofFiles();
        }
        return super.mdfGetValue(feature);
    }

    @Override
    public Object mdfGetValueAt(String feature, int pos) {
        if ("mofFiles".equals(feature)) {
            return getMofFiles().get(pos);
        }
        return super.mdfGetValueAt(feature, pos);
    }

    @Override
    public void mdfGetReferences(Map referents) {
        // An object that has already been removed reports no references at all.
        if (mdfIsRemoved()) {
            return;
        }
        referents.put("Model.FileExtension.mofFiles", getMofFiles());   // association
        super.mdfGetReferences(referents);
    }

    @Override
    public void mdfRemoveValue(String feature, Object value) {
        if ("mofFiles".equals(feature)) {
            getMofFiles().remove(value);      // association
            return;
        }
        super.mdfRemoveValue(feature, value);
    }


    @Override
    public void mdfGetReferencesInternal(Map<String, Object> referents) {
        // Puts the raw backing list into the map rather than the wrapper and, unlike
        // mdfGetReferences, skips the removed check.
        referents.put("Model.FileExtension.mofFiles", ((MDFListImpl) getMofFiles()).internalGetList());
        super.mdfGetReferencesInternal(referents);
    }

    private MDFClass fileExtensionClass = null;

    @Override
    public RefClass refGetClass() {
        // Looked up once and then cached, so every instance returns the FileExtension class proxy
        // registered in the repository.
        if (fileExtensionClass == null)
            fileExtensionClass = (MDFClass) repository.getMetaObject(FileExtensionClass.class);
        return fileExtensionClass;
    }


    private String mimeType;
    /**
     * Resolved once when the class loads; the undo log keeps this handle so the setter can be
     * invoked again with the old value.
     */
    private static final Method setMimeTypeMethod =
            mdfGetMethod1(MOFFileExtensionImpl.class, "setMimeType", String.class);

    @Override
    public void setMimeType(String p) {
        checkExists();
        operationStarted();
        try {
            // Compares references rather than using equals, so an equal but distinct string still
            // counts as a change and is logged and announced.
            if (this.mimeType != p) {
                String old_mimeType = this.mimeType;
                this.mimeType = p;
                if (needUndo()) {
                    logPropertySet(setMimeTypeMethod, old_mimeType, p);
                }
                if (needEvent()) {
                    firePropertySet("mimeType", old_mimeType, p);
                }
            }
        } finally {
            // The finally block ensures operationFinished runs even if undo logging or an event
            // listener throws.
            operationFinished();
        }
    }

    @Override
    public String getMimeType() {
        checkExists();
        return this.mimeType;
    }

    private String extension = null;
    private static final Method setExtensionMethod =
            mdfGetMethod1(MOFFileExtensionImpl.class, "setExtension", String.class);

    @Override
    public void setExtension(String p) {
        checkExists();
        operationStarted();
        try {
            if (this.extension != p) {
                String old_extension = this.extension;
                this.extension = p;
                if (needUndo()) {
                    logPropertySet(setExtensionMethod, old_extension, p);
                }
                if (needEvent()) {
                    firePropertySet("extension", old_extension, p);
                }
            }
        } finally {
            operationFinished();
        }
    }

    @Override
    public String getExtension() {
        checkExists();
        return this.extension;
    }

    // Association

    private List<MofFile> mofFiles = null;

    @Override
    public List<MofFile> getMofFiles() {
        checkExists();
        if (mofFiles == null) {
            // While the field is null, each call returns a new wrapper bound to this object and
            // the mofFiles id. The field itself is only assigned through mdfSetValueByID.
            return new MDFFeatureListWrapper(this, 484973443, true);
        }
        return mofFiles;
    }

    @Override
    public void elementAdded(ru.jallezo.mdf.impl.MDFListImpl list, int id, int position, Object value) {
        switch (id) {
            // The opposite MofFile is updated first, then the undo entry is recorded with remove
            // as the inverse of add, and finally the event is fired.
            case 484973443:
                ((MOFMofFileImpl) value).internalRefByFileExtensions(this);
                if (needUndo()) {
                    logItemAddAt((MDFListImpl) getMofFiles(), _addAtMethod, _removeAtMethod, value, position);
                }
                if (needEvent()) {
                    fireItemAddAt("mofFiles", value, position);
                }
                break;
            default:
                super.elementAdded(list, id, position, value);
        }
    }

    @Override
    public void elementRemoved(MDFListImpl list, int id, int position, Object value) {
        switch (id) {
            case 484973443:
                ((MOFMofFileImpl) value).internalUnrefByFileExtensions(this);
                if (needUndo()) {
                    logItemRemoveAt((MDFListImpl) getMofFiles(), _removeAtMethod, _addAtMethod, value, position);
                }
                if (needEvent()) {
                    fireItemRemoveAt("mofFiles", value, position);
                }
                break;
            default:
                super.elementRemoved(list, id, position, value);
        }
    }

    // Updates the mofFiles list directly, without notifying the other end.

    public void internalRefByMofFiles(MofFile value) {
        ((MDFListImpl) getMofFiles()).internalAdd(value);
    }


    /**
     * This is the removal counterpart of internalRefByMofFiles, matching the
     * internalUnrefByFileExtensions call this class makes on a MofFile when an element is removed.
     */
    public void internalUnrefByMofFiles(MofFile value) {
        ((MDFListImpl) getMofFiles()).internalRemove(value);
    }

}
